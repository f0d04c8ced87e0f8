// Stand-in for Minecraft's CreativeModeTabs: only the tab weaponcraft uses.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = new ResourceKey<>(
            ResourceLocation.fromNamespaceAndPath("minecraft", "creative_mode_tab"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "tools_and_utilities"));
}
