/*
 * Turns client-drawn weapon designs into items on the server, and passes settings and results
 * between server and client. The register method binds five payload types on the "weaponcraft"
 * channel. Two are server-bound requests that make a blueprint item or a forged weapon. One is a
 * config request, answered with the grid size and the balance settings. Client-bound handlers open
 * the editor, mirror the balance config and print the result in chat. Both item requests run the
 * same path: validate the tag, clamp thicknesses, build a BitmapPayload, compute base stats, add
 * material bonuses and crafting cost, write names, then hand the item over. The only shared state
 * is BalanceConfig and BlueprintConfig, read fresh on each request.
 */
package org.melvotix.weaponcraft.features.net;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.melvotix.weaponcraft.config.BlueprintConfig;
import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.content.ModItems;
import org.melvotix.weaponcraft.core.Constants;
import org.melvotix.weaponcraft.features.blueprint.stats.BlueprintMetrics;
import org.melvotix.weaponcraft.features.blueprint.stats.BlueprintStatCalculator;
import org.melvotix.weaponcraft.features.blueprint.stats.NameGenerator;
import org.melvotix.weaponcraft.features.blueprint.stats.StatResult;
import org.melvotix.weaponcraft.features.blueprint.validation.ConnectedShapeValidator;
import org.melvotix.weaponcraft.features.net.client.ClientConfigMirror;
import org.melvotix.weaponcraft.features.net.client.ClientPackets;
import org.melvotix.weaponcraft.features.net.payload.BlueprintMintResultPayload;
import org.melvotix.weaponcraft.features.net.payload.RequestBlueprintConfigPayload;
import org.melvotix.weaponcraft.features.net.payload.RequestBlueprintItemPayload;
import org.melvotix.weaponcraft.features.net.payload.RequestForgeWeaponPayload;
import org.melvotix.weaponcraft.features.net.payload.ServerBalanceConfigPayload;
import org.melvotix.weaponcraft.features.net.payload.ServerBlueprintConfigPayload;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

/** Registers all payloads, handlers, and mints items (server side). */
@EventBusSubscriber(modid = "weaponcraft", bus = EventBusSubscriber.Bus.MOD)
public final class Networking {
    /**
     * Only static handlers and helpers live here, so the constructor is private and never called.
     */
    private Networking() {}
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs when the mod event bus fires payload registration. Every registrar below uses the same
     * namespace and the same version string, so changing v changes it for all five payloads at
     * once.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        final String v = "1";

        // -------- Server receives blueprint mint request --------
        e.registrar("weaponcraft").versioned(v).playToServer(
                RequestBlueprintItemPayload.TYPE,
                RequestBlueprintItemPayload.CODEC,
                (RequestBlueprintItemPayload payload, IPayloadContext ctx) -> {
                    Player player = ctx.player();
                    // Anything other than a ServerPlayer returns silently with no reply, because
                    // the code below needs the server-side profile and inventory.
                    if (!(player instanceof ServerPlayer sp)) return;

                    LOGGER.info("[WeaponCraft] Net: RequestBlueprintItemPayload from {}", sp.getGameProfile().getName());

                    // The mint path edits the payload's own tag in place: clamped thicknesses,
                    // Stats, CraftingCost and names are all written into bp before it is copied
                    // into the item.
                    CompoundTag bp = payload.tag();
                    var vr = validateBlueprint(bp);
                    // A rejected mint replies with accepted=false and the reason. The client
                    // prints that reason and leaves the editor open.
                    if (!vr.ok()) {
                        LOGGER.info("[WeaponCraft] Net: Mint rejected: {}", vr.reason());
                        ctx.reply(new BlueprintMintResultPayload(false, vr.reason()));
                        return;
                    }

                    // Ensure we have the latest balance config loaded on the server
                    BalanceConfig bc = BalanceConfig.get();

                    // Resolve thickness, clamped by server caps and written back, so stats and stored data use it
                    float tL = bp.contains("thicknessL") ? bp.getFloat("thicknessL") : bc.defaultCellThicknessL;
                    float tM = bp.contains("thicknessM") ? bp.getFloat("thicknessM") : bc.defaultCellThicknessM;
                    float tR = bp.contains("thicknessR") ? bp.getFloat("thicknessR") : bc.defaultCellThicknessR;
                    // Each thickness is bounded below by the shared minCellThickness and above by
                    // its own per-layer maximum. A missing key first takes the matching default.
                    // For example, with min 0.5 and maxCellThicknessL 2.0, a requested thicknessL
                    // of 3.0 becomes 2.0.
                    try {
                        tL = net.minecraft.util.Mth.clamp(tL, bc.minCellThickness, bc.maxCellThicknessL);
                        tM = net.minecraft.util.Mth.clamp(tM, bc.minCellThickness, bc.maxCellThicknessM);
                        tR = net.minecraft.util.Mth.clamp(tR, bc.minCellThickness, bc.maxCellThicknessR);
                    } catch (Throwable ignore) {
                        // The same bound, written with Math.min and Math.max. It gives the same
                        // result as the line above as long as the minimum does not exceed the
                        // maximum.
                        tL = Math.max(bc.minCellThickness, Math.min(tL, bc.maxCellThicknessL));
                        tM = Math.max(bc.minCellThickness, Math.min(tM, bc.maxCellThicknessM));
                        tR = Math.max(bc.minCellThickness, Math.min(tR, bc.maxCellThicknessR));
                    }
                    // The clamped values are written back, so the stored blueprint carries exactly
                    // the thicknesses that the stat, bonus and cost helpers are given below.
                    bp.putFloat("thicknessL", tL); bp.putFloat("thicknessM", tM); bp.putFloat("thicknessR", tR);
                    // Compute stats & display/auto names using current server balance
                    var payloadObj = BitmapPayload.fromNBT(bp);

                    // Base stats only. The gold, diamond, netherite and iron bonuses are layered
                    // on top inside writeStatsToNbt, not by the calculator.
                    var sr = BlueprintStatCalculator.compute(payloadObj, bc);

                    // Persist stats + crafting cost into the blueprint tag
                    writeStatsToNbt(bp, sr, payloadObj, bc, tL, tM, tR);

                    // The auto name is computed from the decoded shape and the unadjusted
                    // StatResult, not from the bonus-adjusted numbers.
                    String autoName = NameGenerator.autoName(payloadObj, sr);

                    String customName = bp.contains("CustomName") ? bp.getString("CustomName") : "";
                    // A client without a custom name sends none, and the empty string then lets
                    // mergedDisplayName work from the auto name.
                    String display = NameGenerator.mergedDisplayName(customName, autoName);

                    // Persist the names back into the blueprint (authoritative)
                    bp.putString("AutoName", autoName);
                    // CustomName is written even when it was absent, so every stored blueprint
                    // carries all three name keys.
                    bp.putString("CustomName", customName);
                    bp.putString("DisplayName", display);

                    ItemStack stack = new ItemStack(ModItems.BLUEPRINT.get());
                    CompoundTag root = new CompoundTag();
                    // The item gets a copy under the "Blueprint" key, so the item's data stays
                    // fixed even if bp is changed afterwards.
                    root.put("Blueprint", bp.copy());

                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
                    // The merged display name becomes the item's visible name as well as being
                    // stored inside the blueprint tag.
                    stack.set(DataComponents.CUSTOM_NAME, Component.literal(display));

                    // If the inventory does not take the stack, it is dropped by the player
                    // instead, so a full inventory never loses the item.
                    if (!sp.getInventory().add(stack)) sp.drop(stack, false);

                    String layerInfo = describeLayering(bp);
                    LOGGER.info("[WeaponCraft] Net: Minted blueprint item {} (w={}, h={}, ds={})",
                            layerInfo, bp.getInt("w"), bp.getInt("h"), bp.getInt("detailScale"));
                    // The success reply is what makes the client close the blueprint screen.
                    ctx.reply(new BlueprintMintResultPayload(true, "Blueprint accepted"));
                }
        );

