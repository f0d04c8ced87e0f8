/*
 * Defines a two-field network message, an accepted flag plus a reason string, and its codec. The
 * codec writes the boolean first and the UTF-8 string second, and rebuilds the record through its
 * constructor on decode.
 */
package org.melvotix.weaponcraft.features.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Result of a blueprint mint request: whether it was accepted, and a reason text.
 */
public record BlueprintMintResultPayload(boolean accepted, String reason)
        implements CustomPacketPayload {

    /**
     * Identifies the message as weaponcraft:blueprint_mint_result; type() returns it so the
     * networking layer can match incoming data to CODEC.
     */
    public static final CustomPacketPayload.Type<BlueprintMintResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("weaponcraft", "blueprint_mint_result"));

    public static final StreamCodec<FriendlyByteBuf, BlueprintMintResultPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, BlueprintMintResultPayload::accepted,
                    ByteBufCodecs.STRING_UTF8, BlueprintMintResultPayload::reason,
                    BlueprintMintResultPayload::new
            );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
