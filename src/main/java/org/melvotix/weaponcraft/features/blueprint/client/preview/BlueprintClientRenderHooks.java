/*
 * Each time player renderers are built, replaces the vanilla held-item layer on every player
 * renderer with ConditionalDelegatingHeldItemLayer, which is given the renderer and the removed
 * layer. For each skin model, it reads the protected layers list by reflection, removes the first
 * ItemInHandLayer, and appends the wrapper. Renderers that are not PlayerRenderer, or that have no
 * held-item layer, are left unchanged.
 */
package org.melvotix.weaponcraft.features.blueprint.client.preview;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.melvotix.weaponcraft.core.Constants;

/**
 * Registers our conditional third-person held-item layer for all skin variants
 * when renderers are (re)built, without directly depending on PlayerRenderer constructors.
 */
@EventBusSubscriber(modid = Constants.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BlueprintClientRenderHooks {

    private BlueprintClientRenderHooks() {}

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends AbstractClientPlayer> raw =
                    event.getSkin(skin);

            // Skin entries whose renderer is not a PlayerRenderer are skipped.
            if (raw instanceof PlayerRenderer pr) {
                replaceHeldItemLayer(pr);
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void replaceHeldItemLayer(PlayerRenderer renderer) {
        try {
            // Access protected LivingEntityRenderer#layers by name
            Field f = LivingEntityRenderer.class.getDeclaredField("layers");
            f.setAccessible(true);
            List<RenderLayer<?, ?>> layers = (List<RenderLayer<?, ?>>) f.get(renderer);

            // Remove vanilla ItemInHandLayer
            ItemInHandLayer<?, ?> original = null;
            Iterator<RenderLayer<?, ?>> it = layers.iterator();
            while (it.hasNext()) {
                RenderLayer<?, ?> layer = it.next();
                if (layer instanceof ItemInHandLayer) {
                    original = (ItemInHandLayer<?, ?>) layer;
                    // Removing through the iterator avoids a concurrent-modification error, and
                    // the break means only the first held-item layer is replaced.
                    it.remove();
                    break;
                }
            }
            // With no vanilla layer to delegate to, no wrapper is added and the list is left as it
            // was.
            if (original == null) return;

            // Add our wrapper that conditionally renders
            ItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> cast =
                    (ItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) original;

            ConditionalDelegatingHeldItemLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> wrapper =
                    new ConditionalDelegatingHeldItemLayer<>(renderer, cast);
            // Appending puts the wrapper at the end of the list, so it draws after every other
            // layer rather than at the removed layer's position.
            layers.add(wrapper);

        } catch (Throwable ignored) {
            // If this internal changes, fail silently
        }
    }
}