        // -------- Server receives forged weapon request --------
        e.registrar("weaponcraft").versioned(v).playToServer(
                RequestForgeWeaponPayload.TYPE,
                RequestForgeWeaponPayload.CODEC,
                (RequestForgeWeaponPayload payload, IPayloadContext ctx) -> {
                    Player player = ctx.player();
                    if (!(player instanceof ServerPlayer sp)) return;

                    LOGGER.info("[WeaponCraft] Net: RequestForgeWeaponPayload from {}", sp.getGameProfile().getName());

                    // Unlike the mint path, the forge path works on a copy of the incoming tag.
                    // That copy is then stored directly under "WeaponBlueprint". Per-cell colors
                    // are added to it right after validation, so only forged weapons carry color
                    // grids.
                    CompoundTag bp = payload.tag().copy();
                    var vr = validateBlueprint(bp);
                    if (!vr.ok()) {
                        LOGGER.info("[WeaponCraft] Net: Forge rejected: {}", vr.reason());
                        // The "Forge rejected: " prefix lets the player tell a failed forge from a
                        // failed mint in chat.
                        ctx.reply(new BlueprintMintResultPayload(false, "Forge rejected: " + vr.reason()));
                        return;
                    }

                    // Embed per-cell colors (supports legacy and 3-layer)
                    embedPerCellColorsServer(bp);

                    // Ensure we have the latest balance config loaded on the server
                    BalanceConfig bc = BalanceConfig.get();

                    // Resolve thickness, clamped by server caps and written back, so stats and stored data use it
                    float tL = bp.contains("thicknessL") ? bp.getFloat("thicknessL") : bc.defaultCellThicknessL;
                    float tM = bp.contains("thicknessM") ? bp.getFloat("thicknessM") : bc.defaultCellThicknessM;
                    float tR = bp.contains("thicknessR") ? bp.getFloat("thicknessR") : bc.defaultCellThicknessR;
                    // Same clamping as the mint path. Keep the two in step, or the same design
                    // would get different stats as a blueprint and as a weapon.
                    try {
                        tL = net.minecraft.util.Mth.clamp(tL, bc.minCellThickness, bc.maxCellThicknessL);
                        tM = net.minecraft.util.Mth.clamp(tM, bc.minCellThickness, bc.maxCellThicknessM);
                        tR = net.minecraft.util.Mth.clamp(tR, bc.minCellThickness, bc.maxCellThicknessR);
                    } catch (Throwable ignore) {
                        tL = Math.max(bc.minCellThickness, Math.min(tL, bc.maxCellThicknessL));
                        tM = Math.max(bc.minCellThickness, Math.min(tM, bc.maxCellThicknessM));
                        tR = Math.max(bc.minCellThickness, Math.min(tR, bc.maxCellThicknessR));
                    }
                    bp.putFloat("thicknessL", tL); bp.putFloat("thicknessM", tM); bp.putFloat("thicknessR", tR);
                    // Compute stats & name using latest server balance
                    var payloadObj = BitmapPayload.fromNBT(bp);

                    // The stats come from the thickness-clamped, color-augmented tag. Colors do
                    // not enter the stat inputs here; only the materials and thicknesses are
                    // passed on.
                    var sr = BlueprintStatCalculator.compute(payloadObj, bc);

                    // This writes the same Stats and CraftingCost compounds as the mint path, so a
                    // forged weapon's stored data matches a blueprint of the same design.
                    writeStatsToNbt(bp, sr, payloadObj, bc, tL, tM, tR);

                    String autoName = NameGenerator.autoName(payloadObj, sr);

                    String customName = bp.contains("CustomName") ? bp.getString("CustomName") : "";
                    String display = NameGenerator.mergedDisplayName(customName, autoName);

                    bp.putString("AutoName", autoName);
                    bp.putString("CustomName", customName);
                    bp.putString("DisplayName", display);

                    ItemStack sword = new ItemStack(ModItems.FORGED_WEAPON.get());
                    CompoundTag root = new CompoundTag();
                    // The forged weapon uses the key "WeaponBlueprint" rather than "Blueprint".
                    // Any code that reads weapon data must look under this key.
                    root.put("WeaponBlueprint", bp);

                    // Attribute modifiers from the bonus-adjusted stats
                    ItemAttributeModifiers itemMods = buildModifiersFromStats(sr, payloadObj, bc, tL, tM, tR);
                    // buildModifiersFromStats recomputes the same Bonus from the same inputs, so
                    // the attribute values match the Damage, Speed and Knockback written into
                    // Stats.
                    sword.set(DataComponents.ATTRIBUTE_MODIFIERS, itemMods);

                    sword.set(DataComponents.CUSTOM_NAME, Component.literal(display));
                    sword.set(DataComponents.CUSTOM_DATA, CustomData.of(root));

                    // Same fallback as minting: if the inventory does not take the weapon, it is
                    // dropped.
                    if (!sp.getInventory().add(sword)) sp.drop(sword, false);

                    String layerInfo = describeLayering(bp);
                    LOGGER.info("[WeaponCraft] Net: Forged weapon item {} (w={}, h={}, ds={})",
                            layerInfo, bp.getInt("w"), bp.getInt("h"), bp.getInt("detailScale"));
                    ctx.reply(new BlueprintMintResultPayload(true, "Forged weapon accepted"));
                }
        );

