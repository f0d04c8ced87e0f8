/*
 * When a player logs in to a dedicated server, sends that player a snapshot of the current balance
 * config in a single payload. The snapshot covers crit settings, material weights, cost
 * multipliers, per-cell bonuses with their caps, diminishing-return factors and cell thickness
 * limits. Values are read from the config at the moment of login.
 */
package org.melvotix.weaponcraft.core;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.features.net.payload.ServerBalanceConfigPayload;

/**
 * Single-player and LAN worlds do not load this subscriber, so they never send this payload.
 */
@EventBusSubscriber(
        modid = Constants.MOD_ID,
        value = Dist.DEDICATED_SERVER, // only run on dedicated servers
        bus   = EventBusSubscriber.Bus.GAME
)
public final class ServerConfigSync {

    private ServerConfigSync() {}

    /** Send the server-side balance config when a player logs in. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Login events for anything other than a server player are ignored; the pattern binds sp
        // for sending.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        BalanceConfig c = BalanceConfig.get();
        // Arguments are positional, so their order must match the payload constructor exactly;
        // swapping two values of the same type would still compile but would send each in the
        // wrong slot.
        ServerBalanceConfigPayload payload = new ServerBalanceConfigPayload(
                // crit
                c.critEnabled,
                c.critMultiplier,
                // weights
                c.weightIron,
                c.weightGold,
                c.weightDiamond,
                c.weightNetherite,
                // per-tier cost multipliers
                c.costMulGlobal,
                c.costMulIron,
                c.costMulGold,
                c.costMulDiamond,
                c.costMulNetherite,
                // per-cell bonus step
                c.bonusPerCellSpeedGold,
                c.bonusPerCellCritDiamond,
                c.bonusPerCellDamageNetherite,
                c.bonusPerCellKnockbackNetherite,
                c.bonusPerCellDurabilityIron,
                // caps
                c.bonusCapSpeed,
                c.bonusCapCrit,
                c.bonusCapDamage,
                c.bonusCapKnockback,
                c.bonusCapDurability,
                // diminishing
                c.bonusDiminishK,
                c.bonusLinearFrac,
                // thickness defaults + maxima
                c.minCellThickness,
                c.defaultCellThicknessL, c.defaultCellThicknessM, c.defaultCellThicknessR,
                c.maxCellThicknessL,     c.maxCellThicknessM,     c.maxCellThicknessR
        );
        // The payload is sent only once per login, so later changes to the server config are not
        // pushed by this handler.
        sp.connection.send(payload);
    }

}
