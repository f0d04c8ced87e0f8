package org.melvotix.weaponcraft.features.blueprint.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.core.Constants;
import org.melvotix.weaponcraft.features.blueprint.client.BlueprintScreen;
import org.melvotix.weaponcraft.features.blueprint.stats.BlueprintMetrics;
import org.melvotix.weaponcraft.features.blueprint.stats.BlueprintStatCalculator;
import org.melvotix.weaponcraft.features.blueprint.stats.NameGenerator;
import org.melvotix.weaponcraft.features.blueprint.stats.StatResult;
import org.melvotix.weaponcraft.features.blueprint.validation.ConnectedShapeValidator;
import org.melvotix.weaponcraft.features.net.client.ClientConfigMirror;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

/* ===============================================================
   OVERLAY: draws only when BlueprintScreen is current
   =============================================================== */
@EventBusSubscriber(modid = "weaponcraft", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class BlueprintOverlay {
    private BlueprintOverlay() {
    }

    /**
     * ============================ Overlay Layout Config
     * ============================
     * Change these if you want a different look/size. All values are in GUI pixels
     * unless noted.
     */
    private static int PANEL_WIDTH = 250; // <- Panel width
  private static int PANEL_HEIGHT = 300; // <- Panel height
    private static float FONT_SCALE = 1.0f; // <- Text scale (0.75..1.0 ok)
    // Extra space between the last stats bar and the preview box
    private static int PREVIEW_MARGIN_TOP = 16;

    // Background texture for the panel (drawn at its intrinsic size)
    private static final ResourceLocation TEX_OVERLAY = ResourceLocation.fromNamespaceAndPath(
            "weaponcraft",
            "textures/gui/blueprint_overlay.png");

    // Reflection fields + cache
    private static Field fGRID_W, fGRID_H, fDetail, fFineL, fFineM, fFineR, fAX, fAY, fCustomName, fThickL, fThickM,
            fThickR;

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof BlueprintScreen)) return;
        GuiGraphics g = event.getGuiGraphics();

        try {
            // --- Pull fine grid state from the open BlueprintScreen ---
            BlueprintSnapshot snap = snapshotFromScreen((BlueprintScreen) event.getScreen());
            if (snap == null) return;

            // --- Build one fine-grid preview payload with exact per-layer thickness ---
            BitmapPayload payload = payloadFromSnapshotWithThickness(snap);

            // --- Validation status (fine connectivity) ---
            boolean connected = ConnectedShapeValidator.isConnected(payload);

            // --- Config + stats ---
            BalanceConfig cfg = BalanceConfig.get();
            float modelSize = BlueprintMetrics.modelSizeUnits(payload);
            StatResult srBase = BlueprintStatCalculator.compute(payload, cfg);

            // Validation: grip anchor chosen?
            boolean gripSet = snap.anchorXFine >= 0 && snap.anchorYFine >= 0;

            // Name preview = MERGED (custom first, then auto)
            String autoName = NameGenerator.autoName(payload, srBase);
            // A null custom name becomes empty before merging, so the auto name is used on its
            // own.
            String customName = (snap.customName != null ? snap.customName : "");
            String mergedName = NameGenerator.mergedDisplayName(customName, autoName);

            // ---- Display-only bonus projection (does NOT modify real stats)
            DisplayBonus bonus = computeDisplayBonus(payload, snap.thicknessL, snap.thicknessM, snap.thicknessR);

            // --- Panel placement (top-right) + background image ---
            int panelW = PANEL_WIDTH;
            int panelH = PANEL_HEIGHT;
            // The panel sits 16 px in from the right and top edges of the screen.
            int x = event.getScreen().width - panelW - 16, y = 16;
            drawPanel(g, x, y, panelW, panelH);

            // --- Text lines ---
            int lineY = y + 8;
            // Line steps round after scaling. Example: FONT_SCALE 0.75 gives steps of 9 and 11
            // (10.5 rounded up).
            final int lineStepSmall = Math.round(12 * FONT_SCALE);
            final int lineStepMed = Math.round(14 * FONT_SCALE);

            // Title (merged name)
            drawScaledString(g, mergedName, x + 8, lineY, 0xFFFFFF, FONT_SCALE);
            lineY += lineStepMed;

            // Model size
            String sizeLine = "Model size: " + fmt(modelSize) + "  [min " + cfg.minCells + " / max " + cfg.maxCells +
                    "]";
            // The size line is highlighted when the size is inside the inclusive min..max range,
            // and shown in orange otherwise.
            drawScaledString(g, sizeLine, x + 8, lineY,
                    (modelSize >= cfg.minCells && modelSize <= cfg.maxCells) ? 0xCFEFFF : 0xFFC07F, FONT_SCALE);
            lineY += lineStepSmall;

            // Validation: Connected
            drawScaledString(g, "Connected: " + (connected ? "Yes" : "No"), x + 8, lineY,
                    connected ? 0xA5FF9B : 0xFF7B7B, FONT_SCALE);
            lineY += lineStepMed;

            // Validation: Grip set
            drawScaledString(g, "Grip set: " + (gripSet ? "Yes" : "No"), x + 8, lineY,
                    gripSet ? 0xA5FF9B : 0xFF7B7B, FONT_SCALE);
            lineY += lineStepMed;

            // ===== Tradeoffs: 3 stacked axes with colored bars + % text
            final int COL_GOLD = 0xFFF0C848, // Speed color
                    COL_DIAMOND = 0xFF59F0EE, // Crit color
                    COL_NETHERITE = 0xFF574B52, // Damage & Knockback color
                    COL_IRON = 0xFFC0C7CF, // Durability color
                    COL_TEXT = 0xE6F3FF,
                    COL_PAIR_HDR = 0xFFE6F3FF; // header text

            // thin bar outline + background
            final int COL_BAR_FRAME = 0x80FFFFFF;
            final int COL_BAR_BG = 0x40243C63;

            // ---------- Damage <-> Speed (display-only bonus added)
            int dmgPct = Math.round(srBase.tMass * 100f), spdPct = 100 - dmgPct;

            // Header
            drawScaledString(g, "Damage ↔ Speed", x + 8, lineY, COL_PAIR_HDR, FONT_SCALE);
            lineY += lineStepSmall;

            // Line 1
            String left1 = String.format(Locale.ROOT, "Damage: %.2f (", srBase.damage * (1f + bonus.damage)),
                    mid1 = dmgPct + "%";
            // The colored "+N%" chip is drawn only for a positive bonus. Otherwise the line is a
            // single plain string.
            if (bonus.damage <= 0f)
                drawScaledString(g, left1 + mid1 + ")", x + 8, lineY, COL_TEXT, FONT_SCALE);
            else
                drawScaledSegments(g, x + 8, lineY, FONT_SCALE, new Seg(left1, COL_TEXT), new Seg(mid1, COL_TEXT),
                        new Seg(" + " + Math.round(bonus.damage * 100f) + "%", COL_NETHERITE), new Seg(")", COL_TEXT));
            lineY += lineStepSmall;

            // Line 2
            String left2 = String.format(Locale.ROOT, "Speed: %.2f (", srBase.speed * (1f + bonus.speed)),
                    mid2 = spdPct + "%";
            if (bonus.speed <= 0f)
                drawScaledString(g, left2 + mid2 + ")", x + 8, lineY, COL_TEXT, FONT_SCALE);
            else
                drawScaledSegments(g, x + 8, lineY, FONT_SCALE, new Seg(left2, COL_TEXT), new Seg(mid2, COL_TEXT),
                        new Seg(" + " + Math.round(bonus.speed * 100f) + "%", COL_GOLD), new Seg(")", COL_TEXT));
            lineY += lineStepSmall;

            // Bar
            int dbx = x + 8, dbw = panelW - 16, dbh = 6;
            // The bar's left part uses the first stat's percentage (damage, knockback or reach),
            // and the right part takes the rest.
            drawPairBar(g, dbx, lineY + 2, dbw, dbh, dmgPct, COL_NETHERITE, COL_GOLD, COL_BAR_BG, COL_BAR_FRAME);
            lineY += dbh + 6;

            // ---------- Knockback <-> Crit (display-only bonus added)
            int kbPct = Math.round(srBase.tBulk * 100f), critPct = 100 - kbPct;

            // Header
            drawScaledString(g, "Knockback ↔ Crit", x + 8, lineY, COL_PAIR_HDR, FONT_SCALE);
            lineY += lineStepSmall;

            // Line 1
            String left3 = String.format(Locale.ROOT, "Knockback: %.2f× (",
                    srBase.knockbackMult * (1f + bonus.knockback)),
                    mid3 = kbPct + "%";
            if (bonus.knockback <= 0f)
                drawScaledString(g, left3 + mid3 + ")", x + 8, lineY, COL_TEXT, FONT_SCALE);
            else
                drawScaledSegments(g, x + 8, lineY, FONT_SCALE, new Seg(left3, COL_TEXT), new Seg(mid3, COL_TEXT),
                        new Seg(" + " + Math.round(bonus.knockback * 100f) + "%", COL_NETHERITE),
                        new Seg(")", COL_TEXT));
            lineY += lineStepSmall;

            // Line 2
            float critShown = Math.min(1f, srBase.critChance + bonus.crit);
            String left4 = String.format(Locale.ROOT, "Crit: %.0f%% (", critShown * 100f), mid4 = critPct +
                    "%";
            if (bonus.crit <= 0f)
                drawScaledString(g, left4 + mid4 + ")", x + 8, lineY, COL_TEXT, FONT_SCALE);
            else
                drawScaledSegments(g, x + 8, lineY, FONT_SCALE, new Seg(left4, COL_TEXT), new Seg(mid4, COL_TEXT),
                        new Seg(" + " + Math.round(bonus.crit * 100f) + "%", COL_DIAMOND), new Seg(")", COL_TEXT));
            lineY += lineStepSmall;

            // Bar
            int kbx = x + 8, kbw = panelW - 16, kbh = 6;
            drawPairBar(g, kbx, lineY + 2, kbw, kbh, kbPct, COL_NETHERITE, COL_DIAMOND, COL_BAR_BG, COL_BAR_FRAME);
            lineY += kbh + 6;

            // ---------- Reach <-> Durability (display-only bonus added)
            int rPct = Math.round(srBase.tReach * 100f), dPct = 100 - rPct;

            // Header
            drawScaledString(g, "Reach ↔ Durability", x + 8, lineY, COL_PAIR_HDR, FONT_SCALE);
            lineY += lineStepSmall;

            // Line 1 (no chip)
            drawScaledString(g, String.format(Locale.ROOT, "Reach: %.2f (%d%%)", srBase.reach, rPct), x + 8,
                    lineY, COL_TEXT, FONT_SCALE);
            lineY += lineStepSmall;

            // Line 2
            int finalDur = Math.max(1, Math.round(srBase.durability * (1f + bonus.durability)));
            String left6 = String.format(Locale.ROOT, "Durability: %d (", finalDur), mid6 = dPct + "%";
            if (bonus.durability <= 0f)
                drawScaledString(g, left6 + mid6 + ")", x + 8, lineY, COL_TEXT, FONT_SCALE);
            else
                drawScaledSegments(g, x + 8, lineY, FONT_SCALE, new Seg(left6, COL_TEXT), new Seg(mid6, COL_TEXT),
                        new Seg(" + " + Math.round(bonus.durability * 100f) + "%", COL_IRON), new Seg(")", COL_TEXT));
            lineY += lineStepSmall;

            // Bar
            int rbx = x + 8, rbw = panelW - 16, rbh = 6;
            drawPairBar(g, rbx, lineY + 2, rbw, rbh, rPct, COL_PAIR_HDR, COL_IRON, COL_BAR_BG, COL_BAR_FRAME);
            lineY += rbh + 6;
            /// ------- Preview -------
            lineY += PREVIEW_MARGIN_TOP; // extra space between last stats bar and preview

            final int previewPad = 8; // inner padding inside the panel
            final int previewX = x + previewPad;
            final int previewY = lineY;
            final int previewW = panelW - previewPad * 2;
            // keep at least 110px tall; otherwise use the remaining panel space
            final int previewH = Math.max(110, panelH - (previewY - y) - previewPad);

            // The preview is at least 110 px tall, so with a long stats list it can run past the
            // panel's bottom edge.
            BlueprintPreviewRenderer.INSTANCE.render(
                    g, previewX, previewY, previewW, previewH,
                    payload, snap.thicknessL, snap.thicknessM, snap.thicknessR);

            // --- Companion head (below the panel) ---
            final int gapBelow = 12; // space below the main panel
            final int headRectX = x; // match panel left
            final int headRectY = y + panelH + gapBelow; // sit right beneath the panel
            final int headRectW = panelW; // same width as panel
            // keep the head inside the screen
            final int availableH = event.getScreen().height - headRectY - 12;
            // The head fills what is left of the screen below the panel, up to 220 px, and is
            // skipped when less than 32 px remain.
            final int headRectH = Math.max(0, Math.min(220, availableH)); // allow up to 220px tall

            if (headRectH >= 32) {
                BlueprintCompanionHead.render(g, headRectX, headRectY, headRectW, headRectH);
            }
        } catch (Throwable t) {
            // Any failure while building or drawing is swallowed and logged at debug level, so the
            // overlay just stops partway for that frame instead of breaking the screen render.
            // Out-of-range layer indexes in majorityMaterialInBlock end up here too.
            Constants.LOG.debug("[WeaponCraft] BlueprintOverlay failed to render: {}", t.toString());
        }
    }

    /* ---------------- Background panel ---------------- */
    private static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        RenderSystem.enableBlend();
        // Draw the PNG at its intrinsic size
        int texW = 250; // intrinsic width of the PNG
        int texH = 400; // intrinsic height of the PNG
        // The texture is always blitted at 250×400 from (x, y). The w and h passed in do not
        // resize the background.
        g.blit(TEX_OVERLAY,
                x, y, 0f, 0f,
                texW, texH, texW, texH);
    }

    /* ---------------- Tiny UI helpers ---------------- */
    /** Draw a two-tone horizontal bar: left part for pctA, right part for (100-pctA). */
    private static void drawPairBar(GuiGraphics g, int x, int y, int w, int h,
            int pctA, int colorA, int colorB, int bg, int outline) {
        // background
        g.fill(x, y, x + w, y + h, bg);

        // left segment (pctA)
        int a = Math.max(0, Math.min(w, (w * pctA) / 100));
        // The split is clamped to 0..w first, so percentages outside 0..100 still draw inside the
        // bar.
        if (a > 0)
            g.fill(x, y, x + a, y + h, colorA);

        // right segment (100 - pctA)
        int bx0 = x + a, bw = w - a;
        if (bw > 0)
            g.fill(bx0, y, bx0 + bw, y + h, colorB);

        // 1px outline
        g.fill(x, y, x + w, y + 1, outline); // top
        g.fill(x, y + h - 1, x + w, y + h, outline); // bottom
        g.fill(x, y, x + 1, y + h, outline); // left
        g.fill(x + w - 1, y, x + w, y + h, outline); // right
    }

    /** Draw a string at (x,y) with a uniform scale factor. */
    private static void drawScaledString(GuiGraphics g, String text, int x, int y, int color, float scale) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = g.pose();
        // Push and pop keep the translate and scale from leaking into later drawing.
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(scale, scale, 1f);
        g.drawString(font, text, 0, 0, color, false);
        pose.popPose();
    }

    /** Pretty number: integer w/o decimal, otherwise 1 decimal place. */
    private static String fmt(float f) {
        // A value within 0.001 of a whole number prints without decimals. Example: 12.0004 prints
        // "12" and 12.4 prints "12.4".
        return Math.abs(f - Math.round(f)) < 1e-3
                ? Integer.toString(Math.round(f))
                : String.format(Locale.ROOT, "%.1f", f);
    }

    /* ================= Helpers ================= */
    /** Reflect out fine-grid state from the open screen. */
    private static BlueprintSnapshot snapshotFromScreen(BlueprintScreen s) throws Exception {
        // The fields are looked up once and reused for every later screen. getDeclaredField only
        // finds fields declared on that exact class, not inherited ones.
        if (fGRID_W == null) {
            fGRID_W = get(s.getClass(), "GRID_W");
            fGRID_H = get(s.getClass(), "GRID_H");
            fDetail = get(s.getClass(), "detailScale");
            fFineL = get(s.getClass(), "fineL");
            fFineM = get(s.getClass(), "fineM");
            fFineR = get(s.getClass(), "fineR");
            fAX = get(s.getClass(), "anchorXFine");
            fAY = get(s.getClass(), "anchorYFine");
            fCustomName = get(s.getClass(), "customName");
            fThickL = get(s.getClass(), "thicknessL");
            fThickM = get(s.getClass(), "thicknessM");
            fThickR = get(s.getClass(), "thicknessR");
        }
        // These casts unbox, so each field must hold a non-null value of the matching wrapper
        // type. The custom name may be null.
        int gridW = (Integer) fGRID_W.get(s);
        int gridH = (Integer) fGRID_H.get(s);
        int viewDs = (Integer) fDetail.get(s);
        byte[][] fL = (byte[][]) fFineL.get(s);
        byte[][] fM = (byte[][]) fFineM.get(s);
        byte[][] fR = (byte[][]) fFineR.get(s);
        int ax = (Integer) fAX.get(s), ay = (Integer) fAY.get(s);
        String custom = (String) fCustomName.get(s);
        float Tl = (Float) fThickL.get(s);
        float Tm = (Float) fThickM.get(s);
        float Tr = (Float) fThickR.get(s);
        // Only the middle layer is required. Without it there is nothing to preview, and the
        // overlay draws nothing.
        if (fM == null || fM.length == 0 || fM[0] == null) {
            return null;
        }
        return new BlueprintSnapshot(gridW, gridH, viewDs, fL, fM, fR, ax, ay, custom, Tl, Tm, Tr);
    }

    private record BlueprintSnapshot(int gridW, int gridH, int viewDetailScale,
            byte[][] fineL, byte[][] fineM, byte[][] fineR,
            int anchorXFine, int anchorYFine,
            String customName,
            float thicknessL, float thicknessM, float thicknessR) {
    }

    /** Build a fine-grid BitmapPayload and attach exact per-layer thickness. */
    private static BitmapPayload payloadFromSnapshotWithThickness(BlueprintSnapshot s) {
        // Infer the detail scale from the live array dimensions; fall back to the view detail scale.
        int inferredDsW = (s.fineM != null && s.fineM[0] != null && s.gridW > 0) ? Math.max(1, s.fineM[0].length / s.gridW) : Math.max(1, s.viewDetailScale);
        int inferredDsH = (s.fineM != null && s.gridH > 0) ? Math.max(1, s.fineM.length / s.gridH) : Math.max(1, s.viewDetailScale);
        // If width and height disagree, the screen's own detailScale is used, so fw and fh may
        // then differ from the real array sizes.
        int ds = (inferredDsW == inferredDsH) ? inferredDsW : Math.max(1, s.viewDetailScale);
        int fw = s.gridW * ds, fh = s.gridH * ds;

        CompoundTag bp = new CompoundTag();
        // "w" and "h" hold coarse dimensions, while the material rows are fine-sized (fw × fh).
        bp.putInt("w", s.gridW);
        bp.putInt("h", s.gridH);
        bp.putInt("detailScale", ds);
        // A negative anchor means no grip is chosen, and the key is omitted then. The overlay's
        // "Grip set" line uses the same test.
        if (s.anchorXFine >= 0) bp.putInt("ax", s.anchorXFine);
        if (s.anchorYFine >= 0) bp.putInt("ay", s.anchorYFine);

        bp.put("materialsL", writeRowsBytes(s.fineL, fw, fh));
        bp.put("materialsM", writeRowsBytes(s.fineM, fw, fh));
        bp.put("materialsR", writeRowsBytes(s.fineR, fw, fh));

        bp.putFloat("thicknessL", s.thicknessL);
        bp.putFloat("thicknessM", s.thicknessM);
        bp.putFloat("thicknessR", s.thicknessR);

        return BitmapPayload.fromNBT(bp);
    }

    private static ListTag writeRowsBytes(byte[][] grid, int fw, int fh) {
        ListTag rows = new ListTag();
        for (int y = 0; y < fh; y++) {
            CompoundTag row = new CompoundTag();
            byte[] arr = new byte[fw];
            // Each row is padded with zeros or cut to fw, and missing rows or layers become
            // all-zero rows. This keeps every layer exactly fw × fh, and 0 counts as no material.
            if (grid != null && y < grid.length && grid[y] != null) {
                System.arraycopy(grid[y], 0, arr, 0, Math.min(grid[y].length, fw));
            }
            row.put("r", new ByteArrayTag(arr));
            rows.add(row);
        }
        return rows;
    }

    private static Field get(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // ====== Micro-renderer for small inline segments (supports scale)
    private static final class Seg {
        final String t;
        final int c;

        Seg(String t, int c) {
            this.t = t;
            this.c = c;
        }
    }

    /** Draw multiple colored text segments on one line at uniform scale. */
    private static void drawScaledSegments(GuiGraphics g, int x, int y, float scale, Seg... segs) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(scale, scale, 1f);
        int cx = 0;
        for (Seg s : segs) {
            g.drawString(font, s.t, cx, 0, s.c, false);
            // Font width is in unscaled units, which matches cx because the pose is already
            // scaled.
            cx += font.width(s.t);
        }
        pose.popPose();
    }


    // ====== Display-only bonus projection for the preview
    private record DisplayBonus(float damage, float speed, float knockback, float crit, float durability) {
    }

    private static DisplayBonus computeDisplayBonus(BitmapPayload p,
            float tL, float tM, float tR) {
        // Coarse-cell counts per material (1=Iron,2=Gold,3=Diamond,4=Netherite). Fractional totals,
        // but we still get a majority material per coarse cell from fine coverage.
        int[] coarseEff = countEffectiveCoarseCellsByMaterial(p, tL, tM, tR);

        // Pull client-mirrored knobs
        float k = Math.max(0f, ClientConfigMirror.bonusDiminishK);
        // linearFrac is clamped to 0..1 and k to at least 0, so mirrored values out of range
        // cannot push the knee past the cap or flip the curve.
        float linearFrac = Math.max(0f, Math.min(1f, ClientConfigMirror.bonusLinearFrac));

        // Caps
        float capDamage = ClientConfigMirror.bonusCapDamage;
        float capSpeed = ClientConfigMirror.bonusCapSpeed;
        float capKnock = ClientConfigMirror.bonusCapKnockback;
        float capCrit = ClientConfigMirror.bonusCapCrit;
        float capDur = ClientConfigMirror.bonusCapDurability;

        // Per-cell bonuses
        float perDmg = ClientConfigMirror.bonusPerCellDamageNetherite;
        float perKnock = ClientConfigMirror.bonusPerCellKnockbackNetherite;
        float perSpd = ClientConfigMirror.bonusPerCellSpeedGold;
        float perCr = ClientConfigMirror.bonusPerCellCritDiamond;
        float perDur = ClientConfigMirror.bonusPerCellDurabilityIron;

        // Knees via linearFrac * cap / per
        float c0Dmg = kneeCells(linearFrac, capDamage, perDmg);
        float c0Kb = kneeCells(linearFrac, capKnock, perKnock);
        float c0Gold = kneeCells(linearFrac, capSpeed, perSpd);
        float c0Dia = kneeCells(linearFrac, capCrit, perCr);
        float c0Ir = kneeCells(linearFrac, capDur, perDur);

        // Use effective coarse-cell counts per material.
        int mN = coarseEff[4]; // Netherite → damage & knockback
        int mD = coarseEff[3]; // Diamond   → crit
        int mG = coarseEff[2]; // Gold      → speed
        int mI = coarseEff[1]; // Iron      → durability

        float dmgBonus = bonusPiecewise(mN, perDmg, capDamage, k, c0Dmg);
        float kbBonus = bonusPiecewise(mN, perKnock, capKnock, k, c0Kb);
        float spdBonus = bonusPiecewise(mG, perSpd, capSpeed, k, c0Gold);
        float crtBonus = bonusPiecewise(mD, perCr, capCrit, k, c0Dia);
        float durBonus = bonusPiecewise(mI, perDur, capDur, k, c0Ir);

        // The arguments follow the record's order (damage, speed, knockback, crit, durability),
        // not the order the bonuses were computed in.
        return new DisplayBonus(dmgBonus, spdBonus, kbBonus, crtBonus, durBonus);
    }

