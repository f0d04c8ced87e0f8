package org.melvotix.weaponcraft.features.blueprint.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

import org.melvotix.weaponcraft.content.ModItems;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

/**
 * Single shared instance, so rotation, pan, zoom, drag state and the cached stack carry over
 * between frames and between every screen that uses it.
 */
public final class BlueprintPreviewRenderer {
    public static final BlueprintPreviewRenderer INSTANCE = new BlueprintPreviewRenderer();
    private static final boolean DEBUG = false;
    private static final float DEFAULT_YAW = 114.5f;
    private static final float DEFAULT_PITCH = 297.19f;
    private static final float DEFAULT_ZOOM = 20.0f;
    private static final float DEFAULT_PAN_X = 46f;
    private static final float DEFAULT_PAN_Y = 43f;
    private BlueprintPreviewRenderer() {}

    private enum DragMode { NONE, ROTATE, PAN }

    // Interaction state (persists between frames)
    private float yawDeg   = DEFAULT_YAW;    // rotation around Y
    private float pitchDeg = DEFAULT_PITCH;    // rotation around X
    private DragMode dragMode = DragMode.NONE;
    private int lastMouseX, lastMouseY;
    // Zoom/pan
    private float panX = DEFAULT_PAN_X;
    private float panY = DEFAULT_PAN_Y;
    private float zoom = DEFAULT_ZOOM;
    private static final float MIN_ZOOM = 0.05f; // pull very far out
    private static final float MAX_ZOOM = 1000.0f; // push very far in
    // Cached item built from the payload
    private ItemStack cachedStack = ItemStack.EMPTY;
    private int cachedHash = 0;

    // Bounds of the preview area
    private int bx, by, bw, bh;

    // ------------------- Public API -------------------

    /** Render the 3D preview inside (x,y,w,h). Call every frame. */
    public void render(GuiGraphics g, int x, int y, int w, int h, BitmapPayload payload) {
        // Default thicknesses are 0.5 left, 1.0 middle and 0.5 right.
        render(g, x, y, w, h, payload, 0.5f, 1.0f, 0.5f);
    }

    /** Render with explicit thickness values. */
    public void render(GuiGraphics g, int x, int y, int w, int h, BitmapPayload payload,
                       float thicknessL, float thicknessM, float thicknessR) {
        // Stored every frame so the mouse handlers hit-test against the last rendered rect; until
        // the first render all bounds are 0 and nothing counts as inside.
        this.bx = x; this.by = y; this.bw = w; this.bh = h;

        ensureStackUpToDate(payload, thicknessL, thicknessM, thicknessR);
        // Returns before the scissor and pose push, so nothing is left open when there is no
        // stack.
        if (cachedStack.isEmpty()) return;

        // Clip item rendering to the assigned rect
        g.enableScissor(x, y, x + w, y + h);

        var mc = Minecraft.getInstance();
        ItemRenderer ir = mc.getItemRenderer();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        PoseStack pose = g.pose();

        pose.pushPose();

        // Translate to middle + pan
        float cx = x + w / 2.0f + panX;
        float cy = y + h / 2.0f + panY;
        pose.translate(cx, cy, 250.0f); // large Z so we're above UI layers
        float box = Math.min(w, h);
        // Fits 16 model units into 90% of the shorter side, e.g. w=200, h=160 gives 160*0.9/16 = 9
        // px per unit, then times zoom 20 gives 180.
        float base = (box * 0.90f) / 16f; // margin
        float s = base * zoom;
        // Y is negated because GUI y grows downward while model y grows upward.
        pose.scale(s, -s, s);

        // Apply user rotation
        pose.mulPose(Axis.YP.rotationDegrees(yawDeg));
        pose.mulPose(Axis.XP.rotationDegrees(pitchDeg));

        // Prepare model and buffers (GuiGraphics requires an explicit buffer source)
        BakedModel model = ir.getModel(cachedStack, null, null, 0);
        RenderSystem.enableBlend();

        // Submit + flush
        ir.render(cachedStack,
                ItemDisplayContext.NONE,
                false,
                pose,
                buf,
                0xF000F0,
                OverlayTexture.NO_OVERLAY,
                model);
        // Must run before popPose and disableScissor, so the buffered geometry is drawn while the
        // clip rect is still active.
        g.flush();

        pose.popPose();
        g.disableScissor();
    }

    // ------------------- Input -------------------

