/*
 * Renders the blueprint editor through a fresh Host per test and checks what it draws: text lines
 * read back from screenshots, pixels of saved images, hover tooltips, the cost line, the live
 * preview and the stats overlay after minting. Screenshots go one directory above the working
 * directory and are overwritten by name. Hard-coded coordinates assume the 960x540 layout, which
 * the resizing test restores in finally. The preview's view state, a shared singleton, is saved
 * and put back around the test that turns and zooms it.
 */
package org.melvotix.weaponcraft.features.blueprint.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintPreviewRenderer;
import org.melvotix.weaponcraft.features.blueprint.client.ui.MaterialTooltip;
import standin.Host;

class ScreenDrawingTest {
    private Host h;

    private List<String> shot(String name) throws Exception {
        // Saves a frame to ../name.png and returns the text the host records as drawn on it, one
        // string per line.
        return h.screenshot(new File("../" + name + ".png"));
    }

    private List<String> hover(int x, int y) throws Exception {
        // Tooltips are read from a frame drawn after the move, always saved under the same file
        // name.
        h.run("move " + x + " " + y);
        return shot("t3-hover");
    }

    private static String startingWith(List<String> strings, String prefix) {
        // First string with the prefix, or null, so callers can assert presence or compare the
        // whole line.
        return strings.stream().filter(s -> s.startsWith(prefix)).findFirst().orElse(null);
    }

    /** A row of iron with the grip, then gold and netherite cells below it. */
    private void drawMixed() throws Exception {
        // Same four steps as GameJobsTest.drawBar minus the b key, so the editor must already be
        // open.
        h.run("click 330 273");
        h.run("drag 330 273 300 0");
        h.run("release 630 273");
        h.run("click 370 273 2");
        // Two more materials are picked and one cell painted with each, which gives the single
        // gold and netherite ingot in the cost line.
        h.run("click 467 94");
        h.run("click 450 293");
        h.run("release 450 293");
        h.run("click 515 94");
        h.run("click 470 293");
        h.run("release 470 293");
    }

    @Test
    void costLineTooltipsAndResize() throws Exception {
        h = new Host();
        try {
            h.run("key b");
            // An empty drawing shows a dash instead of a cost.
            assertTrue(shot("t3-empty").contains("Cost: —"));
            BufferedImage img = ImageIO.read(new File("../t3-empty.png")); // the paper fills the panel, y 59..480
            // At y 470, inside the paper, the two x positions differ in colour; at y 510, past its
            // bottom, both are the same.
            assertNotEquals(img.getRGB(50, 470), img.getRGB(300, 470));
            assertEquals(img.getRGB(50, 510), img.getRGB(300, 510));
            drawMixed();
            String cost = startingWith(shot("t3-drawn"), "Cost: ");
            // Four iron from the bar plus one gold and one netherite, with singular ingot names
            // for a count of 1.
            assertEquals("Cost: 4 Iron Ingots, 1 Gold Ingot, 1 Netherite Ingot", cost);

            List<String> tip = hover(443, 94);
            // The iron swatch's tooltip must include every line MaterialTooltip builds for
            // material 1, plus a bonus line.
            for (Component c : MaterialTooltip.make(1)) assertTrue(tip.contains(c.getString()), c.getString());
            assertTrue(tip.contains("Iron") && startingWith(tip, "Bonus: +") != null);
            assertTrue(hover(515, 94).contains("Netherite"));
            assertTrue(hover(252, 234).contains("Left"));
            assertTrue(hover(252, 262).contains("Middle (Grip only)"));
            assertTrue(hover(252, 290).contains("Right"));
            List<String> slider = hover(222, 260);
            assertTrue(slider.contains("Thickness") && startingWith(slider, "Value: 1.00x") != null);
            assertTrue(hover(121, 449).contains("LMB: draw"));
            assertTrue(hover(355, 458).contains("Request server to mint blueprint item"));
            assertTrue(hover(437, 458).contains("Forge a Netherite-like weapon from this blueprint (test)"));
            assertTrue(hover(520, 458).contains("Erase all painted pixels (all layers)"));
            // A point away from the layer buttons shows no layer tooltip.
            assertFalse(hover(600, 400).contains("Left"));

            // After a resize the cost line is unchanged and the grip line is still drawn.
            h.run("resize 800 500");
            List<String> resized = shot("t3-resized");
            assertEquals(cost, startingWith(resized, "Cost: "));
            assertTrue(resized.contains("Grip set: Yes"));
        } finally {
            // Back to 960x540, the size all coordinates here assume.
            h.run("resize 960 540");
        }
    }

