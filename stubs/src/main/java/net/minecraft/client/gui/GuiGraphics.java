// Stand-in for Minecraft's GuiGraphics: paints onto an ARGB image of the GUI size and records every string drawn.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class GuiGraphics {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    /** The picture being painted, in GUI pixels. */
    public final BufferedImage image;
    /** Every string drawn, in drawing order (tooltip lines when the tooltip is painted). */
    public final List<String> strings = new ArrayList<>();

    private final Graphics2D g2;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Runnable> deferredTooltips = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setFont(AWT_FONT);
        g2.setColor(new Color(0xFF303840, true)); // the world behind the GUI
        g2.fillRect(0, 0, width, height);
    }

    public int guiWidth() { return image.getWidth(); }

    public int guiHeight() { return image.getHeight(); }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return buffers; }

    /** Paints the queued 3D polygons (farthest first) inside the current scissor. */
    public void flush() {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.peek());
        buffers.endBatch(p -> {
            Path2D.Float path = new Path2D.Float();
            path.moveTo(p.xs()[0], p.ys()[0]);
            for (int i = 1; i < p.xs().length; i++) path.lineTo(p.xs()[i], p.ys()[i]);
            path.closePath();
            g2.setColor(new Color(p.argb(), true));
            g2.fill(path);
        });
    }

    /** Host hook: end of frame; paints what is still queued, then the tooltips on top. */
    public void finishFrame() {
        flush();
        List<Runnable> tips = new ArrayList<>(deferredTooltips);
        deferredTooltips.clear();
        tips.forEach(Runnable::run);
        flush();
    }

    // ---- rectangles and textures ----

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if ((argb >>> 24) == 0) return;
        prepare();
        g2.setColor(new Color(argb, true));
        g2.fill(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
    }

    /** Draws the (u, v, w, h) region of a texW x texH texture at (x, y); outside 0..texW the texture repeats. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(texture, x, y, w, h, u, v, w, h, texW, texH);
    }

    /** Draws the (u, v, uW, vH) region of a texW x texH texture stretched to w x h at (x, y). */
    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uW, int vH, int texW, int texH) {
        if (w <= 0 || h <= 0) return;
        BufferedImage img = TextureAtlas.loadPng(texture);
        prepare();
        if (img == null) {
            // A missing texture fills solid magenta, whereas Minecraft draws its magenta-and-black
            // checkered missing texture.
            g2.setColor(new Color(0xFFFF00FF, true));
        } else {
            float sx = (float) w / uW, sy = (float) h / vH;
            g2.setPaint(new TexturePaint(img, new Rectangle2D.Float(x - u * sx, y - v * sy, texW * sx, texH * sy)));
        }
        g2.fill(new Rectangle2D.Float(x, y, w, h));
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Matrix4f m = pose.last().pose();
        Rectangle2D r = affine(m).createTransformedShape(new Rectangle2D.Float(x0, y0, x1 - x0, y1 - y0)).getBounds2D();
        Rectangle rect = new Rectangle((int) Math.floor(r.getX()), (int) Math.floor(r.getY()),
                (int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));
        Rectangle outer = scissors.peek();
        if (outer != null) rect = rect.intersection(outer);
        if (rect.width < 0 || rect.height < 0) rect = new Rectangle(rect.x, rect.y, 0, 0);
        scissors.push(rect);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    // ---- text ----

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, colorOf(text, color), true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) text = "null";
        strings.add(text);
        // Only alpha 0 is made opaque here, whereas Minecraft's font does so for any alpha below
        // 4.
        if ((color >>> 24) == 0) color |= 0xFF000000;
        prepare();
        if (dropShadow) {
            int shadow = ((color & 0xFCFCFC) >> 2) | (color & 0xFF000000);
            paintChars(text, x + 1, y + 1, shadow);
        }
        paintChars(text, x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        drawString(font, s, x - font.width(s) / 2, y, colorOf(text, color), true);
    }

    // ---- tooltips (painted at the end of the frame, above everything) ----

    public void renderTooltip(Font font, Component line, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(line), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        List<Component> copy = List.copyOf(lines);
        deferredTooltips.add(() -> paintTooltip(font, copy, mouseX, mouseY));
    }

    private void paintTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int w = 0;
        for (Component c : lines) w = Math.max(w, font.width(c.getString()));
        int h = lines.size() == 1 ? 8 : 8 + 2 + (lines.size() - 1) * 10;
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w + 4 > guiWidth()) x = Math.max(4, mouseX - 16 - w);
        if (y + h + 4 > guiHeight()) y = guiHeight() - h - 4;
        if (y < 4) y = 4;
        Deque<Rectangle> savedScissors = new ArrayDeque<>(scissors);
        scissors.clear();
        pose.pushPose();
        pose.last().pose().identity();
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        int border = 0x505000FF;
        fill(x - 3, y - 3, x + w + 3, y - 2, border);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, border);
        fill(x - 3, y - 2, x - 2, y + h + 2, border);
        fill(x + w + 2, y - 2, x + w + 3, y + h + 2, border);
        int ly = y;
        for (int i = 0; i < lines.size(); i++) {
            Component c = lines.get(i);
            drawString(font, c.getString(), x, ly, colorOf(c, 0xFFFFFFFF), true);
            ly += (i == 0 ? 12 : 10);
        }
        pose.popPose();
        scissors.addAll(savedScissors);
    }

    // ---- helpers ----

    private static int colorOf(Component c, int fallback) {
        // Reads only the root style's colour and applies it to the whole text, whereas Minecraft
        // colours each styled part, siblings included, on its own.
        TextColor tc = c.getStyle() == null ? null : c.getStyle().getColor();
        return tc == null ? fallback : (0xFF000000 | tc.getValue());
    }

    private void paintChars(String text, int x, int y, int argb) {
        g2.setColor(new Color(argb, true));
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp != ' ') g2.drawString(new String(Character.toChars(cp)), cx, y + 7);
            // Every character advances a fixed 6 px, whereas Minecraft's font gives each glyph its
            // own width.
            cx += Font.CHAR_WIDTH;
        }
    }

    /** Sets the clip to the scissor (device space) and the transform to the pose's affine part. */
    private void prepare() {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.peek());
        g2.setTransform(affine(pose.last().pose()));
    }

    /**
     * Keeps only the x/y affine part of the pose and drops z, so later draws paint over earlier
     * ones, whereas Minecraft's GUI can order them by depth.
     */
    private static AffineTransform affine(Matrix4f m) {
        return new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31());
    }
}
