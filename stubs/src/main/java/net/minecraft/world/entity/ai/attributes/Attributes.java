// Stand-in for Minecraft's Attributes: only the attributes weaponcraft uses.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {}

    /**
     * Plain Attribute objects here; in Minecraft these fields are registry holders.
     */
    public static final Attribute ATTACK_DAMAGE = new Attribute("attribute.name.generic.attack_damage");
    public static final Attribute ATTACK_SPEED = new Attribute("attribute.name.generic.attack_speed");
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("attribute.name.player.entity_interaction_range");
    public static final Attribute ATTACK_KNOCKBACK = new Attribute("attribute.name.generic.attack_knockback");
}
