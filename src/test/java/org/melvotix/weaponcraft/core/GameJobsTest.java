package org.melvotix.weaponcraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.content.ModItems;
import org.melvotix.weaponcraft.content.item.BlueprintItem;
import org.melvotix.weaponcraft.content.item.ForgedWeaponItem;
import org.melvotix.weaponcraft.features.blueprint.client.BlueprintScreen;
import org.melvotix.weaponcraft.features.net.client.ClientConfigMirror;
import standin.Host;

class GameJobsTest {
    /**
     * Clicks on the editor's mint and forge buttons in the 960x540 layout; they only do something
     * while the editor is open, as drawBar leaves it.
     */
    private static final String MINT = "click 355 460", FORGE = "click 437 460";

    /**
     * Opens the editor with the b key, paints one bar by click, drag and release, then
     * middle-clicks it, which the editor's own chat message names as the way to set the grip.
     * Minting this shape gives 64 iron pixels on a 20x10 grid and a model size of 16, as j1 and j2
     * check, so other tests rely on this exact shape. Returns the same host so calls can chain.
     */
    private static Host drawBar(Host h) throws Exception {
        for (String s : new String[] {"key b", "click 330 273", "drag 330 273 300 0", "release 630 273", "click 370 273 2"}) h.run(s);
        return h;
    }

    /**
     * Copies the stack's custom data tag and returns the compound stored under root, such as
     * Blueprint for minted items or WeaponBlueprint for forged ones.
     */
    private static CompoundTag data(ItemStack s, String root) {
        return s.get(DataComponents.CUSTOM_DATA).copyTag().getCompound(root);
    }

    /**
     * Newest line of the client player's chat log, where the server's accept and reject messages
     * land; the log must already hold at least one line.
     */
    private static String lastChat(Host h) {
        return h.mc.player.chatLog.get(h.mc.player.chatLog.size() - 1);
    }

    /**
     * Reads slot i of the server player's main inventory, where minted and forged items are
     * placed.
     */
    private static ItemStack slot(Host h, int i) {
        return h.serverPlayer.getInventory().items.get(i);
    }

    private static List<Field> mirrorFields() {
        // Every public static field of ClientConfigMirror, including inherited ones; instance
        // fields are skipped.
        return java.util.Arrays.stream(ClientConfigMirror.class.getFields()).filter(f -> Modifier.isStatic(f.getModifiers())).toList();
    }

    /** Sets every mirror field to a value the server never sends. */
    private static Map<Field, Object> spoilMirror() throws Exception {
        // Keeps each field's previous value so restore can put it back later. Booleans are flipped
        // and every other field gets -99f, so mirrorMatchesServer reports a mismatch until a sync
        // writes the fields again.
        Map<Field, Object> old = new HashMap<>();
        for (Field f : mirrorFields()) {
            old.put(f, f.get(null));
            if (f.getType() == boolean.class) f.set(null, !f.getBoolean(null)); else f.set(null, -99f);
        }
        return old;
    }

    private static boolean mirrorMatchesServer() throws Exception {
        // Pairs each mirror field with the same-named public field of the live BalanceConfig and
        // compares the boxed values with equals, so a mirrored 4.0f matches only a server value of
        // exactly 4.0f; one differing field returns false.
        for (Field f : mirrorFields()) {
            if (!f.get(null).equals(BalanceConfig.class.getField(f.getName()).get(BalanceConfig.get()))) return false;
        }
        return true;
    }

    private static void restore(Map<Field, Object> old) throws Exception {
        // Writes back the values spoilMirror saved.
        for (var e : old.entrySet()) e.getKey().set(null, e.getValue());
    }

    /**
     * Relative path, so it resolves against the test's working directory; boot deletes and
     * rewrites it.
     */
    private static final Path CFG = Path.of("config", "weaponcraft-balance.toml");