        // -------- Server receives blueprint config request --------
        e.registrar("weaponcraft").versioned(v).playToServer(
                RequestBlueprintConfigPayload.TYPE,
                RequestBlueprintConfigPayload.CODEC,
                (RequestBlueprintConfigPayload payload, IPayloadContext ctx) -> {
                    // The config request needs no player check. It only reads server config and
                    // replies.
                    int gw = BlueprintConfig.getMaxGridWidth();
                    int gh = BlueprintConfig.getMaxGridHeight();
                    LOGGER.info("[WeaponCraft] Net: Sending blueprint cfg to client: {}x{}", gw, gh);
                    // The grid-size reply goes first. Its client handler opens the editor right
                    // away; the balance reply below is sent after it over the same context.
                    ctx.reply(new ServerBlueprintConfigPayload(gw, gh));

                    // Also push balance config to the client mirror
                    var bc = BalanceConfig.get();
                    // The argument order must match the ServerBalanceConfigPayload constructor
                    // field for field. Its client handler passes the fields on to
                    // ClientConfigMirror.apply in the same order, so adding a setting means
                    // changing all three places together.
                    ctx.reply(new ServerBalanceConfigPayload(
                            bc.critEnabled, bc.critMultiplier,
                            bc.weightIron, bc.weightGold, bc.weightDiamond, bc.weightNetherite,
                            // Global + per-material multipliers
                            bc.costMulGlobal, bc.costMulIron, bc.costMulGold,
                            bc.costMulDiamond, bc.costMulNetherite,
                            // Bonus / diminishing controls (per CELL, diminishing K, linear fraction, per-stat caps)
                            bc.bonusPerCellSpeedGold, bc.bonusPerCellCritDiamond,
                            bc.bonusPerCellDamageNetherite, bc.bonusPerCellKnockbackNetherite, bc.bonusPerCellDurabilityIron,
                            bc.bonusCapSpeed, bc.bonusCapCrit, bc.bonusCapDamage, bc.bonusCapKnockback, bc.bonusCapDurability,
                            bc.bonusDiminishK, bc.bonusLinearFrac,
                            // Per-coordinate thickness configuration
                            bc.minCellThickness,
                            bc.defaultCellThicknessL, bc.defaultCellThicknessM, bc.defaultCellThicknessR,
                            bc.maxCellThicknessL, bc.maxCellThicknessM, bc.maxCellThicknessR
                    ));
                }
        );

        // -------- Client receives config -> open the GUI --------
        e.registrar("weaponcraft").versioned(v).playToClient(
                ServerBlueprintConfigPayload.TYPE,
                ServerBlueprintConfigPayload.CODEC,
                (ServerBlueprintConfigPayload payload, IPayloadContext context) -> {
                    int gw = payload.gridWidth();
                    int gh = payload.gridHeight();
                    LOGGER.info("[WeaponCraft] Net: Client received blueprint cfg: {}x{}", gw, gh);
                    // Delegate to the client-only shim
                    ClientPackets.openBlueprintScreen(gw, gh);
                }
        );

        // -------- Client receives Balance config push --------
        e.registrar("weaponcraft").versioned(v).playToClient(
                ServerBalanceConfigPayload.TYPE,
                ServerBalanceConfigPayload.CODEC,
                (ServerBalanceConfigPayload payload, IPayloadContext context) -> {
                    LOGGER.info("[WeaponCraft] Net: Client received balance cfg + cost multipliers + bonus knobs + thickness cfg");
                    // The server's balance values are copied one to one into the client mirror.
                    // The client can then preview stats with the same numbers the server will use
                    // when minting or forging.
                    ClientConfigMirror.apply(
                            payload.critEnabled(), payload.critMultiplier(),
                            payload.weightIron(), payload.weightGold(), payload.weightDiamond(), payload.weightNetherite(),
                            // Global + per-material multipliers
                            payload.costMulGlobal(), payload.costMulIron(), payload.costMulGold(),
                            payload.costMulDiamond(), payload.costMulNetherite(),
                            // Bonus / diminishing controls
                            payload.bonusPerCellSpeedGold(), payload.bonusPerCellCritDiamond(),
                            payload.bonusPerCellDamageNetherite(), payload.bonusPerCellKnockbackNetherite(), payload.bonusPerCellDurabilityIron(),
                            payload.bonusCapSpeed(), payload.bonusCapCrit(), payload.bonusCapDamage(), payload.bonusCapKnockback(), payload.bonusCapDurability(),
                            payload.bonusDiminishK(), payload.bonusLinearFrac(),
                            // Per-coordinate thickness configuration
                            payload.minCellThickness(),
                            payload.defaultCellThicknessL(), payload.defaultCellThicknessM(), payload.defaultCellThicknessR(),
                            payload.maxCellThicknessL(), payload.maxCellThicknessM(), payload.maxCellThicknessR()
                    );
                }
        );

