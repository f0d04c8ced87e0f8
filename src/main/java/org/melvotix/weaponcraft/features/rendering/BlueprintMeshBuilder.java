package org.melvotix.weaponcraft.features.rendering;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.melvotix.weaponcraft.core.Constants;

/**
 * Builds an extruded 3D mesh from a material mask:
 * - Extrudes every non-empty fine texel into a slab of the layer thickness.
 * - Exposes tuning knobs (MAPPING, THICKNESS, GRIP_X/Y/Z, ROT_X/Y/Z) you can tweak live in-game.
 * - Emits BakedQuads after axis mapping, rotation and translation so the anchor lands on the grip point.
 */
public final class BlueprintMeshBuilder {
    private BlueprintMeshBuilder() {
    }

    // --- Axis mapping choices ---
    public enum Mapping {A, B}

    // ==== TUNABLE PARAMETERS (edit at runtime) ====
    public static Mapping ACTIVE_MAPPING = Mapping.B;
    // Layer Z-thickness in item-local space. Values <= 0 fall back to 1/16 when building.
    public static float THICKNESS = 0.02f;

    // Grip point the anchor is moved to. Values are in item-local units 0..1 in each axis.
    public static float GRIP_X = 0.175f;
    public static float GRIP_Y = 0.115f;
    public static float GRIP_Z = 0.190f;

    // Rotation applied AFTER axis mapping (degrees).
    public static float ROT_X_DEG = 0f;
    public static float ROT_Y_DEG = 180.0f;
    public static float ROT_Z_DEG = 0f;

    // ---- Hot-reload helpers ----
    private static int MUTATION_VERSION = 1;

    /**
     * Square fine-cell size at scale=1.0 (texels×this in local space before rotation).
     */
    public static final float BASE_CELL_SIZE = 1f / 64f;

    /**
     * User-exposed scale multiplier that RESCALES the fine cell itself.
     */
    public static float CELL_SIZE = 3.0f;

    // Optional: ghost flag and "axis gizmo" (X=Red, Y=Green, Z=Blue) for visual confirmation
    private static boolean SHOW_GHOST = false;
    private static boolean SHOW_GIZMO = false;
    private static final float GIZMO_LEN = 0.18f;
    private static final float GIZMO_W = 0.012f;

    public static void setGrip(float x, float y, float z) {
        // The grip is clamped to 0..1 on each axis, while setRotation takes angles unclamped.
        GRIP_X = clamp01(x);
        GRIP_Y = clamp01(y);
        GRIP_Z = clamp01(z);
        bumpMutation("setGrip");
    }

    public static void setRotation(float xDeg, float yDeg, float zDeg) {
        ROT_X_DEG = xDeg;
        ROT_Y_DEG = yDeg;
        ROT_Z_DEG = zDeg;
        bumpMutation("setRotation");
    }

    public static void setThickness(float t) {
        // Zero is allowed here; the builders then fall back to 1/16.
        THICKNESS = org.joml.Math.clamp(0f, 1f, t);
        bumpMutation("setThickness");
    }

    public static void setCellSize(float k) {
        // The 0.01 floor keeps the cell size above zero, and 64 caps it at one full tile per
        // coarse texel.
        float clamped = org.joml.Math.clamp(0.01f, 64f, k);
        CELL_SIZE = clamped;
        bumpMutation("setCellScale=" + clamped);
    }

    public static void setGhost(boolean on) {
        SHOW_GHOST = on;
        bumpMutation("setGhost=" + on);
    }

    public static void setGizmo(boolean on) {
        SHOW_GIZMO = on;
        bumpMutation("setGizmo=" + on);
    }

    public static boolean isGhostEnabled() {
        return SHOW_GHOST;
    }

    public static void resetTuning() {
        // The same values as the field initialisers and ClientTuningCommands.State.
        THICKNESS = 0.02f;
        GRIP_X = 0.175f;
        GRIP_Y = 0.115f;
        GRIP_Z = 0.190f;
        ROT_X_DEG = 0f;
        ROT_Y_DEG = 180f;
        ROT_Z_DEG = 0f;
        CELL_SIZE = 3.0f;
        SHOW_GHOST = false;
        SHOW_GIZMO = false;
        bumpMutation("reset");
    }

    public static int mutationVersion() {
        return MUTATION_VERSION;
    }

