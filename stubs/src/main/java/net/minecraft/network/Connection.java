// Stand-in for Minecraft's Connection: links one ServerPlayer and one client Player through the registered payloads.
package net.minecraft.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    private final RegisterPayloadHandlersEvent registrations;
    private final ServerPlayer server;
    private final Player client;

    public Connection(RegisterPayloadHandlersEvent registrations, ServerPlayer server, Player client) {
        this.registrations = registrations;
        this.server = server;
        this.client = client;
        server.connection = new ServerGamePacketListenerImpl(this);
    }

    public void sendToServer(CustomPacketPayload payload) { deliver(payload, true); }

    public void sendToClient(CustomPacketPayload payload) { deliver(payload, false); }

    /**
     * The payload is encoded, decoded and handled at once on the calling thread. Minecraft instead
     * sends it over a netty channel to the other side, where its handler runs later.
     */
    private void deliver(CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Registration<?> reg = registrations.registration(payload.type());
        if (reg == null) {
            throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        }
        if (reg.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the "
                    + (toServer ? "server" : "client"));
        }
        handle(reg, payload, toServer);
    }

    /** Encodes with the registered codec, decodes a fresh payload from the bytes, and runs the handler. */
    private <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> reg,
                                                        CustomPacketPayload payload, boolean toServer) {
        @SuppressWarnings("unchecked") T value = (T) payload;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        T decoded;
        try {
            reg.codec().encode(buf, value);
            decoded = reg.codec().decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Payload " + reg.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
        } finally {
            buf.release();
        }
        Player receiver = toServer ? server : client;
        reg.handler().handle(decoded, new IPayloadContext() {
            @Override public Player player() { return receiver; }
            @Override public void reply(CustomPacketPayload p) { deliver(p, !toServer); }
        });
    }
}