    /** Call from Screen#mouseClicked; return true if the event was consumed. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (!insideBounds(mx, my)) return false;
        if (button == 0) { // Left = rotate
            dragMode = DragMode.ROTATE;
        } else if (button == 1) { // Right = pan
            dragMode = DragMode.PAN;
        } else return false;
        lastMouseX = (int) mx; lastMouseY = (int) my;
        return true;
    }

    /** Call from Screen#mouseReleased; return true if the event was consumed. */
    public boolean mouseReleased(double mx, double my, int button) {
        // With no drag active, a release is consumed only when it lands inside the preview.
        if (dragMode == DragMode.NONE) return insideBounds(mx, my);
        // Only the button that started the drag ends it; releasing the other button leaves the
        // drag running.
        if ((button == 0 && dragMode == DragMode.ROTATE) || (button == 1 && dragMode == DragMode.PAN)) {
            dragMode = DragMode.NONE;
            return true;
        }
        return false;
    }

    /** Call from Screen#mouseDragged; return true if the event was consumed. */
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragMode == DragMode.NONE) return false;
        // Use the provided deltas directly.
        if (dragMode == DragMode.ROTATE && button == 0) {
            float sens = 0.5f; // deg per px
            yawDeg   = wrapDeg(yawDeg   + (float)(dx * sens));
            // 0.5 degrees per pixel, e.g. a 10 px drag turns 5 degrees; dy is negated to flip the
            // vertical drag direction.
            pitchDeg = wrapDeg(pitchDeg + (float)(-dy * sens));
            lastMouseX = (int) mx; lastMouseY = (int) my;
            return true;
        }
        if (dragMode == DragMode.PAN && button == 1) {
            // Pan is in GUI pixels and is not scaled by zoom.
            panX += (float) dx;
            panY += (float) dy;
            lastMouseX = (int) mx; lastMouseY = (int) my;
            return true;
        }
        return false;
    }

    /** Call from Screen#mouseScrolled; wheel = zoom. */
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Pure horizontal scroll (dy == 0) is ignored.
        if (!insideBounds(mx, my) || dy == 0) return false;
        // Each notch scales zoom by 10%, e.g. 20 becomes 22 or 18; one notch in then one out gives
        // 0.99 of the start.
        float factor = (dy > 0) ? 1.10f : 0.90f;
        // Allow scrolling with or without Ctrl; zoom directly.
        zoom *= factor;
        if (zoom < MIN_ZOOM) zoom = MIN_ZOOM;
        if (zoom > MAX_ZOOM) zoom = MAX_ZOOM;
        return true;
    }

    // ------------------- Helpers -------------------

    private boolean insideBounds(double mx, double my) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /**
     * Maps any angle into [0, 360), e.g. -30 becomes 330; Java's % keeps the sign of the dividend,
     * so negatives need the +360.
     */
    private static float wrapDeg(float d) {
        d %= 360f;
        return d < 0 ? d + 360f : d;
    }

    private void ensureStackUpToDate(BitmapPayload p, float tL, float tM, float tR) {
        // Build a stable signature of the payload (including thickness values) from its CompoundTag NBT string.
        int hash = hashPayloadStable(p, tL, tM, tR);
        // Equal hashes are treated as an unchanged payload, so the stack is rebuilt only on a new
        // signature or when empty.
        if (!cachedStack.isEmpty() && hash == cachedHash) return;

        cachedHash = hash;
        // Create a FORGED weapon and store the blueprint payload in CUSTOM_DATA using a CompoundTag
        cachedStack = new ItemStack(ModItems.FORGED_WEAPON.get());
        CompoundTag root = new CompoundTag();
        CompoundTag bp = p.toNBT();
        // Embed thickness values into the payload
        bp.putFloat("thicknessL", tL);
        bp.putFloat("thicknessM", tM);
        bp.putFloat("thicknessR", tR);
        root.put("WeaponBlueprint", bp);
        cachedStack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Must add the same thickness keys as ensureStackUpToDate, or thickness changes would not
     * trigger a rebuild.
     */
    private static int hashPayloadStable(BitmapPayload p, float tL, float tM, float tR) {
        CompoundTag tag = p.toNBT();
        tag.putFloat("thicknessL", tL);
        tag.putFloat("thicknessM", tM);
        tag.putFloat("thicknessR", tR);
        return tag.toString().hashCode();
    }
}
