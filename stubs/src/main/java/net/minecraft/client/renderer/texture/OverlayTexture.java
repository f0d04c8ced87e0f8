// Stand-in for Minecraft's OverlayTexture: only the constant weaponcraft uses.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0xA0000; // packed (u=0, v=10)

    private OverlayTexture() {}
}
