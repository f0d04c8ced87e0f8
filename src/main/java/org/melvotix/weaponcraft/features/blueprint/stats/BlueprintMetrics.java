package org.melvotix.weaponcraft.features.blueprint.stats;

import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

/**
 * Pure, stateless metric helpers.
 *
 * <p><b>What this class provides</b> (all derived from a {@link BitmapPayload} snapshot):
 * <ul>
 *   <li><b>Mass</b>: weighted fine-grain material count (L/M/R-aware when present).</li>
 *   <li><b>Density</b>: filled coarse cells / bounding-box area (silhouette-based).</li>
 *   <li><b>Edginess</b>: exposed-fine-edge rate, halved (materials-only).</li>
 *   <li><b>Reach</b>: how far filled COARSE columns extend beyond the grip band (not gated by Y).</li>
 *   <li><b>Bulk</b>: thickness-weighted square bulk mapped to [0,1].</li>
 * </ul>
 */
public final class BlueprintMetrics {
    private BlueprintMetrics() {}

    /**
     * Silhouette "blockiness" normalized to [0,1]:
     * density = filledCoarseCells / area(coarseBoundingBox).
     *
     * <p>Empty weapons return 0. Thin-but-wide shapes score low; chunky ones score high.
     */
    public static float density(BitmapPayload p) {
        // This must come before the bounding box. An empty box holds the MAX_VALUE/-1 sentinels,
        // and its area() would be meaningless.
        int filled = countFilledCoarse(p);
        if (filled == 0) return 0f;
        CoarseBox box = coarseBoundingBox(p);
        // Example: 6 filled cells in a 3x4 box give 6/12 = 0.5.
        int area = Math.max(1, box.area());
        return clamp01((float) filled / (float) area);
    }

