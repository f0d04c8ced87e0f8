// Stand-in for Minecraft's ModelBakery: bakes a plain item model from assets/<ns>/models/item/<name>.json.
package net.minecraft.client.resources.model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Bakes an item model only from its own json's layer0 texture, as a front and a back quad,
 * ignoring parent models, further layers and display settings; a missing json gives null.
 * Minecraft instead resolves the parent chain and extrudes generated items into pixel-edged faces.
 */
public class ModelBakery {
    private final ModelManager manager;

    public ModelBakery(ModelManager manager) { this.manager = manager; }

    /**
     * Bakes assets/<ns>/models/item/<path>.json as a flat square of its textures.layer0 sprite
     * (a front and a back quad spanning 0..1), or returns null when the json is missing.
     */
    public BakedModel bakeItemModel(ResourceLocation itemId) {
        String res = "assets/" + itemId.getNamespace() + "/models/item/" + itemId.getPath() + ".json";
        JsonObject json;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ModelBakery.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(res)) {
            if (in == null) return null;
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
        TextureAtlas atlas = manager.getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite sprite = null;
        if (json.has("textures") && json.getAsJsonObject("textures").has("layer0")) {
            String t = json.getAsJsonObject("textures").get("layer0").getAsString();
            int colon = t.indexOf(':');
            ResourceLocation tex = colon < 0 ? ResourceLocation.fromNamespaceAndPath("minecraft", t)
                    : ResourceLocation.fromNamespaceAndPath(t.substring(0, colon), t.substring(colon + 1));
            sprite = atlas.getSprite(tex);
        }
        if (sprite == null) return new SimpleBakedModel(List.of(), atlas.getSprite(ResourceLocation.fromNamespaceAndPath("minecraft", "missingno")));
        List<BakedQuad> quads = new ArrayList<>();
        float z = 8.5f / 16f, zb = 7.5f / 16f;
        quads.add(quad(new float[][] {{0, 0, z}, {1, 0, z}, {1, 1, z}, {0, 1, z}}, sprite, Direction.SOUTH));
        quads.add(quad(new float[][] {{0, 1, zb}, {1, 1, zb}, {1, 0, zb}, {0, 0, zb}}, sprite, Direction.NORTH));
        return new SimpleBakedModel(quads, sprite);
    }

    private static BakedQuad quad(float[][] pos, TextureAtlasSprite s, Direction face) {
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            data[i * 8] = Float.floatToRawIntBits(pos[i][0]);
            data[i * 8 + 1] = Float.floatToRawIntBits(pos[i][1]);
            data[i * 8 + 2] = Float.floatToRawIntBits(pos[i][2]);
            data[i * 8 + 3] = 0xFFFFFFFF;
            data[i * 8 + 4] = Float.floatToRawIntBits(pos[i][0] < 0.5f ? s.getU0() : s.getU1());
            data[i * 8 + 5] = Float.floatToRawIntBits(pos[i][1] < 0.5f ? s.getV1() : s.getV0());
        }
        return new BakedQuad(data, -1, face, s, true);
    }
}
