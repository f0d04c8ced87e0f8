// Stand-in for NeoForge's IPayloadContext: only what weaponcraft calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on the receiving side. */
    Player player();

    /** Sends a payload back the other way. */
    void reply(CustomPacketPayload payload);
}
