// Stand-in for Minecraft's TextureAtlasSprite: a UV square in the atlas and the average colour of its image.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class TextureAtlasSprite {
    private final float u0, u1, v0, v1;
    private final int averageColor;

    TextureAtlasSprite(BufferedImage image, float u0, float u1, float v0, float v1) {
        this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
        this.averageColor = average(image);
    }

    public float getU0() { return u0; }

    public float getU1() { return u1; }

    public float getV0() { return v0; }

    public float getV1() { return v1; }

    /** ARGB mean of the opaque pixels; the stand-in's renderer tints flat polygons with it. */
    public int averageColor() { return averageColor; }

    private static int average(BufferedImage img) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                if ((c >>> 24) < 16) continue;
                r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
            }
        }
        if (n == 0) return 0xFFFFFFFF;
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }
}
