/*
 * Wraps a baked item model so that item stacks carrying blueprint data in their custom data render
 * from a mesh built out of that data. The outer model passes every query to the wrapped base model
 * except getOverrides. That returns an overrides object whose resolve reads the blueprint grids,
 * hashes them, and fetches or builds a StaticItemQuadsModel in a concurrent cache. The cache key
 * combines that hash with BlueprintMeshBuilder's mutation version. A stack without usable
 * blueprint data gets the base model back unchanged.
 */
package org.melvotix.weaponcraft.features.model;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.melvotix.weaponcraft.features.rendering.BlueprintMeshBuilder;

public final class ForgedWeaponBakedModel implements BakedModel {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final BakedModel base;
    private final ItemOverrides overrides;

    /**
     * The base model is both the pass-through target for the methods below and the fallback that
     * resolve returns when a stack has no usable blueprint.
     */
    public ForgedWeaponBakedModel(BakedModel base, ModelBakery bakery) {
        this.base = base;
        this.overrides = new OverridesImpl(base);
    }

    @Override public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) { return base.getQuads(state, side, rand); }
    @Override public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData modelData, @Nullable RenderType renderType) { return base.getQuads(state, side, rand, modelData, renderType); }
    @Override public boolean useAmbientOcclusion() { return base.useAmbientOcclusion(); }
    @Override public boolean isGui3d() { return base.isGui3d(); }
    @Override public boolean usesBlockLight() { return base.usesBlockLight(); }
    @Override public boolean isCustomRenderer() { return false; }
    @Override public TextureAtlasSprite getParticleIcon() { return base.getParticleIcon(); }
    /**
     * The game calls resolve on this object with each stack to choose the model that is actually
     * drawn, so all blueprint handling starts here.
     */
    @Override public ItemOverrides getOverrides() { return overrides; }

    private static final class OverridesImpl extends ItemOverrides {
        private final BakedModel fallback;
        /**
         * Maps the 64-bit key built in resolve to a finished model. computeIfAbsent on a
         * ConcurrentHashMap builds each key at most once even with concurrent callers. Nothing in
         * this class removes entries, so the map grows with each distinct blueprint and version
         * seen.
         */
        private final Map<Long, BakedModel> cache = new ConcurrentHashMap<>();

        /**
         * Sprites for material values 1 to 4 in resolve's sprite table, looked up in the block
         * atlas; value 0 has no texture.
         */
        private static final ResourceLocation TEX_IRON = ResourceLocation.fromNamespaceAndPath("weaponcraft", "material/iron");
        private static final ResourceLocation TEX_GOLD = ResourceLocation.fromNamespaceAndPath("weaponcraft", "material/gold");
        private static final ResourceLocation TEX_DIAMOND = ResourceLocation.fromNamespaceAndPath("weaponcraft", "material/diamond");
        private static final ResourceLocation TEX_NETHERITE = ResourceLocation.fromNamespaceAndPath("weaponcraft", "material/netherite");

        private OverridesImpl(BakedModel fallback) { this.fallback = fallback; }
        /**
         * A factor of zero or less means "unset" and yields the base thickness; otherwise the base
         * is scaled. For example, with THICKNESS at 0 the base is 0.0625, so factor 2 gives 0.125
         * and factor 0 gives 0.0625.
         */
        private static float effectiveThickness(float factor) {
            float base = (BlueprintMeshBuilder.THICKNESS > 0.0f)
                    ? BlueprintMeshBuilder.THICKNESS
                    : 0.0625f;
            return (factor <= 0f) ? base : base * factor;
        }

        /**
         * Reads the blueprint and its layers, derives a cache key from the contents and the mesh
         * builder version, then returns the cached model for that key or builds one.
         */
        @Override
        public BakedModel resolve(BakedModel original, ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
            final CompoundTag bp = tryGetBlueprint(stack);
            if (bp == null) return fallback;

            final int w = bp.getInt("w");
            final int h = bp.getInt("h");
            // A detail scale of zero, a negative value or no value becomes 1. Each coarse cell
            // maps to ds by ds fine cells, so w=8, h=16, ds=2 gives fine grids of 32 rows by 16
            // columns.
            final int ds = bp.contains("detailScale") ? Math.max(1, bp.getInt("detailScale")) : 1;
            // An anchor of -1 is used when the key is missing; it goes both into the hash and to
            // the mesh builder.
            final int ax = bp.contains("ax") ? bp.getInt("ax") : -1;
            final int ay = bp.contains("ay") ? bp.getInt("ay") : -1;

            // Without this guard, a non-positive size would reach the grid allocations as a zero
            // or negative array length.
            if (w <= 0 || h <= 0) return fallback;
            LayerData layers = readLayersIfPresent(bp, w, h, ds);
            // Only the layered formats fill left, middle or right, and only a nonzero cell in one
            // of them counts. A single-grid LayerData therefore always gives false here.
            boolean layered = (layers != null && layers.hasAnyLayer());

            // When layers is null, hashBlueprint gets no grids, so only size, detail scale, anchor
            // and a zero thickness feed the hash.
            int bpHash = layered ? hashBlueprintLayers(layers, w, h, ds, ax, ay)
                    : hashBlueprint(layers != null ? layers.singleMaterials : null,
                    layers != null ? layers.singleColors : null, w, h, ds, ax, ay,
                    layers != null ? layers.singleThickness : 0f);

            // Mesh builder version in the high bits so cached models are rebuilt when it changes
            final int mutVer = BlueprintMeshBuilder.mutationVersion();
            // The mask keeps a negative hash from sign-extending into the version bits. For
            // example, version 3 and hash -1 give 0x00000003FFFFFFFF. Blueprints whose hashes and
            // versions are equal share one cached model.
            final long key = (((long) mutVer) << 32) ^ (bpHash & 0xFFFFFFFFL);

            // The lambda runs only on a miss. It captures this call's bp, layers and anchor, and
            // its result is stored under k.
            return cache.computeIfAbsent(key, k -> {
                ModelManager mm = Minecraft.getInstance().getModelManager();
                TextureAtlas atlas = mm.getAtlas(TextureAtlas.LOCATION_BLOCKS);

                // The index is the material byte value; slot 0 stays null, matching the value
                // hasAnyFill treats as no fill.
                TextureAtlasSprite[] table = new TextureAtlasSprite[5];
                table[1] = atlas.getSprite(TEX_IRON);
                table[2] = atlas.getSprite(TEX_GOLD);
                table[3] = atlas.getSprite(TEX_DIAMOND);
                table[4] = atlas.getSprite(TEX_NETHERITE);

                // Uses the iron sprite unless its lookup is null, then the later slots, and
                // finally the base model's particle.
                TextureAtlasSprite particle = firstNonNull(table);
                if (particle == null) particle = fallback.getParticleIcon();

                List<BakedQuad> quads;
                // Each layer's thickness passes through effectiveThickness, so a layer with no
                // stored thickness gets the default.
                if (layered) {
                    quads = BlueprintMeshBuilder.buildFine3(
                            layers.left, layers.middle, layers.right,
                            w, h, ds, table, ax, ay,
                            layers.colorsLeft, layers.colorsMiddle, layers.colorsRight,
                            effectiveThickness(layers.tL), effectiveThickness(layers.tM), effectiveThickness(layers.tR)
                    );
                } else {
                    // When layers is null, the blueprint had none of the grid lists that
                    // readLayersIfPresent checks for, so the grids are read directly from bp
                    // instead.
                    byte[][] mats = (layers != null) ? layers.singleMaterials : readMaterialsSingle(bp, w, h, ds);
                    int[][] cols = (layers != null) ? layers.singleColors : readColorsSingle(bp, w, h, ds);
                    // A positive single thickness sends the one grid through buildFine3 as the
                    // middle layer, with empty outer layers of zero thickness. Otherwise the plain
                    // buildFine path is used.
                    if (layers != null && layers.singleThickness > 0f) {
                        quads = BlueprintMeshBuilder.buildFine3(
                                null, mats, null, w, h, ds, table, ax, ay,
                                null, cols, null,
                                0f, effectiveThickness(layers.singleThickness), 0f
                        );
                    } else {
                        quads = BlueprintMeshBuilder.buildFine(mats, w, h, ds, table, ax, ay, cols);
                    }
                }

                // Folds the 64-bit key into an int by XOR-ing its high and low halves.
                return new StaticItemQuadsModel(fallback, particle, quads, (int) (k ^ (k >>> 32)));
            });
        }

        /**
         * Starts at index 1 because resolve never fills slot 0 of the sprite table.
         */
        private static TextureAtlasSprite firstNonNull(TextureAtlasSprite[] arr) {
            if (arr == null) return null;
            for (int i = 1; i < arr.length; i++) if (arr[i] != null) return arr[i];
            return null;
        }

        /**
         * Checks "WeaponBlueprint" before "Blueprint", so the first wins when both exist. copyTag
         * returns a copy, so reads here leave the stack's data untouched.
         */
        private static CompoundTag tryGetBlueprint(ItemStack stack) {
            CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
            if (cd == null) return null;
            CompoundTag root = cd.copyTag();
            if (root == null) return null;
            if (root.contains("WeaponBlueprint")) return root.getCompound("WeaponBlueprint");
            if (root.contains("Blueprint")) return root.getCompound("Blueprint");
            return null;
        }

        /**
         * Handles two formats. "materials" holds rows already at fine resolution, copied byte for
         * byte and cut to fw; missing or short rows stay 0. "rows" holds h coarse rows of w bytes,
         * and any nonzero byte becomes material 1 spread over a ds by ds block.
         */
        private static byte[][] readMaterialsSingle(CompoundTag bp, int w, int h, int ds) {
            int fw = w * ds, fh = h * ds;
            byte[][] grid = new byte[fh][fw];

            if (bp.contains("materials", Tag.TAG_LIST)) {
                ListTag rows = bp.getList("materials", Tag.TAG_COMPOUND);
                for (int y = 0; y < fh && y < rows.size(); y++) {
                    CompoundTag rowTag = rows.getCompound(y);
                    // A row whose "r" exists but is not a byte array fails this cast.
                    ByteArrayTag ba = (ByteArrayTag) rowTag.get("r");
                    if (ba == null) continue;
                    byte[] row = ba.getAsByteArray();
                    System.arraycopy(row, 0, grid[y], 0, Math.min(row.length, fw));
                }
            } else if (bp.contains("rows", Tag.TAG_LIST)) {
                ListTag rows = bp.getList("rows", Tag.TAG_COMPOUND);
                for (int y = 0; y < h && y < rows.size(); y++) {
                    CompoundTag rowTag = rows.getCompound(y);
                    byte[] row = rowTag.getByteArray("r");
                    for (int x = 0; x < Math.min(row.length, w); x++) {
                        // Each coarse cell fills its ds x ds block of the fine grid.
                        for (int f = 0; f < ds * ds; f++) grid[y * ds + f / ds][x * ds + f % ds] = (row[x] != 0) ? (byte) 1 : 0;
                    }
                }
            }
            return grid;
        }

        /**
         * Returns null when there is no "colors" list. Otherwise it fills a fine grid row by row,
         * leaving cells beyond each stored row at 0.
         */
        private static int[][] readColorsSingle(CompoundTag bp, int w, int h, int ds) {
            if (!bp.contains("colors", Tag.TAG_LIST)) return null;
            int fw = w * ds, fh = h * ds;
            int[][] colors = new int[fh][fw];
            ListTag rows = bp.getList("colors", Tag.TAG_COMPOUND);
            for (int y = 0; y < fh && y < rows.size(); y++) {
                CompoundTag rowTag = rows.getCompound(y);
                IntArrayTag ia = (IntArrayTag) rowTag.get("c");
                if (ia == null) continue;
                int[] arr = ia.getAsIntArray();
                System.arraycopy(arr, 0, colors[y], 0, Math.min(arr.length, fw));
            }
            return colors;
        }

        /**
         * Tries three formats in order: a "layers" list, then separate materialsL/M/R lists, then
         * a single "materials" or "rows" grid. Returns null when none exists or when the layered
         * grids hold no nonzero cell.
         */
        private static LayerData readLayersIfPresent(CompoundTag bp, int w, int h, int ds) {
            if (bp.contains("layers", Tag.TAG_LIST)) {
                ListTag layers = bp.getList("layers", Tag.TAG_COMPOUND);
                byte[][] left = null, mid = null, right = null;
                int[][] cLeft = null, cMid = null, cRight = null;
                float tL = 0f, tM = 0f, tR = 0f;

                // Only the first three entries are used, by position: left, middle, right. Extra
                // entries are ignored, and missing ones leave that layer null.
                for (int i = 0; i < Math.min(3, layers.size()); i++) {
                    CompoundTag lt = layers.getCompound(i);
                    byte[][] mats = readMaterialsFromTag(lt, w, h, ds);
                    int[][] cols = readColorsFromTag(lt, w, h, ds);
                    float thk = readThicknessFromLayerTag(lt);
                    if (i == 0) { left = mats; cLeft = cols; tL = thk; }
                    if (i == 1) { mid  = mats; cMid  = cols; tM = thk; }
                    if (i == 2) { right= mats; cRight= cols; tR = thk; }
                }
                // An all-empty layer list counts as no layers, so resolve falls back to reading a
                // single grid from bp.
                if (!hasAnyLayer(left, mid, right)) return null;

                float tL2 = readFloatIfPresent(bp, "thicknessL", 0f);
                float tM2 = readFloatIfPresent(bp, "thicknessM", 0f);
                float tR2 = readFloatIfPresent(bp, "thicknessR", 0f);
                // A positive top-level thickness overrides the per-layer value; zero or less keeps
                // the layer's own value.
                if (tL2 > 0f) tL = tL2;
                if (tM2 > 0f) tM = tM2;
                if (tR2 > 0f) tR = tR2;

                return new LayerData(left, mid, right, cLeft, cMid, cRight, null, null, tL, tM, tR, 0f);
            }

            boolean anyAlt = bp.contains("materialsL", Tag.TAG_LIST)
                    || bp.contains("materialsM", Tag.TAG_LIST)
                    || bp.contains("materialsR", Tag.TAG_LIST);
            if (anyAlt) {
                // A missing key yields a zero-filled grid rather than null, so all three layers
                // are non-null here and all three enter the hash.
                byte[][] left = readMaterialsByKey(bp, w, h, ds, "materialsL");
                byte[][] mid = readMaterialsByKey(bp, w, h, ds, "materialsM");
                byte[][] right = readMaterialsByKey(bp, w, h, ds, "materialsR");

                int[][] cLeft = readColorsByKey(bp, w, h, ds, "colorsL");
                int[][] cMid  = readColorsByKey(bp, w, h, ds, "colorsM");
                int[][] cRight= readColorsByKey(bp, w, h, ds, "colorsR");

                if (!hasAnyLayer(left, mid, right)) return null;

                float tL = readFloatIfPresent(bp, "thicknessL", 0f);
                float tM = readFloatIfPresent(bp, "thicknessM", 0f);
                float tR = readFloatIfPresent(bp, "thicknessR", 0f);

                return new LayerData(left, mid, right, cLeft, cMid, cRight, null, null, tL, tM, tR, 0f);
            }

            // Fills only the single-grid fields. hasAnyLayer is then false, so resolve takes the
            // single path but reuses these grids instead of reading bp again.
            if (bp.contains("materials", Tag.TAG_LIST) || bp.contains("rows", Tag.TAG_LIST)) {
                byte[][] singleM = readMaterialsSingle(bp, w, h, ds);
                int[][] singleC = readColorsSingle(bp, w, h, ds);
                float t = readFloatIfPresent(bp, "thickness", 0f);
                return new LayerData(null, null, null, null, null, null, singleM, singleC, 0f, 0f, 0f, t);
            }

            return null;
        }

        /**
         * Left, middle and right are set only for the layered formats, and the single fields only
         * for the single-grid format. Thickness 0 means unset.
         */
        private static final class LayerData {
            final byte[][] left, middle, right;
            final int[][] colorsLeft, colorsMiddle, colorsRight;
            final byte[][] singleMaterials;
            final int[][] singleColors;
            final float tL, tM, tR, singleThickness;
            LayerData(byte[][] left, byte[][] middle, byte[][] right,
                      int[][] colorsLeft, int[][] colorsMiddle, int[][] colorsRight,
                      byte[][] singleMaterials, int[][] singleColors,
                      float tL, float tM, float tR, float singleThickness) {
                this.left = left; this.middle = middle; this.right = right;
                this.colorsLeft = colorsLeft; this.colorsMiddle = colorsMiddle; this.colorsRight = colorsRight;
                this.singleMaterials = singleMaterials; this.singleColors = singleColors;
                this.tL = tL; this.tM = tM; this.tR = tR; this.singleThickness = singleThickness;
            }
            boolean hasAnyLayer() { return hasAnyFill(left) || hasAnyFill(middle) || hasAnyFill(right); }
        }

        private static boolean hasAnyLayer(byte[][] L, byte[][] M, byte[][] R) {
            return hasAnyFill(L) || hasAnyFill(M) || hasAnyFill(R);
        }

        private static boolean hasAnyFill(byte[][] grid) {
            if (grid == null) return false;
            // Masks each byte to unsigned, so any material value other than 0, including negative
            // bytes, counts as filled.
            for (byte[] row : grid) for (byte b : row) if ((b & 0xFF) != 0) return true;
            return false;
        }

        private static byte[][] readMaterialsFromTag(CompoundTag tag, int w, int h, int ds) {
            int fw = w * ds, fh = h * ds;
            byte[][] grid = new byte[fh][fw];
            if (tag.contains("materials", Tag.TAG_LIST)) {
                ListTag rows = tag.getList("materials", Tag.TAG_COMPOUND);
                for (int y = 0; y < fh && y < rows.size(); y++) {
                    CompoundTag rowTag = rows.getCompound(y);
                    ByteArrayTag ba = (ByteArrayTag) rowTag.get("r");
                    if (ba == null) continue;
                    byte[] row = ba.getAsByteArray();
                    System.arraycopy(row, 0, grid[y], 0, Math.min(row.length, fw));
                }
            }
            return grid;
        }

        private static int[][] readColorsFromTag(CompoundTag tag, int w, int h, int ds) {
            if (!tag.contains("colors", Tag.TAG_LIST)) return null;
            int fw = w * ds, fh = h * ds;
            int[][] colors = new int[fh][fw];
            ListTag rows = tag.getList("colors", Tag.TAG_COMPOUND);
            for (int y = 0; y < fh && y < rows.size(); y++) {
                CompoundTag rowTag = rows.getCompound(y);
                IntArrayTag ia = (IntArrayTag) rowTag.get("c");
                if (ia == null) continue;
                int[] arr = ia.getAsIntArray();
                System.arraycopy(arr, 0, colors[y], 0, Math.min(arr.length, fw));
            }
            return colors;
        }

        private static byte[][] readMaterialsByKey(CompoundTag bp, int w, int h, int ds, String key) {
            // A missing key gives an all-zero fine grid instead of null, unlike readColorsByKey.
            if (!bp.contains(key, Tag.TAG_LIST)) return new byte[h * ds][w * ds];
            // Wraps the list under "materials" so readMaterialsFromTag's row parsing can be
            // reused.
            CompoundTag tmp = new CompoundTag();
            tmp.put("materials", bp.getList(key, Tag.TAG_COMPOUND));
            return readMaterialsFromTag(tmp, w, h, ds);
        }

        private static int[][] readColorsByKey(CompoundTag bp, int w, int h, int ds, String key) {
            if (!bp.contains(key, Tag.TAG_LIST)) return null;
            CompoundTag tmp = new CompoundTag();
            tmp.put("colors", bp.getList(key, Tag.TAG_COMPOUND));
            return readColorsFromTag(tmp, w, h, ds);
        }

        /**
         * "thickness" takes precedence over "t"; 0 signals that neither is present.
         */
        private static float readThicknessFromLayerTag(CompoundTag layerTag) {
            if (layerTag.contains("thickness")) return layerTag.getFloat("thickness");
            if (layerTag.contains("t")) return layerTag.getFloat("t");
            return 0f;
        }

        private static float readFloatIfPresent(CompoundTag tag, String key, float def) {
            return tag.contains(key) ? tag.getFloat(key) : def;
        }

        /**
         * Combines the size, anchor and thickness bits by multiplying by 31 at each step, then
         * adds each material row's hash, interleaved with the matching color row when colors
         * exist. The loop needs h*ds rows, which the grid readers here always allocate.
         */
        private static int hashBlueprint(byte[][] materials, int[][] colors, int w, int h, int ds, int ax, int ay, float thickness) {
            int hsh = 1;
            hsh = 31 * hsh + w;
            hsh = 31 * hsh + h;
            hsh = 31 * hsh + ds;
            hsh = 31 * hsh + ax;
            hsh = 31 * hsh + ay;
            hsh = 31 * hsh + Float.floatToIntBits(thickness);
            if (materials != null) {
                int fh = h * ds;
                for (int y = 0; y < fh; y++) {
                    hsh = 31 * hsh + java.util.Arrays.hashCode(materials[y]);
                    if (colors != null) hsh = 31 * hsh + java.util.Arrays.hashCode(colors[y]);
                }
            }
            return hsh;
        }

        /**
         * Same scheme as hashBlueprint, with all three thicknesses, then each present layer's
         * material rows followed by its color rows, in left, middle, right order.
         */
        private static int hashBlueprintLayers(LayerData ld, int w, int h, int ds, int ax, int ay) {
            int hsh = 1;
            hsh = 31 * hsh + w;
            hsh = 31 * hsh + h;
            hsh = 31 * hsh + ds;
            hsh = 31 * hsh + ax;
            hsh = 31 * hsh + ay;
            hsh = 31 * hsh + Float.floatToIntBits(ld.tL);
            hsh = 31 * hsh + Float.floatToIntBits(ld.tM);
            hsh = 31 * hsh + Float.floatToIntBits(ld.tR);
            int fh = h * ds;
            if (ld.left != null) {
                for (int y = 0; y < fh; y++) hsh = 31 * hsh + java.util.Arrays.hashCode(ld.left[y]);
                if (ld.colorsLeft != null) for (int y = 0; y < fh; y++) hsh = 31 * hsh + java.util.Arrays.hashCode(ld.colorsLeft[y]);
            }
            if (ld.middle != null) {
                for (int y = 0; y < fh; y++) hsh = 31 * hsh + java.util.Arrays.hashCode(ld.middle[y]);
                if (ld.colorsMiddle != null) for (int y = 0; y < fh; y++) hsh = 31 * hsh + java.util.Arrays.hashCode(ld.colorsMiddle[y]);
            }
            if (ld.right != null) {
                for (int y = 0; y < fh; y++) hsh = 31 * hsh + java.util.Arrays.hashCode(ld.right[y]);
                if (ld.colorsRight != null) for (int y = 0; y < fh; y++) hsh = 31 * hsh + java.util.Arrays.hashCode(ld.colorsRight[y]);
            }
            return hsh;
        }

    }

    /**
     * A fixed, already-resolved model. All its quads are served as unculled quads, and lighting
     * flags come from the base model.
     */
    private static final class StaticItemQuadsModel implements BakedModel {
        private final BakedModel fallback;
        private final TextureAtlasSprite particle;
        private final List<BakedQuad> quads;
        private final int dbgHash;

        private StaticItemQuadsModel(BakedModel fallback, TextureAtlasSprite particle, List<BakedQuad> quads, int dbgHash) {
            this.fallback = fallback;
            this.particle = particle;
            // List.copyOf makes an unmodifiable copy, so the cached model does not depend on the
            // builder's list; it rejects null elements.
            this.quads = List.copyOf(quads);
            this.dbgHash = dbgHash;
        }

        @Override public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            // Quads are returned only for the null side, so they are never culled against
            // neighbouring faces; sided queries get an empty list.
            if (side == null) return quads;
            return java.util.Collections.emptyList();
        }
        @Override public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData modelData, @Nullable RenderType renderType) {
            if (side == null) return quads;
            return java.util.Collections.emptyList();
        }
        /**
         * Draws with an entity cutout, no-cull type on the block atlas, the same atlas the
         * material sprites come from.
         */
        public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
            return List.of(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        }

        @Override public boolean useAmbientOcclusion() { return fallback.useAmbientOcclusion(); }
        @Override public boolean isGui3d() { return fallback.isGui3d(); }
        @Override public boolean usesBlockLight() { return fallback.usesBlockLight(); }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return particle != null ? particle : fallback.getParticleIcon(); }
        /**
         * Returns no overrides, so a resolved model is never resolved again.
         */
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }
}
