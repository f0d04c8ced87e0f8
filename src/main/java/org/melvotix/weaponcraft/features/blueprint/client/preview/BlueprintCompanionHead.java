package org.melvotix.weaponcraft.features.blueprint.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.melvotix.weaponcraft.core.Constants;

/**
 * Companion Head renderer.
 * Renders a mirrored, self "head-spin" style pose of the local player inside a given rect.
 *
 * Features:
 * - Adjustable scale, margin and subtle bobbing
 * - Mirrors yaw/pitch toward a fixed direction
 * - Left-drag rotates camera; Shift-drag adds roll
 * - Click (no drag) is reported to the caller via the return value of mouseReleased()
 */
public final class BlueprintCompanionHead {
    /**
     * Static-only holder; not instantiable.
     */
    private BlueprintCompanionHead() {}

    // === Flag to signal mixin when companion render is active ===
    /** Set to true while rendering the companion. */
    public static volatile boolean IN_COMPANION_RENDER = false;

    // === Tunables ===
    public static float SIZE_FRACTION = 0.90f;
    public static int   MARGIN_PX     = 10;
    public static float BOB_AMPLITUDE_PX = 0.0f;
    public static float BOB_SPEED_HZ  = 0.8f;

    public static int MIN_RENDER_SIZE = 64;
    public static int MAX_RENDER_SIZE = 220;

    // Extra mirror config (relative to current heading unless ABSOLUTE_FACE)
    public static float EXTRA_BODY_YAW_DEG  = 12f;
    public static float EXTRA_HEAD_YAW_DEG  = 18f;
    public static float EXTRA_HEAD_PITCH_DEG= -12f;

    // Final absolute tuning (applied after any mirror math)
    public static float HEAD_YAW_DEG_ADJ = -5f;
    public static float HEAD_PITCH_DEG_ADJ = -15f;

    // Optional dark backdrop
    public static boolean SHOW_BACKDROP = true;
    public static int     BACKDROP_COLOR = 0x66000000;
    public static int     BACKDROP_PAD   = 6;

    // Drag config
    public static float DRAG_SENS_YAW = 0.6f;
    public static float DRAG_SENS_PITCH = 0.6f;
    public static float DRAG_SENS_ROLL = 0.6f;

    // Small movement threshold that turns a press/release into a "click"
    public static int CLICK_THRESHOLD_PX = 3;

    // Camera rotation state (degrees)
    public static float CAM_YAW_DEG   = 0f;   // left/right (Y axis, applied after pitch)
    public static float CAM_PITCH_DEG = 0f;   // up/down (X axis)
    public static float CAM_ROLL_DEG  = 0f;   // shift-drag (Z axis)

    // Screen-space offset (pixels) of the head in the panel
    public static float SCREEN_OFFSET_X = 0f;
    public static float SCREEN_OFFSET_Y = 200f;

    // Render box scaling & cropping
    public static float BOX_SCALE = 0.60f; // 60% of panel size by default
    public static boolean CROP_TO_BOX = true;
    public static int BOX_OFFSET_X = 10;
    public static int BOX_OFFSET_Y = -100;

    // Body yaw tweak
    public static float BODY_YAW_DEG_ADJ = 0f;

    // Absolute facing (ignore gameplay head yaw/pitch)
    public static boolean ABSOLUTE_FACE = true;

    public static boolean ARM_ENABLED = true;
    public static float ARM_X_DEG = 270f;
    public static float ARM_Y_DEG = -50f;
    public static float ARM_Z_DEG = -25f;

    /**
     * Rect from the last render call; all zero before the first render, so hitTest rejects every
     * point until something is drawn.
     */
    private static int lastX, lastY, lastW, lastH;

    /** Returns true if the mouse coords are inside the last rendered companion rect. */
    public static boolean hitTest(double mx, double my) {
        return mx >= lastX && mx < lastX + lastW && my >= lastY && my < lastY + lastH;
    }

