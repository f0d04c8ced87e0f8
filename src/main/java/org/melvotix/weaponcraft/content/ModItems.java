/*
 * Registers the mod's two items, a blueprint and a forged weapon, each with a stack size of one,
 * through a deferred register. That register must be attached to the mod event bus before the
 * holders can resolve to item instances. On the client, it also adds both items to the vanilla
 * tools-and-utilities creative tab when that tab's contents are built.
 */
package org.melvotix.weaponcraft.content;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.melvotix.weaponcraft.content.item.BlueprintItem;
import org.melvotix.weaponcraft.content.item.ForgedWeaponItem;
import org.melvotix.weaponcraft.core.Constants;

/**
 * The subscriber is limited to the client distribution, so the creative-tab listener is never
 * loaded on a dedicated server.
 */
@EventBusSubscriber(modid = Constants.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModItems {

    private ModItems() {}

    /**
     * Nothing is registered until the mod constructor passes this register to the mod event bus.
     */
    public static final DeferredRegister<Item> REGISTER = DeferredRegister.create(Registries.ITEM, Constants.MOD_ID);

    public static final DeferredHolder<Item, Item> BLUEPRINT =
            REGISTER.register("blueprint", () -> new BlueprintItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> FORGED_WEAPON =
                       REGISTER.register("forged_weapon", () -> new ForgedWeaponItem(new Item.Properties().stacksTo(1)));

    @SubscribeEvent
    public static void addToCreative(BuildCreativeModeTabContentsEvent event) {
        // Only the tools-and-utilities tab receives the items; every other tab's build is left
        // untouched.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            // Calling get() here relies on item registration having finished before creative tab
            // contents are built.
            event.accept(new ItemStack(BLUEPRINT.get())); // our blueprint
            event.accept(new ItemStack(FORGED_WEAPON.get()));
        }
    }
}
