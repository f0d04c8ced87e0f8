// Stand-in for Minecraft's ModelPart: one box with a pivot and rotations, drawn as six flat faces.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    private final float bx, by, bz, bw, bh, bd;
    private final int argb;

    /** Pivot (px, py, pz) and box corner/size, all in 1/16 block units (y down), and the box colour. */
    public ModelPart(float px, float py, float pz, float bx, float by, float bz, float bw, float bh, float bd, int argb) {
        this.x = px; this.y = py; this.z = pz;
        this.bx = bx; this.by = by; this.bz = bz; this.bw = bw; this.bh = bh; this.bd = bd;
        this.argb = argb;
    }

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    /**
     * Draws one untextured box with flat per-face shading and no children or visibility check,
     * unlike Minecraft's ModelPart.
     */
    public void render(PoseStack pose, MultiBufferSource buffers) {
        pose.pushPose();
        translateAndRotate(pose);
        Matrix4f m = pose.last().pose();
        float x0 = bx / 16f, y0 = by / 16f, z0 = bz / 16f, x1 = (bx + bw) / 16f, y1 = (by + bh) / 16f, z1 = (bz + bd) / 16f;
        face(m, buffers, 1.0f, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // top (y down in model space)
        face(m, buffers, 0.5f, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1);
        face(m, buffers, 0.8f, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0);
        face(m, buffers, 0.8f, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        face(m, buffers, 0.6f, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(m, buffers, 0.6f, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0);
        pose.popPose();
    }

    private void face(Matrix4f m, MultiBufferSource buffers, float shade, float... c) {
        float[] xs = new float[4], ys = new float[4];
        float depth = 0;
        Vector3f p = new Vector3f();
        for (int i = 0; i < 4; i++) {
            m.transformPosition(p.set(c[i * 3], c[i * 3 + 1], c[i * 3 + 2]));
            xs[i] = p.x; ys[i] = p.y; depth += p.z;
        }
        int col = argb & 0xFF000000;
        for (int s = 0; s < 24; s += 8) col |= Math.min(255, (int) (((argb >> s) & 0xFF) * shade)) << s;
        buffers.addPolygon(xs, ys, depth / 4, col);
    }
}
