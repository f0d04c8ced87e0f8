/*
 * Plain item for forged weapons that never draws the enchantment glint, even when the stack is
 * enchanted.
 */
package org.melvotix.weaponcraft.content.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ForgedWeaponItem extends Item {

    public ForgedWeaponItem(Properties props) {
        super(props);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }
}
