// Stand-in for Minecraft's PlayerModel: a humanoid with a right sleeve that follows the right arm.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart rightSleeve;

    public PlayerModel(boolean slim) {
        super(slim ? 3 : 4);
        int w = slim ? 3 : 4;
        // Only a right sleeve; Minecraft's PlayerModel also has a left sleeve, jacket, pants and
        // hat layers.
        rightSleeve = new ModelPart(-5, 2, 0, 1 - w - 0.25f, -2.25f, -2.25f, w + 0.5f, 6, 4.5f, 0xFF2FA8A8);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        rightSleeve.copyFrom(rightArm);
    }

    @Override
    public void renderToBuffer(PoseStack pose, MultiBufferSource buffers) {
        super.renderToBuffer(pose, buffers);
        rightSleeve.render(pose, buffers);
    }
}
