/*
 * Tests drive a simulated client through a Host: commands are typed as chat, and the one reply
 * line each command adds is read back. The tuning values live in static fields of
 * BlueprintMeshBuilder and BlueprintCompanionHead, which every test shares, so each test resets
 * them in a finally block. The first two tests check that operator commands change those fields
 * and that refused or malformed commands change nothing. The third reads the mod metadata and
 * mixin config, then checks that every @Inject handler's parameters match a real method on the
 * target class.
 */
package org.melvotix.weaponcraft.features.command;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintCompanionHead;
import org.melvotix.weaponcraft.features.rendering.BlueprintMeshBuilder;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import standin.Host;

class TuningCommandsTest {
    private Host h;

    /**
     * Returns the single chat line the command adds; it fails when the command adds no line or
     * several lines, so callers can compare exact replies.
     */
    private String say(String command) throws Exception {
        List<String> chat = h.mc.player.chatLog;
        int before = chat.size();
        h.run("say " + command);
        assertEquals(before + 1, chat.size(), command);
        return chat.get(before);
    }

    @Test
    void operatorTunesMeshAndHead() throws Exception {
        h = new Host();
        h.run("op 2");
        try {
            // The reply is cut at the first "  grip" so the check covers only the rotation part
            // and does not depend on the current grip values.
            assertEquals("Set ROT → rot=(0.000, 90.000, 0.000)", say("/wcmodel rot 0 90 0").split("  grip")[0]);
            assertEquals(90f, BlueprintMeshBuilder.ROT_Y_DEG);
            assertTrue(say("/wcmodel ghost on").startsWith("Ghost ON → ") && BlueprintMeshBuilder.isGhostEnabled());
            assertTrue(say("/wcmodel ghost off").endsWith("ghost=false gizmo=false") && !BlueprintMeshBuilder.isGhostEnabled());
            assertTrue(say("/wcmodel print").startsWith("STATE → rot=(0.000, 90.000, 0.000)"));
            assertEquals("Head MARGIN_PX → 12", say("/wchead margin 12"));
            assertEquals(12, BlueprintCompanionHead.MARGIN_PX);
            assertTrue(say("/wchead print").contains(" margin=12 "));
        } finally {
            h.run("say /wcmodel reset");
            h.run("say /wchead reset");
        }
    }

    @Test
    void refusedCommandsChangeNothing() throws Exception {
        h = new Host();
        try {
            // Resetting as operator first gives a known baseline; only then is permission dropped
            // to 0 for the refused calls.
            h.run("op 2");
            h.run("say /wcmodel reset");
            h.run("say /wchead reset");
            h.run("op 0");
            // This counter must be the same at the end, which shows that no refused or rejected
            // command counted as a mutation.
            int version = BlueprintMeshBuilder.mutationVersion();
            String notOp = "[WeaponCraft] You must be an operator to use tuning commands.";
            assertEquals(notOp, say("/wcmodel rot 0 45 0"));
            assertEquals(notOp, say("/wchead margin 50"));
            assertEquals(notOp, say("/wcmodel reset"));
            h.run("op 2");
            // 7 is outside the allowed 0.0..1.0, so the parser rejects it before any field is
            // written.
            assertTrue(say("/wcmodel thick 7").startsWith("Out of range: 7.0 is not within 0.0..1.0"));
            assertTrue(say("/wchead margin x").startsWith("Incorrect argument: 'x' is not an integer"));
            // Only two of the three rotation arguments are given, so the command is incomplete.
            assertTrue(say("/wcmodel rot 0 90").startsWith("Incomplete command"));
            assertEquals(version, BlueprintMeshBuilder.mutationVersion());
            // These are the values the reset above leaves behind; they are still in place after
            // all the rejected commands.
            assertEquals(180f, BlueprintMeshBuilder.ROT_Y_DEG);
            assertEquals(0.02f, BlueprintMeshBuilder.THICKNESS);
            assertEquals(10, BlueprintCompanionHead.MARGIN_PX);
        } finally {
            // Permission is raised again because reset is itself refused for non-operators, as the
            // third refused command shows.
            h.run("op 2");
            h.run("say /wcmodel reset");
            h.run("say /wchead reset");
        }
    }

    @Test
    void mixinsAreDeclaredAndTargetsMatch() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        try (InputStream toml = cl.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            // The (?s) flag lets .* span newlines, so the pattern finds a [[mixins]] block naming
            // weaponcraft.mixins.json anywhere in the file.
            assertTrue(new String(toml.readAllBytes(), StandardCharsets.UTF_8).matches("(?s).*\\[\\[mixins]]\\s*config\\s*=\\s*\"weaponcraft.mixins.json\".*"));
        }
        JsonObject json;
        try (InputStream in = cl.getResourceAsStream("weaponcraft.mixins.json")) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        assertEquals("org.melvotix.weaponcraft.features.mixin", pkg);
        List<String> names = new ArrayList<>();
        json.getAsJsonArray("client").forEach(e -> names.add(e.getAsString()));
        // The exact list and order are asserted, so adding or renaming a client mixin also means
        // updating this test.
        assertEquals(List.of("CompanionHeadPoseMixin", "DisableMenuBlurMixin"), names);
        int checked = 0;
        for (String name : names) {
            Class<?> mixin = Class.forName(pkg + "." + name);
            Class<?> target = mixinTarget(mixin);
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null) continue;
                Class<?>[] params = handler.getParameterTypes();
                // Handlers must end with CallbackInfo; the remaining parameters are the target
                // method's own arguments.
                assertEquals(CallbackInfo.class, params[params.length - 1]);
                Class<?>[] args = Arrays.copyOf(params, params.length - 1);
                for (String m : inject.method()) {
                    checked++;
                    int paren = m.indexOf('(');
                    // A selector may be a bare name or a name followed by a descriptor; the
                    // descriptor, when present, must equal one built from the target's return type
                    // and these args, for example "foo(I)V".
                    String mName = paren < 0 ? m : m.substring(0, paren);
                    assertTrue(Arrays.stream(target.getDeclaredMethods()).anyMatch(t -> t.getName().equals(mName)
                            && Arrays.equals(t.getParameterTypes(), args)
                            && (paren < 0 || m.substring(paren).equals(MethodType.methodType(t.getReturnType(), args).toMethodDescriptorString()))),
                            name + " -> " + target.getName() + "." + m);
                }
            }
        }
        // Counts inject selectors across both mixins, so the test fails if no handler was found at
        // all.
        assertEquals(2, checked);
    }

    /** @Mixin is class-retained, so its target is read from the bytecode. */
    private static Class<?> mixinTarget(Class<?> mixin) throws Exception {
        // A one-element array lets the anonymous visitor store its result.
        Type[] found = new Type[1];
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    // Other annotations return null, so ASM skips their contents.
                    if (!desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String n) {
                            // Only the value array (the target classes) is entered; other members
                            // of the annotation are ignored.
                            return "value".equals(n) ? this : null;
                        }

                        @Override
                        public void visit(String n, Object value) {
                            // Each class in the value array overwrites the last one, so with
                            // several targets only the last is kept.
                            found[0] = (Type) value;
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        assertNotNull(found[0], mixin.getName());
        // getClassName turns the internal descriptor form into the dotted name that Class.forName
        // needs.
        return Class.forName(found[0].getClassName());
    }
}
