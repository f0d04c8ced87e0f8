// Stand-in for NeoForge's IPayloadHandler: the handler a registrar stores for a payload type.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