/**
 * Effective coarse-cells-by-material using fine coverage per layer.
 * Each coarse block adds its layer's thickness to the block's majority material;
 * the totals are then rounded to whole coarse cells.
 */
private static int[] countEffectiveCoarseCellsByMaterial(BitmapPayload p, float L, float M, float R) {
    // Thickness-weighted coarse-cell totals per material
    float[] eff = new float[5];
    final int ds = p.detailScale;
    java.util.function.BiConsumer<byte[][], Float> addLayer = (layer, t) -> {
        // A missing layer, or one with zero or negative thickness, contributes nothing.
        if (layer == null || t == null || t <= 0f) return;
        for (int cy = 0; cy < p.height; cy++) {
            for (int cx = 0; cx < p.width; cx++) {
                int mat = majorityMaterialInBlock(layer, cx * ds, cy * ds, ds);
                if (mat >= 1 && mat <= 4) {
                    // Each coarse block adds its layer's thickness, not 1, so thinner layers count
                    // for less.
                    eff[mat] += t;
                }
            }
        }
    };
    addLayer.accept(p.layerL, L);
    addLayer.accept(p.layerM, M);
    addLayer.accept(p.layerR, R);

    // Legacy fallback: no mapped layers, treat fineMaterials as if they were the middle layer
    if (p.layerL == null && p.layerM == null && p.layerR == null) {
        for (int cy = 0; cy < p.height; cy++) {
            for (int cx = 0; cx < p.width; cx++) {
                int mat = majorityMaterialInBlock(p.fineMaterials, cx * ds, cy * ds, ds);
                if (mat >= 1 && mat <= 4) {
                    eff[mat] += M;
                }
            }
        }
    }

    // Round to nearest coarse cell
    int[] out = new int[5];
    // Math.round rounds halves up. Example: three blocks at thickness 0.5 give 1.5, which becomes
    // 2 cells.
    for (int m = 1; m <= 4; m++) out[m] = Math.round(eff[m]);
    return out;
}

