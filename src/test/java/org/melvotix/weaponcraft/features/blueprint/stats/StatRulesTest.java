/*
 * Checks the stat calculator, crafting cost, netherite damage bonus and name generation. Pure
 * calculations run on built-in defaults made through the private BalanceConfig constructor, while
 * mint-based checks send a raw RequestBlueprintItemPayload through a Host and read the stats and
 * cost the server writes into the resulting blueprint. Most payloads use a 20x10 coarse grid at
 * detail 2, so each coarse cell is a 2x2 block of fine pixels.
 */
package org.melvotix.weaponcraft.features.blueprint.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.features.net.payload.RequestBlueprintItemPayload;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;
import standin.Host;

class StatRulesTest {

    private static BalanceConfig defaults() throws Exception {
        // A new config holding built-in defaults, separate from the one BalanceConfig.get()
        // returns, so tests can change it without touching shared state.
        var c = BalanceConfig.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** Fills coarse cells x0..x1 of row cy (2x2 fine each) with material m. */
    private static byte[][] fill(byte[][] g, int x0, int x1, int cy, int m) {
        // d runs over a cell's four fine pixels: for cx = 3, cy = 5 it writes fine rows 10 and 11,
        // columns 6 and 7; g must reach fine row cy*2+1 and column x1*2+1.
        for (int cx = x0; cx <= x1; cx++)
            for (int d = 0; d < 4; d++) g[cy * 2 + d / 2][cx * 2 + d % 2] = (byte) m;
        return g;
    }

    private static void assertStats(StatResult s, float dmg, float spd, float reach, int dur, float kb, float crit) {
        // Float stats are compared within 1e-4, durability exactly.
        assertEquals(dmg, s.damage, 1e-4);
        assertEquals(spd, s.speed, 1e-4);
        assertEquals(reach, s.reach, 1e-4);
        assertEquals(dur, s.durability);
        assertEquals(kb, s.knockbackMult, 1e-4);
        assertEquals(crit, s.critChance, 1e-4);
    }

    @Test
    void statsFollowMassBulkAndReachWithinConfigRanges() throws Exception {
        BalanceConfig c = defaults();
        var empty = BitmapPayload.fromFineMaterials3(20, 10, 2, null, new byte[20][40], null, 5, 3);
        // An empty middle layer sits at the light end of every range: least damage, reach and
        // knockback, most speed, durability and crit.
        assertStats(BlueprintStatCalculator.compute(empty, c), c.minDamage, c.maxSpeed, c.minReach, c.maxDur, c.minKbMul, c.maxCrit);

        // 10 iron cells in a row, grip band 0..3: mass 20 of 500, bulk 10 of 100, reach 6 of 30 columns
        var bar = BitmapPayload.fromFineMaterials(20, 10, 2, fill(new byte[20][40], 0, 9, 5, 1), 5, 11);
        assertStats(BlueprintStatCalculator.compute(bar, c), 4.24f, 2.712f, 3.0f, 3301, 0.92f, 0.45f);

        byte[][] full = new byte[20][80];
        for (int y = 0; y < 10; y++) fill(full, 0, 39, y, 4);
        // Three full netherite layers on a 40-wide grid, with maxCells cut to 50 and every layer's
        // maximum thickness to 0.5, drive each stat to the opposite end of its range.
        var huge = BitmapPayload.fromFineMaterials3(40, 10, 2, full, full, full, 5, 3);
        c.maxCells = 50;
        c.maxCellThicknessL = c.maxCellThicknessM = c.maxCellThicknessR = 0.5f;
        assertStats(BlueprintStatCalculator.compute(huge, c), c.maxDamage, c.minSpeed, c.maxReach, c.minDur, c.maxKbMul, c.minCrit);
    }

    private static CompoundTag mint(Host h, CompoundTag tag) throws Exception {
        // Sends the mint request straight over the client connection, then runs an empty command
        // so the server handles it before the chat check.
        h.mc.getConnection().send(new RequestBlueprintItemPayload(tag));
        h.run("");
        assertEquals("Blueprint accepted", h.mc.player.chatLog.get(h.mc.player.chatLog.size() - 1));
        var items = h.serverPlayer.getInventory().items;
        int i = 0;
        while (i + 1 < items.size() && !items.get(i + 1).isEmpty()) i++;
        return items.get(i).get(DataComponents.CUSTOM_DATA).copyTag().getCompound("Blueprint");
    }

    @Test
    void netheriteDamageBonusGrowsUpToItsCap() throws Exception {
        Host h = new Host();
        BalanceConfig bc = BalanceConfig.get();
        float prev = -1f;
        for (int n : new int[] {4, 20, 200}) {
            byte[][] m = new byte[20][40];
            // Paints n netherite cells row by row, 20 per row, on the middle layer: 4 and 20 fit
            // in one row, 200 fills all 10.
            for (int i = 0; i < n; i++) fill(m, i % 20, i % 20, i / 20, 4);
            CompoundTag bp = mint(h, BitmapPayload.fromFineMaterials3(20, 10, 2, null, m, null, 5, 3).toNBT());
            CompoundTag st = bp.getCompound("Stats");
            float bonus = st.getFloat("BonusFromNetheriteDamagePct");
            assertTrue(bonus > prev && bonus <= bc.bonusCapDamage + 1e-6f, n + " cells: " + bonus);
            // The stored damage must equal the damage recomputed from the stored payload with the
            // live config, times 1 + bonus.
            float base = BlueprintStatCalculator.compute(BitmapPayload.fromNBT(bp), bc).damage;
            assertEquals(base * (1f + bonus), st.getFloat("Damage"), 1e-4);
            prev = bonus;
        }
        // Past the knee the bonus closes in on the cap over the headroom left, so it never jumps to it.
        assertTrue(prev > 0.9f * bc.bonusCapDamage && prev < bc.bonusCapDamage, "200 cells: " + prev);
    }

    @Test
    void craftingCostScalesByLayerThicknessAndRoundsUp() throws Exception {
        Host h = new Host();
        // Gold on the left layer, iron then netherite on the middle, diamond on the right: 7, 6, 3
        // and 5 cells.
        byte[][] l = fill(new byte[20][40], 2, 8, 4, 2);
        byte[][] m = fill(fill(new byte[20][40], 2, 7, 5, 1), 8, 10, 5, 4);
        byte[][] r = fill(new byte[20][40], 2, 6, 6, 3);
        CompoundTag tag = BitmapPayload.fromFineMaterials3(20, 10, 2, l, m, r, 5, 11).toNBT();
        tag.putFloat("thicknessL", 0.05f); // raised to the minimum, 0.1
        tag.putFloat("thicknessM", 5f); // lowered to the middle layer's maximum, 2.0
        tag.putFloat("thicknessR", 0.5f);
        CompoundTag cost = mint(h, tag).getCompound("CraftingCost");
        // cells x weight x thickness x multiplier, rounded up: iron 6 x 2.0 x 2.0 x 0.1 = 2.4, gold 7 x 1.8 x 0.1 x 0.1
        // = 0.126, diamond 5 x 1.5 x 0.5 x 0.1 = 0.375, netherite 3 x 2.5 x 2.0 x 0.01 = 0.15
        assertEquals(List.of(3, 1, 1, 1), List.of(cost.getInt("iron"), cost.getInt("gold"), cost.getInt("diamond"), cost.getInt("netherite")));
    }

    private static String auto(String mats, float tMass, float tBulk) {
        // Lays the materials along row 5 of a 40x10 detail-1 grid with no grip; the StatResult is
        // all zeros apart from the mass and bulk fractions.
        byte[][] g = new byte[10][40];
        for (int x = 0; x < mats.length(); x++) g[5][x] = (byte) (mats.charAt(x) - '0');
        var sr = new StatResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Map.of(), tMass, tBulk, 0);
        return NameGenerator.autoName(BitmapPayload.fromFineMaterials(40, 10, 1, g, -1, -1), sr);
    }

