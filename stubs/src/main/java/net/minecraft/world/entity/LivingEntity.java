// Stand-in for Minecraft's LivingEntity: body/head rotations and the main-hand item.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    public LivingEntity() {}

    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }
}
