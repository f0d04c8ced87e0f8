// Stand-in for Minecraft's ModelResourceLocation: a model id plus a variant.
package net.minecraft.client.resources.model;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public ModelResourceLocation {
        Objects.requireNonNull(id);
        Objects.requireNonNull(variant);
    }

    @Override
    public String toString() { return id + "#" + variant; }
}