    public static void printToLog(String reason) {
        Constants.LOG.info("[WeaponCraft] Tuning({}): THICKNESS={} BASE_CELL={} CELL_SCALE={} (effCell={}) GRIP=({}, {}, {}) ROT=({}, {}, {}) mapping={} ghost={} gizmo={}",
                reason,
                THICKNESS,
                BASE_CELL_SIZE,
                CELL_SIZE,
                BASE_CELL_SIZE * CELL_SIZE,
                GRIP_X, GRIP_Y, GRIP_Z,
                ROT_X_DEG, ROT_Y_DEG, ROT_Z_DEG,
                ACTIVE_MAPPING,
                SHOW_GHOST,
                SHOW_GIZMO);
    }

    private static void bumpMutation(String why) {
        // Every setter and resetTuning increments this. Assigning the public fields directly does
        // not.
        MUTATION_VERSION++;
        printToLog(why);
    }

    private static float clamp01(float f) {
        return org.joml.Math.clamp(0f, 1f, f);
    }


    // ==== Public API ====

    /**
     * Build cap + side quads using one sprite (legacy path, coarse coverage expanded to fine grid).
     */
    public static List<BakedQuad> build(byte[][] pixels, int w, int h, TextureAtlasSprite sprite, int anchorX, int anchorY) {
        // px must have at least h rows of w columns, because the mask takes px's own size but is
        // iterated with w and h at detailScale 1. Every non-zero cell becomes material 1, and slot
        // 0 stays null as the empty slot.
        return buildFine(mapCoarse01ToFine(pixels), w, h, 1, new TextureAtlasSprite[]{null, sprite, sprite, sprite, sprite}, anchorX, anchorY, null);
    }

    /**
     * Build cap + side quads using FINE materials and per-material sprites (single layer).
     * The 'materialsFine' dimension is (h*detailScale) x (w*detailScale). A value of 0 means empty.
     */
    public static List<BakedQuad> buildFine(byte[][] materialsFine, int w, int h, int detailScale, TextureAtlasSprite[] materialSprites, int anchorX, int anchorY, int[][] colorsFine) {
        // Compute translation via simple 1-layer params
        float[] d = computeTranslationFromAnchor(w, h, detailScale, anchorX, anchorY, 0f);
        // Ensure we never collapse to zero thickness; fall back to 1/16
        float defaultT = (THICKNESS > 0f) ? THICKNESS : (1f / 16f);
        // The single layer occupies z 0..thickness, and the anchor is measured at z = 0, its back
        // face.
        return buildFineAtZ(materialsFine, w, h, detailScale, materialSprites, anchorX, anchorY, colorsFine, 0f, defaultT, d[0], d[1], d[2]);
    }

    /**
     * Build a 3-layer model. Each provided layer (L/M/R) gets a slab along Z using the global thickness.
     * colorsL/M/R are optional ABGR buffers at fine resolution (may be null).
     */
    public static List<BakedQuad> buildFine3(byte[][] fineL, byte[][] fineM, byte[][] fineR, int w, int h, int detailScale, TextureAtlasSprite[] materialSprites, int anchorX, int anchorY, int[][] colorsL, int[][] colorsM, int[][] colorsR) {
        // Uses the same 1/16 fallback as buildFine, and all three layers share this one thickness.
        float t = (THICKNESS > 0f) ? THICKNESS : (1f / 16f);
        return buildFine3(fineL, fineM, fineR, w, h, detailScale, materialSprites, anchorX, anchorY, colorsL, colorsM, colorsR, t, t, t);
    }

