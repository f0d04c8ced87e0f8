// Stand-in for NeoForge's PayloadRegistrar: versioned, playToServer, playToClient.
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    /** One registered payload type: its codec, its handler and the side that receives it. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                               StreamCodec<? super FriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler, boolean toServer) {}

    private final Map<ResourceLocation, Registration<?>> target;

    /**
     * The version is dropped, so versioned only yields another registrar on the same map; NeoForge
     * keeps the version and checks it against the other side's.
     */
    public PayloadRegistrar(Map<ResourceLocation, Registration<?>> target, String version) {
        this.target = target;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(target, version);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false));
    }

    private PayloadRegistrar add(Registration<?> reg) {
        if (target.putIfAbsent(reg.type().id(), reg) != null) {
            throw new IllegalStateException("Payload type " + reg.type().id() + " is already registered");
        }
        return this;
    }
}
