package org.melvotix.weaponcraft.features.combat.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.content.item.ForgedWeaponItem;

/**
 * Server-side critical hit logic that uses the crit chance (0..1) stored in the
 * weapon Blueprint stats as "CritChance".
 *
 * The CriticalHitEvent hook skips hits that are already vanilla critical hits.
 */
@EventBusSubscriber(modid = "weaponcraft", bus = EventBusSubscriber.Bus.GAME)
public final class CritHandler {

    private CritHandler() {}

    /**
     * Forced-crit hook. Only acts when vanilla did not already roll a crit, then
     * marks the hit as critical and sets the configured multiplier.
     */
    @SubscribeEvent
    public static void onCriticalHit(CriticalHitEvent event) {
        // 1) Only on the server
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // 2) Only for Forged Weapons
        ItemStack stack = sp.getMainHandItem();
        // Only the main-hand item is checked. A forged weapon held in the offhand never triggers
        // this.
        if (!(stack.getItem() instanceof ForgedWeaponItem)) return;

        // 3) Global toggle
        BalanceConfig cfg = BalanceConfig.get();
        // A disabled config turns off forced crits entirely.
        if (!cfg.critEnabled) return;

        // 4) Do not force if vanilla already rolled a crit
        if (event.isVanillaCritical()) return;

        // 5) Pull chance from the weapon blueprint
        float chance = readCritChanceFromBlueprint(stack);
        // Zero covers a missing blueprint, missing stats and a missing or negative CritChance.
        if (chance <= 0f) return;

        // 6) Roll
        if (sp.getRandom().nextFloat() <= chance) {
            // Multiplier is floored at 1.0 so a forced crit never lowers damage: config 0.5
            // becomes 1.0.
            double mult = Math.max(1.0, cfg.critMultiplier);
            trySetCritical(event, true);
            trySetCritMultiplier(event, mult);
        }
    }

    /**
     * Server-side damage hook: rolls the same chance and scales the incoming damage
     * by the configured multiplier. Melee hits are left to the crit hook, which already rolled them.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Runs only on the logical server. The client returns before rolling.
        if (event.getEntity().level().isClientSide) return;

        DamageSource src = event.getSource();
        // Only damage whose source entity is a server player is scaled.
        if (!(src.getEntity() instanceof ServerPlayer attacker)) return;
        if (src.getDirectEntity() == attacker) return;

        ItemStack stack = attacker.getMainHandItem();
        if (!(stack.getItem() instanceof ForgedWeaponItem)) return;

        BalanceConfig cfg = BalanceConfig.get();
        if (!cfg.critEnabled) return;

        float chance = readCritChanceFromBlueprint(stack);
        if (chance <= 0f) return;

        // nextFloat is below 1, so a chance of 1 always succeeds.
        if (attacker.getRandom().nextFloat() <= chance) {
            // Same floor as the crit hook: multipliers under 1 become 1.
            float mult = Math.max(1.0f, cfg.critMultiplier);
            event.setAmount(event.getAmount() * mult);
        }
    }

    /** Blueprint-only crit chance; clamped to [0,1]. */
    private static float readCritChanceFromBlueprint(ItemStack stack) {
        // Any missing piece yields 0, which callers treat as no crit.
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains("WeaponBlueprint")) return 0f;

        CompoundTag bp = cd.copyTag().getCompound("WeaponBlueprint");
        if (!bp.contains("Stats", Tag.TAG_COMPOUND)) return 0f;

        CompoundTag st = bp.getCompound("Stats");
        float v = st.contains("CritChance") ? st.getFloat("CritChance") : 0f;

        // Clamped so stored values outside 0..1 cannot exceed a certain hit or go negative.
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        return v;
    }

    /** Try to mark the event as a crit using whatever setter this build exposes. */
    private static void trySetCritical(CriticalHitEvent e, boolean critical) {
        // Setters are looked up by reflection. The first one that succeeds ends the attempt, and
        // any failure is swallowed so the event is left as it was.
        try {
            e.getClass().getMethod("setCriticalHit", boolean.class).invoke(e, critical);
            return;
        } catch (Throwable ignored) {}
        try {
            e.getClass().getMethod("setCritical", boolean.class).invoke(e, critical);
        } catch (Throwable ignored) {}
    }

    /** Try to set the critical multiplier using whichever setter exists in this build. */
    private static void trySetCritMultiplier(CriticalHitEvent e, double mult) {
        // Some builds: setDamageModifier(double)
        try {
            // Tried in order: double modifier, float modifier, float multiplier. Only the first
            // that exists is applied.
            e.getClass().getMethod("setDamageModifier", double.class).invoke(e, mult);
            return;
        } catch (Throwable ignored) {}

        // Some builds: setDamageModifier(float)
        try {
            e.getClass().getMethod("setDamageModifier", float.class).invoke(e, (float) mult);
            return;
        } catch (Throwable ignored) {}

        // NeoForge 21.1: setDamageMultiplier(float)
        try {
            e.getClass().getMethod("setDamageMultiplier", float.class).invoke(e, (float) mult);
        } catch (Throwable ignored) {
            // If none exist, no multiplier is set.
        }
    }
}
