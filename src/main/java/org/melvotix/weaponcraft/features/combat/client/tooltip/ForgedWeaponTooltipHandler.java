package org.melvotix.weaponcraft.features.combat.client.tooltip;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.melvotix.weaponcraft.content.item.ForgedWeaponItem;
import org.melvotix.weaponcraft.features.net.client.ClientConfigMirror;

/**
 * Client-side tooltip enhancer for forged weapons.
 *
 * Replaces the entire "Mainhand/When in Main Hand" modifiers block with a single, unified block
 * that shows the forged stats (Attack Damage -> Attack Speed -> Reach -> Knockback -> Crit Chance),
 * using each weapon's blueprint stats plus the crit multiplier from ClientConfigMirror.
 */
@EventBusSubscriber(modid = "weaponcraft", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ForgedWeaponTooltipHandler {

    private ForgedWeaponTooltipHandler() {}

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
        // Other items keep the vanilla tooltip untouched.
        if (!(stack.getItem() instanceof ForgedWeaponItem)) return;

        // Gather totals from the blueprint Stats
        Totals totals = readTotalsFromStats(stack); // reads Stats if present
        // Without all four stored stats the vanilla lines stay, since nothing could replace them.
        if (totals == null) return; // no blueprint info saved; leave as-is

        List<Component> list = e.getToolTip();

        // Find and remove the existing "MAIN HAND:" header plus all following attribute lines
        int hdr = indexOfMainHandHeader(list);
        // Without a main-hand header, the block is appended so the stats still appear.
        if (hdr < 0) {
            // If not found (edge cases), append at the end.
            int insertAt = list.size();
            insertOurBlock(list, insertAt, totals);
            return;
        }

        // Remove header and all trailing attribute lines that follow (until a blank line or another hand header)
        int j = hdr + 1;
        // Scans forward from the header to find where its attribute lines end.
        while (j < list.size()) {
            Component line = list.get(j);
            // Stopping at a blank line or hand header keeps an offhand block and any later
            // sections intact.
            if (isEmptyLine(line) || isAnyHandHeader(line)) break;
            j++;
        }
        // Remove [hdr, j)
        list.subList(hdr, j).clear();

        // Insert our block at former header's position
        insertOurBlock(list, hdr, totals);
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static boolean isEmptyLine(Component c) {
        // Whitespace-only lines also count as blank.
        return c.getString().isBlank();
    }

    /**
     * Only a translatable component with the vanilla key matches, so a literal line reading the
     * same text is not treated as a header.
     */
    private static boolean isMainHandHeader(Component c) {
        return c instanceof MutableComponent mc
                && mc.getContents() instanceof TranslatableContents tc
                && "item.modifiers.mainhand".equals(tc.getKey());
    }

    private static boolean isAnyHandHeader(Component c) {
        if (c instanceof MutableComponent mc) {
            if (mc.getContents() instanceof TranslatableContents tc) {
                String k = tc.getKey();
                return "item.modifiers.mainhand".equals(k)
                        || "item.modifiers.offhand".equals(k);
            }
        }
        return false;
    }

    private static int indexOfMainHandHeader(List<Component> list) {
        for (int i = 0; i < list.size(); i++) {
            if (isMainHandHeader(list.get(i))) return i;
        }
        return -1;
    }

    /**
     * Inserts at the given index and advances it, so lines come out as header, damage, speed,
     * reach, knockback, then the optional crit line, all before whatever followed.
     */
    private static void insertOurBlock(List<Component> list, int at, Totals t) {
        // Header (translatable so color and i18n match vanilla)
        list.add(at++, Component.translatable("item.modifiers.mainhand").withStyle(ChatFormatting.GRAY));

        // Stats — always shown
        list.add(at++, blue(line(t.damage)  + " Attack Damage"));
        list.add(at++, blue(line(t.speed)   + " Attack Speed"));
        list.add(at++, blue(intLine(t.reach)+ " Reach"));
        list.add(at++, blue(line(t.knockback) + " Knockback"));

        // Crit line (only if enabled and non-zero)
        float multDisplay = ClientConfigMirror.getCritMultiplier(); // display only
        // Near-whole multipliers drop decimals: 2.0004 shows "2", 1.5 shows "1.50".
        String multStr = Math.abs(multDisplay - Math.round(multDisplay)) < 1e-3
                ? Integer.toString(Math.round(multDisplay))
                : String.format(Locale.ROOT, "%.2f", multDisplay);
        // NaN means the blueprint stored no CritChance; then there is no crit line.
        if (!Float.isNaN(t.critChance) && t.critChance > 0f && ClientConfigMirror.getCritEnabled()) {
            // Display as percent chance; keep the multiplier visible as (xN)
            int pct = Math.round(t.critChance * 100f);
            // Chance 0.65 rounds to 65.
            list.add(at,     blue(pct + "% Crit Chance (\u00D7" + multStr + ")")); // "65% Crit Chance (x2)"
        }
    }

    private static Component blue(String s) {
        return Component.literal(s).withStyle(ChatFormatting.BLUE);
    }

    /**
     * Values within 0.001 of a whole number print without decimals: 3.0004 gives "3", 3.25 gives
     * "3.25".
     */
    private static String line(float f) {
        if (Math.abs(f - Math.round(f)) < 1e-3) {
            return String.format(Locale.ROOT, "%.0f", f);
        }
        return String.format(Locale.ROOT, "%.2f", f);
    }

    /**
     * Reach always shows as a rounded integer: 4.6 gives "5".
     */
    private static String intLine(float f) {
        return Integer.toString(Math.round(f));
    }

    // ---------------------------------------------------------------------
    // Reading totals from blueprint
    // ---------------------------------------------------------------------

    /** Holds final "effective" attributes we display. */
    private record Totals(float damage, float speed, float reach, float knockback, float critChance) {}

    /**
     * Returns null unless Damage, Speed, Reach and Knockback are all present. CritChance is
     * optional and becomes NaN when absent.
     */
    private static Totals readTotalsFromStats(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains("WeaponBlueprint")) {
            // No blueprint data => nothing to display
            return null;
        }
        CompoundTag bp = cd.copyTag().getCompound("WeaponBlueprint");
        // Stats must be a compound tag. Any other tag type under that name counts as missing.
        if (!bp.contains("Stats", Tag.TAG_COMPOUND)) return null;
        CompoundTag st = bp.getCompound("Stats");

        // Require all four stored stats
        if (st.contains("Damage") && st.contains("Speed") && st.contains("Reach") && st.contains("Knockback")) {
            float crit = st.contains("CritChance") ? st.getFloat("CritChance") : Float.NaN;
            return new Totals(
                    st.getFloat("Damage"),
                    st.getFloat("Speed"),
                    st.getFloat("Reach"),
                    st.getFloat("Knockback"),
                    crit
            );
        }
        return null;
    }
}
