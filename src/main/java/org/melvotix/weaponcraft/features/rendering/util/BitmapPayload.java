/*
 * Holds a material grid at fine resolution, where each side is the coarse size times detailScale,
 * plus optional ABGR colors and three optional layers L, M and R, each with its own thickness. The
 * factories and fromNBT copy every input into fresh fh×fw arrays, cutting long rows and padding
 * short ones with zeros. When layers exist, the merged grid is built from them with R over M over
 * L. toNBT writes each grid as a list of per-row compounds, using "r" for bytes and "c" for ints.
 * fromNBT checks the declared size against the first stored grid, then reads the grids back with
 * the same layout.
 */
package org.melvotix.weaponcraft.features.rendering.util;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Canonical fine-resolution bitmap payload.
 *
 * Coordinates are FINE coordinates: fw=w*d, fh=h*d in [0..fw-1], [0..fh-1].
 *
 * Authoritative layers: materialsL, materialsM, materialsR (mask==0 → empty)
 * Optional per-pixel colors: colorsL/colorsM/colorsR (ABGR).
 */
public final class BitmapPayload {

    // --- Global geometry ------------------------------------------------------
    /** Coarse grid dimensions. */
    public final int width, height;

    /** Fine factor (>=1). fw=width*detailScale, fh=height*detailScale. */
    public final int detailScale;

    // --- Merged view (derived) ------------------------------------------------
    public final byte[][] fineMaterials;
    /**
     * Null unless a single-layer payload was given colors. Multi-layer payloads keep their colors
     * only in colorsL/M/R.
     */
    public final int[][] fineColors;

    /** Upper-left anchor of the item specifically in FINE coordinates (or -1 if unknown). */
    public final int anchorXFine, anchorYFine;

    // --- Independent layers ---------------------------------------------------
    public final byte[][] layerL, layerM, layerR;
    /**
     * Each of these stays null when its colors were not supplied. toNBT writes only the ones that
     * are non-null.
     */
    public final int[][] colorsL, colorsM, colorsR;

    /**
     * The constructor raises any negative thickness to 0. The factories always pass 1.0f, so only
     * fromNBT can produce other values.
     */
    public final float thicknessL;
    public final float thicknessM;
    public final float thicknessR;

    // Aliases of the layer arrays above
    public final byte[][] fineMaterialsL, fineMaterialsM, fineMaterialsR;
    /**
     * These are the same array objects as layerL/M/R and colorsL/M/R, not copies, so a write
     * through either name shows through the other.
     */
    public final int[][] fineColorsL, fineColorsM, fineColorsR;

    /**
     * Returns a new fh×fw array; null input gives null output, so a missing layer stays absent
     * rather than turning into zeros. Example: 3 rows of length 5 with fw=4, fh=4 gives rows 0–2
     * holding their first 4 bytes and row 3 all zero.
     */
    private static byte[][] copyOrNull(byte[][] a, int fw, int fh) {
        if (a == null) {
            return null;
        }

        byte[][] out = new byte[fh][fw];
        for (int y = 0; y < Math.min(fh, a.length); y++) {
            System.arraycopy(a[y], 0, out[y], 0, Math.min(fw, a[y].length));
        }
        return out;
    }


    /**
     * Same copy, cut and pad rules as the byte version, applied to ABGR color grids.
     */
    private static int[][] copyOrNull(int[][] a, int fw, int fh) {
        if (a == null) {
            return null;
        }

        int[][] out = new int[fh][fw];
        for (int y = 0; y < Math.min(fh, a.length); y++) {
            System.arraycopy(a[y], 0, out[y], 0, Math.min(fw, a[y].length));
        }
        return out;
    }