    /**
     * Build the 3-layer geometry with explicit per-layer thicknesses (L/M/R).
     */
    public static List<BakedQuad> buildFine3(byte[][] fineL, byte[][] fineM, byte[][] fineR, int w, int h, int detailScale, TextureAtlasSprite[] materialSprites, int anchorX, int anchorY, int[][] colorsL, int[][] colorsM, int[][] colorsR, float thicknessL, float thicknessM, float thicknessR) {
        List<BakedQuad> out = new ArrayList<>();
        // Use slim fallbacks per-layer if not set (or if zero)
        float tL = (thicknessL > 0f) ? thicknessL : (1f / 16f);
        float tM = (thicknessM > 0f) ? thicknessM : (1f / 16f);
        float tR = (thicknessR > 0f) ? thicknessR : (1f / 16f);
        // The anchor is measured at z = tL, the boundary between the L and M slabs, so that plane
        // is the one moved onto the grip.
        float[] d = computeTranslationFromAnchor(w, h, detailScale, anchorX, anchorY, tL);
        float dx = d[0], dy = d[1], dz = d[2];
        if (fineL != null) {
            // Slabs stack along local Z: L spans 0..tL, M spans tL..tL+tM, and R spans
            // tL+tM..tL+tM+tR. The offsets do not depend on which layers are null, so M still
            // starts at tL when L is absent.
            out.addAll(buildFineAtZ(fineL, w, h, detailScale, materialSprites, anchorX, anchorY, colorsL, 0f, tL, dx, dy, dz));
        }
        if (fineM != null) {
            out.addAll(buildFineAtZ(fineM, w, h, detailScale, materialSprites, anchorX, anchorY, colorsM, tL, tM, dx, dy, dz));
        }
        if (fineR != null) {
            out.addAll(buildFineAtZ(fineR, w, h, detailScale, materialSprites, anchorX, anchorY, colorsR, tL + tM, tR, dx, dy, dz));
        }
        return out;
    }

    /**
     * Solve for translation DX/DY/DZ so that a chosen anchor pixel nails the grip point.
     */
    private static float[] computeTranslationFromAnchor(int w, int h, int detailScale, int anchorX, int anchorY, float zBaseRef) {
        // The effective cell size is BASE_CELL_SIZE * CELL_SIZE. With CELL_SIZE 4 it is 1/16, so a
        // 16-texel-wide grid exactly fills the 0..1 tile, and a wider grid gets a negative origin
        // and overhangs it.
        float s = (BASE_CELL_SIZE * CELL_SIZE);

        // Match the grid builder's origin logic (grid centered in the 0..1 tile)
        float scaledW = w * s;
        float scaledH = h * s;
        // Centres the grid. For example, w=8 with cells of 1/16 gives scaledW 0.5 and ox 0.25.
        float ox = (1f - scaledW) * 0.5f;
        float oy = (1f - scaledH) * 0.5f;

        // Fine pixel center of the anchor
        int fw = w * detailScale;
        int fh = h * detailScale;
        // A negative anchorX picks the centre of the last fine column, and a negative anchorY
        // picks the vertical middle. Anchors are fine-pixel indices divided back to coarse units
        // by detailScale, so they must refer to the same fine grid as the mask.
        float ax = ((anchorX >= 0) ? (anchorX + 0.5f) : (fw - 1 + 0.5f)) / detailScale;
        float ay = ((anchorY >= 0) ? (anchorY + 0.5f) : (fh * 0.5f)) / detailScale;

        // Anchor's (x,y,z) in **local space**, using the current origin/scale
        float lx_anchor = ox + ax * s;
        // Uses h - ay to mirror the Y flip in buildFineAtZ, so the anchor lands on the same spot
        // as its texel's cap.
        float ly_anchor = oy + (h - ay) * s;
        float lz_anchor = zBaseRef;

        var gAnchor = mapLocalToFinal(lx_anchor, ly_anchor, lz_anchor, ACTIVE_MAPPING);
        rotateInPlace(gAnchor, ROT_Z_DEG, ROT_Y_DEG, ROT_X_DEG);

        // Worked example with the field defaults, w=h=16, detailScale=1 and anchor (-1,-1):
        // s=0.0625, the anchor in local space is (0.96875, 0.5, 0), mapping B gives (0, 0.03125,
        // 0.5), and the 180° Y turn gives (0, 0.03125, -0.5). The translation is therefore (0.525,
        // 0.31875, 1.1).
        return new float[]{GRIP_X - gAnchor.x, GRIP_Y - gAnchor.y, GRIP_Z - gAnchor.z};
    }