        // -------- Client receives mint/forge result -> chat message & close --------
        e.registrar("weaponcraft").versioned(v).playToClient(
                BlueprintMintResultPayload.TYPE,
                BlueprintMintResultPayload.CODEC,
                (BlueprintMintResultPayload payload, IPayloadContext context) -> {
                    // The same result payload serves both mint and forge. An empty reason falls
                    // back to a generic word.
                    if (payload.accepted()) {
                        ClientPackets.showChatMessage(payload.reason().isEmpty() ? "Accepted." : payload.reason());
                        // The screen closes only on success. On rejection it stays open so the
                        // player can fix the design.
                        ClientPackets.closeIfBlueprintScreen();
                    } else {
                        ClientPackets.showChatMessage(payload.reason().isEmpty() ? "Rejected." : payload.reason());
                    }
                }
        );
    }

    // ====== Validation (supports single-layer or 3-layer) ======
    private static ValidationResult validateBlueprint(CompoundTag bp) {
        // A null tag fails at once, before any key is read.
        if (bp == null) return ValidationResult.failure("missing payload");

        // A missing w or h reads as 0 and fails the size check. detailScale is treated as at least
        // 1, so w=8, h=16 with ds=2 describes a fine grid 16 wide and 32 tall.
        int w = bp.getInt("w"), h = bp.getInt("h");
        int ds = bp.contains("detailScale") ? Math.max(1, bp.getInt("detailScale")) : 1;
        if (w <= 0 || h <= 0) return ValidationResult.failure("invalid size");
        // The limits are on coarse cells. The fine grid can be ds times larger on each axis.
        if (w > BlueprintConfig.getMaxGridWidth() || h > BlueprintConfig.getMaxGridHeight()) {
            return ValidationResult.failure("exceeds server max size (" + BlueprintConfig.getMaxGridWidth() + "x" + BlueprintConfig.getMaxGridHeight() + ")");
        }

        // Layout priority: a "layers" list wins over separate materialsL/M/R lists, which in turn
        // win over the single "materials"/"rows" grid. embedPerCellColorsServer and
        // describeLayering test the keys in the same order.
        boolean layeredPreferred = bp.contains("layers", Tag.TAG_LIST);
        boolean layeredAlt = bp.contains("materialsL", Tag.TAG_LIST)
                || bp.contains("materialsM", Tag.TAG_LIST)
                || bp.contains("materialsR", Tag.TAG_LIST);

        if (layeredPreferred) {
            var vr = validateLayersList(bp, w, h, ds);
            if (!vr.ok()) return vr;
        } else if (layeredAlt) {
            var vr = validateLayersAlt(bp, w, h, ds);
            if (!vr.ok()) return vr;
        } else {
            var vr = validateSingleLayer(bp, w, h, ds);
            if (!vr.ok()) return vr;
        }

        // Grip + guards (coarse units)
        if (!bp.contains("ax") || !bp.contains("ay"))
            return ValidationResult.failure("grip not set (middle-click to set grip on Middle layer)");

        // The grip anchor is stored in fine units, so it is bounds-checked against the fine grid
        // first.
        int fw = w * ds, fh = h * ds;
        int ax = bp.getInt("ax"), ay = bp.getInt("ay");
        if (ax < 0 || ax >= fw) return ValidationResult.failure("anchorX out of bounds");
        if (ay < 0 || ay >= fh) return ValidationResult.failure("anchorY out of bounds");

        // The anchor is converted to coarse cells. The grip box needs columns 2 through w-2 and
        // rows 1 through h-2. For example, with w=10 and ds=2, ax=3 gives coarse 1 and fails,
        // while ax=4 gives 2 and passes.
        int axCoarse = ax / ds, ayCoarse = ay / ds;
        if (!(axCoarse >= 2 && axCoarse <= (w - 2) && ayCoarse >= 1 && ayCoarse <= (h - 2)))
            return ValidationResult.failure("grip box must fully fit on the grid");

        BalanceConfig bc = BalanceConfig.get();
        // The payload is decoded here only for the size and connectivity checks. The handlers
        // decode it again after clamping thicknesses.
        var payload = BitmapPayload.fromNBT(bp);

        // Normalized model size for min/max
        float modelSize = BlueprintMetrics.modelSizeUnits(payload);

        // The model size is compared against the balance limits. trim prints whole values without
        // decimals, for example "12" instead of "12.0".
        if (modelSize < bc.minCells) return ValidationResult.failure("too small (model size " + trim(modelSize) + " < " + bc.minCells + ")");
        if (modelSize > bc.maxCells) return ValidationResult.failure("too large (model size " + trim(modelSize) + " > " + bc.maxCells + ")");

        // Connectivity: single connected body, no diagonal-only joins
        if (!ConnectedShapeValidator.isConnected(payload)) {
            // The connectivity rule counts only edge-sharing cells as joined, per the message sent
            // to the client.
            return ValidationResult.failure("blueprint must be one connected shape (no diagonal-only connections)");
        }

        return ValidationResult.success();
    }

    /**
     * The single-layer form prefers "materials" and falls back to "rows". Each row is a compound
     * whose byte array "r" must hold at least w*ds entries; bytes past that width are not checked.
     * Unlike the layered checks, no filled cell is required here.
     */
    private static ValidationResult validateSingleLayer(CompoundTag bp, int w, int h, int ds) {
        var rows = (bp.contains("materials", Tag.TAG_LIST)) ? bp.getList("materials", Tag.TAG_COMPOUND)
                : bp.getList("rows", Tag.TAG_COMPOUND);
        int expected = h * ds;
        if (rows.size() != expected) return ValidationResult.failure("row count mismatch (expected " + expected + ")");

        int fw = w * ds;
        for (int y = 0; y < expected; y++) {
            CompoundTag r = rows.getCompound(y);
            if (!r.contains("r")) return ValidationResult.failure("row " + y + " missing data");
            byte[] arr = r.getByteArray("r");
            if (arr.length < fw) return ValidationResult.failure("row " + y + " too short");
            for (int i = 0; i < fw; i++) {
                // The & 0xFF reads the byte as 0..255, so a negative byte becomes a large index
                // and fails the range check. Only 0 (empty) through 4 are allowed.
                int m = arr[i] & 0xFF;
                if (m < 0 || m > 4) return ValidationResult.failure("invalid material index at row " + y);
            }
        }
        return ValidationResult.success();
    }

    /**
     * Only the first three layers are checked, so with four layers the fourth is ignored here. A
     * layer without a "materials" list is skipped rather than rejected. At least one checked layer
     * must hold a nonzero cell.
     */
    private static ValidationResult validateLayersList(CompoundTag bp, int w, int h, int ds) {
        ListTag layers = bp.getList("layers", Tag.TAG_COMPOUND);
        if (layers.isEmpty()) return ValidationResult.failure("layers list is empty");
        int count = Math.min(3, layers.size());
        int expected = h * ds;
        int fw = w * ds;
        boolean anyNonEmpty = false;

        for (int i = 0; i < count; i++) {
            CompoundTag layer = layers.getCompound(i);
            if (!layer.contains("materials", Tag.TAG_LIST)) continue;
            var rows = layer.getList("materials", Tag.TAG_COMPOUND);
            // Every layer that is present must have exactly h*ds rows, the same as the
            // single-layer form.
            if (rows.size() != expected) {
                return ValidationResult.failure(String.format(Locale.ROOT, "layer %d: row count mismatch (expected %d)", i, expected));
            }
            boolean layerHasFill = false;
            for (int y = 0; y < expected; y++) {
                CompoundTag r = rows.getCompound(y);
                if (!r.contains("r")) return ValidationResult.failure(String.format(Locale.ROOT, "layer %d: row %d missing data", i, y));
                byte[] arr = r.getByteArray("r");
                if (arr.length < fw) return ValidationResult.failure(String.format(Locale.ROOT, "layer %d: row %d too short", i, y));
                for (int x = 0; x < fw; x++) {
                    int m = arr[x] & 0xFF;
                    if (m < 0 || m > 4) return ValidationResult.failure(String.format(Locale.ROOT, "layer %d: invalid material index at row %d", i, y));
                    if (m != 0) layerHasFill = true;
                }
            }
            // Fill is tracked per layer and combined, so two empty layers pass as long as a third
            // has material.
            anyNonEmpty |= layerHasFill;
        }
        if (!anyNonEmpty) return ValidationResult.failure("layers contain no filled cells");
        return ValidationResult.success();
    }

    /**
     * These are the same checks as validateLayersList, applied to the three separately keyed
     * grids. A missing key means an empty layer, and at least one grid must contain material.
     */
    private static ValidationResult validateLayersAlt(CompoundTag bp, int w, int h, int ds) {
        String[] keys = {"materialsL", "materialsM", "materialsR"};
        int expected = h * ds;
        int fw = w * ds;
        boolean anyNonEmpty = false;

        for (String key : keys) {
            if (!bp.contains(key, Tag.TAG_LIST)) continue;
            var rows = bp.getList(key, Tag.TAG_COMPOUND);
            if (rows.size() != expected)
                return ValidationResult.failure(key + ": row count mismatch (expected " + expected + ")");
            boolean layerHasFill = false;
            for (int y = 0; y < expected; y++) {
                CompoundTag r = rows.getCompound(y);
                if (!r.contains("r")) return ValidationResult.failure(key + ": row " + y + " missing data");
                byte[] arr = r.getByteArray("r");
                if (arr.length < fw) return ValidationResult.failure(key + ": row " + y + " too short");
                for (int x = 0; x < fw; x++) {
                    int m = arr[x] & 0xFF;
                    if (m < 0 || m > 4) return ValidationResult.failure(key + ": invalid material index at row " + y);
                    if (m != 0) layerHasFill = true;
                }
            }
            anyNonEmpty |= layerHasFill;
        }
        if (!anyNonEmpty) return ValidationResult.failure("layers contain no filled cells");
        return ValidationResult.success();
    }

    /**
     * This adds a color grid only where a material grid exists and no colors are stored yet, so
     * colors sent by the client are kept. It follows the same layout priority as validation and
     * returns after the first layout it finds.
     */
    private static void embedPerCellColorsServer(CompoundTag bp) {
        if (bp.contains("layers", Tag.TAG_LIST)) {
            ListTag layers = bp.getList("layers", Tag.TAG_COMPOUND);
            for (int i = 0; i < layers.size(); i++) {
                CompoundTag layer = layers.getCompound(i);
                // A layer is skipped when it has no materials or already has its own "colors"
                // list.
                if (!layer.contains("materials", Tag.TAG_LIST) || layer.contains("colors", Tag.TAG_LIST)) continue;
                ListTag matsRows = layer.getList("materials", Tag.TAG_COMPOUND);
                ListTag colorsRows = buildColorsFromMaterialsList(matsRows);
                layer.put("colors", colorsRows);
            }
            return;
        }
        boolean alt = bp.contains("materialsL", Tag.TAG_LIST)
                || bp.contains("materialsM", Tag.TAG_LIST)
                || bp.contains("materialsR", Tag.TAG_LIST);
        if (alt) {
            addColorsIfMissingAlt(bp, "materialsL", "colorsL");
            addColorsIfMissingAlt(bp, "materialsM", "colorsM");
            addColorsIfMissingAlt(bp, "materialsR", "colorsR");
            return;
        }
        if (!bp.contains("materials", Tag.TAG_LIST)) return;
        if (bp.contains("colors", Tag.TAG_LIST)) return;
        ListTag matsRows = bp.getList("materials", Tag.TAG_COMPOUND);
        ListTag colorsRows = buildColorsFromMaterialsList(matsRows);
        bp.put("colors", colorsRows);
    }

    /**
     * The alternate layout keeps colors beside each material list under a matching key, for
     * example materialsL and colorsL.
     */
    private static void addColorsIfMissingAlt(CompoundTag bp, String matsKey, String colorsKey) {
        if (!bp.contains(matsKey, Tag.TAG_LIST)) return;
        if (bp.contains(colorsKey, Tag.TAG_LIST)) return;
        ListTag matsRows = bp.getList(matsKey, Tag.TAG_COMPOUND);
        ListTag colorsRows = buildColorsFromMaterialsList(matsRows);
        bp.put(colorsKey, colorsRows);
    }

    /**
     * Builds one compound per material row, with an int array "c" the same length as that row's
     * "r" bytes. Empty cells get 0 and filled cells a random light gray. A new unseeded Random is
     * used, so two forges of the same design get different shading.
     */
    private static ListTag buildColorsFromMaterialsList(ListTag matsRows) {
        Random rng = new Random();
        ListTag colorsRows = new ListTag();
        for (int y = 0; y < matsRows.size(); y++) {
            byte[] arr = matsRows.getCompound(y).getByteArray("r");
            int[] line = new int[arr.length];
            for (int x = 0; x < arr.length; x++) {
                int m = arr[x] & 0xFF;
                line[x] = (m == 0) ? 0 : randomDarkenABGR(rng);
            }
            CompoundTag row = new CompoundTag();
            row.put("c", new IntArrayTag(line));
            colorsRows.add(row);
        }
        return colorsRows;
    }

    private static void embedPerCellColors(CompoundTag bp) {
        int w = bp.getInt("w"), h = bp.getInt("h");
        int ds = bp.contains("detailScale") ? Math.max(1, bp.getInt("detailScale")) : 1;
        int fw = w * ds, fh = h * ds;

        ListTag matsRows = bp.getList("materials", Tag.TAG_COMPOUND);
        byte[][] mats = new byte[fh][fw];
        for (int y = 0; y < fh; y++) {
            byte[] arr = matsRows.getCompound(y).getByteArray("r");
            System.arraycopy(arr, 0, mats[y], 0, Math.min(arr.length, fw));
        }

        ListTag colorsRows = new ListTag();
        Random rng = new Random();
        for (int y = 0; y < fh; y++) {
            int[] line = new int[fw];
            for (int x = 0; x < fw; x++) {
                int m = mats[y][x] & 0xFF;
                line[x] = (m == 0) ? 0 : randomDarkenABGR(rng);
            }
            CompoundTag row = new CompoundTag();
            row.put("c", new IntArrayTag(line));
            colorsRows.add(row);
        }
        bp.put("colors", colorsRows);
    }

    /**
     * Used only in the log lines after minting and forging. The layered form reports how many
     * layer entries the list holds.
     */
    private static String describeLayering(CompoundTag bp) {
        if (bp.contains("layers", Tag.TAG_LIST)) {
            ListTag layers = bp.getList("layers", Tag.TAG_COMPOUND);
            return "(3-layer:" + layers.size() + ")";
        }
        boolean alt = bp.contains("materialsL", Tag.TAG_LIST)
                || bp.contains("materialsM", Tag.TAG_LIST)
                || bp.contains("materialsR", Tag.TAG_LIST);
        return alt ? "(3-layer:alt)" : "(single-layer)";
    }

    // ====== Stats & Cost computed here and stored into NBT ======

    private static void writeStatsToNbt(CompoundTag bp, StatResult sr, BitmapPayload p, BalanceConfig bc,
                                        float tL, float tM, float tR) {
        // Bonuses
        Bonus b = computeAdditionalBonuses(p, bc, tL, tM, tR);

        // Adjusted stats
        float adjDamage = sr.damage * (1f + b.damagePct);
        // Bonuses scale the base stats by multiplication: a base speed of 1.6 with speedPct 0.1
        // becomes 1.76. Crit is added instead and clamped to 0..1. Durability is rounded and kept
        // at least 1, so 250 with durabilityPct 0.05 gives 262.5 and rounds to 263.
        float adjSpeed = sr.speed * (1f + b.speedPct);
        float adjKnockback = sr.knockbackMult * (1f + b.knockbackPct);
        float adjCrit = clamp01(sr.critChance + b.critPct);
        int adjDurability = Math.max(1, Math.round(sr.durability * (1f + b.durabilityPct)));

        // Reach is stored unchanged, because no material bonus applies to it.
        CompoundTag stats = new CompoundTag();
        stats.putFloat("Damage", adjDamage);
        stats.putFloat("Speed", adjSpeed);
        stats.putFloat("Reach", sr.reach);
        stats.putInt("Durability", adjDurability);
        stats.putFloat("Knockback", adjKnockback);
        stats.putFloat("CritChance", adjCrit);

        // Stat split percentages
        float dmgPct = sr.tMass;            // damage
        // The split values come in pairs that each add up to 1: damage/speed from tMass,
        // knockback/crit from tBulk, reach/durability from tReach. A tMass of 0.7 stores DamagePct
        // 0.7 and SpeedPct about 0.3.
        float spdPct = (1f - sr.tMass);     // speed
        float kbPct = sr.tBulk;            // knockback
        float critPct = (1f - sr.tBulk);    // crit
        float reachPct = sr.tReach;
        float durPct = (1f - sr.tReach);   // durability
        stats.putFloat("DamagePct", dmgPct);
        stats.putFloat("SpeedPct", spdPct);
        stats.putFloat("KnockbackPct", kbPct);
        stats.putFloat("CritPct", critPct);
        stats.putFloat("ReachPct", reachPct);
        stats.putFloat("DurabilityPct", durPct);

        // The fine-cell count and weight come from the merged grid. Thickness there comes from the
        // payload's own fields, not from the tL/tM/tR arguments.
        var totals = computeTotals(p, bc);
        stats.putInt("FineCellsFilled", totals.filledFine());
        stats.putFloat("TotalWeight", totals.totalWeight());

        // The raw bonus fractions are stored after Bonus has clamped them, so each lies between 0
        // and 1.
        stats.putFloat("BonusFromGoldSpeedPct", b.speedPct);
        stats.putFloat("BonusFromDiamondCritPct", b.critPct);
        stats.putFloat("BonusFromNetheriteDamagePct", b.damagePct);
        stats.putFloat("BonusFromNetheriteKnockbackPct", b.knockbackPct);
        stats.putFloat("BonusFromIronDurabilityPct", b.durabilityPct);

        bp.put("Stats", stats);

        // Crafting cost
        int[] cost = computeCraftingCost(p, bc, tL, tM, tR);
        // The cost array is indexed by material id 1..4; index 0 (empty) is not stored.
        CompoundTag costTag = new CompoundTag();
        costTag.putInt("iron", cost[1]);
        costTag.putInt("gold", cost[2]);
        costTag.putInt("diamond", cost[3]);
        costTag.putInt("netherite", cost[4]);
        bp.put("CraftingCost", costTag);
    }

    /**
     * Only damage, speed, reach and knockback become main-hand attribute modifiers. Crit and
     * durability live only in the Stats tag.
     */
    private static ItemAttributeModifiers buildModifiersFromStats(StatResult sr, BitmapPayload p, BalanceConfig bc,
                                                                  float tL, float tM, float tR) {
        // Apply the same bonuses to the forged item's displayed modifiers
        Bonus b = computeAdditionalBonuses(p, bc, tL, tM, tR);

        float damage = sr.damage * (1f + b.damagePct);
        float speed = sr.speed * (1f + b.speedPct);
        float knockbackM = sr.knockbackMult * (1f + b.knockbackPct);

        // Damage is added as its full value, not as a difference from any base.
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        builder.add(
                Attributes.ATTACK_DAMAGE,
                new AttributeModifier(Constants.MOD_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        // Speed is held as an absolute rate, but the modifier is additive. It is therefore stored
        // as the difference from Constants.BASE_ATTACK_SPEED_APS, so a speed equal to that
        // constant adds nothing.
        double speedDelta = speed - Constants.BASE_ATTACK_SPEED_APS;
        builder.add(
                Attributes.ATTACK_SPEED,
                new AttributeModifier(Constants.MOD_SPEED_ID, speedDelta, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        // Reach is handled the same way: the difference from Constants.BASE_ATTACK_RANGE. A reach
        // below that value gives a negative modifier.
        double rangeAdd = sr.reach - Constants.BASE_ATTACK_RANGE;
        builder.add(
                Attributes.ENTITY_INTERACTION_RANGE,
                new AttributeModifier(Constants.MOD_RANGE_ID, rangeAdd, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        // Knockback is a multiplier where 1.0 means no change, so 1.25 adds 0.25 and 0.8 subtracts
        // 0.2.
        double kbAdd = knockbackM - 1.0f;
        builder.add(
                Attributes.ATTACK_KNOCKBACK,
                new AttributeModifier(Constants.MOD_KB_ID, kbAdd, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        return builder.build();
    }

    // --- Private cost/bonus helpers (server-side) ---

    private static Totals computeTotals(BitmapPayload p, BalanceConfig bc) {
        // Each fine cell weighs 1/ds², so a full ds×ds block counts as one coarse cell. For ds=2,
        // each fine cell counts 0.25.
        int fh = p.height * p.detailScale, fw = p.width * p.detailScale;
        float perFine = (p.detailScale <= 1) ? 1f : (1f / (p.detailScale * p.detailScale)); // 1.0 coarse = 1.0 cell

        int filled = 0;
        float totalWeight = 0f;

        // A cell counts as filled only if the merged grid holds material 1..4. The layer grids are
        // used only to choose which thickness scales its weight.
        boolean hasLayers = (p.layerL != null || p.layerM != null || p.layerR != null);

        for (int y = 0; y < fh; y++) {
            final byte[] mergedRow = p.fineMaterials[y];
            final byte[] rowL = hasLayers && p.layerL != null ? p.layerL[y] : null;
            final byte[] rowM = hasLayers && p.layerM != null ? p.layerM[y] : null;
            final byte[] rowR = hasLayers && p.layerR != null ? p.layerR[y] : null;

            for (int x = 0; x < fw; x++) {
                int m = mergedRow[x] & 0xFF;
                if (m < 1 || m > 4) continue;
                filled++;

                float thicknessScale = 1f;
                if (hasLayers) {
                    // Topmost wins: R then M then L
                    if (rowR != null && (rowR[x] & 0xFF) != 0) thicknessScale = p.thicknessR;
                    else if (rowM != null && (rowM[x] & 0xFF) != 0) thicknessScale = p.thicknessM;
                    else if (rowL != null && (rowL[x] & 0xFF) != 0) thicknessScale = p.thicknessL;
                    else thicknessScale = 1f; // defensive
                }

                // For example, with ds=2, an iron cell whose topmost filled layer is R, and
                // thicknessR 1.5, the cell adds 0.25 × weightIron × 1.5.
                totalWeight += perFine * weightForIndex(m, bc) * thicknessScale;
            }
        }
        // filledFine counts fine cells and is not scaled by 1/ds².
        return new Totals(filled, totalWeight);
    }

    private static int[] computeCraftingCost(BitmapPayload p,
                                             BalanceConfig bc,
                                             float tL, float tM, float tR) {
        // Unlike computeTotals, cost sums each layer on its own, using the clamped tL/tM/tR. A
        // cell filled on both L and M is paid for twice, once at each thickness.
        int fh = p.height * p.detailScale, fw = p.width * p.detailScale;
        float perFine = (p.detailScale <= 1) ? 1f : (1f / (p.detailScale * p.detailScale));
        float[] weightByMat = new float[5];

        // A missing layer, or a thickness of zero or less, adds nothing.
        java.util.function.BiConsumer<byte[][], Float> acc = (layer, scale) -> {
            if (layer == null || scale == null || scale <= 0f) return;
            for (int y = 0; y < fh; y++) {
                byte[] row = layer[y];
                for (int x = 0; x < fw; x++) {
                    int m = row[x] & 0xFF;
                    if (m < 1 || m > 4) continue;
                    weightByMat[m] += perFine * weightForIndex(m, bc) * scale;
                }
            }
        };

        acc.accept(p.layerL, tL);
        acc.accept(p.layerM, tM);
        acc.accept(p.layerR, tR);

        // When no layer grids are present, the merged grid is charged at the middle thickness,
        // matching the fallback in countEffectiveCoarseCellsByMaterial.
        if (p.layerL == null && p.layerM == null && p.layerR == null) {
            // Legacy single-layer fallback, treated as Middle with tM
            for (int y = 0; y < fh; y++) {
                byte[] row = p.fineMaterials[y];
                for (int x = 0; x < fw; x++) {
                    int m = row[x] & 0xFF;
                    if (m < 1 || m > 4) continue;
                    weightByMat[m] += perFine * weightForIndex(m, bc) * tM;
                }
            }
        }

        // Convert to integer costs by material (index = material id)
        int[] out = new int[5];
        // Each material's weight is scaled by its multiplier and rounded up. For example, iron
        // weight 3.2 with multiplier 1.0 costs 4 iron, while exactly 3.0 costs 3.
        for (int m = 1; m <= 4; m++) {
            float mul = effectiveCostMulForIndex(m, bc);
            out[m] = roundUp(weightByMat[m] * mul);
        }
        return out;
    }

    /**
     * Material ids map as 1 iron, 2 gold, 3 diamond, 4 netherite. Any other id weighs nothing.
     */
    private static float weightForIndex(int matIdx, BalanceConfig bc) {
        return switch (matIdx) {
            case 1 -> bc.weightIron;
            case 2 -> bc.weightGold;
            case 3 -> bc.weightDiamond;
            case 4 -> bc.weightNetherite;
            default -> 0f;
        };
    }

    /**
     * A per-material multiplier of zero or less means "unset", and the global multiplier is used
     * instead.
     */
    private static float effectiveCostMulForIndex(int matIdx, BalanceConfig bc) {
        return switch (matIdx) {
            case 1 -> (bc.costMulIron > 0f ? bc.costMulIron : bc.costMulGlobal); // Iron
            case 2 -> (bc.costMulGold > 0f ? bc.costMulGold : bc.costMulGlobal); // Gold
            case 3 -> (bc.costMulDiamond > 0f ? bc.costMulDiamond : bc.costMulGlobal); // Diamond
            case 4 -> (bc.costMulNetherite > 0f ? bc.costMulNetherite : bc.costMulGlobal); // Netherite
            default -> bc.costMulGlobal;
        };
    }

    /**
     * Ceiling for positive values; zero or negative input costs nothing.
     */
    private static int roundUp(float v) {
        if (v <= 0f) return 0;
        int i = (int) v;
        return (v == i) ? i : (i + 1);
    }

    // ---- Utility helpers ----

    private static int randomDarkenABGR(Random rng) {
        // Darkness lies in [0, 0.3), so gray falls between 179 and 255. The three lower bytes get
        // the same gray, so channel order does not change the color, and alpha is always fully
        // opaque.
        float darkness = randomBetween(rng, 0f, 0.3f);
        float f = 1f - darkness;
        int gray = (int) (f * 255f + 0.5f);
        int A = 0xFF;
        return ((A & 0xFF) << 24) | ((gray & 0xFF) << 16) | ((gray & 0xFF) << 8) | (gray & 0xFF);
    }

    private static float randomBetween(Random rng, float a, float b) {
        // nextFloat lies in [0, 1), so the result lies in [a, b).
        return a + (b - a) * rng.nextFloat();
    }

    /**
     * Used for crit chance and for every Bonus field. NaN passes through unchanged, because both
     * comparisons are false.
     */
    private static float clamp01(float f) {
        if (f < 0f) return 0f;
        if (f > 1f) return 1f;
        return f;
    }

    private static String trim(float f) {
        // A value within 0.001 of a whole number prints as an integer; otherwise it prints one
        // decimal. So 12.0004 prints "12" and 12.46 prints "12.5".
        return Math.abs(f - Math.round(f)) < 0.001 ? Integer.toString(Math.round(f)) : String.format(Locale.ROOT, "%.1f", f);
    }

    // --- Knee-based soft-cap helpers (in CELL units) ---

    private static Bonus computeAdditionalBonuses(BitmapPayload p,
                                                  BalanceConfig bc,
                                                  float tL, float tM, float tR) {
        // The bonuses are driven by thickness-weighted coarse-cell counts per material, not by
        // fine cells or weight.
        int[] coarse = countEffectiveCoarseCellsByMaterial(p, tL, tM, tR);

        // A negative K is treated as 0, which turns off growth past the knee. The linear fraction
        // is kept within 0..1.
        float k = Math.max(0f, bc.bonusDiminishK);
        float linearFrac = clamp01(bc.bonusLinearFrac);

        // Knee per stat (in cells)
        float c0Gold = kneeCells(linearFrac, bc.bonusCapSpeed, bc.bonusPerCellSpeedGold);
        // Each stat gets its own knee. For example, linearFrac 0.5, cap 0.3 and perCell 0.02 put
        // the knee at 7.5 cells.
        float c0Dia = kneeCells(linearFrac, bc.bonusCapCrit, bc.bonusPerCellCritDiamond);
        float c0NethD = kneeCells(linearFrac, bc.bonusCapDamage, bc.bonusPerCellDamageNetherite);
        float c0NethK = kneeCells(linearFrac, bc.bonusCapKnockback, bc.bonusPerCellKnockbackNetherite);
        float c0Iron = kneeCells(linearFrac, bc.bonusCapDurability, bc.bonusPerCellDurabilityIron);

        // Gold drives speed, diamond drives crit, iron drives durability, and netherite drives
        // both damage and knockback from the same cell count.
        float speed = bonusPiecewise(coarse[2], bc.bonusPerCellSpeedGold, bc.bonusCapSpeed, k, c0Gold);
        float crit = bonusPiecewise(coarse[3], bc.bonusPerCellCritDiamond, bc.bonusCapCrit, k, c0Dia);
        float dmg = bonusPiecewise(coarse[4], bc.bonusPerCellDamageNetherite, bc.bonusCapDamage, k, c0NethD);
        float kb = bonusPiecewise(coarse[4], bc.bonusPerCellKnockbackNetherite, bc.bonusCapKnockback, k, c0NethK);
        float dura = bonusPiecewise(coarse[1], bc.bonusPerCellDurabilityIron, bc.bonusCapDurability, k, c0Iron);

        // The Bonus constructor takes damage, speed, knockback, crit, durability in that order,
        // unlike the order computed above.
        return new Bonus(dmg, speed, kb, crit, dura);
    }

    /**
     * Compute how many *coarse cells* are effectively counted per coarse material,
     * applying per-layer thickness scaling. If layers exist, contributions are:
     *   - L contributes tL * (coarse cells with majority L)
     *   - M contributes tM * (coarse cells with majority M)
     *   - R contributes tR * (coarse cells with majority R)
     * Each rounded to an integer at the end.
     */
    private static int[] countEffectiveCoarseCellsByMaterial(BitmapPayload p,
                                                             float tL, float tM, float tR) {
        // A coarse cell filled on several layers counts once per layer, each at that layer's
        // thickness. Its material is the majority in its ds×ds block, with ties going to the lower
        // id.
        float[] eff = new float[5];
        final int ds = p.detailScale;

        java.util.function.BiConsumer<byte[][], Float> addLayer = (layer, scale) -> {
            if (layer == null || scale == null || scale <= 0f) return;
            for (int cy = 0; cy < p.height; cy++) {
                for (int cx = 0; cx < p.width; cx++) {
                    // The block origin is the coarse coordinate times ds. The layer arrays must be
                    // at least height*ds by width*ds.
                    int mat = majorityMaterialInBlock(layer, cx * ds, cy * ds, ds);
                    if (mat >= 1 && mat <= 4) eff[mat] += scale;
                }
            }
        };

        // Prefer 3-layer geometry if available
        addLayer.accept(p.layerL, tL);
        addLayer.accept(p.layerM, tM);
        addLayer.accept(p.layerR, tR);

        // Fallback: if no 3-layer geometry is present, treat single-layer as Middle with tM
        if (p.layerL == null && p.layerM == null && p.layerR == null) {
            // Single-layer designs count at the middle thickness, matching computeCraftingCost.
            for (int cy = 0; cy < p.height; cy++) {
                for (int cx = 0; cx < p.width; cx++) {
                    int mat = majorityMaterialInBlock(p.fineMaterials, cx * ds, cy * ds, ds);
                    if (mat >= 1 && mat <= 4) eff[mat] += tM;
                }
            }
        }

        // Round to nearest whole "cell"
        int[] out = new int[5];
        // Math.round rounds halves up, so 2.5 effective cells count as 3 and 2.4 as 2.
        for (int i = 1; i <= 4; i++) out[i] = Math.round(eff[i]);
        return out;
    }

    /**
     * Piecewise soft-cap with shared knee:
     * - Up to 'knee' cells: slope = perCell (linear)
     * - Beyond 'knee': saturate with exp((cells-knee)) toward 'cap', over the headroom left above the knee
     */
    private static float bonusPiecewise(int cells, float perCell, float cap, float k, float c0Cells) {
        // With perCell 0.02, cap 0.3, knee 7.5 and k 1: 5 cells give 0.1, all linear. 10 cells
        // give 0.15 at the knee, plus 0.15 × (1 − e^(−0.333)) ≈ 0.0425, for about 0.1925.
        if (cells <= 0 || perCell <= 0f || cap <= 0f) return 0f;

        float c0 = Math.max(0f, c0Cells);
        float b0 = perCell * Math.min(cells, c0);
        if (b0 >= cap) return cap;

        // At or below the knee, or with k at zero, growth stops at perCell × min(cells, knee), so
        // the bonus stays flat past the knee.
        if (cells <= c0 || k <= 0f) {
            return Math.min(b0, cap);
        }

        float remCap = cap - b0;
        if (remCap <= 0f) return cap;

        // The tail starts with slope k × perCell, so with k=1 it continues the linear slope at the
        // knee. It then levels off toward the remaining headroom and never reaches it.
        float tail = (float) (remCap * (1.0 - Math.exp(-(double) k * perCell * (cells - c0) / remCap)));
        float out = b0 + Math.min(tail, remCap);
        return (out > cap) ? cap : Math.max(out, 0f);
    }

    /** Compute knee (in CELLS) from per-stat caps and a shared fraction (0..1). */
    private static float kneeCells(float linearFrac, float cap, float perCell) {
        // Any input of zero or less puts the knee at 0. With a positive k, the whole curve is then
        // exponential.
        if (linearFrac <= 0f || cap <= 0f || perCell <= 0f) return 0f;
        return (linearFrac * cap) / perCell;
    }

    /** Counts coarse cells by their majority material (argmax of fine counts in the NxN block). */
    private static int[] countCoarseCellsByMaterial(BitmapPayload p) {
        int[] counts = new int[5];
        final int ds = p.detailScale;
        for (int cy = 0; cy < p.height; cy++) {
            for (int cx = 0; cx < p.width; cx++) {
                int mat = majorityMaterialInBlock(p.fineMaterials, cx * ds, cy * ds, ds);
                if (mat >= 1 && mat <= 4) counts[mat]++;
            }
        }
        return counts;
    }

    /**
     * Counts materials 1..4 in the ds×ds block starting at (x0, y0). Ties go to the lower id
     * because only a strictly larger count replaces the best. A block with no material returns 0.
     */
    private static int majorityMaterialInBlock(byte[][] fine, int x0, int y0, int ds) {
        int[] c = new int[5];
        for (int dy = 0; dy < ds; dy++) {
            for (int dx = 0; dx < ds; dx++) {
                int m = fine[y0 + dy][x0 + dx] & 0xFF;
                if (m >= 1 && m <= 4) c[m]++;
            }
        }
        int best = 0, bestCount = 0;
        for (int m = 1; m <= 4; m++) {
            if (c[m] > bestCount) { bestCount = c[m]; best = m; }
        }
        return bestCount == 0 ? 0 : best; // 0 if all empty in NxN
    }

    /**
     * Every fraction is clamped to 0..1 on construction, so even a cap above 1 gives at most
     * +100%.
     */
    private static final class Bonus {
        final float damagePct,  speedPct,  knockbackPct,  critPct,  durabilityPct;
        Bonus(float dmg, float spd, float kb, float crit, float dura){
            this.damagePct = clamp01(dmg);
            this.speedPct = clamp01(spd);
            this.knockbackPct = clamp01(kb);
            this.critPct = clamp01(crit);
            this.durabilityPct = clamp01(dura);
        }
    }

    /**
     * A failure reason is sent to the client and shown as chat text; success carries "ok".
     */
    private record ValidationResult(boolean ok, String reason) {
        static ValidationResult success() { return new ValidationResult(true, "ok"); }
        static ValidationResult failure(String reason) { return new ValidationResult(false, reason); }
    }

    /**
     * filledFine is a plain fine-cell count, while totalWeight is thickness- and weight-scaled.
     */
    private record Totals(int filledFine, float totalWeight) {}
}
