// Stand-in for Minecraft's Attribute: a named attribute with a translation key.
package net.minecraft.world.entity.ai.attributes;

public final class Attribute {
    private final String descriptionId;

    public Attribute(String descriptionId) { this.descriptionId = descriptionId; }

    public String getDescriptionId() { return descriptionId; }
}