    // ==== Core builder at a fixed Z slice ====
    private static List<BakedQuad> buildFineAtZ(byte[][] materialsFine, int w, int h, int detailScale, TextureAtlasSprite[] materialSprites, int anchorX, int anchorY, int[][] colorsFine, float zBase, float thickness, float dx, float dy, float dz) {
        if (thickness <= 0f) {
            // If someone passes <=0, fall back to slim so we don't lose geometry.
            thickness = (1f / 16f);
        }
        // The origin and scale here must stay identical to computeTranslationFromAnchor, or the
        // anchor no longer lands on the grip.
        final float s = BASE_CELL_SIZE * CELL_SIZE;
        final int fw = w * detailScale;
        final int fh = h * detailScale;

        final float scaledW = w * s;
        final float scaledH = h * s;


        // Center the grid within the 0..1 tile
        float ox = (1f - scaledW) * 0.5f;
        float oy = (1f - scaledH) * 0.5f;

        // Emit rects
        List<BakedQuad> out = new ArrayList<>();
        // ----- Front/back caps: one quad per visible fine pixel -----
        for (int fy = 0; fy < fh; fy++) {
            for (int fx = 0; fx < fw; fx++) {
                // Masking with 0xFF reads the byte as 0..255, so selectSprite never receives a
                // negative material.
                int mat = materialsFine[fy][fx] & 0xFF;
                if (mat == 0) continue;
                TextureAtlasSprite sprite = selectSprite(materialSprites, mat);
                if (sprite == null) continue;
                // Dividing fx by detailScale gives coarse units, so one fine texel is
                // s/detailScale wide; for example s=1/16 with detailScale 4 gives 1/64.
                float lx0 = ox + ((float) fx / detailScale) * s;
                float lx1 = ox + ((float) (fx + 1) / detailScale) * s;
                // Flip Y inside the tile so the top of the texture grid maps to the top of the model
                float ly0 = oy + (h - ((float) (fy + 1) / detailScale)) * s;
                float ly1 = oy + (h - ((float) fy / detailScale)) * s;

                int abgr = (colorsFine != null) ? colorsFine[fy][fx] : 0xFFFFFFFF;
                float zBack = zBase;
                float zFront = zBase + thickness;

                // Front (+Z) and back (-Z). Back face sprite is mirrored horizontally via vertex order.
                addQuad(out, Direction.SOUTH, lx0, ly0, zFront, lx1, ly1, zFront, sprite, dx, dy, dz, abgr);
                addQuad(out, Direction.NORTH, lx0, ly0, zBack, lx1, ly1, zBack, sprite, dx, dy, dz, abgr);
            }
        }

        // ----- Side walls: one wall per exposed fine-pixel edge -----
        for (int fy = 0; fy < fh; fy++) {
            for (int fx = 0; fx < fw; fx++) {
                int mat = materialsFine[fy][fx] & 0xFF;
                if (mat == 0) continue;
                TextureAtlasSprite sprite = selectSprite(materialSprites, mat);
                if (sprite == null) continue;

                float lxL = ox + ((float) fx / detailScale) * s;
                float lxR = ox + ((float) (fx + 1) / detailScale) * s;
                float lyT = oy + (h - ((float) (fy + 1) / detailScale)) * s;
                float lyB = oy + (h - ((float) fy / detailScale)) * s;

                int abgr = (colorsFine != null) ? colorsFine[fy][fx] : 0xFFFFFFFF;
                float zBack = zBase;
                float zFront = zBase + thickness;

                // Cells outside the grid count as empty, so border texels always get walls. Only
                // material 0 counts as empty here. A texel skipped for a null sprite still
                // suppresses its neighbour's wall on the shared edge, and two touching non-zero
                // materials get no wall between them.
                boolean nL = (fx - 1) < 0 || materialsFine[fy][fx - 1] == 0;
                boolean nR = (fx + 1) >= fw || materialsFine[fy][fx + 1] == 0;
                boolean nD = (fy - 1) < 0 || materialsFine[fy - 1][fx] == 0;
                boolean nU = (fy + 1) >= fh || materialsFine[fy + 1][fx] == 0;

                // Vertical walls: draw both winding variants so at least one is front-facing.
                if (nL) {
                    addQuadDoubleSided(out, Direction.WEST, lxL, lyT, lyB, zBack, zFront, sprite, dx, dy, dz, abgr);
                }
                if (nR) {
                    addQuadDoubleSided(out, Direction.EAST, lxR, lyT, lyB, zBack, zFront, sprite, dx, dy, dz, abgr);
                }
                // Horizontal edges: likewise emit both UP/DOWN variants to avoid winding flips.
                if (nD) {
                    addQuadEdgeYDouble(out, Direction.DOWN, lxL, lxR, lyB, zBack, zFront, sprite, dx, dy, dz, abgr);
                }
                if (nU) {
                    addQuadEdgeYDouble(out, Direction.UP, lxL, lxR, lyT, zBack, zFront, sprite, dx, dy, dz, abgr);
                }
            }
        }

        // Optional axis gizmo for visual alignment sanity
        if (SHOW_GIZMO) {
            addAxisGizmo(out, dx, dy, dz);
        }
        return out;
    }

