/*
 * Checks how forged weapons are turned into baked models. forge drives the blueprint editor
 * through a fixed sequence of GUI inputs and returns the item that lands in inventory slot 0. The
 * first test checks model lookup, caching, rebuilding after a thickness change, the single-layer
 * tag form and the bake hook. The second inspects the front and back cap quads for face direction
 * and vertex colour. The third checks that the player's held-item layer is replaced and hidden
 * while the companion head is drawn.
 */
package org.melvotix.weaponcraft.features.model;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.event.ModelEvent;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvotix.weaponcraft.content.ModItems;
import org.melvotix.weaponcraft.features.blueprint.client.preview.ConditionalDelegatingHeldItemLayer;
import org.melvotix.weaponcraft.features.rendering.BlueprintMeshBuilder;
import standin.Host;

class ForgedWeaponModelTest {
    private static final ModelResourceLocation MRL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("weaponcraft", "forged_weapon"), "inventory");

    private static ItemStack forge(Host h) throws Exception {
        // The coordinates are fixed screen positions for this host's GUI; the drag moves 300
        // pixels right, from x 330 to the release at 630.
        for (String line : new String[] {"key b", "click 330 273", "drag 330 273 300 0", "release 630 273",
                "click 370 273 2", "click 437 458"}) h.run(line);
        ItemStack stack = h.serverPlayer.getInventory().items.get(0);
        assertSame(ModItems.FORGED_WEAPON.get(), stack.getItem());
        return stack;
    }

    private static List<?> quads(BakedModel m) {
        // A fixed seed makes the quad lists the same on every call, so their sizes can be
        // compared.
        return m.getQuads(null, null, RandomSource.create(1L));
    }

    private static BakedModel model(Host h, ItemStack s) {
        // No level or entity is given and the seed is 0, so only the stack decides which model
        // comes back.
        return h.mc.getItemRenderer().getModel(s, null, null, 0);
    }

    @Test
    void forgedWeaponResolvesToCachedMeshModel() throws Exception {
        Host h = new Host();
        assertInstanceOf(ForgedWeaponBakedModel.class, h.mc.getModelManager().models.get(MRL));
        ItemStack forged = forge(h);
        BakedModel plain = model(h, new ItemStack(ModItems.FORGED_WEAPON.get()));
        BakedModel mesh = model(h, forged);
        assertNotSame(plain, mesh);
        assertFalse(plain instanceof ForgedWeaponBakedModel);
        // The mesh model has more quads than the plain item model; the message shows both counts.
        assertTrue(quads(mesh).size() > quads(plain).size(), quads(mesh).size() + " vs " + quads(plain).size());
        // A copy with the same content gets the identical model, so the cache is keyed by content,
        // not by stack identity.
        assertSame(mesh, model(h, forged.copy()));

        float thick = BlueprintMeshBuilder.THICKNESS;
        try {
            // Doubling the thickness must give a new model with the same quad count: only the
            // geometry changes, not the number of faces.
            BlueprintMeshBuilder.setThickness(thick * 2);
            BakedModel rebuilt = model(h, forged);
            assertNotSame(mesh, rebuilt);
            assertEquals(quads(mesh).size(), quads(rebuilt).size());
        } finally {
            BlueprintMeshBuilder.setThickness(thick);
        }

        CompoundTag bp = forged.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("WeaponBlueprint");
        CompoundTag single = new CompoundTag();
        // Five int fields and the materials list are copied under the single-layer key
        // "Blueprint", which must still build a mesh.
        for (String k : new String[] {"w", "h", "detailScale", "ax", "ay"}) single.putInt(k, bp.getInt(k));
        single.put("materials", bp.getList("materials", Tag.TAG_COMPOUND));
        CompoundTag root = new CompoundTag();
        root.put("Blueprint", single);
        ItemStack oneLayer = new ItemStack(ModItems.FORGED_WEAPON.get());
        oneLayer.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        assertTrue(quads(model(h, oneLayer)).size() > quads(plain).size());

        Map<ModelResourceLocation, BakedModel> none = new HashMap<>();
        // Given an empty model map, the bake handler adds nothing.
        ModelBakeHandler.onModifyBaking(new ModelEvent.ModifyBakingResult(none, new ModelBakery(h.mc.getModelManager())));
        assertTrue(none.isEmpty());
    }

    private static Vector3f corner(int[] v, int i) {
        // Each vertex takes 8 ints; the first three are the raw bits of its x, y and z floats, so
        // vertex i starts at v[i * 8].
        return new Vector3f(Float.intBitsToFloat(v[i * 8]), Float.intBitsToFloat(v[i * 8 + 1]), Float.intBitsToFloat(v[i * 8 + 2]));
    }

    @Test
    void capsFaceTheirWindingAndKeepAbgrColours() throws Exception {
        Host h = new Host();
        TextureAtlasSprite iron = h.mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.fromNamespaceAndPath("weaponcraft", "material/iron"));
        int red = 0xFF0000FF; // ABGR, as the vertex format holds it
        // A 1x1 grid of material 1 maps to sprite index 1 (iron); index 0 stays null.
        List<BakedQuad> quads = BlueprintMeshBuilder.buildFine(new byte[][] {{1}}, 1, 1, 1,
                new TextureAtlasSprite[] {null, iron}, 0, 0, new int[][] {{red}});
        for (BakedQuad q : quads.subList(0, 2)) { // front and back cap, under the default 180° turn
            int[] v = q.getVertices();
            // The cross product of the two edges from corner 0 points out of the face a
            // counter-clockwise winding faces, and getNearest snaps it to the closest axis.
            Vector3f p0 = corner(v, 0), n = corner(v, 1).sub(p0).cross(corner(v, 2).sub(p0));
            assertEquals(Direction.getNearest(n.x, n.y, n.z), q.getDirection());
            // Index 3 is the colour int of the first vertex, which must still hold the ABGR value
            // unchanged.
            assertEquals(red, v[3]);
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void heldItemLayerIsHiddenOnlyDuringCompanionRender(@TempDir Path dir) throws Exception {
        Host h = new Host();
        // The layer list is private, so it is read by reflection.
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        for (EntityRenderer<? extends AbstractClientPlayer> r : h.mc.playerRenderers.values()) {
            List<?> list = (List<?>) layers.get(r);
            assertTrue(list.stream().noneMatch(l -> l instanceof ItemInHandLayer), list.toString());
            // Every player renderer must have exactly one conditional layer and no plain
            // ItemInHandLayer.
            assertEquals(1, list.stream().filter(l -> l instanceof ConditionalDelegatingHeldItemLayer).count());
        }
        forge(h);
        for (String s : new String[] {"creative 1", "op 2", "say /wchead crop off", "key b"}) h.run(s); // uncropped: the hand shows
        assertSame(ModItems.FORGED_WEAPON.get(), h.mc.player.getMainHandItem().getItem());
        byte[][] png = new byte[2][];
        int[] n = new int[2];
        // A raw type lets render be called with the client player without generic casts.
        EntityRenderer renderer = h.mc.playerRenderers.values().iterator().next();
        for (int i = 0; i < 2; i++) {
            h.run("screenshot " + dir.resolve(i + ".png"));
            png[i] = Files.readAllBytes(dir.resolve(i + ".png"));
            // A final copy of i for the lambda, which counts calls into n.
            int at = i;
            // The first pass runs with the forged weapon in hand, the second after "hold 1".
            renderer.render(h.mc.player, 0f, 1f, new PoseStack(), (MultiBufferSource) (xs, ys, depth, argb) -> n[at]++, 0xF000F0);
            h.run("hold 1");
        }
        // Cropping is turned back on so later use of this host sees the default.
        h.run("say /wchead crop on");
        assertArrayEquals(png[0], png[1]); // the forged mesh and the plain model look alike: neither is drawn
        // The forged item makes the renderer ask for more buffers than the plain one, so the layer
        // does draw outside the companion view.
        assertTrue(n[0] > n[1], n[0] + " vs " + n[1]);
    }
}
