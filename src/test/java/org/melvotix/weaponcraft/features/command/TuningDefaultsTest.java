/*
 * Checks that the reset commands bring tuning state back to what a freshly loaded class holds. The
 * reference is found by defining the class again in a new loader and reading its static fields.
 * state and set snapshot public non-final fields by reflection, so each test can start from fresh
 * values and restore the live ones afterwards. A third test finds a pixel where the companion head
 * is drawn and checks that dragging there turns it, or rolls it with shift held.
 */
package org.melvotix.weaponcraft.features.command;

import static org.junit.jupiter.api.Assertions.*;
import static org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintCompanionHead.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintCompanionHead;
import org.melvotix.weaponcraft.features.rendering.BlueprintMeshBuilder;

import standin.Host;

class TuningDefaultsTest {
    /**
     * Both classes keep their tuning in public static fields, which is what state and set work on.
     */
    private static final Class<?> HEAD = BlueprintCompanionHead.class, MESH = BlueprintMeshBuilder.class;

    /** The class loaded anew, so its fields hold the values of a fresh start. */
    private static Class<?> fresh(Class<?> c) throws Exception {
        byte[] b;
        try (var in = c.getResourceAsStream(c.getSimpleName() + ".class")) { b = in.readAllBytes(); }
        // The child loader defines the bytes itself rather than delegating, so a second class with
        // its own statics exists; reading a field by reflection later runs that copy's static
        // initializer.
        return new ClassLoader(c.getClassLoader()) {
            Class<?> define() { return defineClass(c.getName(), b, 0, b.length); }
        }.define();
    }

    /** Public non-final fields: the static ones of c when o is null, else o's. */
    private static Map<String, Object> state(Class<?> c, Object o) throws Exception {
        // A TreeMap keeps names sorted, so two snapshots compare equal whatever order getFields
        // returns.
        Map<String, Object> m = new TreeMap<>();
        for (Field f : c.getFields()) {
            int mod = f.getModifiers();
            // Static fields are taken when o is null and instance fields otherwise; final fields
            // are skipped because set could not write them back.
            if (Modifier.isStatic(mod) == (o == null) && !Modifier.isFinal(mod)) m.put(f.getName(), f.get(o));
        }
        return m;
    }

    private static void set(Class<?> c, Object o, Map<String, Object> m) throws Exception {
        // Only public fields can be found by getField, which matches the fields state collects.
        for (var e : m.entrySet()) c.getField(e.getKey()).set(o, e.getValue());
    }

    /**
     * Same single-reply rule as in the other command test: exactly one new chat line, which is
     * returned.
     */
    private static String say(Host h, String command) throws Exception {
        List<String> chat = h.mc.player.chatLog;
        int before = chat.size();
        h.run("say " + command);
        assertEquals(before + 1, chat.size(), command);
        return chat.get(before);
    }

    /**
     * The eight mesh fields in a fixed order, matching mirror below element for element, so the
     * two lists can be compared directly.
     */
    private static List<Object> mesh(Map<String, Object> m) {
        return List.of(m.get("THICKNESS"), m.get("GRIP_X"), m.get("GRIP_Y"), m.get("GRIP_Z"),
                m.get("ROT_X_DEG"), m.get("ROT_Y_DEG"), m.get("ROT_Z_DEG"), m.get("CELL_SIZE"));
    }

    private static List<Object> mirror(ClientTuningCommands.State s) {
        return List.of(s.thickness, s.gripX, s.gripY, s.gripZ, s.rotX, s.rotY, s.rotZ, s.cellSize);
    }

