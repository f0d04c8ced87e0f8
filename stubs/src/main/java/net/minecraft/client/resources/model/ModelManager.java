// Stand-in for Minecraft's ModelManager: the baked models (filled by the host) and the texture atlases.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    /** Baked models by location; the host fills it and hands it to ModelEvent.ModifyBakingResult. */
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private BakedModel missingModel;

    public BakedModel getModel(ModelResourceLocation location) {
        BakedModel m = models.get(location);
        return m != null ? m : getMissingModel();
    }

    public synchronized BakedModel getMissingModel() {
        if (missingModel == null) {
            missingModel = new SimpleBakedModel(List.of(), getAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .getSprite(ResourceLocation.fromNamespaceAndPath("minecraft", "missingno")));
        }
        return missingModel;
    }

    public synchronized TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