    @Test
    void autoAndMergedNames() {
        // Mass picks the first word: 0.8 Colossal, 0.79 Heavy, 0.4 Balanced, 0.2 Swift, 0.19 and
        // below Featherweight. Length picks the noun: 6 cells Katar, 7 Dagger, 13 Sword, 21
        // Longsword, 31 Zweihander; a bulk of 0.51 gives Cestus, Club, Mace, Maul and Great Maul
        // at 2, 12, 20, 30 and 31 cells, while 0.5 keeps Dagger.
        assertEquals("Colossal Iron Katar", auto("111111", 0.8f, 0f));
        assertEquals("Heavy Gold Dagger", auto("2222222", 0.79f, 0.5f));
        assertEquals("Balanced Diamond Sword", auto("3".repeat(13), 0.4f, 0f));
        assertEquals("Swift Netherite Longsword", auto("4".repeat(21), 0.2f, 0.3f));
        assertEquals("Featherweight Iron Zweihander", auto("1".repeat(31), 0.19f, 0f));
        assertEquals("Featherweight Iron Cestus", auto("000011", 0f, 0.51f));
        assertEquals("Featherweight Iron Club", auto("1".repeat(12), 0f, 0.51f));
        assertEquals("Featherweight Iron Mace", auto("1".repeat(20), 0f, 0.51f));
        assertEquals("Featherweight Iron Maul", auto("1".repeat(30), 0f, 0.51f));
        assertEquals("Featherweight Iron Great Maul", auto("1".repeat(31), 0f, 0.51f));
        // No cells gives Iron Katar; a 2-2 tie of iron and gold gives Iron, and 3 diamond over 2
        // gold gives Diamond.
        assertEquals("Featherweight Iron Katar", auto("", 0f, 0f));
        assertEquals("Featherweight Iron Katar", auto("1122", 0f, 0f));
        assertEquals("Featherweight Diamond Katar", auto("22333", 0f, 0f));

        // The custom name is trimmed and put before the automatic one; a blank or null custom name
        // leaves the automatic name alone.
        assertEquals("Edge, Swift Iron Sword", NameGenerator.mergedDisplayName("  Edge ", "Swift Iron Sword"));
        assertEquals("Swift Iron Sword", NameGenerator.mergedDisplayName("   ", "Swift Iron Sword"));
        assertEquals("Swift Iron Sword", NameGenerator.mergedDisplayName(null, "Swift Iron Sword"));
    }
}
