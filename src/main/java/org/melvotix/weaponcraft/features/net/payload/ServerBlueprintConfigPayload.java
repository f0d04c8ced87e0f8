/*
 * Defines a message carrying a blueprint grid width and height, encoded as two VarInts with the
 * width first.
 */
package org.melvotix.weaponcraft.features.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries the server's blueprint grid width/height.
 */
public record ServerBlueprintConfigPayload(int gridWidth, int gridHeight) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ServerBlueprintConfigPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("weaponcraft", "server_blueprint_cfg"));

    /**
     * VarInt encoding keeps small values compact: a 9 by 9 grid takes 1 byte per dimension, 2
     * bytes in total, and values from 128 to 16383 take 2 bytes each. No range check is applied,
     * so zero or negative sizes pass through unchanged, a negative one costing 5 bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerBlueprintConfigPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ServerBlueprintConfigPayload::gridWidth,
                    ByteBufCodecs.VAR_INT, ServerBlueprintConfigPayload::gridHeight,
                    ServerBlueprintConfigPayload::new
            );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