    // ---- Mouse interaction state ----
    private static boolean dragging = false;
    private static int dragStartX, dragStartY;
    private static int lastMouseX, lastMouseY;
    private static boolean shiftAtStart = false;
    private static boolean movedBeyondClick = false;

    /** Mouse press; returns true if consumed. */
    public static boolean mousePressed(double mx, double my, int button, boolean shiftDown) {
        // Only the left button starts interaction, and only inside the last rendered rect.
        if (button != 0) return false;
        if (!hitTest(mx, my)) return false;

        dragging = true;
        dragStartX = (int) mx; dragStartY = (int) my;
        lastMouseX = (int) mx; lastMouseY = (int) my;
        shiftAtStart = shiftDown;
        movedBeyondClick = false;
        return true;
    }

    /** Dragged; adjusts camera yaw/pitch or roll. Returns true if consumed. */
    public static boolean mouseDragged(double mx, double my, int button, double dx, double dy, boolean shiftDown) {
        if (!dragging || button != 0) return false;

        int ix = (int) mx, iy = (int) my;
        // Once the threshold is exceeded the gesture stays a drag until the next press, even if
        // the mouse returns near the start.
        if (!movedBeyondClick) {
            int adx = Math.abs(ix - dragStartX);
            int ady = Math.abs(iy - dragStartY);
            if (adx > CLICK_THRESHOLD_PX || ady > CLICK_THRESHOLD_PX) {
                movedBeyondClick = true;
            }
        }

        // Roll applies if Shift was held at press time or is held now; releasing Shift mid-drag
        // does not return to yaw/pitch.
        if (!shiftAtStart && !shiftDown) {
            CAM_YAW_DEG = wrapDeg(CAM_YAW_DEG + (float)(dx * DRAG_SENS_YAW));
            // Upward drag (negative dy) raises pitch; the clamp keeps it just short of straight up
            // or down.
            CAM_PITCH_DEG = clamp(CAM_PITCH_DEG - (float)(dy * DRAG_SENS_PITCH), -89.9f, 89.9f);
        } else {
            CAM_ROLL_DEG = wrapDeg(CAM_ROLL_DEG + (float)(dx * DRAG_SENS_ROLL));
        }

        // Live log
        Constants.LOG.info("[WeaponCraft] CompanionHead yaw={} pitch={} roll={} | absFace={} headAdj=({}, {}) bodyAdj={} offset=({}, {}) boxScale={} boxOffset=({}, {}) armEnabled={} armDeg=({},{},{})",
            String.format(Locale.ROOT, "%.1f", CAM_YAW_DEG),
            String.format(Locale.ROOT, "%.1f", CAM_PITCH_DEG),
            String.format(Locale.ROOT, "%.1f", CAM_ROLL_DEG),
            ABSOLUTE_FACE,
            String.format(Locale.ROOT, "%.1f", HEAD_YAW_DEG_ADJ),
            String.format(Locale.ROOT, "%.1f", HEAD_PITCH_DEG_ADJ),
            String.format(Locale.ROOT, "%.1f", BODY_YAW_DEG_ADJ),
            String.format(Locale.ROOT, "%.1f", SCREEN_OFFSET_X),
            String.format(Locale.ROOT, "%.1f", SCREEN_OFFSET_Y),
            String.format(Locale.ROOT, "%.2f", BOX_SCALE),
            BOX_OFFSET_X, BOX_OFFSET_Y,
            ARM_ENABLED,
            String.format(Locale.ROOT, "%.1f", ARM_X_DEG),
            String.format(Locale.ROOT, "%.1f", ARM_Y_DEG),
            String.format(Locale.ROOT, "%.1f", ARM_Z_DEG)
        );
        lastMouseX = ix; lastMouseY = iy;
        return true;
    }