    /** Joins a game that loads the balance file afresh: the given text, or none (an empty config dir). */
    private static Host boot(String toml) throws Exception {
        // Clearing the private singleton makes the next BalanceConfig.get() load the file again
        // instead of returning values an earlier test loaded.
        Field f = BalanceConfig.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        // Deletes the file and then the config directory; Files.deleteIfExists throws on a
        // directory that is not empty, so this expects the balance file to be the only thing in
        // it.
        Files.deleteIfExists(CFG);
        Files.deleteIfExists(CFG.getParent());
        // With null the directory stays absent and the game starts from nothing, writing its own
        // default file; otherwise the given text is the whole file the game reads.
        if (toml != null) {
            Files.createDirectories(CFG.getParent());
            Files.writeString(CFG, toml);
        }
        return new Host();
    }

    @Test
    void j1BootRegistersItemsWritesConfigAndLogs() throws Exception {
        // Standard error is swapped only around the boot, where the init line is logged, and
        // restored in finally even when boot throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            boot(null);
        } finally {
            System.setErr(err);
        }
        try {
            assertTrue(log.toString().contains("[weaponcraft] init on NeoForge"), log.toString());
            assertInstanceOf(BlueprintItem.class, ModItems.BLUEPRINT.get());
            assertInstanceOf(ForgedWeaponItem.class, ModItems.FORGED_WEAPON.get());
            assertEquals(4.0f, BalanceConfig.get().maxReach); // the written file's value, not the built-in 5.0
            // The edited copy of the game's own file keeps every other value, and the replace
            // needs the written text to contain exactly max_cells = 200. The 16-unit bar is then
            // over the new limit of 10, so minting is refused with both numbers in the message.
            Host h = drawBar(boot(Files.readString(CFG).replace("max_cells = 200", "max_cells = 10")));
            h.run(MINT);
            assertEquals("too large (model size 16 > 10)", lastChat(h));
        } finally {
            // Leaves a freshly written default file and a reloaded singleton for the tests that
            // follow.
            boot(null);
        }
    }

    @Test
    void j1BalanceFileGainsMissingSectionsAndKeepsItsOwnValues() throws Exception {
        try {
            // min_cells is unparsable and falls back to the built-in 4, while the valid max_cells
            // = 10 is kept, as the next assertion shows.
            String own = "[validation]\nmin_cells = abc\nmax_cells = 10\n";
            boot(own);
            assertEquals(List.of(4, 10), List.of(BalanceConfig.get().minCells, BalanceConfig.get().maxCells));
            // The file is rewritten with the user's text kept as its exact start and the missing
            // sections appended, each under its own header line.
            String text = Files.readString(CFG);
            assertTrue(text.startsWith(own), text);
            for (String s : new String[] {"crit", "cost", "bonus", "thickness"}) assertTrue(text.contains("\n[" + s + "]\n"), s);
            // A file with a [bonus] section that holds only cap_speed still gains the missing
            // linear_frac, written with three decimals.
            boot("[bonus]\ncap_speed = 0.2\n");
            assertTrue(Files.readString(CFG).contains("\n[bonus]\nlinear_frac = 0.300\n"));
        } finally {
            boot(null);
        }
    }

    @Test
    void j2CreativeTabAndBlueprintTooltips() throws Exception {
        Host h = new Host();
        // On an empty inventory the two creative picks land in slots 0 and 1, so the blueprint
        // minted below goes to slot 2.
        h.run("creative 0");
        h.run("creative 1");
        assertInstanceOf(BlueprintItem.class, slot(h, 0).getItem());
        assertInstanceOf(ForgedWeaponItem.class, slot(h, 1).getItem());
        assertTrue(text(h.tooltip(slot(h, 0))).contains("Empty blueprint"));

        drawBar(h).run(MINT);
        List<String> tip = text(h.tooltip(slot(h, 2)));
        // The tooltip reports the server grid and detail level, then the pixel count split by
        // material, here all 64 iron.
        assertTrue(tip.contains("Grid: 20×10  |  detail: 2"), tip.toString());
        assertTrue(tip.contains("Pixels: 64  (I:64 G:0 D:0 N:0)"), tip.toString());
    }

    private static List<String> text(List<Component> lines) {
        // Plain strings of the components, for exact line comparisons.
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void j3KeyOpensEditorAndSyncsMirrorOnlyInAWorld() throws Exception {
        Host h = new Host();
        Map<Field, Object> old = spoilMirror();
        try {
            // First press: a player but no network connection. Second press: a connection but no
            // player. After both, no screen is open and the mirror is still spoiled; only the
            // third press, with both present, opens the editor at the 20x10 grid and copies the
            // server values into the mirror.
            var conn = h.mc.connection;
            h.mc.connection = null;
            h.run("key b");
            var player = h.mc.player;
            h.mc.connection = conn;
            h.mc.player = null;
            h.run("key b");
            assertNull(h.mc.screen);
            assertFalse(mirrorMatchesServer());

            h.mc.player = player;
            h.run("key b");
            BlueprintScreen s = assertInstanceOf(BlueprintScreen.class, h.mc.screen);
            assertEquals(List.of(20, 10), List.of(grid(s, "GRID_W"), grid(s, "GRID_H")));
            assertTrue(mirrorMatchesServer());
        } finally {
            restore(old);
        }
    }

    /**
     * Reads a private int field of the open editor by reflection.
     */
    private static int grid(BlueprintScreen s, String name) throws Exception {
        Field f = BlueprintScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(s);
    }

    @Test
    void j4DedicatedLoginSyncsMirror() throws Exception {
        Map<Field, Object> old = spoilMirror();
        try {
            // An integrated host where no key is pressed leaves the spoiled mirror alone, while
            // logging in to a dedicated host syncs it without opening any screen.
            new Host();
            assertFalse(mirrorMatchesServer());
            Host h = new Host("--dedicated");
            assertNull(h.mc.screen);
            assertTrue(mirrorMatchesServer());
        } finally {
            restore(old);
        }
    }

    @Test
    void j5EditingReachesTheMintedBlueprint(@TempDir Path dir) throws Exception {
        Host h = new Host();
        for (String s : new String[] {"key b",
                "click 252 291", "click 410 213", "release 410 213", "click 252 263", "click 370 273 2", "click 521 460",
                "click 468 94", "click 290 273", "drag 290 273 180 0", "release 470 273", MINT}) h.run(s);
        // The first mint is refused because no grip was set on the middle layer; the second script
        // continues in the same session, so the accepted blueprint carries the edits from both
        // scripts.
        assertEquals("grip not set (middle-click to set grip on Middle layer)", lastChat(h));
        for (String s : new String[] {"click 470 273 1", "release 470 273 1",
                "click 252 235", "click 516 94", "click 350 253", "release 350 253", "click 223 297", "release 223 297",
                "click 252 263", "click 223 229", "release 223 229", "scroll 223 260 -10", "click 670 353 2",
                "scroll 400 263 1", "click 492 94", "click 457 270", "release 457 270", "scroll 400 263 -1",
                "click 480 437", "type ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", MINT}) h.run(s);
        assertEquals("Blueprint accepted", lastChat(h));
        CompoundTag bp = data(slot(h, 0), "Blueprint");
        // Each check reads one cell from a row of a layer's byte grid, stored per layer under
        // materialsL, materialsM and materialsR.
        byte[] m10 = row(bp, "materialsM", 10), m11 = row(bp, "materialsM", 11);
        assertEquals(List.of(2, 2, 3, 0), List.of((int) m10[0], (int) m10[17], (int) m10[18], (int) m10[19]));
        assertEquals(List.of(2, 0, 0), List.of((int) m11[17], (int) m11[18], (int) m11[19]));
        assertEquals(4, row(bp, "materialsL", 8)[6]);
        assertEquals(0, row(bp, "materialsR", 4)[12]);
        assertEquals(List.of(37, 17), List.of(bp.getInt("ax"), bp.getInt("ay")));
        // Thickness values are checked against the client mirror: the left layer sits at the
        // minimum and the middle a tenth of the range below its own maximum, e.g. with 0.1 and 2.0
        // that is 2.0 - 0.19 = 1.81.
        float min = ClientConfigMirror.minCellThickness, max = ClientConfigMirror.maxCellThicknessM;
        assertEquals(min, bp.getFloat("thicknessL"), 1e-4);
        assertEquals(max - 0.1f * (max - min), bp.getFloat("thicknessM"), 1e-4);
        // 32 characters were typed, but the stored name keeps only the first 25.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXY", bp.getString("CustomName"));
        // A successful mint closes the editor, as j7 checks, so the b key opens it again for the
        // Close check.
        h.run("key b");
        h.screenshot(dir.resolve("editor.png").toFile()); // a frame, so hit areas are this screen's
        h.run("click 604 460"); // Close
        assertNull(h.mc.screen);
    }

    private static byte[] row(CompoundTag bp, String key, int y) {
        // Compound list under key (10 is the NBT compound type id), then the byte array r of row
        // y.
        return bp.getList(key, 10).getCompound(y).getByteArray("r");
    }

    @Test
    void j7MintGivesNamedBlueprintOrDropsItWhenFull() throws Exception {
        Host h = drawBar(new Host());
        // The click focuses the name field, so the typed text becomes the blueprint's custom name.
        h.run("click 480 437");
        h.run("type Edge");
        h.run(MINT);
        assertEquals("Blueprint accepted", lastChat(h));
        assertNull(h.mc.screen);
        CompoundTag bp = data(slot(h, 0), "Blueprint");
        // Stats and CraftingCost must each be a compound tag (type 10), not just present.
        for (String k : new String[] {"Stats", "CraftingCost"}) assertTrue(bp.contains(k, 10), k);
        assertEquals("Edge", bp.getString("CustomName"));
        // The display name joins the custom and automatic names with a comma, and the item's hover
        // name shows exactly that.
        assertEquals("Edge, " + bp.getString("AutoName"), bp.getString("DisplayName"));
        assertEquals(bp.getString("DisplayName"), slot(h, 0).getHoverName().getString());

        // Fills all 36 main-inventory slots, so the next blueprint cannot be stored and is dropped
        // instead.
        for (int i = 0; i < 36; i++) h.serverPlayer.getInventory().items.set(i, new ItemStack(ModItems.FORGED_WEAPON.get()));
        drawBar(h).run(MINT);
        assertEquals("Blueprint accepted", lastChat(h));
        assertEquals(1, h.serverPlayer.dropped.size());
        // No name is typed this time, so the dropped copy's hover name is just the automatic name,
        // which matches the first one because the same bar was drawn.
        assertEquals(bp.getString("AutoName"), h.serverPlayer.dropped.get(0).getHoverName().getString());
    }

    private static ItemStack forge(Host h) throws Exception {
        // Draws the standard bar, forges it and returns slot 0, so callers need the first slot to
        // be empty.
        drawBar(h).run(FORGE);
        assertEquals("Forged weapon accepted", lastChat(h));
        return slot(h, 0);
    }

    @Test
    void j8ForgeGivesColouredWeaponWithMainHandModifiers() throws Exception {
        ItemStack w = forge(new Host());
        assertInstanceOf(ForgedWeaponItem.class, w.getItem());
        CompoundTag bp = data(w, "WeaponBlueprint"), st = bp.getCompound("Stats");
        // On row 10 of the middle layer's colour rows, entries 4 and 35 hold a colour while 3 and
        // 36 stay 0.
        int[] colours = bp.getList("colorsM", 10).getCompound(10).getIntArray("c");
        assertEquals(0, colours[3]);
        assertTrue(colours[4] != 0 && colours[35] != 0 && colours[36] == 0);
        assertEquals(bp.getString("DisplayName"), w.getHoverName().getString());
        // Keyed by attribute; each of the four modifiers must target the main hand.
        Map<Object, Double> mods = new HashMap<>();
        for (var e : w.get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers()) {
            assertEquals(EquipmentSlotGroup.MAINHAND, e.slot());
            mods.put(e.attribute(), e.modifier().amount());
        }
        assertEquals(4, mods.size());
        assertEquals(st.getFloat("Damage"), mods.get(Attributes.ATTACK_DAMAGE), 1e-5);
        // Speed and reach are stored as offsets from the player's base attack speed of 4 and
        // interaction range of 3, and knockback as its multiplier minus 1; a Speed stat of 2.712
        // becomes a modifier of -1.288.
        assertEquals(st.getFloat("Speed") - 4, mods.get(Attributes.ATTACK_SPEED), 1e-5);
        assertEquals(st.getFloat("Reach") - 3, mods.get(Attributes.ENTITY_INTERACTION_RANGE), 1e-5);
        assertEquals(st.getFloat("Knockback") - 1, mods.get(Attributes.ATTACK_KNOCKBACK), 1e-5);
    }

    @Test
    void j9ForgedTooltipReplacesMainHandBlock() throws Exception {
        Host h = new Host();
        ItemStack w = forge(h);
        CompoundTag st = data(w, "WeaponBlueprint").getCompound("Stats");
        List<String> tip = text(h.tooltip(w));
        // Exactly one Main Hand header may appear, and everything after it to the end of the
        // tooltip must be the five lines below, in this order.
        int at = tip.indexOf("When in Main Hand:");
        assertEquals(at, tip.lastIndexOf("When in Main Hand:"));
        // Reach is rounded to a whole number and crit shown as a percentage, so a CritChance of
        // 0.45 reads 45% Crit Chance (×1.50).
        assertEquals(List.of(String.format(Locale.ROOT, "%.2f Attack Damage", st.getFloat("Damage")),
                String.format(Locale.ROOT, "%.2f Attack Speed", st.getFloat("Speed")),
                Math.round(st.getFloat("Reach")) + " Reach",
                String.format(Locale.ROOT, "%.2f Knockback", st.getFloat("Knockback")),
                Math.round(st.getFloat("CritChance") * 100) + "% Crit Chance (×1.50)"), tip.subList(at + 1, tip.size()));
        boolean crit = ClientConfigMirror.critEnabled;
        try {
            // The tooltip follows the client mirror's flag, so flipping only the mirror hides
            // every crit line.
            ClientConfigMirror.critEnabled = false;
            assertTrue(text(h.tooltip(w)).stream().noneMatch(s -> s.contains("Crit")));
        } finally {
            ClientConfigMirror.critEnabled = crit;
        }
    }

    private static List<String> hits(Host h, int n) {
        // Performs n attacks on the host's target and returns the host's description of each, such
        // as damage 5.24 or damage 10.48 (critical).
        return java.util.stream.IntStream.range(0, n).mapToObj(i -> h.attack()).toList();
    }

    @Test
    void j10ForgedWeaponCritsAtItsChance() throws Exception {
        // A fixed seed makes the crit rolls repeat, so the swings below give the same mix of plain
        // and critical hits on every run.
        Host h = new Host("--seed", "3");
        ItemStack w = forge(h);
        BalanceConfig bc = BalanceConfig.get();
        // The 1 added to the Damage stat is the player's base attack damage; the multiplier and
        // flag are saved so finally can restore the shared config.
        float base = 1f + data(w, "WeaponBlueprint").getCompound("Stats").getFloat("Damage"), m = bc.critMultiplier;
        String plain = String.format(Locale.ROOT, "damage %.2f", base);
        boolean enabled = bc.critEnabled;
        try {
            // A forced crit deals base x max(1, multiplier), once: the damage hook leaves melee hits to it.
            for (float cfg : new float[] {2f, 0.5f}) {
                bc.critMultiplier = cfg;
                // A multiplier under 1 is raised to 1, so with 0.5 a crit deals the plain amount
                // but is still reported as critical.
                float c = Math.max(1f, cfg);
                List<String> hits = hits(h, 40);
                assertTrue(hits.contains(String.format(Locale.ROOT, "damage %.2f (critical)", base * c)), hits.toString());
                assertTrue(hits.contains(plain), hits.toString());
                for (String hit : hits) {
                    // Each hit divided by base must come out at c for crits and 1 otherwise,
                    // within 0.01; e.g. 10.48 / 5.24 = 2.
                    float d = Float.parseFloat(hit.split(" ")[1]) / base, lo = hit.endsWith("(critical)") ? c : 1f;
                    assertEquals(lo, d, 0.01, hit);
                }
            }
            // The crit chance is raised to 1 on a copy of the custom data, which is then set back
            // on the stack.
            CompoundTag root = w.get(DataComponents.CUSTOM_DATA).copyTag();
            root.getCompound("WeaponBlueprint").getCompound("Stats").putFloat("CritChance", 1f);
            w.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
            bc.critMultiplier = 2f; // a vanilla crit keeps the game's multiplier
            CriticalHitEvent vanilla = NeoForge.EVENT_BUS.post(new CriticalHitEvent(h.serverPlayer, h.target, 1.5f, true));
            assertEquals(1.5f, vanilla.getDamageMultiplier());
            // With crits off in the server config, every one of 20 swings gives the plain damage.
            bc.critEnabled = false;
            assertEquals(List.of(plain), hits(h, 20).stream().distinct().toList());
        } finally {
            bc.critMultiplier = m;
            bc.critEnabled = enabled;
        }
        // Slot 0 still holds the forged weapon, so the creative blueprint and forged weapon go to
        // slots 1 and 2; holding either deals only the base 1.00 and never crits, and the creative
        // forged weapon's tooltip has no crit line.
        h.run("creative 0");
        h.run("creative 1");
        for (String slot : new String[] {"hold 1", "hold 2"}) {
            h.run(slot);
            assertEquals(List.of("damage 1.00"), hits(h, 20).stream().distinct().toList());
        }
        assertTrue(text(h.tooltip(slot(h, 2))).stream().noneMatch(t -> t.contains("Crit")));
    }

    @Test
    void j14MixinsZeroMenuBlurWhileEditingAndPoseTheCompanionArm(@TempDir Path dir) throws Exception {
        // Host is built from the loader Host.gameLoader() returns, so its classes differ from the
        // ones this test sees and every further step goes through reflection.
        Class<?> game = Class.forName(Host.class.getName(), true, Host.gameLoader());
        Object h = game.getConstructor(String[].class).newInstance((Object) new String[0]);
        Method run = game.getMethod("run", String.class);
        Object mc = game.getField("mc").get(h);
        Object options = mc.getClass().getField("options").get(mc);
        Object blur = options.getClass().getMethod("menuBackgroundBlurriness").invoke(options);
        Method get = blur.getClass().getMethod("get");
        // Menu blur reads 5 before the editor opens, 0 while it is open and 5 again after escape
        // closes it.
        assertEquals(5, get.invoke(blur));
        run.invoke(h, "op 2");
        run.invoke(h, "key b");
        assertEquals(0, get.invoke(blur));
        Path on = dir.resolve("on.png"), off = dir.resolve("off.png");
        run.invoke(h, "screenshot " + on);
        run.invoke(h, "say /wchead armoff");
        run.invoke(h, "screenshot " + off);
        run.invoke(h, "say /wchead armon");
        // Frames taken with the companion arm on and off must differ in at least one byte.
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(on), Files.readAllBytes(off)));
        run.invoke(h, "key escape");
        assertEquals(5, get.invoke(blur));
    }
}
