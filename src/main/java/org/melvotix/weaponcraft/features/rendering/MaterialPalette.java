package org.melvotix.weaponcraft.features.rendering;

/**
 * Material palette: index, GUI color, and base color used by rendering.
 *
 * Colors are ABGR8888 (alpha<<24 | blue<<16 | green<<8 | red).
 */
public enum MaterialPalette {

    EMPTY(0x00, 0x00000000, 0x00000000),
    IRON(0x01, 0xFFC0B7B0, 0xFFCFC7C0),
    GOLD(0x02, 0xFF3AC0E4, 0xFF48C8F0),
    DIAMOND(0x03, 0xFFE3E547, 0xFFEEF059),
    NETHERITE(0x04, 0xFF463F4A, 0xFF524B57);

    /** Index stored in the bitmap cells. */
    public final int index;

    /** ABGR color used when drawing the item/tab GUI icons. */
    public final int guiAbgr;

    /** ABGR color used by block/bitmap rendering. */
    public final int baseAbgr;

    MaterialPalette(int index, int guiAbgr, int baseAbgr) {
        this.index = index;
        this.guiAbgr = guiAbgr;
        this.baseAbgr = baseAbgr;
    }

    /**
     * Any index outside 1..4, negative or above 4, falls back to EMPTY, so unknown cell values
     * never fail.
     */
    public static MaterialPalette byIndex(int idx) {
        return switch (idx) {
            case 1 -> IRON;
            case 2 -> GOLD;
            case 3 -> DIAMOND;
            case 4 -> NETHERITE;
            default -> EMPTY;
        };
    }

    /** Returns GUI ABGR color for the given material index (0..4). */
    public static int guiColorFor(byte matIndex) {
        // Masking reads the byte as unsigned 0..255, so (byte)0x81 becomes 129 and maps to EMPTY
        // rather than to a negative index.
        return byIndex(matIndex & 0xFF).guiAbgr;
    }

    /** Returns the default ABGR color used by block/bitmap rendering. */
    public static int baseRenderColorFor(byte matIndex) {
        return byIndex(matIndex & 0xFF).baseAbgr;
    }

    /** True if the cell is a material (not EMPTY). */
    public static boolean isSolid(byte matIndex) {
        // Same 1..4 range that byIndex maps to a real material; keep both in step when adding
        // entries.
        int i = matIndex & 0xFF;
        return i >= 1 && i <= 4;
    }
}
