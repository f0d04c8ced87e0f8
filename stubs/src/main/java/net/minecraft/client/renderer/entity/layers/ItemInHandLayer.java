// Stand-in for Minecraft's ItemInHandLayer: draws the main-hand item at the right hand through the ItemRenderer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws only the main-hand item, always at the right arm and with display context NONE, whereas
 * Minecraft draws both hands, follows the entity's main arm and uses the third-person hand
 * contexts.
 */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemRenderer itemRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemRenderer itemRenderer) {
        super(renderer);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getMainHandItem();
        if (stack.isEmpty()) return;
        pose.pushPose();
        if (getParentModel() instanceof HumanoidModel<?> humanoid) humanoid.rightArm.translateAndRotate(pose);
        pose.translate(-1f / 16f, 10f / 16f, 0f); // the hand, at the end of the arm
        pose.mulPose(Axis.XP.rotationDegrees(-90f));
        itemRenderer.render(stack, ItemDisplayContext.NONE, false, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY,
                itemRenderer.getModel(stack, entity.level(), entity, 0));
        pose.popPose();
    }
}
