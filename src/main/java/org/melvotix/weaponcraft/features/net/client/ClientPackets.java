package org.melvotix.weaponcraft.features.net.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.melvotix.weaponcraft.features.blueprint.client.BlueprintScreen;

/**
 * Client-side packet handlers.
 * They reference net.minecraft.client.* and must never be called server-side.
 */
public final class ClientPackets {

    private ClientPackets() {}

    /** Opens the blueprint screen with the given grid size. */
    public static void openBlueprintScreen(int gridW, int gridH) {
        Minecraft mc = Minecraft.getInstance();
        // The screen is changed inside mc.execute, so the change runs on the client main thread
        // even when the packet handler is called from elsewhere.
        mc.execute(() -> mc.setScreen(new BlueprintScreen(gridW, gridH)));
    }

    /** Shows a message in the chat. */
    public static void showChatMessage(String message) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // There may be no player, for example before joining a world. In that case the message
            // is dropped silently.
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal(message), false);
            }
        });
    }

    /** Closes the BlueprintScreen if it is currently open. No-op otherwise. */
    public static void closeIfBlueprintScreen() {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The check runs inside the queued task, so it tests whatever screen is open at run
            // time.
            if (mc.screen instanceof BlueprintScreen) mc.setScreen(null);
        });
    }
}
