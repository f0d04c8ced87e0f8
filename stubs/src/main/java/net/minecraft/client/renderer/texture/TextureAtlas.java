// Stand-in for Minecraft's TextureAtlas: sprites for assets/<ns>/textures/<path>.png from the classpath.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads each sprite's PNG from the classpath on its first request and gives it the next square of
 * a fixed 64 by 64 UV grid, ignoring the atlas location. Minecraft instead stitches all sprites
 * into one atlas image, sized from the images, during resource reload.
 */
public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    private static final Logger LOGGER = LoggerFactory.getLogger("TextureAtlas");
    private static final Map<String, Optional<BufferedImage>> IMAGES = new HashMap<>();
    /** Sprites sit in a virtual 64 x 64 grid of slots, so each gets its own UV square. */
    private static final int SLOTS = 64;

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.missing = makeSprite(missingImage());
    }

    /** The sprite for assets/<ns>/textures/<path>.png, or the missing sprite when there is no such PNG. */
    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite s = sprites.get(name);
        if (s != null) return s;
        BufferedImage img = loadPng(ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png"));
        if (img == null) return missing;
        s = makeSprite(img);
        sprites.put(name, s);
        return s;
    }

    private TextureAtlasSprite makeSprite(BufferedImage img) {
        int slot = sprites.size() + (missing == null ? 0 : 1);
        float u0 = (slot % SLOTS) / (float) SLOTS, v0 = (slot / SLOTS) / (float) SLOTS;
        return new TextureAtlasSprite(img, u0, u0 + 1f / SLOTS, v0, v0 + 1f / SLOTS);
    }

    private static BufferedImage missingImage() {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.setRGB(x, y, ((x < 8) == (y < 8)) ? 0xFFF800F8 : 0xFF000000);
        return img;
    }

    /** Loads assets/<ns>/<path> from the classpath once; a missing or broken PNG is logged once and gives null. */
    public static synchronized BufferedImage loadPng(ResourceLocation file) {
        String res = "assets/" + file.getNamespace() + "/" + file.getPath();
        return IMAGES.computeIfAbsent(res, r -> {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = TextureAtlas.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream(r)) {
                if (in != null) {
                    BufferedImage img = ImageIO.read(in);
                    if (img != null) return Optional.of(img);
                }
            } catch (IOException e) {
                LOGGER.warn("Unreadable texture {}: {}", r, e.toString());
                return Optional.empty();
            }
            LOGGER.warn("Missing texture {}", r);
            return Optional.empty();
        }).orElse(null);
    }
}