    // ===== Helper constructor =====
    private BitmapPayload(
            int w, int h, int detailScale,
            byte[][] mergedFine, int[][] mergedColors,
            byte[][] L, byte[][] M, byte[][] R,
            int[][] cL, int[][] cM, int[][] cR,
            int axFine, int ayFine,
            float thicknessL, float thicknessM, float thicknessR
    ) {
        // Sizes are raised to at least 1 before fw and fh are computed, so every stored grid has
        // at least one cell. For example, w=0, h=2, detailScale=0 gives a 2×1 fine grid.
        this.width = Math.max(1, w);
        this.height = Math.max(1, h);
        this.detailScale = Math.max(1, detailScale);
        final int fh = this.height * this.detailScale;
        final int fw = this.width * this.detailScale;

        // merged mask view
        this.fineMaterials = new byte[fh][fw];
        // Rows beyond mergedFine's length, or every row when mergedFine is null, stay zero, which
        // is EMPTY.
        for (int y = 0; y < fh; y++) {
            if (mergedFine != null && y < mergedFine.length) {
                System.arraycopy(mergedFine[y], 0, this.fineMaterials[y], 0, Math.min(mergedFine[y].length, fw));
            }
        }
        // Every grid passes through copyOrNull, so later changes to the caller's arrays don't
        // reach this payload.
        this.fineColors = copyOrNull(mergedColors, fw, fh);

        // layers
        this.layerL = copyOrNull(L, fw, fh);
        this.layerM = copyOrNull(M, fw, fh);
        this.layerR = copyOrNull(R, fw, fh);

        // colors
        this.colorsL = copyOrNull(cL, fw, fh);
        this.colorsM = copyOrNull(cM, fw, fh);
        this.colorsR = copyOrNull(cR, fw, fh);

        // Only values below zero are replaced. NaN fails the < 0 test and is kept as it is.
        this.thicknessL = (thicknessL < 0.0f) ? 0.0f : thicknessL;
        this.thicknessM = (thicknessM < 0.0f) ? 0.0f : thicknessM;
        this.thicknessR = (thicknessR < 0.0f) ? 0.0f : thicknessR;


        // fine aliases
        this.fineMaterialsL = this.layerL;
        this.fineMaterialsM = this.layerM;
        this.fineMaterialsR = this.layerR;
        this.fineColorsL = this.colorsL;
        this.fineColorsM = this.colorsM;
        this.fineColorsR = this.colorsR;

        // Stored without checks. -1 marks an unknown anchor, and toNBT leaves out any negative
        // value.
        this.anchorXFine = axFine;
        this.anchorYFine = ayFine;
    }

    // ===== Fine-resolution factory (single layer) =====
    /**
     * Intake fine-resolution single-layer data. Stored directly (no scaling).
     */
    public static BitmapPayload fromFineMaterials(
            int w, int h, int detailScale,
            byte[][] fine, int[][] colors,
            int axFine, int ayFine
    ) {
        // Only detailScale is raised to 1 here; w and h are used as given. fine must not be null,
        // because its length is read. colors may be null.
        final int d = Math.max(1, detailScale);
        final int fw = w * d, fh = h * d;

        byte[][] merged = new byte[fh][fw];
        for (int y = 0; y < Math.min(fh, fine.length); y++) {
            System.arraycopy(fine[y], 0, merged[y], 0, Math.min(fw, fine[y].length));
        }
        int[][] mergedColors = copyOrNull(colors, fw, fh);

        // With all layers null, toNBT writes only "materials" and, if present, "colors", and a
        // reload keeps the single-layer form.
        return new BitmapPayload(w, h, d,
                merged, mergedColors,
                /*L,M,R*/ null, null, null,
                /*cL,cM,cR*/ null, null, null,
                /*anchor*/ axFine, ayFine,
                /*thickness*/ 1.0f, 1.0f, 1.0f
        );

    }