    /**
     * Exposed-fine-edge ratio per filled fine cell, halved.
     *
     * <p>An "exposed edge" is a side of a filled fine cell that faces an empty fine cell (4-neighbor)
     * or the grid border. The ratio is returned as {@code raw * 0.5f}.
     * Materials-only; layers do not affect edginess.
     */
    public static float edginess(BitmapPayload p) {
        // Assumes fineMaterials is at least (height*ds) rows by (width*ds) columns. The result is
        // not clamped: a lone fine cell has 4 exposed sides, giving 4 * 0.5 = 2.0. A solid 2x2
        // fine block has 2 exposed sides per cell, giving 0.5.
        final int ds = p.detailScale;
        final int fh = p.height * ds;
        final int fw = p.width * ds;

        int filled = 0;
        int exposedEdges = 0;

        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                int mat = p.fineMaterials[y][x] & 0xFF;
                if (mat == 0) continue;
                filled++;

                // 4-neighbor exposure
                if (x - 1 < 0 || (p.fineMaterials[y][x - 1] & 0xFF) == 0) exposedEdges++;
                if (x + 1 >= fw || (p.fineMaterials[y][x + 1] & 0xFF) == 0) exposedEdges++;
                if (y - 1 < 0 || (p.fineMaterials[y - 1][x] & 0xFF) == 0) exposedEdges++;
                if (y + 1 >= fh || (p.fineMaterials[y + 1][x] & 0xFF) == 0) exposedEdges++;
            }
        }

        if (filled == 0) return 0f;

        float perCell = (float) exposedEdges / (float) filled; // 0..4
        return perCell * 0.5f;
    }

    /**
     * Horizontal reach from the grip anchor, measured in coarse columns (not restricted by Y).
     *
     * <p>We compute the leftmost/rightmost filled coarse column in the whole bitmap and return how far
     * beyond the grip's column band they extend. Farther columns ⇒ higher reach.
     */
    public static int horizontalReachFromGripCoarse(BitmapPayload p) {
        // A negative anchor means no grip is placed, so reach is 0.
        if (p.anchorXFine < 0 || p.anchorYFine < 0) return 0;

        // Math.max guards against division by zero when detailScale is 0.
        int ax = p.anchorXFine / Math.max(1, p.detailScale);
        int ay = p.anchorYFine / Math.max(1, p.detailScale);

        // Grip band: 4 columns wide (x-2..x+1); 3 rows tall (y-1..y+1).
        int boxMinX = clamp(ax - 2, 0, p.width - 1);
        int boxMaxX = clamp(ax + 1, 0, p.width - 1);
        int boxMinY = clamp(ay - 1, 0, p.height - 1);
        int boxMaxY = clamp(ay + 1, 0, p.height - 1);

        // Scan all filled coarse cells (no Y restriction)
        int minX = Integer.MAX_VALUE;
        int maxX = -1;

        for (int cx = 0; cx < p.width; cx++) {
            boolean any = false;
            for (int cy = 0; cy < p.height; cy++) {
                if (anyFineInBlock(p, cx, cy)) { any = true; break; }
            }
            if (any) {
                if (cx < minX) minX = cx;
                if (cx > maxX) maxX = cx;
            }
        }

        // maxX stays -1 and minX stays MAX_VALUE only when no column holds a filled cell.
        if (maxX < minX) return 0; // empty

        // Returns the larger overhang, not the sum. With minX=0, maxX=15 and band 3..6: left 3, right 9,
        // result 9.
        int needLeft  = Math.max(0, boxMinX - minX);
        int needRight = Math.max(0, maxX - boxMaxX);
        return Math.max(needLeft, needRight);
    }

    // ---------- scale-invariant size & cost metrics ----------

    /** Per-fine weight so totals don't depend on detailScale: 1/(detailScale^2). */
    private static float perFineWeight(int ds) {
        // With ds=4 the weight is 1/16, so 16 filled fine cells count as one coarse unit.
        return (ds <= 1) ? 1f : (1f / (float) (ds * ds));
    }

    /**
     * Model size in coarse-cell units. Independent of detailScale.
     * Counts every filled fine cell as its fine-weight (a fine cell contributes 1/ds² of a coarse cell).
     */
    public static float modelSizeUnits(BitmapPayload p) {
        int filledFine = countFilledFine(p);
        float scale = perFineWeight(p.detailScale);
        return filledFine * scale; // float weight
    }

    /**
     * Material-weighted mass. Independent of detailScale.
     * Uses the BalanceConfig material weights, with per-fine weight so it's scale-invariant.
     */
    public static float mass(BitmapPayload p, BalanceConfig c) {
        final int ds = p.detailScale;
        final int fh = p.height * ds;
        final int fw = p.width * ds;
        final float fineScale = perFineWeight(ds);

        // fineMaterials is used for mass only when all three layers are null. If any layer exists,
        // mass comes from the layers alone.
        if (p.layerL == null && p.layerM == null && p.layerR == null) {
            // Flat fallback (materials only)
            float m = 0f;
            for (int y = 0; y < fh; y++) {
                byte[] row = p.fineMaterials[y];
                // Material ids outside 1..4, including 0, weigh nothing.
                for (int x = 0; x < fw; x++) m += materialWeight(row[x] & 0xFF, c) * fineScale;
            }
            return m;
        }

        // Layered: each layer's thickness multiplies the sum of material weights on that layer
        float total = 0f;
        // A null layer adds nothing, and a negative thickness counts as 0. Thickness scales that
        // layer's weighted sum linearly.
        if (p.layerL != null) total += layerMass(p.layerL, fineScale, c) * safeNonNeg(p.thicknessL);
        if (p.layerM != null) total += layerMass(p.layerM, fineScale, c) * safeNonNeg(p.thicknessM);
        if (p.layerR != null) total += layerMass(p.layerR, fineScale, c) * safeNonNeg(p.thicknessR);
        return total;
    }

    // ---------- coarse metrics ----------

    public static int countFilledCoarse(BitmapPayload p) {
        int count = 0;
        for (int cy = 0; cy < p.height; cy++) {
            for (int cx = 0; cx < p.width; cx++) {
                if (anyFineInBlock(p, cx, cy)) count++;
            }
        }
        return count;
    }

    /**
     * Coarse bounding box (min/max coarse coordinates).
     * If empty, returns {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1}.
     */
    public static CoarseBox coarseBoundingBox(BitmapPayload p) {
        // Sentinels stay in place when nothing is filled. Callers must check valid() before using
        // area().
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int cy = 0; cy < p.height; cy++) {
            for (int cx = 0; cx < p.width; cx++) {
                if (anyFineInBlock(p, cx, cy)) {
                    if (cx < minX) minX = cx;
                    if (cy < minY) minY = cy;
                    if (cx > maxX) maxX = cx;
                    if (cy > maxY) maxY = cy;
                }
            }
        }
        return new CoarseBox(minX, minY, maxX, maxY);
    }

    public static final class CoarseBox {
        public final int minX, minY, maxX, maxY;
        public CoarseBox(int minX, int minY, int maxX, int maxY) {
            this.minX = minX; this.minY = minY; this.maxX = maxX; this.maxY = maxY;
        }
        /**
         * Bounds are inclusive: minX=2 and maxX=4 span 3 columns. The result is only meaningful
         * when valid().
         */
        public int area() { return (maxX - minX + 1) * (maxY - minY + 1); }
        public boolean valid() { return maxX >= minX && maxY >= minY; }
    }

    // ---------- fine-grain aggregates ----------

    public static int countFilledFine(BitmapPayload p) {
        int ds = p.detailScale;
        int fh = p.height * ds;
        int fw = p.width * ds;
        int filled = 0;
        for (int y = 0; y < fh; y++) {
            byte[] row = p.fineMaterials[y];
            for (int x = 0; x < fw; x++) if ((row[x] & 0xFF) != 0) filled++;
        }
        return filled;
    }

    // ---------- layers ----------

    private static float layerMass(byte[][] layer, float fineScale, BalanceConfig c) {
        // Walks the layer's own array dimensions, not height*ds like the fineMaterials scans.
        if (layer == null) return 0f;
        float m = 0f;
        for (int y = 0; y < layer.length; y++) {
            byte[] row = layer[y];
            for (int x = 0; x < row.length; x++) m += materialWeight(row[x] & 0xFF, c) * fineScale;
        }
        return m;
    }

    // 1 = iron, 2 = gold, 3 = diamond, 4 = netherite
    private static float materialWeight(int mat, BalanceConfig c) {
        // Any other id, including 0, weighs 0.
        switch (mat) {
            case 1:  return c.weightIron;
            case 2:  return c.weightGold;
            case 3:  return c.weightDiamond;
            case 4:  return c.weightNetherite;
            default: return 0f;
        }
    }

    private static float safeNonNeg(float v) { return (v < 0f) ? 0f : v; }
    
    /**
     * Any nonzero byte counts as filled, including ids above 4. Requires cx < width, cy < height
     * and a fine grid covering the block.
     */
    private static boolean anyFineInBlock(BitmapPayload p, int cx, int cy) {
        final int ds = p.detailScale;
        final int x0 = cx * ds, y0 = cy * ds;
        for (int dy = 0; dy < ds; dy++) {
            for (int dx = 0; dx < ds; dx++) {
                if (p.fineMaterials[y0 + dy][x0 + dx] != 0) return true;
            }
        }
        return false;
    }

    /**
     * Thickness-weighted square "bulk" over COARSE cells.
     *
     * <p>Steps:
     * <ol>
     *   <li>{@code D[y][x]}: per-coarse-cell effective thickness. If layers exist, sum the payload
     *       thicknesses (clamped to {@code >=0}) of the layers occupying the cell; else use 1.0 for filled,
     *       0.0 otherwise.</li>
     *   <li>A 2D prefix-sum over {@code D} lets us compute any square's sum in O(1).</li>
     *   <li>Slide squares up to {@code min(10, min(width,height))} and track the max sum.</li>
     *   <li>Normalize by a full 10×10 block at the config max cell thicknesses, clamped to [0,1].</li>
     * </ol>
     *
     * <p>Equal total mass yields higher bulk when it is <i>concentrated locally</i> (thicker/denser),
     * lower when it is spread thinly across large silhouettes.
     */
    public static float thicknessWeightedBulk01(BitmapPayload p, BalanceConfig c) {
        // S_REF both caps the square side and sets the normalizing area.
        final int S_REF = 10;

        final int H = p.height;
        final int W = p.width;
        if (H == 0 || W == 0) return 0f;

        final int ds = p.detailScale;
        final boolean hasLayers = (p.layerL != null || p.layerM != null || p.layerR != null);

        // 1) D[y][x] = sum of payload thicknesses of the layers occupying this cell
        float[][] D = new float[H][W];
        // Here fineMaterials is ignored. With L (thickness 1) and R (thickness 2) present in a
        // cell, D = 3.
        if (hasLayers) {
            for (int cy = 0; cy < H; cy++) {
                for (int cx = 0; cx < W; cx++) {
                    float d = 0f;
                    if (p.layerL != null && anyFineInBlock(p.layerL, cx, cy, ds)) d += Math.max(0f, p.thicknessL);
                    if (p.layerM != null && anyFineInBlock(p.layerM, cx, cy, ds)) d += Math.max(0f, p.thicknessM);
                    if (p.layerR != null && anyFineInBlock(p.layerR, cx, cy, ds)) d += Math.max(0f, p.thicknessR);
                    D[cy][cx] = d;
                }
            }
        } else {
            // No layers: baseline 1.0 for filled, 0.0 otherwise
            for (int cy = 0; cy < H; cy++) {
                for (int cx = 0; cx < W; cx++) {
                    D[cy][cx] = anyFineInBlock(p, cx, cy) ? 1f : 0f;
                }
            }
        }

        // 2) Prefix sums (S[y+1][x+1] = sum D[0..y][0..x])
        float[][] S = new float[H + 1][W + 1];
        // Row 0 and column 0 of S stay 0, so rectSum needs no bounds checks.
        for (int y = 0; y < H; y++) {
            float rowSum = 0f;
            for (int x = 0; x < W; x++) {
                rowSum += D[y][x];
                S[y + 1][x + 1] = S[y][x + 1] + rowSum;
            }
        }

        // Square sums of D via prefix sums:
        // (x0,y0) inclusive, (x1,y1) exclusive in {0..W}×{0..H}.
        final int Smax = Math.min(S_REF, Math.min(W, H));
        float bestVol = 0f;

        for (int s = 1; s <= Smax; s++) {
            for (int y0 = 0, y1 = s; y1 <= H; y0++, y1++) {
                for (int x0 = 0, x1 = s; x1 <= W; x0++, x1++) {
                    float vol = rectSum(S, x0, y0, x1, y1);
                    if (vol > bestVol) bestVol = vol;
                }
            }
        }

        // 3) Normalize by geometric ceiling: a “solid 10×10” with max thicknesses
        float dRef = (hasLayers)
                ? (Math.max(0f, c.maxCellThicknessL) +
                   Math.max(0f, c.maxCellThicknessM) +
                   Math.max(0f, c.maxCellThicknessR))
                : 1f;
        // Without layers ref is 100: a solid 10x10 gives 1.0, and a solid 5x5 gives 25/100 = 0.25.
        // The 1e-6 floor avoids dividing by zero when all configured max thicknesses are 0 or
        // negative.
        float ref = (float) (S_REF * S_REF) * Math.max(1e-6f, dRef);
        float t = bestVol / ref;

        // clamp01
        return (t < 0f) ? 0f : (t > 1f ? 1f : t);
    }

    /**
     * Null layers count as empty. Bytes are masked, so only 0 counts as empty.
     */
    private static boolean anyFineInBlock(byte[][] fineLayer, int cx, int cy, int ds) {
        if (fineLayer == null) return false;
        final int x0 = cx * ds, y0 = cy * ds;
        for (int dy = 0; dy < ds; dy++) {
            byte[] row = fineLayer[y0 + dy];
            for (int dx = 0; dx < ds; dx++) {
                if ((row[x0 + dx] & 0xFF) != 0) return true;
            }
        }
        return false;
    }

    /**
     * Example: the single cell (0,0) is S[1][1] - S[0][1] - S[1][0] + S[0][0] = D[0][0].
     */
    private static float rectSum(float[][] S, int x0, int y0, int x1, int y1) {
        // inclusive-exclusive rectangle: [y0,y1) × [x0,x1)
        return S[y1][x1] - S[y0][x1] - S[y1][x0] + S[y0][x0];
    }
    
    /**
     * True only when every fine cell in the block is nonzero. With ds=1 this matches
     * anyFineInBlock.
     */
    public static boolean coarseFullyFilled(BitmapPayload p, int cx, int cy) {
        final int ds = p.detailScale;
        final int x0 = cx * ds, y0 = cy * ds;
        for (int dy = 0; dy < ds; dy++) {
            for (int dx = 0; dx < ds; dx++) {
                if ((p.fineMaterials[y0 + dy][x0 + dx] & 0xFF) == 0) return false;
            }
        }
        return true;
    }

    /**
     * Largest filled square (in COARSE cells) — classic DP.
     * Returns side length S (area is S*S).
     */
    public static int largestSolidSquareCoarse(BitmapPayload p) {
        final int H = p.height, W = p.width;
        if (H == 0 || W == 0) return 0;

        boolean[][] full = new boolean[H][W];
        boolean any = false;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean f = coarseFullyFilled(p, x, y);
                full[y][x] = f;
                if (f) any = true;
            }
        }
        // With no fully filled coarse cell, no square exists.
        if (!any) return 0;

        int[][] dp = new int[H][W];
        int best = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // dp[y][x] is the side of the largest all-full square whose bottom-right corner is
                // (x,y).
                if (!full[y][x]) {
                    dp[y][x] = 0;
                } else if (x == 0 || y == 0) {
                    dp[y][x] = 1;
                } else {
                    // For a full 2x2 block, the bottom-right cell gets min(1,1,1)+1 = 2.
                    int a = dp[y - 1][x];
                    int b = dp[y][x - 1];
                    int c = dp[y - 1][x - 1];
                    dp[y][x] = Math.min(a, Math.min(b, c)) + 1;
                }
                if (dp[y][x] > best) best = dp[y][x];
            }
        }
        return best;
    }

    /**
     * Horizontal body span (anywhere): number of COARSE columns from leftmost to rightmost filled cell.
     */
    public static int horizontalSpanCoarse(BitmapPayload p) {
        // Counts columns between the extremes, including empty ones. Filled columns 2 and 7 give
        // 6.
        int minX = Integer.MAX_VALUE, maxX = -1;
        for (int cy = 0; cy < p.height; cy++) {
            for (int cx = 0; cx < p.width; cx++) {
                if (anyFineInBlock(p, cx, cy)) {
                    if (cx < minX) minX = cx;
                    if (cx > maxX) maxX = cx;
                }
            }
        }
        // Nothing filled, so the span is 0.
        if (maxX < minX) return 0;
        return maxX - minX + 1;
    }

    private static float clamp01(float f) { return f < 0f ? 0f : (f > 1f ? 1f : f); }

    private static int clamp(int v, int lo, int hi) { return (v < lo) ? lo : (v > hi) ? hi : v; }
}
