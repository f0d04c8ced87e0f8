/*
 * Checks whether every nonzero cell of the fine material grid, whose size is height and width
 * times detailScale, can be reached by orthogonal steps from the first filled cell. One scan
 * counts the filled cells and picks a seed. A breadth-first search then counts the filled cells it
 * reaches, and the two counts match only for a single component.
 */
package org.melvotix.weaponcraft.features.blueprint.validation;

import java.util.ArrayDeque;
import java.util.Queue;

import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

/**
 * Validates that the filled pixels in a BitmapPayload form a single connected
 * component using 4-way (orthogonal) adjacency.
 */
public final class ConnectedShapeValidator {

    private ConnectedShapeValidator() {}

    public static boolean isConnected(BitmapPayload p) {
        final int ds = p.detailScale;
        final int fh = p.height * ds;
        final int fw = p.width * ds;

        // If there are no filled pixels, treat as trivially connected.
        int sx = -1, sy = -1;
        int filledTotal = 0;

        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                // Masking to the low byte means a cell counts as filled when that byte is nonzero.
                if ((p.fineMaterials[y][x] & 0xFF) != 0) {
                    filledTotal++;
                    // The seed is the first filled cell in row-major order.
                    if (sx < 0) { sx = x; sy = y; }
                }
            }
        }
        if (filledTotal == 0) return true;

        boolean[][] vis = new boolean[fh][fw];
        Queue<int[]> q = new ArrayDeque<>();
        q.add(new int[]{sx, sy});
        vis[sy][sx] = true;

        int visitedFilled = 1;
        while (!q.isEmpty()) {
            int[] cur = q.poll();
            int cx = cur[0], cy = cur[1];

            // 4-way neighbours
            if (cx - 1 >= 0) visitedFilled += tryVisit(p, vis, q, cx - 1, cy);
            if (cx + 1 < fw) visitedFilled += tryVisit(p, vis, q, cx + 1, cy);
            if (cy - 1 >= 0) visitedFilled += tryVisit(p, vis, q, cx, cy - 1);
            if (cy + 1 < fh) visitedFilled += tryVisit(p, vis, q, cx, cy + 1);
        }

        // Two filled cells split by an empty one give a total of 2 but only 1 visited, so this
        // returns false.
        return visitedFilled == filledTotal;
    }

    private static int tryVisit(BitmapPayload p, boolean[][] vis, Queue<int[]> q, int x, int y) {
        // Checking visited first keeps each cell counted and enqueued once, even when several
        // neighbours reach it.
        if (vis[y][x]) return 0;
        if ((p.fineMaterials[y][x] & 0xFF) == 0) return 0;
        vis[y][x] = true;
        q.add(new int[]{x, y});
        return 1;
    }

}
