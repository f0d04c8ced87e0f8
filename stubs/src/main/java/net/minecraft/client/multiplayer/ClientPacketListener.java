// Stand-in for Minecraft's ClientPacketListener: sends the client's payloads over the stand-in Connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public void send(CustomPacketPayload payload) { connection.sendToServer(payload); }
}
