/*
 * On the client, once models are baked, replaces the baked inventory model of
 * weaponcraft:forged_weapon with a ForgedWeaponBakedModel that wraps it. Stacks of that item then
 * choose their model from blueprint data. If the model is absent, the handler logs a warning and
 * leaves the models as they are.
 */
package org.melvotix.weaponcraft.features.model;

import com.mojang.logging.LogUtils;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "weaponcraft", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModelBakeHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private ModelBakeHandler() {}

    @SubscribeEvent
    public static void onModifyBaking(ModelEvent.ModifyBakingResult e) {
        final ResourceLocation myId = ResourceLocation.fromNamespaceAndPath("weaponcraft", "forged_weapon");
        final ModelResourceLocation myMrl = new ModelResourceLocation(myId, "inventory");
        BakedModel original = e.getModels().get(myMrl);
        // Without the base model there is nothing to wrap, so the baking result is left unchanged.
        if (original == null) {
            LOGGER.warn("[WeaponCraft] ModelBakeHandler: missing baked model {}", myMrl);
            return;
        }
        BakedModel wrapped = new ForgedWeaponBakedModel(original, e.getModelBakery());
        // Putting under the same key replaces the original, so every lookup of this model resolves
        // to the wrapper.
        e.getModels().put(myMrl, wrapped);
        LOGGER.info("[WeaponCraft] ModelBakeHandler: wrapped baked model for {}", myMrl);
    }
}