    // ===== Fine-resolution factory (multi-layer) =====
    /**
     * Intake fine-resolution L/M/R. Stored directly (no scaling).
     */
    public static BitmapPayload fromFineMaterials3(
            int w, int h, int detailScale,
            byte[][] fineL, byte[][] fineM, byte[][] fineR,
            int[][] colorsL, int[][] colorsM, int[][] colorsR,
            int axFine, int ayFine
    ) {
        // Any of the six arrays may be null. A null layer adds 0 to the merge and stays null in
        // the payload.
        final int d = Math.max(1, detailScale);
        final int fw = w * d, fh = h * d;

        byte[][] L = copyOrNull(fineL, fw, fh);
        byte[][] M = copyOrNull(fineM, fw, fh);
        byte[][] R = copyOrNull(fineR, fw, fh);

        int[][] cL = copyOrNull(colorsL, fw, fh);
        int[][] cM = copyOrNull(colorsM, fw, fh);
        int[][] cR = copyOrNull(colorsR, fw, fh);

        // Build a merged mask (R→M→L priority)
        byte[][] merged = new byte[fh][fw];
        // A nonzero R wins, then a nonzero M, then L. Example: R=0, M=2, L=1 gives 2; R=3, M=2
        // gives 3; all zero gives 0.
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                int r = (R != null) ? (R[y][x] & 0xFF) : 0;
                int m = (M != null) ? (M[y][x] & 0xFF) : 0;
                int l = (L != null) ? (L[y][x] & 0xFF) : 0;
                merged[y][x] = (byte) (r != 0 ? r : (m != 0 ? m : l));
            }
        }

        // No merged colors are kept, so a multi-layer payload exposes colors only per layer.
        return new BitmapPayload(w, h, d,
                merged, /*mergedColors*/ null,
                L, M, R,
                cL, cM, cR,
                /*anchor*/ axFine, ayFine,
                /*thickness*/ 1.0f, 1.0f, 1.0f
        );

    }


    // --- Serialization --------------------------------------------------------

    public CompoundTag toNBT() {
        CompoundTag out = new CompoundTag();

        out.putInt("w", width);
        out.putInt("h", height);
        out.putInt("detailScale", detailScale);

        // Anchor (FINE). Only write when >= 0.
        if (anchorXFine >= 0) {
            // A missing key is read back as -1 by fromNBT, so any negative anchor, for example -5,
            // reloads as -1.
            out.putInt("ax", anchorXFine);
        }
        if (anchorYFine >= 0) {
            out.putInt("ay", anchorYFine);
        }

        // The fields were clamped to at least 1 in the constructor, so fw and fh are at least 1
        // here.
        final int fw = width * detailScale;
        final int fh = height * detailScale;

        // Always write the merged "materials" grid.
        out.put("materials", writeRowsBytes(fineMaterials, fw, fh));

        // Single-layer ABGR colors (if present).
        if (fineColors != null) {
            out.put("colors", writeRowsInts(fineColors, fw, fh));
        }

        // Multi-layer masks/colors
        if (layerL != null || layerM != null || layerR != null) {
            // Once any layer exists, all three keys are written, with absent layers as zero grids.
            // After a reload those layers are non-null but empty, and hasLayerX still returns
            // false for them.
            out.put("materialsL", writeRowsBytes(nullToZerosB(layerL, fw, fh), fw, fh));
            out.put("materialsM", writeRowsBytes(nullToZerosB(layerM, fw, fh), fw, fh));
            out.put("materialsR", writeRowsBytes(nullToZerosB(layerR, fw, fh), fw, fh));

            if (colorsL != null) {
                out.put("colorsL", writeRowsInts(nullToZerosI(colorsL, fw, fh), fw, fh));
            }
            if (colorsM != null) {
                out.put("colorsM", writeRowsInts(nullToZerosI(colorsM, fw, fh), fw, fh));
            }
            if (colorsR != null) {
                out.put("colorsR", writeRowsInts(nullToZerosI(colorsR, fw, fh), fw, fh));
            }

            // Hint that multi-layer is present
            out.putInt("layers", 3);
            // Thickness is saved only with layers. A single-layer payload reloads with 1.0 for
            // each thickness.
            out.putFloat("thicknessL", thicknessL);
            out.putFloat("thicknessM", thicknessM);
            out.putFloat("thicknessR", thicknessR);

        }
        return out;
    }

    /**
     * Gives toNBT a zero grid for an absent layer, so every layer key has exactly fh rows of fw
     * bytes.
     */
    private static byte[][] nullToZerosB(byte[][] a, int fw, int fh) {
        return (a != null) ? a : new byte[fh][fw];
    }

    private static int[][] nullToZerosI(int[][] a, int fw, int fh) {
        return (a != null) ? a : new int[fh][fw];
    }

    /**
     * Rebuilds a payload from a tag shaped like toNBT output. It throws IllegalArgumentException
     * for a null tag, for a size that overflows int, or for a first grid whose shape differs from
     * the declared size.
     */
    public static BitmapPayload fromNBT(CompoundTag tag) {
        if (tag == null) {
            throw new IllegalArgumentException("BitmapPayload.fromNBT: null tag");
        }

        // CompoundTag.getInt returns 0 for a missing key, so a missing or zero width or height
        // becomes 1.
        int w = Math.max(1, tag.getInt("w"));
        int h = Math.max(1, tag.getInt("h"));
        int d = tag.contains("detailScale") ? Math.max(1, tag.getInt("detailScale")) : 1;
        int fw, fh;
        try {
            // multiplyExact throws on int overflow. For example, w=65536 and d=65536 would wrap,
            // and this turns that case into an IllegalArgumentException.
            fw = Math.multiplyExact(w, d);
            fh = Math.multiplyExact(h, d);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("BitmapPayload.fromNBT: grid size out of range", e);
        }

        // The declared size must match the grid actually stored in the tag.
        String gridKey = tag.contains("materials", Tag.TAG_LIST) ? "materials"
                : tag.contains("materialsL", Tag.TAG_LIST) ? "materialsL"
                : tag.contains("materialsM", Tag.TAG_LIST) ? "materialsM" : "materialsR";
        // Only the first present of materials, materialsL, materialsM
        // and materialsR is checked. If none exists, the empty list fails the check, so a tag with
        // no grid is rejected. Other grids are cut or padded to fw×fh rather than checked.
        if (!matchesGrid(tag.getList(gridKey, Tag.TAG_COMPOUND), fw, fh)) {
            // A grid of the wrong shape is rejected here, before any data is read.
            throw new IllegalArgumentException("BitmapPayload.fromNBT: grid size does not match stored rows");
        }

        // Anchor in FINE space. Default (-1) = unknown.
        int ax = tag.contains("ax") ? tag.getInt("ax") : -1;
        int ay = tag.contains("ay") ? tag.getInt("ay") : -1;

        // Try multi-layer first
        byte[][] L = null, M = null, R = null;
        int[][] cL = null, cM = null, cR = null;
        int[][] mergedColors = null;

        // The presence of any layer key picks the multi-layer path. There, "materials" and
        // "colors" are ignored and the merged grid is rebuilt from the layers.
        boolean hasLayers = tag.contains("materialsL", Tag.TAG_LIST) || tag.contains("materialsM", Tag.TAG_LIST) || tag.contains("materialsR", Tag.TAG_LIST);

        float thicknessL = 1.0f;
        float thicknessM = 1.0f;
        float thicknessR = 1.0f;
        byte[][] merged;

        if (hasLayers) {
            // getList returns an empty list for a missing key, and readRowsBytes turns that into a
            // zero grid, so L, M and R are never null on this path.
            L = readRowsBytes(tag.getList("materialsL", Tag.TAG_COMPOUND), fw, fh);
            M = readRowsBytes(tag.getList("materialsM", Tag.TAG_COMPOUND), fw, fh);
            R = readRowsBytes(tag.getList("materialsR", Tag.TAG_COMPOUND), fw, fh);

            if (tag.contains("colorsL", Tag.TAG_LIST)) {
                cL = readRowsInts(tag.getList("colorsL", Tag.TAG_COMPOUND), fw, fh);
            }
            if (tag.contains("colorsM", Tag.TAG_LIST)) {
                cM = readRowsInts(tag.getList("colorsM", Tag.TAG_COMPOUND), fw, fh);
            }
            if (tag.contains("colorsR", Tag.TAG_LIST)) {
                cR = readRowsInts(tag.getList("colorsR", Tag.TAG_COMPOUND), fw, fh);
            }

            // Read as stored; the constructor later raises negative values to 0.
            if (tag.contains("thicknessL")) thicknessL = tag.getFloat("thicknessL");
            if (tag.contains("thicknessM")) thicknessM = tag.getFloat("thicknessM");
            if (tag.contains("thicknessR")) thicknessR = tag.getFloat("thicknessR");

            // Build merged view (R→M→L)
            merged = new byte[fh][fw];
            // Same R→M→L priority as fromFineMaterials3, so a payload saved and reloaded gets the
            // same merged grid.
            for (int y = 0; y < fh; y++) {
                for (int x = 0; x < fw; x++) {
                    int r = (R != null) ? (R[y][x] & 0xFF) : 0;
                    int m = (M != null) ? (M[y][x] & 0xFF) : 0;
                    int l = (L != null) ? (L[y][x] & 0xFF) : 0;
                    merged[y][x] = (byte) (r != 0 ? r : (m != 0 ? m : l));
                }
            }
        } else {
            // Single-layer path
            merged = readRowsBytes(tag.getList("materials", Tag.TAG_COMPOUND), fw, fh);
            if (merged == null || merged.length == 0) {
                merged = new byte[fh][fw];
            }

            if (tag.contains("colors", Tag.TAG_LIST)) {
                mergedColors = readRowsInts(tag.getList("colors", Tag.TAG_COMPOUND), fw, fh);
            }
        }

        // Passes the arrays read here; the constructor copies them once more into its own fh×fw
        // arrays.
        return new BitmapPayload(w, h, d,
                merged, mergedColors,
                L, M, R,
                cL, cM, cR,
                /*anchor*/ ax, ay,
                /*thickness*/ thicknessL, thicknessM, thicknessR
        );

    }


    // --- NBT helpers ----------------------------------------------------------

    private static boolean matchesGrid(ListTag rows, int fw, int fh) {
        // A grid matches only with exactly fh rows, each holding an "r" byte array of length fw. A
        // missing "r" reads as an empty array, and since fw ≥ 1 that row fails.
        if (rows == null || rows.size() != fh) {
            return false;
        }
        for (int y = 0; y < fh; y++) {
            if (rows.getCompound(y).getByteArray("r").length != fw) {
                return false;
            }
        }
        return true;
    }

    /**
     * Always emits exactly fh rows of fw bytes under key "r". Short rows are padded with zeros,
     * long rows are cut, and missing rows become all zero.
     */
    private static ListTag writeRowsBytes(byte[][] grid, int fw, int fh) {
        ListTag rows = new ListTag();

        for (int y = 0; y < fh; y++) {
            CompoundTag row = new CompoundTag();
            byte[] arr = new byte[fw];
            if (grid != null && y < grid.length) {
                System.arraycopy(grid[y], 0, arr, 0, Math.min(grid[y].length, fw));
            }
            row.put("r", new ByteArrayTag(arr));
            rows.add(row);
        }

        return rows;
    }

    /**
     * Same row layout as writeRowsBytes, but the ABGR ints go under key "c".
     */
    private static ListTag writeRowsInts(int[][] grid, int fw, int fh) {
        ListTag rows = new ListTag();

        for (int y = 0; y < fh; y++) {
            CompoundTag row = new CompoundTag();
            int[] arr = new int[fw];
            if (grid != null && y < grid.length) {
                System.arraycopy(grid[y], 0, arr, 0, Math.min(grid[y].length, fw));
            }
            row.put("c", new IntArrayTag(arr));
            rows.add(row);
        }

        return rows;
    }

    /**
     * An empty or missing list gives an all-zero grid. Extra stored rows are ignored, missing rows
     * stay zero, and each row is cut or padded to fw.
     */
    private static byte[][] readRowsBytes(ListTag rows, int fw, int fh) {
        if (rows == null || rows.isEmpty()) {
            return new byte[fh][fw];
        }

        byte[][] out = new byte[fh][fw];
        for (int y = 0; y < Math.min(fh, rows.size()); y++) {
            byte[] arr = rows.getCompound(y).getByteArray("r");
            if (arr != null) {
                System.arraycopy(arr, 0, out[y], 0, Math.min(arr.length, fw));
            }
        }

        return out;
    }

    /**
     * Int counterpart of readRowsBytes, reading key "c" with the same cut and pad rules.
     */
    private static int[][] readRowsInts(ListTag rows, int fw, int fh) {
        if (rows == null || rows.isEmpty()) {
            return new int[fh][fw];
        }

        int[][] out = new int[fh][fw];
        for (int y = 0; y < Math.min(fh, rows.size()); y++) {
            int[] arr = rows.getCompound(y).getIntArray("c");
            if (arr != null) {
                System.arraycopy(arr, 0, out[y], 0, Math.min(arr.length, fw));
            }
        }

        return out;
    }

    // --- Convenience (fine-index) helpers ------------------------------------

    public boolean hasLayerL() {
        // True only when the layer exists and holds at least one nonzero cell. A layer that is all
        // zeros counts the same as an absent one.
        return hasAnyFill(layerL);
    }

    public boolean hasLayerM() {
        return hasAnyFill(layerM);
    }

    public boolean hasLayerR() {
        return hasAnyFill(layerR);
    }

    /**
     * Bytes are read unsigned, so any nonzero value counts as filled, including values above 4.
     */
    private static boolean hasAnyFill(byte[][] grid) {
        if (grid == null) {
            return false;
        }

        for (byte[] row : grid) {
            for (byte b : row) {
                if ((b & 0xFF) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Receives fine coordinates and the unsigned material index. forEachFilled passes only indices
     * 1 to 4.
     */
    public interface CellConsumer {

        void accept(int xFine, int yFine, int material);
    }

    /**
     * Iterate every FILLED (fine) cell in merged fineMaterials.
     */
    public void forEachFilled(CellConsumer consumer) {
        // Scans the merged grid only. Layer-only detail, where a lower layer is hidden by a higher
        // one, is not visited.
        final int fh = height * detailScale;
        final int fw = width * detailScale;

        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                int m = fineMaterials[y][x] & 0xFF;
                // Only indices 1 to 4 are reported, the same range as MaterialPalette.isSolid.
                // Byte 0x05 is skipped, and byte -1 reads as 255 and is also skipped.
                if (m >= 1 && m <= 4) {
                    consumer.accept(x, y, m);
                }
            }
        }
    }

    /**
     * Scale helper: coarse → fine.
     */
    public static int toFine(int coarse, int detailScale) {
        // A negative coarse value maps to -1, the same "unknown" value the anchors use. Example:
        // coarse 3 with scale 4 gives 12; a scale of 0 is treated as 1, so 3 stays 3.
        if (coarse < 0) {
            return -1;
        }
        return coarse * Math.max(1, detailScale);
    }

    /**
     * Colorless shortcut for fromFineMaterials; the payload's fineColors is null.
     */
    public static BitmapPayload fromFineMaterials(int w, int h, int detailScale, byte[][] fine, int axFine, int ayFine) {
        return fromFineMaterials(w, h, detailScale, fine, null, axFine, ayFine);
    }

    /**
     * Colorless shortcut for fromFineMaterials3; all three per-layer color grids stay null.
     */
    public static BitmapPayload fromFineMaterials3(int w, int h, int detailScale,
            byte[][] fineL, byte[][] fineM, byte[][] fineR,
            int axFine, int ayFine) {
        return fromFineMaterials3(w, h, detailScale, fineL, fineM, fineR, null, null, null, axFine, ayFine);
    }

    public int getAnchorXFine() {
        return anchorXFine;
    }

    public int getAnchorYFine() {
        return anchorYFine;
    }

    /**
     * Never negative, because the constructor raises negative values to 0, but NaN can be returned
     * when NaN was stored.
     */
    public float getThicknessL() {
        return thicknessL;
    }

    public float getThicknessM() {
        return thicknessM;
    }

    public float getThicknessR() {
        return thicknessR;
    }
}