    /** Mouse release; returns 2 for a click (no drag), 1 after a drag, 0 if not handled. */
    public static int mouseReleased(double mx, double my, int button) {
        // Other buttons leave an active drag in place.
        if (button != 0) return 0;
        if (!dragging) return 0;
        // A press with no drag events, or only movement within the threshold, counts as a click.
        boolean click = !movedBeyondClick;
        dragging = false;
        return click ? 2 : 1;
    }

    /**
     * Renders the companion inside the provided rect.
     */
    public static void render(GuiGraphics g, int rectX, int rectY, int rectW, int rectH) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        LocalPlayer player = mc.player;
        if (player == null) return;

        lastX = rectX; lastY = rectY; lastW = rectW; lastH = rectH;

        // Layout box (scaled)
        float scale = clamp(BOX_SCALE, 0.2f, 2.0f);
        // The box is anchored to the rect's bottom-right corner and then shifted. For a 200x300
        // rect at (0,0) and scale 0.6: box is 120x180, boxX = 200-120+10 = 90, boxY = 300-180-100
        // = 20.
        int boxW = Math.round(rectW * scale);
        int boxH = Math.round(rectH * scale);
        int boxX = rectX + rectW - boxW + BOX_OFFSET_X;
        int boxY = rectY + rectH - boxH + BOX_OFFSET_Y;

        // Size & center within (possibly scaled) box
        int base = Math.min(boxW, boxH);
        // Continuing the example: base = 120, 120*0.9 = 108, which already lies in [64, 220]. The
        // clamp can make the entity larger than the box, so cropping may cut it.
        int size = clamp(Math.round(base * SIZE_FRACTION), MIN_RENDER_SIZE, MAX_RENDER_SIZE);

        // Centre sits a margin in from the box's bottom-right; with size 108: cx = 90+120-10-54 =
        // 146, cy = 20+180-10-37 = 153, before the screen offsets.
        int cx = (boxX + boxW) - MARGIN_PX - (size / 2);
        int cy = (boxY + boxH) - MARGIN_PX - (int)(size * 0.35f);
        cx += (int) SCREEN_OFFSET_X;
        cy += (int) SCREEN_OFFSET_Y;

        if (BOB_AMPLITUDE_PX != 0f && BOB_SPEED_HZ > 0f) {
            // Phase in radians, so one full bob takes 1/BOB_SPEED_HZ seconds (1.25 s at 0.8 Hz).
            double t = (System.nanoTime() / 1_000_000_000.0) * (BOB_SPEED_HZ * Math.PI * 2.0);
            int dy = (int) Math.round(Math.sin(t) * BOB_AMPLITUDE_PX);
            cy += dy;
        }

        // Optional crop to the companion box
        boolean scissored = false;
        if (CROP_TO_BOX) {
            scissored = true;
            g.enableScissor(boxX, boxY, boxX + boxW, boxY + boxH);
        }

        if (SHOW_BACKDROP) {
            // Square backdrop centred on (cx, cy), side size plus twice the padding.
            int bx0 = cx - size / 2 - BACKDROP_PAD;
            int by0 = cy - size / 2 - BACKDROP_PAD;
            int bx1 = cx + size / 2 + BACKDROP_PAD;
            int by1 = cy + size / 2 + BACKDROP_PAD;
            RenderSystem.enableBlend();
            g.fill(bx0, by0, bx1, by1, BACKDROP_COLOR);
        }

        // Save every rotation field, current and previous-tick, because the live player entity is
        // posed in place below; the finally block writes these back so gameplay rotation is
        // untouched even if rendering throws.
        float prevBodyRot  = player.yBodyRot;
        float prevBodyRotO = player.yBodyRotO;
        float prevHeadRot  = player.yHeadRot;
        float prevHeadRotO = player.yHeadRotO;
        float prevYRot     = player.getYRot();
        float prevYRotO    = player.yRotO;
        float prevXRot     = player.getXRot();
        float prevXRotO    = player.xRotO;

