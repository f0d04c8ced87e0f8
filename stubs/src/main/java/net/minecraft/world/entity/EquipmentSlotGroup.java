// Stand-in for Minecraft's EquipmentSlotGroup: only the group weaponcraft uses.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    MAINHAND
}
