/*
 * Checks the shape measures of BlueprintMetrics on small hand-built grids, how the server grid
 * size reaches the editor, and how the vertical slider keeps its value in range. The measures are
 * tested at detail 1 and 2, with two layers and with an empty grid, so a change in how fine pixels
 * count toward coarse cells shows up here.
 */
package org.melvotix.weaponcraft.features.blueprint.stats;

import static org.junit.jupiter.api.Assertions.*;
import static org.melvotix.weaponcraft.features.blueprint.stats.BlueprintMetrics.*;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.melvotix.weaponcraft.config.BlueprintConfig;
import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.features.blueprint.client.BlueprintScreen;
import org.melvotix.weaponcraft.features.blueprint.client.ui.VerticalSliderWidget;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

import standin.Host;

class BlueprintMetricsTest {
    /** Iron bar of 7 on row 1, a 2x2 block of gold over diamond below its left end. */
    private static final String[] SHAPE = {"00000000", "11111110", "02200000", "03300000"};

    private static byte[][] fine(int ds) {
        // Scales SHAPE by ds: each character becomes a ds×ds block holding its digit, so ds = 2
        // gives 8 rows by 16 columns.
        byte[][] g = new byte[SHAPE.length * ds][SHAPE[0].length() * ds];
        for (int y = 0; y < g.length; y++) {
            for (int x = 0; x < g[0].length; x++) g[y][x] = (byte) (SHAPE[y / ds].charAt(x / ds) - '0');
        }
        return g;
    }

    @Test
    void measuresOfAHandMadeShape() {
        BalanceConfig c = BalanceConfig.get();
        BitmapPayload p = BitmapPayload.fromFineMaterials(8, 4, 1, fine(1), 1, 2);
        // Density is filled cells over the bounding box: 7 + 2 + 2 = 11 cells in columns 0..6 of
        // rows 1..3, so 11 of 7 × 3 = 21.
        assertEquals(11f / 21f, density(p), 1e-6f);
        assertEquals(20f / 11f * 0.5f, edginess(p), 1e-6f);
        assertEquals(7, horizontalSpanCoarse(p));
        assertEquals(4, horizontalReachFromGripCoarse(p));
        assertEquals(2, largestSolidSquareCoarse(p));
        // At detail 1 the model size is just the cell count, 11.
        assertEquals(11f, modelSizeUnits(p));
        assertEquals(0.08f, thicknessWeightedBulk01(p, c), 1e-6f);
        assertEquals(7 * c.weightIron + 2 * c.weightGold + 2 * c.weightDiamond, mass(p, c), 1e-5f);

        byte[][] f2 = fine(2);
        f2[0][14] = 4; // one fine pixel alone in coarse cell (7,0)
        BitmapPayload q = BitmapPayload.fromFineMaterials(8, 4, 2, f2, 2, 4);
        // The stray pixel widens the box to all 8 columns and 4 rows, 32 cells of which 12 hold
        // something, and it adds a quarter cell to the model size: 11 + 0.25.
        assertEquals(12f / 32f, density(q), 1e-6f);
        assertEquals(44f / 45f * 0.5f, edginess(q), 1e-6f);
        assertEquals(8, horizontalSpanCoarse(q));
        assertEquals(5, horizontalReachFromGripCoarse(q));
        assertEquals(2, largestSolidSquareCoarse(q));
        assertEquals(11.25f, modelSizeUnits(q), 1e-6f);

        BitmapPayload layered = BitmapPayload.fromFineMaterials3(8, 4, 1, fine(1), fine(1), null, -1, -1);
        // Bulk of a layered payload is measured against 100 times the sum of the three layers'
        // maximum thicknesses; two equal layers double the mass, and without a grip the reach is
        // 0.
        float ref = 100f * (c.maxCellThicknessL + c.maxCellThicknessM + c.maxCellThicknessR);
        assertEquals(16f / ref, thicknessWeightedBulk01(layered, c), 1e-6f);
        assertEquals(2 * mass(p, c), mass(layered, c), 1e-5f);
        assertEquals(0, horizontalReachFromGripCoarse(layered));

        BitmapPayload empty = BitmapPayload.fromFineMaterials(8, 4, 1, new byte[0][], 0, 0);
        // Every measure of an empty grid is 0, checked through the sums.
        assertEquals(0f, density(empty) + edginess(empty) + modelSizeUnits(empty) + thicknessWeightedBulk01(empty, c));
        assertEquals(0, horizontalSpanCoarse(empty) + horizontalReachFromGripCoarse(empty) + largestSolidSquareCoarse(empty));
    }

    @Test
    void serverGridSizeIsWhatTheEditorOpensWith() throws Exception {
        try {
            // Sizes below 1 are clamped to 1, and an editor opened afterwards uses the clamped
            // size.
            BlueprintConfig.setServerGridSize(0, -3);
            assertEquals(1, BlueprintConfig.getMaxGridWidth());
            assertEquals(1, BlueprintConfig.getMaxGridHeight());
            assertEquals("1x1", openEditorGrid());
        } finally {
            // Back to the 20x10 the other tests expect.
            BlueprintConfig.setServerGridSize(20, 10);
        }
    }

    private static String openEditorGrid() throws Exception {
        // Opens the editor in a new host and reports its private grid size as WxH.
        Host h = new Host();
        h.run("key b");
        BlueprintScreen s = assertInstanceOf(BlueprintScreen.class, h.mc.screen);
        return field(s, "GRID_W") + "x" + field(s, "GRID_H");
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void verticalSliderStaysWithinItsRange() {
        VerticalSliderWidget s = new VerticalSliderWidget(212, 224, 10, 78, 0.1f, 2.0f, 5f, null);
        // A new slider starts at its maximum.
        assertEquals(2.0f, s.getValue());
        s.mouseDragged(217, 301, 0, 0, 77);
        assertEquals(2.0f, s.getValue(), "a drag that did not start on the slider");
        // The click at y 301 sets the minimum and starts a drag; a drag far up then clamps to 2.0,
        // and one to y 258 gives 1.05, halfway between 0.1 and 2.0.
        assertTrue(s.mouseClicked(217, 301, 0));
        assertEquals(0.1f, s.getValue());
        s.mouseDragged(217, -400, 0, 0, -701);
        assertEquals(2.0f, s.getValue());
        s.mouseDragged(217, 258, 0, 0, 658);
        assertEquals(1.05f, s.getValue(), 1e-5f);
        // After release, drags no longer change the value.
        s.mouseReleased(217, 258, 0);
        s.mouseDragged(217, 900, 0, 0, 642);
        assertEquals(1.05f, s.getValue(), 1e-5f);

        // Scrolling is ignored until the slider has been rendered with the mouse at that point;
        // one notch then adds 0.038 and large scrolls clamp at either end.
        assertFalse(s.mouseScrolled(217, 258, 0, 1));
        s.render(new GuiGraphics(960, 540), 217, 258, 0f);
        assertTrue(s.mouseScrolled(217, 258, 0, 1));
        assertEquals(1.05f + 0.038f, s.getValue(), 1e-5f);
        s.mouseScrolled(217, 258, 0, 100);
        assertEquals(2.0f, s.getValue());
        s.mouseScrolled(217, 258, 0, -100);
        assertEquals(0.1f, s.getValue());
        // Narrowing the range pulls the current 0.1 up to the new minimum.
        s.setRange(0.5f, 1f);
        assertEquals(0.5f, s.getValue());
    }
}
