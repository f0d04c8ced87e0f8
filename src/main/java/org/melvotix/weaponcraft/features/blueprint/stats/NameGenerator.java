package org.melvotix.weaponcraft.features.blueprint.stats;

import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

/**
 * Smart name generator for crafted weapons.
 *
 * Format: "<SpeedPrefix> <Material> <WeaponType>"
 *  - SpeedPrefix  ← thresholds on speedPct = (1 - tMass) * 100
 *  - Material     ← dominant material by fine-grain count (Iron on ties or when empty)
 *  - WeaponType   ← by coarse span; bulk (tBulk > 0.50) selects blunt types
 *
 * You can pass an optional custom name; the final display is "<custom>, <auto>".
 * We DO NOT enforce a length/tooltip limit.
 */
public final class NameGenerator {
    private NameGenerator() {}


    /** Returns the auto name. */
    public static String autoName(BitmapPayload p, StatResult sr) {
        // 1) Speed prefix from tMass
        String speedPrefix = speedPrefixFrom(sr);

        // 2) Dominant material
        String material = dominantMaterialFrom(p);

        // 3) Span-based type, blunt when bulky
        String type = weaponTypeFrom(p, sr);

        // E.g., "Heavy Iron Maul"
        return (speedPrefix + " " + material + " " + type);
    }

    /** Convenience: returns merged display "<custom>, <auto>" (auto if no custom). */
    public static String mergedDisplayName(String custom, String auto) {
        // A null or blank custom name yields the auto name alone. Otherwise the custom part is
        // trimmed.
        String c = (custom == null) ? "" : custom.trim();
        if (c.isEmpty()) return auto;
        return c + ", " + auto;
    }

    // ----------------- internal helpers -----------------

    private static String speedPrefixFrom(StatResult sr) {
        // Higher mass => lower speed percentage.
        int speedPct = clampI(Math.round((1f - sr.tMass) * 100f), 0, 100);
        // Upper bounds are inclusive. tMass 0.7 gives speedPct 30, which is "Heavy".
        if (speedPct <= 20) return "Colossal";
        if (speedPct <= 40) return "Heavy";
        if (speedPct <= 60) return "Balanced";
        if (speedPct <= 80) return "Swift";
        return "Featherweight";
    }

    private static String dominantMaterialFrom(BitmapPayload p) {
        // Count fused
        final int fh = p.fineMaterials.length;
        final int fw = (fh == 0) ? 0 : p.fineMaterials[0].length;

        int[] counts = new int[5];
        for (int y = 0; y < fh; y++) {
            byte[] row = p.fineMaterials[y];
            for (int x = 0; x < fw; x++) {
                int m = row[x] & 0xFF;
                if (m < 1 || m > 4) continue; // skip empty / out of range
                counts[m]++;
            }
        }

        // Pick the most common material; Iron wins ties and empty grids
        int best = 1; // 1=IRON
        int bestCount = counts[1];
        for (int i = 2; i <= 4; i++) {
            if (counts[i] > bestCount) { best = i; bestCount = counts[i]; }
        }

        return switch (best) {
            case 1 -> "Iron";
            case 2 -> "Gold";
            case 3 -> "Diamond";
            case 4 -> "Netherite";
            default -> "Iron"; // safe default
        };
    }

    private static String weaponTypeFrom(BitmapPayload p, StatResult sr) {
        int span = BlueprintMetrics.horizontalSpanCoarse(p);
        // The strict > means a tBulk of exactly 0.50 still picks an edged type.
        boolean blunt = (sr.tBulk > 0.50f);

        if (!blunt) {
            // Thresholds are inclusive. A span of 13 gives "Sword" or "Mace".
            if (span <= 6) return "Katar";
            if (span <= 12) return "Dagger";
            if (span <= 20) return "Sword";
            if (span <= 30) return "Longsword";
            return "Zweihander";
        } else {
            if (span <= 6) return "Cestus";
            if (span <= 12) return "Club";
            if (span <= 20) return "Mace";
            if (span <= 30) return "Maul";
            return "Great Maul";
        }
    }

    private static int clampI(int v, int lo, int hi) { return (v < lo) ? lo : (v > hi ? hi : v); }
}
