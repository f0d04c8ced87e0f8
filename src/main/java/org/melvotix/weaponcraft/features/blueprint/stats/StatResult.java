/*
 * Holds the result of one stat computation. It carries the combat stats, already clamped to config
 * ranges by BlueprintStatCalculator.compute, and the per-material fine-cell counts, also keyed by
 * name. It also keeps the 0..1 mass, bulk and reach fractions the stats were interpolated from,
 * and three layer thicknesses. NameGenerator reads tMass for the speed prefix and tBulk to choose
 * blunt or edged types.
 */
package org.melvotix.weaponcraft.features.blueprint.stats;

import java.util.Map;

/**
 * Simple value object for derived weapon stats + crafting cost.
 * Holds raw “iron/gold/diamond/netherite” cell counts and
 * {@link #craftingCostByName}, the cost keyed by material name.
 * Also exposes world-agnostic tMass/tBulk/tReach.
 */
public final class StatResult {
    public final float damage;
    public final float speed;
    public final float reach;
    /**
     * Falls as tReach rises, rounded from the interpolation; at tReach 0 it equals the config
     * maximum.
     */
    public final int   durability;

    /**
     * Both come from tBulk: knockback rises with it while crit chance falls.
     */
    public final float knockbackMult;
    public final float critChance;

    /**
     * Counts of fine cells with material codes 1 to 4, matching the map values that compute
     * builds.
     */
    public final int ironCells;
    public final int goldCells;
    public final int diamondCells;
    public final int netheriteCells;

    /** Crafting cost keyed by material name (e.g., "iron", "gold"). */
    public final Map<String,Integer> craftingCostByName;

    /** 0..1 metrics (world-agnostic). */
    public final float tMass;
    public final float tBulk;
    public final float tReach;
    
    /**
     * compute passes 1 in place of a zero payload thickness, so zero never reaches these from
     * there.
     */
    public final float thicknessL;
    public final float thicknessM;
    public final float thicknessR;

    public StatResult(float damage, float speed, float reach, int durability,
                      float knockbackMult, float critChance,
                      int ironCells, int goldCells, int diamondCells, int netheriteCells,
                      Map<String,Integer> craftingCostByName,
                      float tMass, float tBulk, float tReach) {
        // Callers without layer data get all three thicknesses set to 1.
        this(damage, speed, reach, durability, knockbackMult, critChance,
             ironCells, goldCells, diamondCells, netheriteCells,
             craftingCostByName, tMass, tBulk, tReach,
             1f, 1f, 1f);
    }

    public StatResult(float damage, float speed, float reach, int durability,
                      float knockbackMult, float critChance,
                      int ironCells, int goldCells, int diamondCells, int netheriteCells,
                      Map<String,Integer> craftingCostByName,
                      float tMass, float tBulk, float tReach,
                      float thicknessL, float thicknessM, float thicknessR) {
        this.damage = damage;
        this.speed = speed;
        this.reach = reach;
        this.durability = durability;
        this.knockbackMult = knockbackMult;
        this.critChance = critChance;
        this.ironCells = ironCells;
        this.goldCells = goldCells;
        this.diamondCells = diamondCells;
        this.netheriteCells = netheriteCells;
        // Keeps the caller's map instance, so later changes to that map show through this field.
        this.craftingCostByName = craftingCostByName;
        this.tMass = tMass;
        this.tBulk = tBulk;
        this.tReach = tReach;
        this.thicknessL = thicknessL;
        this.thicknessM = thicknessM;
        this.thicknessR = thicknessR;
    }
}
