package org.melvotix.weaponcraft.features.blueprint.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Client-only render layer wrapper:
 * - Normally behaves exactly like vanilla ItemInHandLayer.
 * - While the companion head proxy is being rendered, hand item rendering is suppressed.
 */
public final class ConditionalDelegatingHeldItemLayer<
        T extends AbstractClientPlayer,
        M extends EntityModel<T> & ArmedModel
        > extends RenderLayer<T, M> {

    /**
     * The vanilla layer that all rendering is forwarded to whenever suppression is off.
     */
    private final ItemInHandLayer<T, M> delegate;

    public ConditionalDelegatingHeldItemLayer(RenderLayerParent<T, M> parent,
                                              ItemInHandLayer<T, M> delegate) {
        super(parent);
        this.delegate = delegate;
    }

    /**
     * The flag is read on every call, so suppression lasts exactly as long as it stays set during
     * a render pass.
     */
    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                       T player, float limbSwing, float limbSwingAmount, float partialTicks,
                       float ageInTicks, float netHeadYaw, float headPitch) {

        // 1) If we're currently rendering the companion head proxy, suppress the weapon entirely
        if (BlueprintCompanionHead.IN_COMPANION_RENDER) {
            // Nothing in hand is drawn for this pass, not even a fallback.
            return;
        }

        // 2) Otherwise behave exactly like vanilla
        delegate.render(pose, buffers, packedLight, player, limbSwing, limbSwingAmount,
                partialTicks, ageInTicks, netHeadYaw, headPitch);
    }
}
