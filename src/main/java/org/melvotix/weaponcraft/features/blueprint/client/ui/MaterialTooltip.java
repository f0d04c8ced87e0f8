/*
 * Builds the four-line tooltip for a material index: a bold, colored material name, then Weight,
 * Cost and Bonus lines. The weight, cost and bonus values are read from ClientConfigMirror on
 * every call, so the tooltip follows whatever config values the mirror currently holds. Indices 1
 * to 4 get a name, a color and a bonus text. Any other index shows "Unknown" in white with a dash
 * for its bonus, but weight and cost are still looked up for it.
 */
package org.melvotix.weaponcraft.features.blueprint.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.melvotix.weaponcraft.features.net.client.ClientConfigMirror;

/**
 * Returns a compact, human-friendly tooltip for a material index.
 * Pull live values from config where helpful.
 */
public final class MaterialTooltip {
    private MaterialTooltip() {}

    /**
     * Returns a new list on each call, always in the same order: title, Weight, Cost, Bonus.
     */
    public static List<Component> make(int matIdx) {
        List<Component> out = new ArrayList<>(4);

        // Title
        String name = materialName(matIdx);
        TextColor titleColor = TextColor.fromRgb(colorForTitle(matIdx));
        out.add(Component.literal(name)
                .withStyle(Style.EMPTY.withColor(titleColor).withBold(true)));

        // Stats lines
        float weight = ClientConfigMirror.getMaterialWeight(matIdx);
        out.add(lineKV("Weight", fmtFloat(weight)));

        float costMul = ClientConfigMirror.getCostMul(matIdx);
        // Shows the cost as a multiplier of weight, e.g. costMul 1.5 gives "Cost: 1.5 x weight".
        out.add(lineKV("Cost", fmtFloat(costMul) + " x weight"));

        // per-cell bonus line
        out.add(lineKV("Bonus", bonusText(matIdx)));

        return out;
    }

    private static String materialName(int m) {
        return switch (m) {
            case 1 -> "Iron";
            case 2 -> "Gold";
            case 3 -> "Diamond";
            case 4 -> "Netherite";
            default -> "Unknown";
        };
    }

    private static int colorForTitle(int m) {
        return switch (m) {
            case 1 -> RGB_IRON;
            case 2 -> RGB_GOLD;
            case 3 -> RGB_DIAMOND;
            case 4 -> RGB_NETHERITE;
            default -> 0xFFFFFF;
        };
    }

    /**
     * These are 24-bit RGB values with no alpha byte, as TextColor.fromRgb expects.
     */
    private static final int RGB_IRON      = 0xC0C7CF;
    private static final int RGB_GOLD      = 0xF0C848;
    private static final int RGB_DIAMOND   = 0x59F0EE;
    private static final int RGB_NETHERITE = 0x574B52; // muted charcoal


    private static String bonusText(int m) {
        switch (m) {
            case 1 -> {
                float per = ClientConfigMirror.bonusPerCellDurabilityIron;
                float cap = ClientConfigMirror.bonusCapDurability;
                return "+%s Durability per cell (cap %s)".formatted(fmtPct(per), fmtPct(cap));
            }
            case 2 -> {
                float per = ClientConfigMirror.bonusPerCellSpeedGold;
                float cap = ClientConfigMirror.bonusCapSpeed;
                return "+%s Speed per cell (cap %s)".formatted(fmtPct(per), fmtPct(cap));
            }
            case 3 -> {
                float per = ClientConfigMirror.bonusPerCellCritDiamond;
                float cap = ClientConfigMirror.bonusCapCrit;
                return "+%s Crit Chance per cell (cap %s)".formatted(fmtPct(per), fmtPct(cap));
            }
            case 4 -> {
                float perKB  = ClientConfigMirror.bonusPerCellKnockbackNetherite;
                float perDMG = ClientConfigMirror.bonusPerCellDamageNetherite;
                // Netherite lists two bonuses but shows only one cap, the smaller of the two, e.g.
                // a knockback cap of 0.3 and a damage cap of 0.2 show "cap 20.0%".
                float cap    = Math.min(ClientConfigMirror.bonusCapKnockback, ClientConfigMirror.bonusCapDamage);
                return "+%s Knockback | +%s Damage per cell (cap %s)"
                        .formatted(fmtPct(perKB), fmtPct(perDMG), fmtPct(cap));
            }
            default -> {
                return "—";
            }
        }
    }

    /**
     * Renders "key: " in gray with the value appended in white, so only the value stands out.
     */
    private static Component lineKV(String key, String valueRight) {
        return Component.literal(key + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(valueRight).withStyle(ChatFormatting.WHITE));
    }

    // ------------- formatting helpers -------------

    private static String fmtFloat(float v) {
        // trim trailing zeros: "0.250", "1.500", "2.000" -> "0.25", "1.5", "2"
        String s = String.format(Locale.ROOT, "%.3f", v);
        // strip trailing zeros and optional dot
        s = s.replaceAll("(\\.\\d*[1-9])0+$", "$1").replaceAll("\\.0+$", "");
        // The value is rounded to three decimals before trimming, e.g. 0.12345 gives "0.123" and
        // 10 gives "10.000", then "10". A value like 1.05 keeps its inner zero, giving "1.05".
        return s;
    }

    /** Percent for *multipliers* (0.06 → "6.0%" ; 0.07 → "7.0%") */
    private static String fmtPct(float f) {
        // Multiplies by 100 and keeps one decimal; "%%" prints a literal percent sign, e.g. 0.125
        // gives "12.5%".
        return String.format(Locale.ROOT, "%.1f%%", f * 100.0f);
    }
}
