/*
 * Holds the mod's shared identifiers: the mod id, one common logger, four namespaced ids for
 * weapon damage, speed, range and knockback, and the vanilla baselines for attack speed and reach.
 */
package org.melvotix.weaponcraft.core;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class Constants {

    private Constants() {}

    public static final String MOD_ID = "weaponcraft";
    public static final Logger LOG     = LogUtils.getLogger();

    /**
     * All four ids sit under the mod's namespace, so they never collide with vanilla ids that use
     * the same path.
     */
    public static final ResourceLocation MOD_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "weapon_damage");

    public static final ResourceLocation MOD_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "weapon_speed");

    public static final ResourceLocation MOD_RANGE_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "weapon_range");

    public static final ResourceLocation MOD_KB_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "weapon_knockback");

    /** Vanilla player attack speed baseline in attacks per second. */
    public static final float BASE_ATTACK_SPEED_APS = 4.0f;

    /** Vanilla player attack reach baseline in blocks. */
    public static final float BASE_ATTACK_RANGE = 3.0f;
}
