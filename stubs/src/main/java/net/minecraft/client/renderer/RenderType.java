// Stand-in for Minecraft's RenderType: a render state (only what weaponcraft calls).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private RenderType() {}

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType();
    }
}
