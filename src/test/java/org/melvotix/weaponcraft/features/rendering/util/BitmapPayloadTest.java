/*
 * Checks BitmapPayload's NBT round trip, fromNBT's rejection of mismatched or missing grids, the
 * layer helpers and the MaterialPalette lookups. Grids are written as digit strings through grid,
 * with one string per row and one digit per cell.
 */
package org.melvotix.weaponcraft.features.rendering.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.melvotix.weaponcraft.features.rendering.MaterialPalette;

class BitmapPayloadTest {
    /**
     * Each character becomes its digit value without any check, so rows may differ in length.
     */
    private static byte[][] grid(String... rows) {
        byte[][] g = new byte[rows.length][];
        for (int y = 0; y < rows.length; y++) {
            g[y] = new byte[rows[y].length()];
            for (int x = 0; x < g[y].length; x++) g[y][x] = (byte) (rows[y].charAt(x) - '0');
        }
        return g;
    }

    @Test
    void threeLayersRoundTripThroughNbt() {
        int[][] colorsM = {{0, 0xFF112233, 0, 0}, {0, 0, 0, 0}};
        // Width 2 and height 1 at detail scale 2 need 4 x 2 grids. Only M has colours, and the
        // anchor is fine cell (2, 1).
        BitmapPayload p = BitmapPayload.fromFineMaterials3(2, 1, 2,
                grid("1100", "1100"), grid("0220", "0000"), grid("0003", "0000"), null, colorsM, null, 2, 1);
        CompoundTag tag = p.toNBT();
        // The thickness keys are set by hand: 0.4 is kept, a negative value reads back as 0 and
        // the absent M reads back as 1.
        tag.putFloat("thicknessL", 0.4f);
        tag.putFloat("thicknessR", -1f);
        BitmapPayload q = BitmapPayload.fromNBT(tag);
        assertArrayEquals(grid("1100", "1100"), q.layerL);
        assertArrayEquals(grid("0220", "0000"), q.layerM);
        assertArrayEquals(grid("0003", "0000"), q.layerR);
        // At column 1 of row 0, L has 1 and M has 2, and the merged grid holds 2.
        assertArrayEquals(grid("1223", "1100"), q.fineMaterials);
        assertArrayEquals(colorsM, q.colorsM);
        assertNull(q.colorsL);
        assertEquals(2, q.anchorXFine);
        assertEquals(1, q.anchorYFine);
        assertEquals(0.4f, q.thicknessL);
        assertEquals(1.0f, q.thicknessM);
        assertEquals(0.0f, q.thicknessR);
        // Writing, reading and writing again yields the same tag text.
        assertEquals(q.toNBT().toString(), BitmapPayload.fromNBT(q.toNBT()).toNBT().toString());

        BitmapPayload single = BitmapPayload.fromFineMaterials(2, 2, 1, grid("123"), new int[][] {{5, 6}}, -1, -1);
        CompoundTag st = single.toNBT();
        // With anchors of -1 and only one layer, no anchor, layer or thickness keys are written.
        assertFalse(st.contains("ax") || st.contains("materialsL") || st.contains("thicknessL"));
        BitmapPayload s = BitmapPayload.fromNBT(st);
        // The 2 x 2 payload keeps the first two digits of the 3-wide row and zero-fills the
        // missing row and the missing colours.
        assertArrayEquals(grid("12", "00"), s.fineMaterials);
        assertArrayEquals(new int[][] {{5, 6}, {0, 0}}, s.fineColors);
        assertNull(s.layerM);
        assertEquals(-1, s.anchorXFine);
        assertEquals(1.0f, s.thicknessL);
    }