/** Majority material inside a coarse block on a specific fine layer. */
private static int majorityMaterialInBlock(byte[][] fine, int x0, int y0, int ds) {
    int[] counts = new int[5];
    for (int dy = 0; dy < ds; dy++) {
        for (int dx = 0; dx < ds; dx++) {
            // The mask reads the byte as unsigned, so only values 1..4 count as material. The
            // block must lie fully inside the layer or this indexing throws.
            int m = fine[y0 + dy][x0 + dx] & 0xFF;
            if (m >= 1 && m <= 4) counts[m]++;
        }
    }
    int best = 0, bestCount = 0;
    for (int m = 1; m <= 4; m++) {
        // The strict comparison makes ties go to the lower material number. Example: 2 iron and 2
        // gold cells give iron (1).
        if (counts[m] > bestCount) {
            bestCount = counts[m];
            best = m;
        }
    }
    return bestCount == 0 ? 0 : best; // 0 => no material
}

    /** Linear bonus up to the knee, then an exponential approach to the cap. */
    private static float bonusPiecewise(int totalCells, float perCell, float cap, float k, float c0Cells) {
        // No cells, or a non-positive per-cell value or cap, yields no bonus at all.
        if (totalCells <= 0 || perCell <= 0f || cap <= 0f)
            return 0f;

        final float c0 = Math.max(0f, c0Cells);
        final float b0 = perCell * Math.min(totalCells, c0);

                if (b0 >= cap)
                            return cap;

        // With k at or below zero there is no tail, so the bonus stays flat at its knee value
        // however many cells are added.
        if (totalCells <= c0 || k <= 0f)
            return Math.min(b0, cap);

        float remCap = cap - b0;
        if (remCap <= 0f)
            return cap;

        // The exponent grows with cells past the knee relative to the room left under the cap, and
        // the tail approaches remCap, so the total never passes cap. Example: cap 0.4,
        // perCell 0.05, knee 4, k 1, 6 cells gives b0 0.2, exponent 0.5 and tail about 0.079, so
        // the bonus is about 0.279.
        float tail = (float) (remCap * (1.0 - Math.exp(-(double) k * perCell * (totalCells - c0) / remCap)));
        float out = b0 + Math.min(tail, remCap);
        return out > cap ? cap : Math.max(out, 0f);
    }

    private static float kneeCells(float linearFrac, float cap, float perCell) {
        if (linearFrac <= 0f || cap <= 0f || perCell <= 0f)
            return 0f;
        // This is the cell count where the linear part reaches linearFrac of the cap. Example:
        // linearFrac 0.5, cap 0.4 and perCell 0.05 give a knee of 4 cells.
        return (linearFrac * cap) / perCell;
    }
}
