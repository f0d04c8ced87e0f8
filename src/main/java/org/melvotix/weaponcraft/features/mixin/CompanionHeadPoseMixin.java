/*
 * Once the humanoid model has worked out its animation pose, this replaces the right arm's
 * rotation with fixed angles read from BlueprintCompanionHead. That happens only while both its
 * companion-render and arm flags are set and the entity is the local player. The angles are stored
 * in degrees and converted to radians.
 */
package org.melvotix.weaponcraft.features.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintCompanionHead;

@Mixin(HumanoidModel.class)
public abstract class CompanionHeadPoseMixin {

    /**
     * Injecting at TAIL lets vanilla setupAnim finish first, so these angles replace its arm pose
     * instead of being overwritten by it.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void weaponcraft$forceRightArmPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!BlueprintCompanionHead.IN_COMPANION_RENDER || !BlueprintCompanionHead.ARM_ENABLED) return;
        // Only affect the local player model during companion rendering
        if (!(entity instanceof Player p)) return;
        var mc = Minecraft.getInstance();
        // This is a reference comparison, so other player entities drawn in the same pass keep
        // their normal arm pose.
        if (mc == null || mc.player != p) return;

        // The cast goes through Object because the mixin class is not statically typed as
        // HumanoidModel.
        HumanoidModel<?> hum = (HumanoidModel<?>) (Object) this;
        // For example, an ARM_X_DEG of 90 becomes about 1.5708 radians.
        float xr = (float) Math.toRadians(BlueprintCompanionHead.ARM_X_DEG);
        float yr = (float) Math.toRadians(BlueprintCompanionHead.ARM_Y_DEG);
        float zr = (float) Math.toRadians(BlueprintCompanionHead.ARM_Z_DEG);
        hum.rightArm.xRot = xr;
        hum.rightArm.yRot = yr;
        hum.rightArm.zRot = zr;
        // Only player models have the sleeve overlay, and it gets the same angles so it stays on
        // the arm.
        if (hum instanceof PlayerModel<?> pm) {
            pm.rightSleeve.xRot = xr;
            pm.rightSleeve.yRot = yr;
            pm.rightSleeve.zRot = zr;
        }
    }
}
