// Stand-in for Minecraft's ServerGamePacketListenerImpl: sends payloads to the client over the Connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) { this.connection = connection; }

    public void send(CustomPacketPayload payload) { connection.sendToClient(payload); }
}
