/*
 * Holds the forging and combat tuning values as public static fields set to built-in defaults,
 * which stay in force until apply overwrites all of them in one call. Readers either use the
 * fields directly or go through the lookup helpers, which turn a material tier index into a weight
 * or a cost multiplier. There is no instance state, so every caller in the process sees the same
 * values, and a read made before apply runs sees the defaults.
 */
package org.melvotix.weaponcraft.features.net.client;

/**
 * Client-side mirror of all tunable values synced from the server via ServerBalanceConfigPayload.
 * Zero Minecraft UI imports — safe to reference from common forging/combat logic.
 */
public final class ClientConfigMirror {
    /**
     * Private so the class is never instantiated; all state and behaviour is static.
     */
    private ClientConfigMirror() {}

    // Combat / Crit
    public static boolean critEnabled           = true;
    public static float   critMultiplier        = 1.5f;

    // Material attribute weights
    public static float weightIron              = 1.0f;
    public static float weightGold              = 0.9f;
    public static float weightDiamond           = 0.75f;
    public static float weightNetherite         = 1.25f;

    // Per-material cost multipliers
    public static float costMulGlobal           = 0.10f;
    /**
     * Every per-material multiplier defaults to zero, and getCostMul treats any value not above
     * zero as unset. Out of the box, every tier therefore costs at the global rate of 0.10.
     */
    public static float costMulIron             = 0.0f;
    public static float costMulGold             = 0.0f;
    public static float costMulDiamond          = 0.0f;
    public static float costMulNetherite        = 0.0f;

    // Bonus scaling
    public static float bonusPerCellSpeedGold         = 0.01f;
    public static float bonusPerCellCritDiamond       = 0.005f;
    public static float bonusPerCellDamageNetherite   = 0.005f;
    public static float bonusPerCellKnockbackNetherite = 0.005f;
    public static float bonusPerCellDurabilityIron    = 0.02f;

    public static float bonusCapSpeed         = 0.10f;
    public static float bonusCapCrit          = 0.10f;
    public static float bonusCapDamage        = 0.10f;
    public static float bonusCapKnockback     = 0.10f;
    public static float bonusCapDurability    = 0.10f;

    public static float bonusDiminishK        = 1.0f;
    public static float bonusLinearFrac       = 0.30f;

    // Cell thickness
    public static float minCellThickness      = 0.10f;
    /**
     * Each default sits inside its min–max span: 0.10 ≤ 0.50 ≤ 1.00 for L and R, and 0.10 ≤ 1.00 ≤
     * 2.00 for M. Values received through apply are not rechecked against this.
     */
    public static float defaultCellThicknessL = 0.50f;
    public static float defaultCellThicknessM = 1.00f;
    public static float defaultCellThicknessR = 0.50f;
    public static float maxCellThicknessL     = 1.00f;
    public static float maxCellThicknessM     = 2.00f;
    public static float maxCellThicknessR     = 1.00f;

    /** Applies all fields from a received payload to this mirror. */
    public static void apply(
            boolean _critEnabled, float _critMultiplier,
            float _weightIron, float _weightGold, float _weightDiamond, float _weightNetherite,
            float _costMulGlobal, float _costMulIron, float _costMulGold,
            float _costMulDiamond, float _costMulNetherite,
            float _bonusPerCellSpeedGold, float _bonusPerCellCritDiamond,
            float _bonusPerCellDamageNetherite, float _bonusPerCellKnockbackNetherite,
            float _bonusPerCellDurabilityIron,
            float _bonusCapSpeed, float _bonusCapCrit, float _bonusCapDamage,
            float _bonusCapKnockback, float _bonusCapDurability,
            float _bonusDiminishK, float _bonusLinearFrac,
            float _minCellThickness,
            float _defaultCellThicknessL, float _defaultCellThicknessM, float _defaultCellThicknessR,
            float _maxCellThicknessL, float _maxCellThicknessM, float _maxCellThicknessR) {
        // Copies each argument into the field of the same name. The parameters follow the
        // component order of ServerBalanceConfigPayload, so arguments must be passed in that
        // order, and nothing is clamped or validated.
        critEnabled = _critEnabled;
        critMultiplier = _critMultiplier;
        weightIron = _weightIron; weightGold = _weightGold;
        weightDiamond = _weightDiamond; weightNetherite = _weightNetherite;
        costMulGlobal = _costMulGlobal; costMulIron = _costMulIron;
        costMulGold = _costMulGold; costMulDiamond = _costMulDiamond;
        costMulNetherite = _costMulNetherite;
        bonusPerCellSpeedGold = _bonusPerCellSpeedGold;
        bonusPerCellCritDiamond = _bonusPerCellCritDiamond;
        bonusPerCellDamageNetherite = _bonusPerCellDamageNetherite;
        bonusPerCellKnockbackNetherite = _bonusPerCellKnockbackNetherite;
        bonusPerCellDurabilityIron = _bonusPerCellDurabilityIron;
        bonusCapSpeed = _bonusCapSpeed; bonusCapCrit = _bonusCapCrit;
        bonusCapDamage = _bonusCapDamage; bonusCapKnockback = _bonusCapKnockback;
        bonusCapDurability = _bonusCapDurability;
        bonusDiminishK = _bonusDiminishK; bonusLinearFrac = _bonusLinearFrac;
        minCellThickness = _minCellThickness;
        defaultCellThicknessL = _defaultCellThicknessL;
        defaultCellThicknessM = _defaultCellThicknessM;
        defaultCellThicknessR = _defaultCellThicknessR;
        maxCellThicknessL = _maxCellThicknessL;
        maxCellThicknessM = _maxCellThicknessM;
        maxCellThicknessR = _maxCellThicknessR;
    }

    /** Returns the material attribute weight for a given tier index (1=Iron,2=Gold,3=Diamond,4=Netherite). */
    public static float getMaterialWeight(int matIdx) {
        // Index 1 to 4 selects Iron, Gold, Diamond or Netherite, with defaults 1.0, 0.9, 0.75 and
        // 1.25. Any other index, including 0 or a negative one, yields 0 rather than an error.
        return switch (matIdx) {
            case 1 -> weightIron;
            case 2 -> weightGold;
            case 3 -> weightDiamond;
            case 4 -> weightNetherite;
            default -> 0f;
        };
    }

    /** Returns the per-material cost multiplier, falling back to global. */
    public static float getCostMul(int matIdx) {
        return switch (matIdx) {
            // A per-material value is used only when it is strictly positive; zero or a negative
            // value falls back to global. For example, costMulGold 0 gives 0.10 from global, and
            // costMulGold 0.25 gives 0.25.
            case 1 -> costMulIron  > 0f ? costMulIron  : costMulGlobal;
            case 2 -> costMulGold  > 0f ? costMulGold  : costMulGlobal;
            case 3 -> costMulDiamond > 0f ? costMulDiamond : costMulGlobal;
            case 4 -> costMulNetherite > 0f ? costMulNetherite : costMulGlobal;
            // Unknown indices get the global rate, whereas getMaterialWeight returns 0 for them.
            default -> costMulGlobal;
        };
    }

    /**
     * These return the current static values at call time, so a later apply changes what they
     * report.
     */
    public static boolean getCritEnabled()      { return critEnabled; }
    public static float   getCritMultiplier()   { return critMultiplier; }
}
