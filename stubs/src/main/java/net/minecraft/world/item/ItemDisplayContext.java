// Stand-in for Minecraft's ItemDisplayContext: only the context weaponcraft uses.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE
}