    private static TextureAtlasSprite selectSprite(TextureAtlasSprite[] sprites, int mat) {
        if (sprites == null) return null;
        int idx = mat;
        // Materials past the array end use slot 0. If the chosen slot is null, the first non-null
        // sprite from index 1 on is used. A null array, or one with every slot null, returns null
        // and the texel is dropped.
        if (idx < 0 || idx >= sprites.length) idx = 0;
        TextureAtlasSprite s = sprites[idx];
        if (s == null) {
            // fallback to first available
            for (int i = 1; i < sprites.length; i++) if (sprites[i] != null) return sprites[i];
        }
        return s;
    }

    private static byte[][] mapCoarse01ToFine(byte[][] px) {
        int h = px.length, w = h == 0 ? 0 : px[0].length;
        byte[][] out = new byte[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[y][x] = (px[y][x] != 0) ? (byte) 1 : (byte) 0;
        return out;
    }


    // ==== Axis mapping & face remapping ====

    /**
     * Map a point in local build space to item-local space by swapping axes and flipping x/y into 1 - value.
     * Adjust ROT/GRIP afterwards to orient precisely.
     */
    private static Vector3f mapLocalToFinal(float lx, float ly, float lz, Mapping m) {
        // In both mappings local Z, the thickness axis, becomes final X.
        return switch (m) {
            case A ->
                // (x=z, y=1-y, z=1-x)
                    new Vector3f(lz, 1 - ly, 1 - lx);
            case B ->
                // (x=z, y=1-x, z=1-y)
                    new Vector3f(lz, 1 - lx, 1 - ly);
        };
    }

    /**
     * Map a local face to the corresponding final-space face under the selected mapping.
     */
    private static Direction mapFace(Direction local, Mapping m) {
        // Each case must agree with mapLocalToFinal. Under B, y = 1 - x turns local -X into final
        // +Y, hence WEST -> UP.
        return switch (m) {
            case A -> switch (local) {
                case SOUTH -> Direction.EAST;
                case NORTH -> Direction.WEST;
                case WEST -> Direction.SOUTH;
                case EAST -> Direction.NORTH;
                case DOWN -> Direction.UP;
                case UP -> Direction.DOWN;
            };
            case B -> switch (local) {
                case SOUTH -> Direction.EAST;
                case NORTH -> Direction.WEST;
                case WEST -> Direction.UP;
                case EAST -> Direction.DOWN;
                case DOWN -> Direction.SOUTH;
                case UP -> Direction.NORTH;
            };
        };
    }

    /**
     * Return the opposite direction.
     */
    private static Direction opposite(Direction d) {
        return switch (d) {
            case SOUTH -> Direction.NORTH;
            case NORTH -> Direction.SOUTH;
            case WEST -> Direction.EAST;
            case EAST -> Direction.WEST;
            case DOWN -> Direction.UP;
            case UP -> Direction.DOWN;
        };
    }

    // ==== Geometry + vertex packing (final-local space) ====

    private static void rotateInPlace(Vector3f p, float rzDeg, float ryDeg, float rxDeg) {
        // Quaternion:  R = R_z(rz) * R_y(ry) * R_x(rx)
        Quaternionf q = new Quaternionf()
                .rotateZ(org.joml.Math.toRadians(rzDeg))
                .rotateY(org.joml.Math.toRadians(ryDeg))
                .rotateX(org.joml.Math.toRadians(rxDeg));
        // JOML's rotateZ/rotateY/rotateX post-multiply, so q = Rz*Ry*Rx and a point is turned
        // about X first, then Y, then Z.
        q.transform(p);
    }

    private static void addQuad(List<BakedQuad> out, Direction localFace, float lx0, float ly0, float lz, float lx1, float ly1, float lz1, TextureAtlasSprite s, float dx, float dy, float dz, int abgrColor) {
        out.add(quad(localFace, lx0, ly0, lz, lx1, ly1, lz1, s, 0, 0, 1, 1, true, dx, dy, dz, abgrColor));
    }

    /**
     * Add both the declared face and its opposite (flipped winding) for vertical faces (WEST/EAST).
     */
    private static void addQuadDoubleSided(List<BakedQuad> out, Direction localFace, float lx, float lyTop, float lyBot, float lzBack, float lzFront, TextureAtlasSprite s, float dx, float dy, float dz, int abgr) {
        addQuadSide(out, localFace, lx, lyTop, lyBot, lzBack, lzFront, s, dx, dy, dz, abgr); // use declared face
        // The opposite face gets its Z bounds swapped, which reverses the winding so the pair is
        // visible from both sides.
        addQuadSide(out, opposite(localFace), lx, lyTop, lyBot, lzFront, lzBack, s, dx, dy, dz, abgr); // flipped winding
    }

    /**
     * Internal helper to add a vertical quad at a fixed x spanning the full sprite.
     */
    private static void addQuadSide(List<BakedQuad> out, Direction localFace, float lx, float lyTop, float lyBot, float lzBack, float lzFront, TextureAtlasSprite s, float dx, float dy, float dz, int abgr) {
        out.add(quad(localFace, lx, lyTop, lzBack, lx, lyBot, lzFront, s, 0, 0, 1, 1, true, dx, dy, dz, abgr));
    }

    /**
     * Add both UP and DOWN orientations for horizontal edges whose facing may vary with winding.
     */
    private static void addQuadEdgeYDouble(List<BakedQuad> out, Direction localFace, float lx0, float lx1, float ly, float lzBack, float lzFront, TextureAtlasSprite s, float dx, float dy, float dz, int abgr) {
        addQuadEdgeY(out, localFace, lx0, lx1, ly, lzBack, lzFront, s, dx, dy, dz, abgr);
        addQuadEdgeY(out, opposite(localFace), lx0, lx1, ly, lzFront, lzBack, s, dx, dy, dz, abgr);
    }

    /**
     * Internal helper to add the horizontal edge quad.
     */
    private static void addQuadEdgeY(List<BakedQuad> out, Direction localFace, float lx0, float lx1, float ly, float lzBack, float lzFront, TextureAtlasSprite s, float dx, float dy, float dz, int abgr) {
        out.add(quad(localFace, lx0, ly, lzBack, lx1, ly, lzFront, s, 0, 0, 1, 1, true, dx, dy, dz, abgr));
    }

    // Core quad builder: emits 4 vertices for an axis-aligned rectangle in the chosen local face orientation.
    private static BakedQuad quad(Direction localFace, float lx0, float ly0, float lz0, float lx1, float ly1, float lz1, TextureAtlasSprite sprite, float u0, float v0, float u1, float v1, boolean shade, float dx, float dy, float dz, int abgrColor) {
        // Map sprite UVs into the rectangle
        float U0 = Mth.lerp(u0, sprite.getU0(), sprite.getU1());
        float V0 = Mth.lerp(v0, sprite.getV0(), sprite.getV1());
        float U1 = Mth.lerp(u1, sprite.getU0(), sprite.getU1());
        float V1 = Mth.lerp(v1, sprite.getV0(), sprite.getV1());

        // Decide vertex winding for the *declared* localFace (assumes caller passes a correct face).
        Vector3f pos0, pos1, pos2, pos3;
        // Only lz0 is read for SOUTH/NORTH, only lx0 for WEST/EAST, and only ly0 for DOWN/UP. The
        // other bound on the fixed axis is ignored.
        switch (localFace) {
            case SOUTH -> { // +Z
                pos0 = new Vector3f(lx0, ly0, lz0);
                pos1 = new Vector3f(lx1, ly0, lz0);
                pos2 = new Vector3f(lx1, ly1, lz0);
                pos3 = new Vector3f(lx0, ly1, lz0);
            }
            case NORTH -> { // -Z
                pos0 = new Vector3f(lx1, ly0, lz0);
                pos1 = new Vector3f(lx0, ly0, lz0);
                pos2 = new Vector3f(lx0, ly1, lz0);
                pos3 = new Vector3f(lx1, ly1, lz0);
            }
            case WEST -> { // -X
                pos0 = new Vector3f(lx0, ly0, lz0);
                pos1 = new Vector3f(lx0, ly1, lz0);
                pos2 = new Vector3f(lx0, ly1, lz1);
                pos3 = new Vector3f(lx0, ly0, lz1);
            }
            case EAST -> { // +X
                pos0 = new Vector3f(lx0, ly0, lz1);
                pos1 = new Vector3f(lx0, ly1, lz1);
                pos2 = new Vector3f(lx0, ly1, lz0);
                pos3 = new Vector3f(lx0, ly0, lz0);
            }
            case DOWN -> { // -Y
                pos0 = new Vector3f(lx0, ly0, lz0);
                pos1 = new Vector3f(lx1, ly0, lz0);
                pos2 = new Vector3f(lx1, ly0, lz1);
                pos3 = new Vector3f(lx0, ly0, lz1);
            }
            case UP -> { // +Y
                pos0 = new Vector3f(lx0, ly0, lz1);
                pos1 = new Vector3f(lx1, ly0, lz1);
                pos2 = new Vector3f(lx1, ly0, lz0);
                pos3 = new Vector3f(lx0, ly0, lz0);
            }
            default -> throw new IllegalStateException("Unexpected face " + localFace);
        }

        // Rotate + translate to final local (item/block) space
        transformRotateTranslate(pos0, dx, dy, dz);
        transformRotateTranslate(pos1, dx, dy, dz);
        transformRotateTranslate(pos2, dx, dy, dz);
        transformRotateTranslate(pos3, dx, dy, dz);

        // Map the **face normal** via the active mapping, then turn it with the vertices' rotation.
        // BakedQuad wants a Direction for cull/lighting hints.
        Vector3f normal = mapFace(localFace, ACTIVE_MAPPING).step();
        rotateInPlace(normal, ROT_Z_DEG, ROT_Y_DEG, ROT_X_DEG);
        Direction mappedFace = Direction.getNearest(normal.x, normal.y, normal.z);
        int packedNormal = packFaceNormal(mappedFace);

        // Eight ints per vertex times four vertices. packVertex writes at vi * 8 and relies on
        // this size.
        int[] data = new int[8 * 4];

        // UVs follow the vertex order above; straight wrap per face.
        float[] u = {U0, U1, U1, U0};
        float[] v = {V0, V0, V1, V1};

        packVertex(data, 0, pos0, u[0], v[0], abgrColor, packedNormal);
        packVertex(data, 1, pos1, u[1], v[1], abgrColor, packedNormal);
        packVertex(data, 2, pos2, u[2], v[2], abgrColor, packedNormal);
        packVertex(data, 3, pos3, u[3], v[3], abgrColor, packedNormal);

        int tintIndex = -1; // no tint index; color comes from the vertex data
        return new BakedQuad(data, tintIndex, mappedFace, sprite, shade);
    }

    // Centralize transform so all vertices use identical math
    private static void transformRotateTranslate(Vector3f p, float dx, float dy, float dz) {
        // Order matters: map, then rotate, then translate. This is the same order
        // computeTranslationFromAnchor uses, so the anchor reaches GRIP exactly.
        Vector3f g = mapLocalToFinal(p.x, p.y, p.z, ACTIVE_MAPPING);
        rotateInPlace(g, ROT_Z_DEG, ROT_Y_DEG, ROT_X_DEG);
        g.add(dx, dy, dz);
        p.set(g);
    }


    private static int packFaceNormal(Direction face) {
        // Packed into one int: [pad][nz][ny][nx]
        int nx = 0, ny = 0, nz = 0;
        switch (face) {
            case SOUTH -> nz = 127;
            case NORTH -> nz = -127;
            case WEST -> nx = -127;
            case EAST -> nx = 127;
            case DOWN -> ny = -127;
            case UP -> ny = 127;
        }
        // -127 & 0xFF is 0x81, the signed byte -127, and the top byte stays 0. For example, EAST
        // packs to 0x0000007F.
        return (nx & 0xFF) | ((ny & 0xFF) << 8) | ((nz & 0xFF) << 16);
    }

    // Vertex layout: [x, y, z, color, u, v, lightmap, normal]
    private static void packVertex(int[] data, int vi, Vector3f pos, float u, float v, int abgrColor, int packedNormal) {
        int base = vi * 8;
        data[base] = Float.floatToRawIntBits(pos.x());
        data[base + 1] = Float.floatToRawIntBits(pos.y());
        data[base + 2] = Float.floatToRawIntBits(pos.z());
        data[base + 3] = abgrColor;
        data[base + 4] = Float.floatToRawIntBits(u);
        data[base + 5] = Float.floatToRawIntBits(v);
        data[base + 6] = 0;               // lightmap
        data[base + 7] = packedNormal;   // packed face normal
    }

    // ---- Optional axis gizmo (X=red, Y=green, Z=blue) ----
    private static void addAxisGizmo(List<BakedQuad> out, float dx, float dy, float dz) {
        // Gizmo points are only translated, not mapped or rotated, so the axes start at (dx, dy,
        // dz) and run along the final-space axes.
        final float w = GIZMO_W, L = GIZMO_LEN;

        // X axis (red)
        addColoredRibbon(out, new Vector3f(0, -w, -w), new Vector3f(L, -w, -w), new Vector3f(L, w, w), new Vector3f(0, w, w), 0xFFFF0000, dx, dy, dz);
        // Y axis (green)
        addColoredRibbon(out, new Vector3f(-w, 0, -w), new Vector3f(-w, L, -w), new Vector3f(w, L, w), new Vector3f(w, 0, w), 0xFF00FF00, dx, dy, dz);
        // Z axis (blue)
        addColoredRibbon(out, new Vector3f(-w, -w, 0), new Vector3f(-w, w, 0), new Vector3f(w, w, L), new Vector3f(w, -w, L), 0xFF0000FF, dx, dy, dz);
    }

    private static void addColoredRibbon(List<BakedQuad> out, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, int abgr, float dx, float dy, float dz) {
        // --- 1. Define quad corners and UVs (all full-span 0..1) ---
        final float U0 = 0f, V0 = 0f, U1 = 1f, V1 = 1f;

        // Translate into final local space
        Vector3f t0 = new Vector3f(p0.x + dx, p0.y + dy, p0.z + dz);
        Vector3f t1 = new Vector3f(p1.x + dx, p1.y + dy, p1.z + dz);
        Vector3f t2 = new Vector3f(p2.x + dx, p2.y + dy, p2.z + dz);
        Vector3f t3 = new Vector3f(p3.x + dx, p3.y + dy, p3.z + dz);

        // --- 2. Front face ---
        int[] data = new int[4 * 8];
        packVertexRaw(data, 0, t0, U0, V0, abgr, 0);
        // bl
        packVertexRaw(data, 1, t1, U1, V0, abgr, 0);
        // br
        packVertexRaw(data, 2, t2, U1, V1, abgr, 0);
        // tr
        packVertexRaw(data, 3, t3, U0, V1, abgr, 0);
        // tl
        out.add(new BakedQuad(data, -1, Direction.SOUTH, null, true));

        // --- 3. Back face (same shape, reversed winding) ---
        int[] data2 = new int[4 * 8];
        // Same four corners in reverse order, so the ribbon shows from both sides. Both quads
        // carry no sprite and a lightmap of 0.
        packVertexRaw(data2, 0, t3, U0, V0, abgr, 0);
        // tl becomes bl
        packVertexRaw(data2, 1, t2, U1, V0, abgr, 0);
        // tr becomes br
        packVertexRaw(data2, 2, t1, U1, V1, abgr, 0);
        // br becomes tr
        packVertexRaw(data2, 3, t0, U0, V1, abgr, 0);
        // bl becomes tl
        out.add(new BakedQuad(data2, -1, Direction.NORTH, null, true));
    }

    // Packs a vertex with an explicit lightmap value and no normal
    private static void packVertexRaw(int[] data, int vi, Vector3f pos, float u, float v, int abgr, int uv2) {
        int base = vi * 8;
        data[base] = Float.floatToRawIntBits(pos.x());
        data[base + 1] = Float.floatToRawIntBits(pos.y());
        data[base + 2] = Float.floatToRawIntBits(pos.z());
        data[base + 3] = abgr;                       // packed color
        data[base + 4] = Float.floatToRawIntBits(u);
        data[base + 5] = Float.floatToRawIntBits(v);
        data[base + 6] = uv2;                        // lightmap UV
        data[base + 7] = 0;                          // normal (unused here)
    }
}
