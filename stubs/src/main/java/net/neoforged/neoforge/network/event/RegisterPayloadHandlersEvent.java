// Stand-in for NeoForge's RegisterPayloadHandlersEvent: collects the payload registrations a Connection routes by.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<ResourceLocation, PayloadRegistrar.Registration<?>> registrations = new LinkedHashMap<>();

    public RegisterPayloadHandlersEvent() {}

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(registrations, version);
    }

    /** The registration for a payload type, or null when it was never registered. */
    @Nullable
    public PayloadRegistrar.Registration<?> registration(CustomPacketPayload.Type<?> type) {
        return registrations.get(type.id());
    }
}
