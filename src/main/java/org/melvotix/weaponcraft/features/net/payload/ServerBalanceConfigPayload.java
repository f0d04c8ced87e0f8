/*
 * Packs one boolean and 29 floats of forging and combat balance values into a single message. The
 * codec is built from hand-written read and write methods rather than a composite. Those two
 * methods and the record's component list must therefore keep one order, which also matches the
 * parameter order of ClientConfigMirror.apply. The encoded body is a fixed 117 bytes: 1 byte for
 * the boolean plus 4 bytes for each float.
 */
package org.melvotix.weaponcraft.features.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries all server-tunable weapon forging values.
 */
public record ServerBalanceConfigPayload(
        // ---- Combat
        boolean critEnabled,
        float   critMultiplier,
        // ---- Attribute weights per tier (IRON/GOLD/DIAMOND/NETHERITE)
        float   weightIron,
        float   weightGold,
        float   weightDiamond,
        float   weightNetherite,
        // ---- Cost multipliers
        float   costMulGlobal,
        float   costMulIron,
        float   costMulGold,
        float   costMulDiamond,
        float   costMulNetherite,
        // ---- Attribute bonus scaling
        float   bonusPerCellSpeedGold,
        float   bonusPerCellCritDiamond,
        float   bonusPerCellDamageNetherite,
        float   bonusPerCellKnockbackNetherite,
        float   bonusPerCellDurabilityIron,
        float   bonusCapSpeed,
        float   bonusCapCrit,
        float   bonusCapDamage,
        float   bonusCapKnockback,
        float   bonusCapDurability,
        float   bonusDiminishK,
        float   bonusLinearFrac,
        // ---- Cell thickness
        float   minCellThickness,
        float   defaultCellThicknessL,
        float   defaultCellThicknessM,
        float   defaultCellThicknessR,
        float   maxCellThicknessL,
        float   maxCellThicknessM,
        float   maxCellThicknessR
) implements CustomPacketPayload {

    /**
     * Public on its own as well as wrapped in TYPE below, which reuses this same instance.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("weaponcraft", "server_balance_config");

    public static final CustomPacketPayload.Type<ServerBalanceConfigPayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    /**
     * StreamCodec.of takes the encoder first and the decoder second; both lambdas only delegate to
     * the private methods below.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerBalanceConfigPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> write(buf, p),
                    buf -> read(buf)
            );

    /**
     * Reads the fields strictly in wire order, one boolean then floats, and passes them by
     * position to the canonical constructor. Adding or moving a component needs the same change
     * here, in write and in the record header. A mismatch would shift every later float by one
     * slot or leave bytes unread.
     */
    private static ServerBalanceConfigPayload read(FriendlyByteBuf buf) {
        boolean critEnabled    = buf.readBoolean();
        float   critMultiplier = buf.readFloat();
        float   weightIron     = buf.readFloat();
        float   weightGold     = buf.readFloat();
        float   weightDiamond  = buf.readFloat();
        float   weightNetherite = buf.readFloat();
        float   costMulGlobal  = buf.readFloat();
        float   costMulIron    = buf.readFloat();
        float   costMulGold    = buf.readFloat();
        float   costMulDiamond = buf.readFloat();
        float   costMulNetherite = buf.readFloat();
        float   bonusPerCellSpeedGold             = buf.readFloat();
        float   bonusPerCellCritDiamond            = buf.readFloat();
        float   bonusPerCellDamageNetherite        = buf.readFloat();
        float   bonusPerCellKnockbackNetherite     = buf.readFloat();
        float   bonusPerCellDurabilityIron         = buf.readFloat();
        float   bonusCapSpeed    = buf.readFloat();
        float   bonusCapCrit     = buf.readFloat();
        float   bonusCapDamage   = buf.readFloat();
        float   bonusCapKnockback  = buf.readFloat();
        float   bonusCapDurability = buf.readFloat();
        float   bonusDiminishK   = buf.readFloat();
        float   bonusLinearFrac  = buf.readFloat();
        float   minCellThickness = buf.readFloat();
        float   defaultCellThicknessL = buf.readFloat();
        float   defaultCellThicknessM = buf.readFloat();
        float   defaultCellThicknessR = buf.readFloat();
        float   maxCellThicknessL = buf.readFloat();
        float   maxCellThicknessM = buf.readFloat();
        float   maxCellThicknessR = buf.readFloat();
        // Argument order must equal the record header order, because every value after the first
        // is a float and the compiler cannot catch two swapped floats.
        return new ServerBalanceConfigPayload(
                critEnabled, critMultiplier,
                weightIron, weightGold, weightDiamond, weightNetherite,
                costMulGlobal, costMulIron, costMulGold, costMulDiamond, costMulNetherite,
                bonusPerCellSpeedGold, bonusPerCellCritDiamond,
                bonusPerCellDamageNetherite, bonusPerCellKnockbackNetherite,
                bonusPerCellDurabilityIron,
                bonusCapSpeed, bonusCapCrit, bonusCapDamage, bonusCapKnockback, bonusCapDurability,
                bonusDiminishK, bonusLinearFrac,
                minCellThickness,
                defaultCellThicknessL, defaultCellThicknessM, defaultCellThicknessR,
                maxCellThicknessL, maxCellThicknessM, maxCellThicknessR);
    }

    /**
     * Counterpart of read: it writes the boolean and then the 29 floats in exactly the order read
     * consumes them, giving 1 + 29 × 4 = 117 bytes.
     */
    private static void write(FriendlyByteBuf buf, ServerBalanceConfigPayload p) {
        buf.writeBoolean(p.critEnabled);
        buf.writeFloat(p.critMultiplier);
        buf.writeFloat(p.weightIron);
        buf.writeFloat(p.weightGold);
        buf.writeFloat(p.weightDiamond);
        buf.writeFloat(p.weightNetherite);
        buf.writeFloat(p.costMulGlobal);
        buf.writeFloat(p.costMulIron);
        buf.writeFloat(p.costMulGold);
        buf.writeFloat(p.costMulDiamond);
        buf.writeFloat(p.costMulNetherite);
        buf.writeFloat(p.bonusPerCellSpeedGold);
        buf.writeFloat(p.bonusPerCellCritDiamond);
        buf.writeFloat(p.bonusPerCellDamageNetherite);
        buf.writeFloat(p.bonusPerCellKnockbackNetherite);
        buf.writeFloat(p.bonusPerCellDurabilityIron);
        buf.writeFloat(p.bonusCapSpeed);
        buf.writeFloat(p.bonusCapCrit);
        buf.writeFloat(p.bonusCapDamage);
        buf.writeFloat(p.bonusCapKnockback);
        buf.writeFloat(p.bonusCapDurability);
        buf.writeFloat(p.bonusDiminishK);
        buf.writeFloat(p.bonusLinearFrac);
        buf.writeFloat(p.minCellThickness);
        buf.writeFloat(p.defaultCellThicknessL);
        buf.writeFloat(p.defaultCellThicknessM);
        buf.writeFloat(p.defaultCellThicknessR);
        buf.writeFloat(p.maxCellThicknessL);
        buf.writeFloat(p.maxCellThicknessM);
        buf.writeFloat(p.maxCellThicknessR);
    }

    /**
     * Returns the shared TYPE so the networking layer can find CODEC for this payload.
     */
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