    @Test
    void headResetThenPrintEqualsAFreshStart() throws Exception {
        // saved restores the live values in finally; fresh is the reference all later checks use.
        Map<String, Object> saved = state(HEAD, null), fresh = state(fresh(HEAD), null);
        try {
            Host h = new Host();
            h.run("op 2");
            set(HEAD, null, fresh);
            // The baseline print is taken with fresh values, so it is what a new start would show.
            String start = say(h, "/wchead print");
            // Every head setting is changed once before the final reset, so a field that reset
            // misses would show up in the print or the field map.
            for (String c : List.of("rot 30 10 5", "look 3 4", "pose 1 2 3", "body 7", "offset 1 2", "boxoffset 1 2",
                    "sizefrac 0.5", "boxscale 1", "margin 3", "pad 2", "crop off", "backdrop off", "lockface off",
                    "arm 1 2 3", "armoff", "reset")) {
                say(h, "/wchead " + c);
            }
            assertEquals(start, say(h, "/wchead print"));
            // The field map is compared as well, in case the print leaves a field out.
            assertEquals(fresh, state(HEAD, null));
        } finally {
            set(HEAD, null, saved);
        }
    }

    @Test
    void modelPrintShowsOneSetBeforeAndAfterReset() throws Exception {
        // STATE is the command side's copy of the mesh values; a newly constructed State gives its
        // defaults.
        ClientTuningCommands.State state = ClientTuningCommands.STATE, freshState = new ClientTuningCommands.State();
        Map<String, Object> saved = state(MESH, null), savedState = state(state.getClass(), state);
        Map<String, Object> freshMesh = state(fresh(MESH), null);
        try {
            // The mirror's defaults must equal the mesh builder's initial values, or the two would
            // print differently after reset.
            assertEquals(mirror(freshState), mesh(freshMesh));
            Host h = new Host();
            h.run("op 2");
            set(MESH, null, freshMesh);
            set(state.getClass(), state, state(state.getClass(), freshState));
            String start = say(h, "/wcmodel print");
            for (String c : List.of("rot 10 20 30", "grip 0.5 0.5 0.5", "thick 0.5", "cell 7", "reset")) {
                say(h, "/wcmodel " + c);
            }
            assertEquals(start, say(h, "/wcmodel print"));
            assertEquals(mesh(freshMesh), mesh(state(MESH, null)));
            assertEquals(mirror(freshState), mirror(state));
        } finally {
            set(MESH, null, saved);
            set(state.getClass(), state, savedState);
        }
    }

    @Test
    void dragOverTheCompanionHeadTurnsOrRollsIt(@TempDir Path dir) throws Exception {
        Map<String, Object> saved = state(HEAD, null);
        Host h = new Host();
        try {
            h.run("key b");
            h.screenshot(dir.resolve("editor.png").toFile());
            // Rows are scanned from the bottom up and each row from left to right, so the first
            // hit is the leftmost drawn pixel of the lowest row that has one.
            int x = -1, y = h.mc.guiHeight;
            while (x < 0 && --y >= 0) {
                for (int i = 0; i < h.mc.guiWidth && x < 0; i++) if (hitTest(i, y)) x = i;
            }
            assertTrue(x >= 0, "companion head not drawn");
            float yaw = CAM_YAW_DEG, roll = CAM_ROLL_DEG;
            h.run("click " + x + " " + y);
            // A horizontal drag of 40 pixels with no vertical movement.
            h.run("drag " + x + " " + y + " 40 0");
            h.run("release " + (x + 40) + " " + y);
            assertNotEquals(yaw, CAM_YAW_DEG);
            // A plain drag changes yaw only; roll stays as it was.
            assertEquals(roll, CAM_ROLL_DEG);

            yaw = CAM_YAW_DEG;
            // With shift held the same drag changes roll and leaves yaw alone.
            h.run("shift on");
            h.run("click " + x + " " + y);
            h.run("drag " + x + " " + y + " 40 0");
            h.run("release " + (x + 40) + " " + y);
            assertNotEquals(roll, CAM_ROLL_DEG);
            assertEquals(yaw, CAM_YAW_DEG);
        } finally {
            // Shift is released in finally so later input on this host is not affected.
            h.run("shift off");
            set(HEAD, null, saved);
        }
    }
}
