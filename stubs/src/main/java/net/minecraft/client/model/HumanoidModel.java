// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs as coloured boxes.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    private static final float DEG = (float) (Math.PI / 180.0);
    public final ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg;

    protected HumanoidModel(int armWidth) {
        head = new ModelPart(0, 0, 0, -4, -8, -4, 8, 8, 8, 0xFFC69C7B);
        body = new ModelPart(0, 0, 0, -4, 0, -2, 8, 12, 4, 0xFF2FA8A8);
        rightArm = new ModelPart(-5, 2, 0, 1 - armWidth, -2, -2, armWidth, 12, 4, 0xFFC69C7B);
        leftArm = new ModelPart(5, 2, 0, -1, -2, -2, armWidth, 12, 4, 0xFFC69C7B);
        rightLeg = new ModelPart(-1.9f, 12, 0, -2, 0, -2, 4, 12, 4, 0xFF3B3F9E);
        leftLeg = new ModelPart(1.9f, 12, 0, -2, 0, -2, 4, 12, 4, 0xFF3B3F9E);
    }

    /** Head follows yaw/pitch (degrees); arms and legs swing with the limb swing; a held item raises the right arm. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // ageInTicks is ignored; Minecraft's HumanoidModel uses it for idle arm sway and also
        // poses crouching and attacking.
        head.yRot = netHeadYaw * DEG;
        head.xRot = headPitch * DEG;
        float swing = (float) Math.cos(limbSwing * 0.6662f) * limbSwingAmount;
        rightArm.xRot = -swing; rightArm.yRot = 0; rightArm.zRot = 0;
        leftArm.xRot = swing; leftArm.yRot = 0; leftArm.zRot = 0;
        rightLeg.xRot = swing * 1.4f;
        leftLeg.xRot = -swing * 1.4f;
        if (entity != null && !entity.getMainHandItem().isEmpty()) rightArm.xRot = rightArm.xRot * 0.5f - (float) Math.PI / 10f;
    }

    @Override
    public void renderToBuffer(PoseStack pose, MultiBufferSource buffers) {
        for (ModelPart p : new ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg}) p.render(pose, buffers);
    }
}