        // Put the head above most GUI content during render; the finally block pops this pose.
        PoseStack ps = g.pose();
        ps.pushPose();
        try {
            // Compute final absolute yaw/pitch; if relative mirror, add on top of current gameplay look.
            final float bodyYaw;
            final float headYaw;
            final float headPitch;
            // Absolute mode ignores where the player is looking; the fixed mirror angles plus
            // adjustments set the pose directly.
            if (ABSOLUTE_FACE) {
                bodyYaw   = wrapDeg(EXTRA_BODY_YAW_DEG + BODY_YAW_DEG_ADJ);
                headYaw   = wrapDeg(EXTRA_HEAD_YAW_DEG + HEAD_YAW_DEG_ADJ);
                headPitch = clamp(EXTRA_HEAD_PITCH_DEG + HEAD_PITCH_DEG_ADJ, -89.9f, 89.9f);
            } else {
                bodyYaw   = wrapDeg(prevBodyRot  + EXTRA_BODY_YAW_DEG + BODY_YAW_DEG_ADJ);
                headYaw   = wrapDeg(prevHeadRot  + EXTRA_HEAD_YAW_DEG + HEAD_YAW_DEG_ADJ);
                headPitch = clamp(prevXRot + EXTRA_HEAD_PITCH_DEG + HEAD_PITCH_DEG_ADJ, -89.9f, 89.9f);
            }

            // Each previous-tick field is set equal to its current one, so interpolating between
            // them yields this exact pose with no blending toward the gameplay rotation.
            player.yBodyRot  = bodyYaw;  player.yBodyRotO = bodyYaw; player.setYRot(bodyYaw); player.yRotO = bodyYaw;
            player.yHeadRot  = headYaw;  player.yHeadRotO = headYaw; player.setXRot(headPitch); player.xRotO = headPitch;

            // Base pose: Z flip to fix upside-down, Y 180 for mirrored, then roll (interactive)
            Quaternionf poseQ = new Quaternionf()
                    .rotateZ((float) Math.PI)
                    .rotateY((float) Math.PI)
                    .rotateZ((float) Math.toRadians(CAM_ROLL_DEG));

            Quaternionf camQ  = new Quaternionf()
                    .rotateX((float) Math.toRadians(CAM_PITCH_DEG))
                    .rotateY((float) Math.toRadians(CAM_YAW_DEG));

            // Push far forward in depth so the entity draws over most GUI content.
            ps.translate(0, 0, 900);
            RenderSystem.enableBlend();

            // ---- Signal mixin that we're rendering the companion ----
            IN_COMPANION_RENDER = true;
            InventoryScreen.renderEntityInInventory(
                    g, cx, cy, size, new Vector3f(0, 0, 0), poseQ, camQ, player
            );
            // Flush while the flag is still set and the pushed pose is active, so batched geometry
            // is drawn under both.
            g.flush();
        } catch (Throwable ignored) {
            // Swallow renderer exceptions so UI never crashes.
        } finally {
            // Always clear the flag after render completes (or throws).
            IN_COMPANION_RENDER = false;
            ps.popPose();

            // Restore copied fields
            player.yBodyRot  = prevBodyRot;
            player.yBodyRotO = prevBodyRotO;
            player.yHeadRot  = prevHeadRot;
            player.yHeadRotO = prevHeadRotO;
            player.setYRot(prevYRot); player.yRotO = prevYRotO;
            player.setXRot(prevXRot); player.xRotO = prevXRotO;
            if (scissored) g.disableScissor();
        }
    }

    // ---- helpers ----
    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
    /**
     * Java's % keeps the sign of the dividend, so the result is folded into [-180, 180]; for
     * example 540 becomes 180 and -190 becomes 170.
     */
    private static float wrapDeg(float d) {
        d = d % 360f;
        if (d < -180f) d += 360f;
        if (d >  180f) d -= 360f;
        return d;
    }
}
