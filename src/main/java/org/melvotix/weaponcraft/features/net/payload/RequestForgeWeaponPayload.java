/*
 * Defines the forge-weapon request as one NBT compound tag under the id weaponcraft:forge_weapon.
 * It only moves the tag across the wire and leaves its contents uninterpreted.
 */
package org.melvotix.weaponcraft.features.net.payload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Request to forge a weapon, carrying its data as a compound tag.
 */
public record RequestForgeWeaponPayload(CompoundTag tag) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestForgeWeaponPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("weaponcraft", "forge_weapon"));

    /**
     * Uses the same tag codec as the blueprint item request; the two messages differ only by TYPE,
     * so the id decides which handler receives the tag.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestForgeWeaponPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG, RequestForgeWeaponPayload::tag,
                    RequestForgeWeaponPayload::new
            );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
