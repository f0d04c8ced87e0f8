/*
 * Defines a request message with no fields whose codec writes no bytes; a message of this type
 * arriving is the whole request.
 */
package org.melvotix.weaponcraft.features.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Empty request for the server's blueprint configuration.
 */
public record RequestBlueprintConfigPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestBlueprintConfigPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("weaponcraft", "request_blueprint_cfg"));

    /**
     * The unit codec always decodes to this one shared instance, and because the record has no
     * components, every instance is equal to it.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestBlueprintConfigPayload> CODEC =
            StreamCodec.unit(new RequestBlueprintConfigPayload());

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