    @Test
    void overlayShowsMintedStatsAndPreviewFollowsDrawingAndMouse() throws Exception {
        h = new Host();
        // Captured before anything moves the preview and written back in finally.
        Object saved = previewState(null);
        try {
            h.run("key b");
            h.run("click 480 437");
            h.run("type Edge");
            // Each preview crop, before drawing, after drawing, after a left drag and after a
            // wheel scroll, must differ from the one taken before it.
            BufferedImage empty = previewImage("t3-p0");
            drawMixed();
            List<String> overlay = shot("t3-overlay");
            BufferedImage drawn = previewImage("t3-p1");
            assertTrue(differ(empty, drawn), "preview draws the weapon");

            h.run("click 880 300");
            h.run("drag 880 300 40 0");
            h.run("release 920 300");
            BufferedImage turned = previewImage("t3-p2");
            assertTrue(differ(drawn, turned), "left drag turns the preview");
            h.run("scroll 880 300 -3");
            assertTrue(differ(turned, previewImage("t3-p3")), "wheel zooms the preview");

            // The mint click comes after the overlay frame was captured, so the overlay lines are
            // compared with the stats the server wrote into the new blueprint.
            h.run("click 355 458");
            CompoundTag bp = h.serverPlayer.getInventory().items.get(0).get(DataComponents.CUSTOM_DATA)
                    .copyTag().getCompound("Blueprint");
            CompoundTag st = bp.getCompound("Stats");
            // The display name is the line directly above Model size; the 18 is the bar's 16 units
            // plus one gold and one netherite cell.
            assertEquals(bp.getString("DisplayName"), overlay.get(overlay.indexOf(startingWith(overlay, "Model size: ")) - 1));
            assertTrue(startingWith(overlay, "Model size: ").matches("Model size: 18  \\[min \\d+ / max \\d+]"));
            assertTrue(overlay.contains("Connected: Yes") && overlay.contains("Grip set: Yes"));
            assertNotNull(startingWith(overlay, f("Damage: %.2f (", st.getFloat("Damage"))), overlay.toString());
            assertNotNull(startingWith(overlay, f("Speed: %.2f (", st.getFloat("Speed"))), overlay.toString());
            assertNotNull(startingWith(overlay, f("Knockback: %.2f× (", st.getFloat("Knockback"))), overlay.toString());
            assertNotNull(startingWith(overlay, f("Crit: %.0f%% (", st.getFloat("CritChance") * 100f)), overlay.toString());
            assertNotNull(startingWith(overlay, f("Reach: %.2f (", st.getFloat("Reach"))), overlay.toString());
            assertNotNull(startingWith(overlay, "Durability: " + st.getInt("Durability") + " ("), overlay.toString());
        } finally {
            previewState(saved);
        }
    }

    private static String f(String fmt, float v) {
        return String.format(Locale.ROOT, fmt, v);
    }

    /** The preview rect of the overlay at 960x540 (BlueprintOverlay: x 702..936, y 238..348). */
    private BufferedImage previewImage(String name) throws Exception {
        // Crops the saved file, so each moment being compared needs its own name.
        shot(name);
        return ImageIO.read(new File("../" + name + ".png")).getSubimage(702, 238, 234, 110);
    }

    private static boolean differ(BufferedImage a, BufferedImage b) {
        // Assumes both images have the same size and returns at the first differing pixel.
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) return true;
        return false;
    }

    /** Reads (restore == null) or writes back the preview's view state, a shared singleton. */
    private static Object previewState(Object restore) throws Exception {
        // Fields are visited in getDeclaredFields order in both modes, and a restore relies on
        // that order matching the earlier read in the same run.
        List<Object> values = new ArrayList<>();
        int i = 0;
        for (Field fl : BlueprintPreviewRenderer.class.getDeclaredFields()) {
            if (Modifier.isStatic(fl.getModifiers())) continue;
            fl.setAccessible(true);
            if (restore == null) values.add(fl.get(BlueprintPreviewRenderer.INSTANCE));
            else fl.set(BlueprintPreviewRenderer.INSTANCE, ((List<?>) restore).get(i++));
        }
        return values;
    }
}
