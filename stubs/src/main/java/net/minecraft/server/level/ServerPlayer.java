// Stand-in for Minecraft's ServerPlayer: a player with a connection to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** Set when a net.minecraft.network.Connection is built for this player. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(GameProfile profile) { super(profile); }
}
