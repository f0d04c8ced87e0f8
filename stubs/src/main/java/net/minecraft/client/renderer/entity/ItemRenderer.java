// Stand-in for Minecraft's ItemRenderer: resolves item models and draws their quads as flat polygons.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ItemRenderer {
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) { this.modelManager = modelManager; }

    /** The stack's baked model (`<item id>#inventory`) resolved through its overrides. */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Looks the model up by item id; Minecraft goes through its item model shaper and swaps
        // special models for the trident and spyglass.
        BakedModel model = modelManager.getModel(new ModelResourceLocation(id, "inventory"));
        BakedModel resolved = model.getOverrides().resolve(model, stack, level instanceof ClientLevel cl ? cl : null, entity, seed);
        return resolved != null ? resolved : modelManager.getMissingModel();
    }

    /**
     * Queues every quad of the model as a filled polygon of its vertices under the pose, in its vertex colour
     * times the sprite's mean colour, shaded by face.
     */
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {
        // Ignores context, hand, light and overlay; Minecraft applies the display transform and
        // draws textured, lit quads.
        if (stack.isEmpty() || model == null) return;
        Matrix4f m = pose.last().pose();
        RandomSource rand = RandomSource.create(42L);
        List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, rand, ModelData.EMPTY, null));
        // Minecraft reseeds the random source to 42 before each getQuads call.
        for (Direction d : Direction.values()) quads.addAll(model.getQuads(null, d, rand, ModelData.EMPTY, null));
        for (BakedQuad q : quads) emit(q, m, buffers);
    }

    private static void emit(BakedQuad q, Matrix4f m, MultiBufferSource buffers) {
        int[] v = q.getVertices();
        int n = v.length / 8;
        if (n < 3) return;
        float[] xs = new float[n], ys = new float[n];
        float depth = 0;
        Vector3f p = new Vector3f();
        for (int i = 0; i < n; i++) {
            p.set(Float.intBitsToFloat(v[i * 8]), Float.intBitsToFloat(v[i * 8 + 1]), Float.intBitsToFloat(v[i * 8 + 2]));
            m.transformPosition(p);
            xs[i] = p.x; ys[i] = p.y; depth += p.z;
        }
        int abgr = v[3]; // vertex colours are ABGR; the image wants ARGB
        int color = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
        if (q.getSprite() != null) color = multiply(color, q.getSprite().averageColor());
        if (q.isShade() && q.getDirection() != null) color = shade(color, switch (q.getDirection()) {
            case UP -> 1.0f;
            case DOWN -> 0.5f;
            case NORTH, SOUTH -> 0.8f;
            default -> 0.6f;
        });
        if ((color >>> 24) == 0) return;
        buffers.addPolygon(xs, ys, depth / n, color);
    }

    private static int multiply(int a, int b) {
        int out = (int) ((long) (a >>> 24) * (b >>> 24) / 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) out |= (((a >> shift) & 0xFF) * ((b >> shift) & 0xFF) / 255) << shift;
        return out;
    }

    private static int shade(int c, float f) {
        int out = c & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) out |= Math.min(255, (int) (((c >> shift) & 0xFF) * f)) << shift;
        return out;
    }
}
