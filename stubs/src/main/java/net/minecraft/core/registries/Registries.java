// Stand-in for Minecraft's Registries: the registry keys weaponcraft uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Registries {
    private Registries() {}

    private static final ResourceLocation ROOT = ResourceLocation.fromNamespaceAndPath("minecraft", "root");

    public static final ResourceKey<Registry<Item>> ITEM =
            new ResourceKey<>(ROOT, ResourceLocation.fromNamespaceAndPath("minecraft", "item"));
}
