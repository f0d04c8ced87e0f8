/*
 * Defines a request message that wraps a single NBT compound tag, encoded and decoded with the
 * standard compound-tag codec. The tag's keys are neither read nor checked here, so its layout is
 * agreed between the sender and whatever handles the message.
 */
package org.melvotix.weaponcraft.features.net.payload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Request for a blueprint item, carrying its data as a compound tag.
 */
public record RequestBlueprintItemPayload(CompoundTag tag) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestBlueprintItemPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("weaponcraft", "request_blueprint"));

    /**
     * Single-field composite in which the tag is the whole body, written and read in full.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestBlueprintItemPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG, RequestBlueprintItemPayload::tag,
                    RequestBlueprintItemPayload::new
            );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
