// Stand-in for Minecraft's InventoryScreen: only the entity preview weaponcraft calls.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class InventoryScreen {
    private InventoryScreen() {}

    /** Draws the entity with its renderer at (x, y), `scale` GUI px a block; the camera orientation is unused here. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        if (!(entity instanceof AbstractClientPlayer)) return;
        EntityRenderer renderer = Minecraft.getInstance().playerRenderers.get(PlayerSkin.Model.WIDE);
        if (renderer == null) return;
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(x, y, 50f);
        ps.scale(scale, scale, -scale);
        ps.translate(translate.x, translate.y, translate.z);
        ps.mulPose(pose);
        renderer.render(entity, 0f, 1f, ps, g.bufferSource(), 0xF000F0);
        g.flush();
        ps.popPose();
    }
}
