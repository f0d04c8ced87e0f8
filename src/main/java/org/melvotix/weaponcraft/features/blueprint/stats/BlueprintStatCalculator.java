package org.melvotix.weaponcraft.features.blueprint.stats;

import java.util.HashMap;
import java.util.Map;

import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

/**
 * Pure, stateless stat math for the Blueprint Table.
 *
 * <ul>
 *   <li><b>Durability</b> scales with measured reach from the grip: more reach ⇒ lower durability.</li>
 *   <li><b>Reach</b> rewards how far filled COARSE columns extend beyond the grip band.</li>
 *   <li><b>Speed lowers and damage rises as MASS rises.</b></li>
 *   <li><b>Bulk</b> is the max thickness-weighted sum over contiguous squares up to 10×10.
 *       Higher bulk ⇒ higher knockback and lower crit.</li>
 * </ul>
 */
public final class BlueprintStatCalculator {
    private static final int S_REF = 10;
    // Reach (in coarse columns) that maps to full reach
    private static final int LX_REF = 30;

    private BlueprintStatCalculator() {}

    /**
     * Compute stats + materials + cost for the current canvas payload.
     *
     * <p>Cost is the count of filled fine cells per material, keyed by material name.
     */
    public static StatResult compute(BitmapPayload p, BalanceConfig c) {
        int[] counts = countFineMaterials(p);

        // -------- Global mass → modifiers --------
        float mass = BlueprintMetrics.mass(p, c);
        // mass reaches massMax only when maxCells coarse units all hold the heaviest material,
        // before thickness scaling. Example: maxCells 100 and heaviest 4 give 400, so mass 100
        // gives tMass 0.25. Layer thickness can push mass past massMax, and clamp01 then caps
        // tMass at 1.
        float heaviest = Math.max(Math.max(c.weightIron, c.weightGold), Math.max(c.weightDiamond, c.weightNetherite));
        // The floor avoids dividing by zero when maxCells or all weights are 0.
        float massMax = Math.max(1e-6f, c.maxCells * heaviest);
        float tMass   = clamp01(mass / massMax);

        // Damage: rises with mass.
        float damage = lerp(c.minDamage, c.maxDamage, tMass);

        // Speed: lower with more mass (invert s.t. t=0→max, t=1→min)
        float speed = lerp(c.maxSpeed, c.minSpeed, tMass);

        // -------- Crit & Knockback --------
        // Thickness-weighted bulk → t01
        float tBulk = BlueprintMetrics.thicknessWeightedBulk01(p, c);

        // Knockback rises with bulk, crit falls with bulk
        float kb   = lerp(c.minKbMul, c.maxKbMul, tBulk);
        float crit = lerp(c.maxCrit, c.minCrit,   tBulk);

        // -------- Reach + Durability (by reach) --------
        // Reach beyond the grip band in COARSE columns.
        int Lx = BlueprintMetrics.horizontalReachFromGripCoarse(p);
        // Lx 15 gives 0.5. Any Lx of 30 or more maps to full reach.
        float tReach = clamp01(Lx / (float) LX_REF);

        // Reach increases with reach from the grip
        float reach = lerp(c.minReach, c.maxReach, tReach);

        // Durability trades off with reach: t=0 → maxDur; t=1 → minDur.
        int durability = Math.round(lerp(c.maxDur, c.minDur, tReach));

        // Safety clamps
        damage      = clamp(damage, c.minDamage, c.maxDamage);
        speed       = clamp(speed,  c.minSpeed,  c.maxSpeed);
        reach       = clamp(reach,  c.minReach,  c.maxReach);
        durability  = clampI(durability, c.minDur, c.maxDur);
        kb          = clamp(kb,     c.minKbMul,  c.maxKbMul);
        crit        = clamp(crit,   c.minCrit,   c.maxCrit);

        // Cost map: fine cell count per material
        Map<String, Integer> costMap = new HashMap<>();
        // Keys are lowercase. Index 0, the empty-cell count, is never part of the cost.
        costMap.put("iron", counts[1]);
        costMap.put("gold", counts[2]);
        costMap.put("diamond", counts[3]);
        costMap.put("netherite", counts[4]);

        // A thickness of exactly 0 is reported as 1, while negative values pass through unchanged.
        return new StatResult(
                damage, speed, reach, durability, kb, crit,
                counts[1], counts[2], counts[3], counts[4],
                costMap,
                tMass, tBulk, tReach,
                p.thicknessL != 0f ? p.thicknessL : 1f,
                p.thicknessM != 0f ? p.thicknessM : 1f,
                p.thicknessR != 0f ? p.thicknessR : 1f
        );
    }

    /** Counts filled fine cells by material across the full fine grid. */
    private static int[] countFineMaterials(BitmapPayload p) {
        int ds = p.detailScale;
        int fh = p.height * ds;
        int fw = p.width * ds;
        int[] c = new int[5];
        for (int y = 0; y < fh; y++) {
            byte[] row = p.fineMaterials[y];
            for (int x = 0; x < fw; x++) {
                int m = row[x] & 0xFF;
                // m is always 0..255 after masking. Ids above 4 are dropped, and index 0 counts
                // empty cells.
                if (m >= 0 && m < c.length) c[m]++;
            }
        }
        return c;
    }

    // -------------------- Small math helpers --------------------
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static int   clampI(int   v, int   lo, int   hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clamp01(float f) { return f < 0f ? 0f : (f > 1f ? 1f : f); }
}
