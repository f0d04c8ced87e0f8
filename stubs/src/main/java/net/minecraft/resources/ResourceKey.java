// Stand-in for Minecraft's ResourceKey: a typed name inside a registry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
