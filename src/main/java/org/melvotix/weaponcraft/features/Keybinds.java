/*
 * Registers a client key mapping for the blueprint, bound to B by default, and watches key events
 * for presses of it. On a press, if the client has a connection and a player, it sends a request
 * payload to the server rather than opening anything locally. The mapping is created during
 * mod-bus registration and read by the game-bus input handler, so the handler has to tolerate it
 * being null.
 */
package org.melvotix.weaponcraft.features;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;
import org.melvotix.weaponcraft.core.Constants;
import org.melvotix.weaponcraft.features.net.payload.RequestBlueprintConfigPayload;

@EventBusSubscriber(modid = Constants.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class Keybinds {

    private Keybinds() {}

    /** Default: 'B' to open the Blueprint GUI. */
    public static KeyMapping OPEN_BLUEPRINT;

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent e) {
        OPEN_BLUEPRINT = new KeyMapping(
                "key.weaponcraft.open_blueprint",
                GLFW.GLFW_KEY_B,
                "key.categories.weaponcraft"
        );
        e.register(OPEN_BLUEPRINT);
    }

    /** Client input handler that requests the blueprint config on key press. */
    @EventBusSubscriber(modid = Constants.MOD_ID, value = Dist.CLIENT)
    public static class ClientInput {
        @SubscribeEvent
        public static void onKey(InputEvent.Key e) {
            // A key event can arrive before the mapping has been registered, so the handler bails
            // out while the field is still null.
            if (OPEN_BLUEPRINT == null) return;
            // consumeClick takes one queued press per call, so each key event sends at most one
            // request.
            if (!OPEN_BLUEPRINT.consumeClick()) return;

            Minecraft mc = Minecraft.getInstance();
            ClientPacketListener conn = mc.getConnection();
            // Without a connection or a player, for example on the title screen, there is no
            // server to ask.
            if (conn == null || mc.player == null) return;

            // Ask the server for the blueprint config
            conn.send(new RequestBlueprintConfigPayload());
        }
    }
}
