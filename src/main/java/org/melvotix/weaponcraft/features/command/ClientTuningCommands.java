/*
 * Registers two client-side chat commands that live-tune rendering values: wcmodel adjusts the
 * blueprint mesh, and wchead adjusts the companion head preview. Each wcmodel branch passes its
 * values to a BlueprintMeshBuilder setter and then copies them into the shared STATE object so
 * they can be printed. Each wchead branch assigns the statically imported BlueprintCompanionHead
 * fields directly, with no setter and no copy. Every executor first calls requireOp, which stops
 * the command unless the local player holds permission level 2. It then reports through
 * logAndChat, which always logs and also echoes to chat when a player exists.
 */
package org.melvotix.weaponcraft.features.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.melvotix.weaponcraft.core.Constants;
import org.melvotix.weaponcraft.features.rendering.BlueprintMeshBuilder;

import static org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintCompanionHead.*;

/**
 * Subscribing on the GAME bus with Dist.CLIENT means onRegisterClientCommands is hooked up only on
 * the physical client, where RegisterClientCommandsEvent is fired.
 */
@EventBusSubscriber(modid = "weaponcraft", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ClientTuningCommands {
    /**
     * All members are static, so the private constructor keeps the holder from being instantiated.
     */
    private ClientTuningCommands() {}

    /**
     * Holds a readable copy of the wcmodel values so that print and each setter's feedback line
     * can show the whole tuning at once; the field initializers are the defaults that reset
     * restores.
     */
    public static final class State {
        public float rotX = 0f, rotY = 180f, rotZ = 0f;
        public float gripX = 0.175f, gripY = 0.115f, gripZ = 0.19f;
        public float thickness = 0.02f;
        public float cellSize = 3.0f;
        public boolean ghost = false;
        public boolean gizmo = false;

        /**
         * Restores exactly the values in the field initializers, so a reset State formats the same
         * as a newly built one.
         */
        public void reset() {
            rotX = 0f; rotY = 180f; rotZ = 0f;
            gripX = 0.175f; gripY = 0.115f; gripZ = 0.19f;
            thickness = 0.02f;
            cellSize = 3.0f;
            ghost = false;
            gizmo = false;
        }

        /**
         * With the defaults this yields "rot=(0.000, 180.000, 0.000)  grip=(0.175, 0.115, 0.190)
         * thick=0.02000  cell=3.0000  ghost=false gizmo=false"; String.format uses the default
         * locale, so some locales print commas as decimal separators.
         */
        public String asLine() {
            return String.format(
                    "rot=(%.3f, %.3f, %.3f)  grip=(%.3f, %.3f, %.3f)  thick=%.5f  cell=%.4f  ghost=%s gizmo=%s",
                    rotX, rotY, rotZ,
                    gripX, gripY, gripZ,
                    thickness,
                    cellSize,
                    ghost, gizmo
            );
        }
    }

    /**
     * Single shared instance; the wcmodel executors write it only after the matching
     * BlueprintMeshBuilder call returns, so a setter that throws leaves the printed state
     * unchanged.
     */
    public static final State STATE = new State();

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent e) {
        // Both command trees, wcmodel and wchead, are registered on this one dispatcher.
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();

        // ================== wcmodel <rot|grip|thick|cell|ghost|print|reset> ==================
        var root = Commands.literal("wcmodel")
                // rot x y z  (degrees)
                .then(Commands.literal("rot")
                        .then(Commands.argument("x", FloatArgumentType.floatArg(-360f, 360f))
                                .then(Commands.argument("y", FloatArgumentType.floatArg(-360f, 360f))
                                        .then(Commands.argument("z", FloatArgumentType.floatArg(-360f, 360f))
                                                .executes(ctx -> {
                                                    // Returning 0 reports failure to Brigadier and
                                                    // leaves every value untouched; requireOp has
                                                    // already told the player why.
                                                    if (!requireOp()) return 0;
                                                    // Brigadier enforces the -360..360 bounds while
                                                    // parsing, so an out-of-range angle such as 400 is
                                                    // rejected before this executor runs.
                                                    float x = FloatArgumentType.getFloat(ctx, "x");
                                                    float y = FloatArgumentType.getFloat(ctx, "y");
                                                    float z = FloatArgumentType.getFloat(ctx, "z");
                                                    // The builder is updated first and the mirror
                                                    // second; for "/wcmodel rot 0 90 0" the chat line
                                                    // then reads "Set ROT → rot=(0.000, 90.000, 0.000)
                                                    // ..." with the other fields unchanged.
                                                    BlueprintMeshBuilder.setRotation(x, y, z);
                                                    STATE.rotX = x; STATE.rotY = y; STATE.rotZ = z;
                                                    logAndChat("Set ROT → " + STATE.asLine());
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )
                // grip x y z
                .then(Commands.literal("grip")
                        .then(Commands.argument("x", FloatArgumentType.floatArg(-1f, 2f))
                                .then(Commands.argument("y", FloatArgumentType.floatArg(-1f, 2f))
                                        .then(Commands.argument("z", FloatArgumentType.floatArg(-1f, 2f))
                                                .executes(ctx -> {
                                                    // Same permission gate as every other branch; grip
                                                    // coordinates were already limited to -1..2 by the
                                                    // argument types.
                                                    if (!requireOp()) return 0;
                                                    float x = FloatArgumentType.getFloat(ctx, "x");
                                                    float y = FloatArgumentType.getFloat(ctx, "y");
                                                    float z = FloatArgumentType.getFloat(ctx, "z");
                                                    // Grip is sent to the builder as one triple, so
                                                    // setting one axis means passing the current values
                                                    // of the other two, which print shows.
                                                    BlueprintMeshBuilder.setGrip(x, y, z);
                                                    STATE.gripX = x; STATE.gripY = y; STATE.gripZ = z;
                                                    logAndChat("Set GRIP → " + STATE.asLine());
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )
                // thickness t  (0..1)
                .then(Commands.literal("thick")
                        .then(Commands.argument("t", FloatArgumentType.floatArg(0f, 1f))
                                .executes(ctx -> {
                                    if (!requireOp()) return 0;
                                    float t = FloatArgumentType.getFloat(ctx, "t");
                                    // The 0..1 range is inclusive, so a thickness of exactly 0 is
                                    // accepted and passed on.
                                    BlueprintMeshBuilder.setThickness(t);
                                    STATE.thickness = t;
                                    logAndChat("Set THICK → " + STATE.asLine());
                                    return 1;
                                })
                        )
                )
                // cell s  (world units per pixel)
                .then(Commands.literal("cell")
                        .then(Commands.argument("s", FloatArgumentType.floatArg(0.01f, 64f))
                                .executes(ctx -> {
                                    if (!requireOp()) return 0;
                                    float s = FloatArgumentType.getFloat(ctx, "s");
                                    // The lower bound of 0.01 in the argument type keeps the cell
                                    // size positive; zero or negative sizes never reach the
                                    // builder.
                                    BlueprintMeshBuilder.setCellSize(s);
                                    STATE.cellSize = s;
                                    logAndChat("Set CELL → " + STATE.asLine());
                                    return 1;
                                })
                        )
                )
                // ghost on|off
                .then(Commands.literal("ghost")
                        .then(Commands.literal("on").executes(ctx -> {
                            if (!requireOp()) return 0;
                            // On and off are separate literals instead of a boolean argument, so
                            // each branch passes a fixed value to the builder and the mirror.
                            BlueprintMeshBuilder.setGhost(true);
                            STATE.ghost = true;
                            logAndChat("Ghost ON → " + STATE.asLine());
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            if (!requireOp()) return 0;
                            // Mirrors the on branch with false; the message prefix is the only
                            // other difference.
                            BlueprintMeshBuilder.setGhost(false);
                            STATE.ghost = false;
                            logAndChat("Ghost OFF → " + STATE.asLine());
                            return 1;
                        }))
                )
                // print summary to log + chat
                .then(Commands.literal("print").executes(ctx -> {
                    if (!requireOp()) return 0;
                    // The builder writes its own dump under the tag "cmd/print", and then the
                    // mirrored State line follows, so the log shows both views next to each other.
                    BlueprintMeshBuilder.printToLog("cmd/print");
                    logAndChat("STATE → " + STATE.asLine());
                    return 1;
                }))
                // reset to known-good defaults
                .then(Commands.literal("reset").executes(ctx -> {
                    if (!requireOp()) return 0;
                    // Both resets are needed: resetting only the builder would leave STATE
                    // printing the old values, and resetting only STATE would change nothing on
                    // screen.
                    BlueprintMeshBuilder.resetTuning();
                    STATE.reset();
                    logAndChat("RESET → " + STATE.asLine());
                    return 1;
                }));

        // Registered before the wchead tree is built; the two roots are independent literals.
        d.register(root);

        // ================== wchead <rot|look|body|pose|offset|boxoffset|sizefrac|boxscale|margin|pad|crop|backdrop|lockface|arm|armon|armoff|print|reset> ==================
        var head = Commands.literal("wchead")
                // camera rotation: yaw, pitch, roll
                .then(Commands.literal("rot")
                        .then(Commands.argument("yaw", FloatArgumentType.floatArg(-720f, 720f))
                                .then(Commands.argument("pitch", FloatArgumentType.floatArg(-90f, 90f))
                                        .then(Commands.argument("roll", FloatArgumentType.floatArg(-720f, 720f))
                                                .executes(ctx -> {
                                                    // Camera pitch is limited to -90..90, while yaw and
                                                    // roll allow -720..720, which is two full turns
                                                    // either way.
                                                    if (!requireOp()) return 0;
                                                    CAM_YAW_DEG = FloatArgumentType.getFloat(ctx, "yaw");
                                                    CAM_PITCH_DEG = FloatArgumentType.getFloat(ctx, "pitch");
                                                    CAM_ROLL_DEG = FloatArgumentType.getFloat(ctx, "roll");
                                                    // The feedback is built from the fields after
                                                    // assignment, so it shows the stored values rather
                                                    // than the raw input.
                                                    logAndChat(String.format("Head ROT → cam(yaw=%.1f pitch=%.1f) roll=%.1f", CAM_YAW_DEG, CAM_PITCH_DEG, CAM_ROLL_DEG));
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )
                // additive look: head yaw and pitch adjustments
                .then(Commands.literal("look")
                        .then(Commands.argument("headYaw", FloatArgumentType.floatArg(-360f, 360f))
                                .then(Commands.argument("headPitch", FloatArgumentType.floatArg(-89.9f, 89.9f))
                                        .executes(ctx -> {
                                            if (!requireOp()) return 0;
                                            // Look sets the *_ADJ fields; head pitch stops at
                                            // ±89.9 instead of ±90.
                                            HEAD_YAW_DEG_ADJ = FloatArgumentType.getFloat(ctx, "headYaw");
                                            HEAD_PITCH_DEG_ADJ = FloatArgumentType.getFloat(ctx, "headPitch");
                                            logAndChat(String.format("Head LOOK → headYaw=%.1f headPitch=%.1f", HEAD_YAW_DEG_ADJ, HEAD_PITCH_DEG_ADJ));
                                            return 1;
                                        })
                                )
                        )
                )
                // additive body yaw only
                .then(Commands.literal("body")
                        .then(Commands.argument("bodyYaw", FloatArgumentType.floatArg(-360f, 360f))
                                .executes(ctx -> {
                                    if (!requireOp()) return 0;
                                    // Only the body yaw adjustment changes here; the head
                                    // adjustments set by look are left as they are.
                                    BODY_YAW_DEG_ADJ = FloatArgumentType.getFloat(ctx, "bodyYaw");
                                    logAndChat(String.format("Head BODY → bodyYawAdj=%.1f", BODY_YAW_DEG_ADJ));
                                    return 1;
                                })
                        )
                )
                // extra pose: body yaw, head yaw, head pitch
                .then(Commands.literal("pose")
                        .then(Commands.argument("bodyYaw", FloatArgumentType.floatArg(-360f, 360f))
                                .then(Commands.argument("headYaw", FloatArgumentType.floatArg(-360f, 360f))
                                        .then(Commands.argument("headPitch", FloatArgumentType.floatArg(-89.9f, 89.9f))
                                                .executes(ctx -> {
                                                    if (!requireOp()) return 0;
                                                    // Pose writes the EXTRA_* fields, which are separate
                                                    // from the *_ADJ fields set by look and body; reset
                                                    // gives them 12, 18 and -12.
                                                    EXTRA_BODY_YAW_DEG = FloatArgumentType.getFloat(ctx, "bodyYaw");
                                                    EXTRA_HEAD_YAW_DEG = FloatArgumentType.getFloat(ctx, "headYaw");
                                                    EXTRA_HEAD_PITCH_DEG = FloatArgumentType.getFloat(ctx, "headPitch");
                                                    // The EXTRA_* values appear only in this feedback
                                                    // line; the print command's summary does not include
                                                    // them.
                                                    logAndChat(String.format("Head POSE → bodyYaw=%.1f headYaw=%.1f headPitch=%.1f",
                                                            EXTRA_BODY_YAW_DEG, EXTRA_HEAD_YAW_DEG, EXTRA_HEAD_PITCH_DEG));
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )
                // screen offset in px
                .then(Commands.literal("offset")
                        .then(Commands.argument("x", FloatArgumentType.floatArg(-500f, 500f))
                                .then(Commands.argument("y", FloatArgumentType.floatArg(-500f, 500f))
                                        .executes(ctx -> {
                                            if (!requireOp()) return 0;
                                            // Screen offsets are floats limited to ±500 and
                                            // printed with one decimal place.
                                            SCREEN_OFFSET_X = FloatArgumentType.getFloat(ctx, "x");
                                            SCREEN_OFFSET_Y = FloatArgumentType.getFloat(ctx, "y");
                                            logAndChat(String.format("Head OFFSET → x=%.1f y=%.1f", SCREEN_OFFSET_X, SCREEN_OFFSET_Y));
                                            return 1;
                                        })
                                )
                        )
                )
                // inner box offsets (px)
                .then(Commands.literal("boxoffset")
                        .then(Commands.argument("x", IntegerArgumentType.integer(-2000, 2000))
                                .then(Commands.argument("y", IntegerArgumentType.integer(-2000, 2000))
                                        .executes(ctx -> {
                                            if (!requireOp()) return 0;
                                            // Box offsets are integers limited to ±2000, which is
                                            // why the message formats them with %d.
                                            BOX_OFFSET_X = IntegerArgumentType.getInteger(ctx, "x");
                                            BOX_OFFSET_Y = IntegerArgumentType.getInteger(ctx, "y");
                                            logAndChat(String.format("Head BOX_OFFSET → x=%d y=%d", BOX_OFFSET_X, BOX_OFFSET_Y));
                                            return 1;
                                        })
                                )
                        )
                )
                // size fraction of box
                .then(Commands.literal("sizefrac")
                        .then(Commands.argument("f", FloatArgumentType.floatArg(0.2f, 1.5f))
                                .executes(ctx -> {
                                    if (!requireOp()) return 0;
                                    // Size fraction can range from 0.2 up to 1.5 of the box, so
                                    // values above 1 are accepted.
                                    SIZE_FRACTION = FloatArgumentType.getFloat(ctx, "f");
                                    logAndChat(String.format("Head SIZE_FRACTION → %.2f", SIZE_FRACTION));
                                    return 1;
                                })
                        )
                )
                // box scale
                .then(Commands.literal("boxscale")
                        .then(Commands.argument("s", FloatArgumentType.floatArg(0.2f, 2.0f))
                                .executes(ctx -> {
                                    if (!requireOp()) return 0;
                                    // Box scale accepts 0.2 to 2.0; reset sets it to 0.6.
                                    BOX_SCALE = FloatArgumentType.getFloat(ctx, "s");
                                    logAndChat(String.format("Head BOX_SCALE → %.2f", BOX_SCALE));
                                    return 1;
                                })
                        )
                )
                // margin px
                .then(Commands.literal("margin")
                        .then(Commands.argument("px", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    if (!requireOp()) return 0;
                                    // Margin and backdrop pad share the same 0..200 integer range
                                    // and are reported by plain string concatenation.
                                    MARGIN_PX = IntegerArgumentType.getInteger(ctx, "px");
                                    logAndChat("Head MARGIN_PX → " + MARGIN_PX);
                                    return 1;
                                })
                        )
                )
                // backdrop pad
                .then(Commands.literal("pad")
                        .then(Commands.argument("px", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    if (!requireOp()) return 0;
                                    // Reset restores the pad to 6.
                                    BACKDROP_PAD = IntegerArgumentType.getInteger(ctx, "px");
                                    logAndChat("Head BACKDROP_PAD → " + BACKDROP_PAD);
                                    return 1;
                                })
                        )
                )
                // crop toggle
                .then(Commands.literal("crop")
                        .then(Commands.literal("on").executes(ctx -> {
                            if (!requireOp()) return 0;
                            // Crop and backdrop are plain boolean switches, and reset turns both
                            // on.
                            CROP_TO_BOX = true;
                            logAndChat("Head CROP → ON");
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            if (!requireOp()) return 0;
                            CROP_TO_BOX = false;
                            logAndChat("Head CROP → OFF");
                            return 1;
                        }))
                )
                // backdrop toggle
                .then(Commands.literal("backdrop")
                        .then(Commands.literal("on").executes(ctx -> {
                            if (!requireOp()) return 0;
                            // Same on/off pattern as crop, assigning SHOW_BACKDROP.
                            SHOW_BACKDROP = true;
                            logAndChat("Head BACKDROP → ON");
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            if (!requireOp()) return 0;
                            SHOW_BACKDROP = false;
                            logAndChat("Head BACKDROP → OFF");
                            return 1;
                        }))
                )
                // absolute face mode toggle
                .then(Commands.literal("lockface")
                        .then(Commands.literal("on").executes(ctx -> {
                            if (!requireOp()) return 0;
                            // The message text states the meaning of the switch: on makes the face
                            // independent of the in-world look, and off makes the adjustments add
                            // to it.
                            ABSOLUTE_FACE = true;
                            logAndChat("Head LOCKFACE → ON (face independent of in-world look)");
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            if (!requireOp()) return 0;
                            ABSOLUTE_FACE = false;
                            // Turning this off changes only the flag; the stored look adjustments
                            // remain as they were.
                            logAndChat("Head LOCKFACE → OFF (additive to in-world look)");
                            return 1;
                        }))
                )
                // static arm pose
                .then(Commands.literal("arm")
                        .then(Commands.argument("x", FloatArgumentType.floatArg(-360f, 360f))
                                .then(Commands.argument("y", FloatArgumentType.floatArg(-360f, 360f))
                                        .then(Commands.argument("z", FloatArgumentType.floatArg(-360f, 360f))
                                                .executes(ctx -> {
                                                    if (!requireOp()) return 0;
                                                    // Sets the angles only; whether the pose is applied
                                                    // is governed by ARM_ENABLED, which armon and armoff
                                                    // toggle as separate top-level literals.
                                                    ARM_X_DEG = FloatArgumentType.getFloat(ctx, "x");
                                                    ARM_Y_DEG = FloatArgumentType.getFloat(ctx, "y");
                                                    ARM_Z_DEG = FloatArgumentType.getFloat(ctx, "z");
                                                    logAndChat(String.format("Head ARM → right(x=%.1f, y=%.1f, z=%.1f)", ARM_X_DEG, ARM_Y_DEG, ARM_Z_DEG));
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )
                .then(Commands.literal("armon").executes(ctx -> {
                    // armon and armoff sit directly under wchead instead of under arm, so they
                    // take no arguments.
                    if (!requireOp()) return 0;
                    ARM_ENABLED = true;
                    logAndChat("Head ARM → ON");
                    return 1;
                }))
                .then(Commands.literal("armoff").executes(ctx -> {
                    if (!requireOp()) return 0;
                    ARM_ENABLED = false;
                    logAndChat("Head ARM → OFF");
                    return 1;
                }))
                // print current head tuning state
                .then(Commands.literal("print").executes(ctx -> {
                    if (!requireOp()) return 0;
                    // Prints the fields in a fixed order that must match the format specifiers one
                    // for one, because a mismatched %d or %s throws at run time; BOB_AMPLITUDE_PX
                    // is set only by reset in this class.
                    logAndChat(String.format(
                            "Head STATE → cam(yaw=%.1f pitch=%.1f) roll=%.1f | absFace=%s headAdj(yaw=%.1f pitch=%.1f) bodyAdj=%.1f | offset(%.1f, %.1f) boxScale=%.2f boxOffset=(%d,%d) margin=%d pad=%d crop=%s backdrop=%s sizeFrac=%.2f bobAmp=%.1f | armEnabled=%s armDeg(%.1f, %.1f, %.1f)",
                            CAM_YAW_DEG, CAM_PITCH_DEG, CAM_ROLL_DEG, ABSOLUTE_FACE,
                            HEAD_YAW_DEG_ADJ, HEAD_PITCH_DEG_ADJ, BODY_YAW_DEG_ADJ,
                            SCREEN_OFFSET_X, SCREEN_OFFSET_Y, BOX_SCALE, BOX_OFFSET_X, BOX_OFFSET_Y, MARGIN_PX, BACKDROP_PAD, CROP_TO_BOX, SHOW_BACKDROP,
                            SIZE_FRACTION, BOB_AMPLITUDE_PX,
                            ARM_ENABLED, ARM_X_DEG, ARM_Y_DEG, ARM_Z_DEG
                    ));
                    // Print changes no state and succeeds whenever the operator check passes.
                    return 1;
                }))
                // reset to defaults
                .then(Commands.literal("reset").executes(ctx -> {
                    if (!requireOp()) return 0;
                    // These literals are the head defaults; after a reset, print shows cam(yaw=0.0
                    // pitch=0.0) roll=0.0, offset(0.0, 200.0) and boxOffset=(10,-100).
                    CAM_YAW_DEG = 0f; CAM_PITCH_DEG = 0f; CAM_ROLL_DEG = 0f;
                    EXTRA_BODY_YAW_DEG = 12f; EXTRA_HEAD_YAW_DEG = 18f; EXTRA_HEAD_PITCH_DEG = -12f;
                    HEAD_YAW_DEG_ADJ = -5f; HEAD_PITCH_DEG_ADJ = -15f; BODY_YAW_DEG_ADJ = 0f;
                    SIZE_FRACTION = 0.9f; BOX_SCALE = 0.6f; MARGIN_PX = 10; BACKDROP_PAD = 6;
                    SHOW_BACKDROP = true; CROP_TO_BOX = true;
                    SCREEN_OFFSET_X = 0f; SCREEN_OFFSET_Y = 200f;
                    BOX_OFFSET_X = 10; BOX_OFFSET_Y = -100;
                    // Setting the bob amplitude to 0 is what the reset message calls "bob OFF".
                    BOB_AMPLITUDE_PX = 0f;
                    // Absolute face mode is turned on, matching "abs face ON" in the message
                    // below.
                    ABSOLUTE_FACE = true;
                    // defaults for arm
                    ARM_ENABLED = true; ARM_X_DEG = 270f; ARM_Y_DEG = -50f; ARM_Z_DEG = -25f;
                    // Unlike print, this message does not list the values; run print afterwards to
                    // see them.
                    logAndChat("Head RESET → defaults (abs face ON, bob OFF, arm pose ON)");
                    return 1;
                }));

        // Registered on the same dispatcher as wcmodel.
        d.register(head);
    }

    /* ================= Helpers ================= */

    private static boolean requireOp() {
        // The client singleton supplies the local player whose permission is checked.
        Minecraft mc = Minecraft.getInstance();
        // Before a world is joined there is no player, so the command fails quietly with no
        // message, because there is nowhere to show one.
        if (mc == null || mc.player == null) return false;
        // Client commands are handled locally, so this checks the permission level the client
        // holds for its own player; level 2 is the vanilla operator threshold for cheat commands.
        boolean ok = mc.player.hasPermissions(2); // op-only
        if (!ok) {
            // Passing false puts the refusal in chat instead of the action-bar overlay.
            mc.player.displayClientMessage(Component.literal("[WeaponCraft] You must be an operator to use tuning commands."), false);
        }
        // The caller returns 0 when this is false, so the command stops before any value changes.
        return ok;
    }

    /**
     * Every executor calls this after changing values, so each change leaves a log line even when
     * there is no player to see it in chat.
     */
    private static void logAndChat(String msg) {
        // Always log
        Constants.LOG.info("[WeaponCraft] {}", msg);
        // Optional chat line (client-side)
        Minecraft mc = Minecraft.getInstance();
        // Chat echo needs a player; without one the message goes only to the log.
        if (mc != null && mc.player != null) {
            mc.player.displayClientMessage(Component.literal(msg), false);
        }
    }
}