    @Test
    void fromNbtRejectsGridsThatDoNotMatchTheirSize() {
        // fromNBT checks each grid against w, h and detailScale, so a width of 3 or a scale of 2
        // no longer fits the 2 x 1 grid.
        CompoundTag wide = BitmapPayload.fromFineMaterials(2, 1, 1, grid("12"), 0, 0).toNBT();
        wide.putInt("w", 3);
        var e = assertThrows(IllegalArgumentException.class, () -> BitmapPayload.fromNBT(wide));
        assertTrue(e.getMessage().contains("does not match"), e.getMessage());
        CompoundTag finer = BitmapPayload.fromFineMaterials3(2, 1, 1, grid("12"), null, null, 0, 0).toNBT();
        finer.putInt("detailScale", 2);
        assertThrows(IllegalArgumentException.class, () -> BitmapPayload.fromNBT(finer));
        CompoundTag noGrid = new CompoundTag();
        noGrid.putInt("w", 1);
        noGrid.putInt("h", 1);
        assertThrows(IllegalArgumentException.class, () -> BitmapPayload.fromNBT(noGrid));
        // 65536 columns at scale 65536 give 2^32 fine columns, which is beyond int range, and the
        // test expects IllegalArgumentException here.
        CompoundTag huge = new CompoundTag();
        huge.putInt("w", 65536);
        huge.putInt("h", 1);
        huge.putInt("detailScale", 65536);
        assertThrows(IllegalArgumentException.class, () -> BitmapPayload.fromNBT(huge));
        assertThrows(IllegalArgumentException.class, () -> BitmapPayload.fromNBT(null));
    }

    @Test
    void layerHelpersAndPalette() {
        // An all-zero M grid counts as no layer, the same as the null R.
        BitmapPayload p = BitmapPayload.fromFineMaterials3(3, 1, 1, grid("107"), grid("000"), null, -1, -1);
        assertTrue(p.hasLayerL());
        assertFalse(p.hasLayerM());
        assertFalse(p.hasLayerR());
        List<String> seen = new ArrayList<>();
        BitmapPayload.fromFineMaterials3(2, 2, 1, grid("10", "07"), grid("00", "40"), grid("03", "00"), -1, -1)
                .forEachFilled((x, y, m) -> seen.add(x + "," + y + "=" + m));
        // Cells come out row by row, left to right, each with its merged material. Cell (1,1),
        // which holds 7 in L, is not reported.
        assertEquals(List.of("0,0=1", "1,0=3", "0,1=4"), seen);
        // toFine(3, 4) gives 12, a scale of 0 leaves 3 unchanged, and the negative -2 gives -1.
        assertEquals(12, BitmapPayload.toFine(3, 4));
        assertEquals(3, BitmapPayload.toFine(3, 0));
        assertEquals(-1, BitmapPayload.toFine(-2, 4));

        assertEquals(MaterialPalette.NETHERITE, MaterialPalette.byIndex(4));
        assertEquals(MaterialPalette.EMPTY, MaterialPalette.byIndex(5));
        assertEquals(MaterialPalette.EMPTY, MaterialPalette.byIndex(-1));
        assertEquals(MaterialPalette.GOLD.guiAbgr, MaterialPalette.guiColorFor((byte) 2));
        int gold = MaterialPalette.baseRenderColorFor((byte) 2), diamond = MaterialPalette.guiColorFor((byte) 3);
        assertTrue((gold & 0xFF) > (gold >> 16 & 0xFF) && (diamond & 0xFF) < (diamond >> 16 & 0xFF)); // ABGR: red is the low byte
        // As bytes, 0x81 and 0x84 are -127 and -124. Their low bits are the solid 1 and 4, yet
        // they get colour 0 and are not solid.
        assertEquals(0, MaterialPalette.baseRenderColorFor((byte) 0x81));
        assertTrue(MaterialPalette.isSolid((byte) 1) && MaterialPalette.isSolid((byte) 4));
        assertFalse(MaterialPalette.isSolid((byte) 0) || MaterialPalette.isSolid((byte) 5) || MaterialPalette.isSolid((byte) 0x84));
    }
}
