// Stand-in for Blaze3D's RenderSystem: there is no GL here, so its calls do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
}
