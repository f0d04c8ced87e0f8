/*
 * Mod entry point: the loader constructs it with the mod event bus, attaches the item register to
 * that bus, and then runs the shared init.
 */
package org.melvotix.weaponcraft.core;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.melvotix.weaponcraft.content.ModItems;

@Mod(Constants.MOD_ID)
public class Weaponcraft {

    public Weaponcraft(IEventBus eventBus) {
        // Register items (Blueprint, Forged Weapon)
        ModItems.REGISTER.register(eventBus);

        Constants.LOG.info("Hello NeoForge world!");
        CommonClass.init();
    }
}
