/*
 * Runs a client-side editor where the player paints a weapon blueprint on three stacked layers (L,
 * M, R), each stored as a byte grid at twice the coarse grid's resolution, picks one of four
 * materials, sets a per-layer thickness on a vertical slider and places a grip anchor on the
 * middle layer. layout() derives every pixel rectangle from the window size, and addControls() and
 * all hit tests read those fields, so layout must run first. Mouse events go first to the 3D
 * preview and companion head, then to the slider, tabs, palette and grid. Each frame packs the
 * layers and anchor into a BitmapPayload to show a material cost. Mint and Forge send the same
 * payload, as NBT plus name and thicknesses, in two different request types.
 */
package org.melvotix.weaponcraft.features.blueprint.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintCompanionHead;
import org.melvotix.weaponcraft.features.blueprint.client.preview.BlueprintPreviewRenderer;
import org.melvotix.weaponcraft.features.blueprint.client.ui.MaterialTooltip;
import org.melvotix.weaponcraft.features.blueprint.client.ui.TexturedButton;
import org.melvotix.weaponcraft.features.net.client.ClientConfigMirror;
import org.melvotix.weaponcraft.features.net.payload.RequestBlueprintItemPayload;
import org.melvotix.weaponcraft.features.net.payload.RequestForgeWeaponPayload;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

public class BlueprintScreen extends Screen {

    private static final ResourceLocation ICO_IRON       = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/ico_iron.png");
    private static final ResourceLocation ICO_GOLD       = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/ico_gold.png");
    private static final ResourceLocation ICO_DIAMOND    = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/ico_diamond.png");
    private static final ResourceLocation ICO_NETHERITE  = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/ico_netherite.png");

    private static final ResourceLocation TEX_BLUEPRINT_BG = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/blueprint_screen.png");
    private static final ResourceLocation TEX_BTN       = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/btn.png");
    private static final ResourceLocation TEX_BTN_HOVER = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/btn_hover.png");

    private static final ResourceLocation TILE_IRON      = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/tile_iron.png");
    private static final ResourceLocation TILE_GOLD      = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/tile_gold.png");
    private static final ResourceLocation TILE_DIAMOND   = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/tile_diamond.png");
    private static final ResourceLocation TILE_NETHERITE = ResourceLocation.fromNamespaceAndPath("weaponcraft", "textures/gui/tile_netherite.png");

    /**
     * Texture size passed to blit for the 16×16 material tiles, which are drawn into cells that
     * are usually a different size.
     */
    private static final int TILE_SRC_W = 16, TILE_SRC_H = 16;

    /**
     * Coarse grid size, at least 1 on each axis. Each fine array has GRID_H*INTERNAL_DS rows of
     * GRID_W*INTERNAL_DS bytes.
     */
    private final int GRID_W;
    private final int GRID_H;

    /**
     * Fine cells per coarse cell along each axis, so each coarse cell owns a 2×2 block of fine
     * bytes. detailScale switches the view between 1 and this value.
     */
    private static final int INTERNAL_DS = 2;
    private static final float DEFAULT_M_THICKNESS = 1.0f;
    private static final float DEFAULT_LR_THICKNESS = 0.5f;
    /**
     * Indices 1 to 4 map to palette icons, and anything else falls back to the iron icon.
     * tileForMaterial instead returns null for unknown ids.
     */
    private static ResourceLocation iconForMaterial(int matIndex) {
        return switch (matIndex) {
            case 1 -> ICO_IRON;
            case 2 -> ICO_GOLD;
            case 3 -> ICO_DIAMOND;
            case 4 -> ICO_NETHERITE;
            default -> ICO_IRON;
        };
    }
    /**
     * Per-layer thickness. The constructor clamps it to the config range, the slider edits it, and
     * Mint and Forge send all three values.
     */
    private float thicknessL = DEFAULT_LR_THICKNESS;
    private float thicknessM = DEFAULT_M_THICKNESS;
    private float thicknessR = DEFAULT_LR_THICKNESS;

    /**
     * Pixel bounds written by layout(). The right and bottom edges are exclusive in the hit tests.
     */
    private int panelLeft, panelTop, panelRight, panelBottom;
    private int gridLeft, gridTop, gridRight, gridBottom;
    private int cell; // size of one displayed grid cell in GUI px

    private AbstractButton mintBtn, forgeBtn, clearBtn, closeBtn;
    private EditBox customNameBox;
    /**
     * Holds the edit box text so Mint and Forge can read it and a rebuilt box after a resize can
     * start from it.
     */
    private String customName = "";

    /**
     * Row-major [y][x] material grids, one per layer. 0 is empty and 1 to 4 are the palette
     * materials.
     */
    private byte[][] fineL;
    private byte[][] fineM;
    private byte[][] fineR;

    /**
     * 0 = L, 1 = M, 2 = R. It picks which grid painting writes to, which thickness the slider
     * edits and which layer is drawn on top at full strength.
     */
    private int activeLayer = 1;

    /**
     * 1 shows coarse cells and INTERNAL_DS shows fine cells. It changes the cell size in layout()
     * and how mouse positions map to grid indices.
     */
    private int detailScale = 1;

    /**
     * Set when a left or right press lands in the grid and cleared on release. While either is
     * set, dragging keeps painting or erasing.
     */
    private boolean painting, erasing;

    /**
     * Grip anchor in fine coordinates, where -1 means unset. Only a middle click on layer M sets
     * it, and clearGrid resets it.
     */
    private int anchorXFine = -1, anchorYFine = -1;

    private static final int[] PALETTE_ARGB = new int[] {
            0x00000000,
            0xFFC0C7CF,
            0xFFF0C848,
            0xFF59F0EE,
            0xFF574B52
    };
    /**
     * Material id 1 to 4 that painting writes into the fine grid.
     */
    private int selectedMaterial = 1;

    private int palLeft, palTop, palSize, palGap;

    private int helpIconX, helpIconY;
    private final int helpIconSize = 12;

    private int tabsLeft, tabsTop, tabsWidth, tabsHeight;
    private int tabH, tabGap;

    private int thickSliderLeft, thickSliderTop, thickSliderWidth, thickSliderHeight;
    private boolean thickDragging = false;
    /**
     * Thumb height in px. updateThicknessFromMouse also trims half of it from each end of the
     * track so the thumb stays inside.
     */
    private static final int THUMB_H = 8;

    /**
     * Grid sizes are floored at 1 so the fine arrays have at least two rows and allocateFine can
     * read fineL[0]. The default thicknesses are then clamped against the configured min and the
     * per-layer max.
     */
    public BlueprintScreen(int gridW, int gridH) {
        super(Component.literal("Blueprint"));
        this.GRID_W = Math.max(1, gridW);
        this.GRID_H = Math.max(1, gridH);
        allocateFine();
        thicknessL = clamp(thicknessL, getMinThickness(), getMaxForLayer(0));
        thicknessM = clamp(thicknessM, getMinThickness(), getMaxForLayer(1));
        thicknessR = clamp(thicknessR, getMinThickness(), getMaxForLayer(2));
    }
    /**
     * Builds each layer as fh rows of fw bytes, and replaces an array only when it is missing or
     * has the wrong shape. Since GRID_W and GRID_H are final, this happens once. Example: a 16×8
     * grid gives 16 rows of 32 bytes. The length check runs before fineL[0] is read, so that index
     * exists.
     */
    private void allocateFine() {
        int fw = GRID_W * INTERNAL_DS;
        int fh = GRID_H * INTERNAL_DS;
        if (fineL == null || fineL.length != fh || fineL[0].length != fw) fineL = new byte[fh][fw];
        if (fineM == null || fineM.length != fh || fineM[0].length != fw) fineM = new byte[fh][fw];
        if (fineR == null || fineR.length != fh || fineR[0].length != fw) fineR = new byte[fh][fw];
    }
    /**
     * Any index other than 0 to 2 falls back to the middle layer.
     */
    private byte[][] fineFor(int layerIndex) {
        return switch (layerIndex) {
            case 0 -> fineL;
            case 1 -> fineM;
            case 2 -> fineR;
            default -> fineM;
        };
    }

    /**
     * layout() must come first because the button row and name box are positioned from the panel
     * fields it sets.
     */
    @Override
    protected void init() {
        layout();
        addControls();
    }
    /**
     * Once super.resize has updated width and height, the widgets are removed and rebuilt from a
     * fresh layout so the old set is not left behind. The name text carries over through
     * customName.
     */
    @Override
    public void resize(Minecraft mc, int w, int h) {
        super.resize(mc, w, h);
        clearWidgets();
        layout();
        addControls();
    }

    /**
     * The paper is 78% of the screen, at least 360×320, but shrunk to leave a 14 px margin.
     * Example: a 480×270 screen gives paperW = 374 and paperH = max(320, 210) = 320. That is too
     * tall, so it becomes 270 − 28 = 242, and availH = 242 − 20 − 22 − 34 − 28 = 138.
     */
    private void layout() {
        int outerPad = 14;
        int paperW = Math.max(360, (int)(width * 0.78f));
        int paperH = Math.max(320, (int)(height * 0.78f));
        if (paperW + outerPad*2 > width)  paperW = width - outerPad*2;
        if (paperH + outerPad*2 > height) paperH = height - outerPad*2;

        panelLeft   = (width  - paperW)/2;
        panelTop    = (height - paperH)/2;
        panelRight  = panelLeft + paperW;
        panelBottom = panelTop  + paperH;

        int titleBarH = 22;
        int buttonBarH = 34;
        int paletteH = 28; // reserved above grid
        int innerPad = 10;

        int availW = (panelRight - panelLeft) - innerPad*2;
        int availH = (panelBottom - panelTop) - innerPad*2 - titleBarH - buttonBarH - paletteH;

        int dispW = GRID_W * (detailScale == INTERNAL_DS ? INTERNAL_DS : 1);
        int dispH = GRID_H * (detailScale == INTERNAL_DS ? INTERNAL_DS : 1);
        // Continuing the example with a 16×8 coarse grid: availW = 354, so cellW = 22 and cellH =
        // 17, and cell = 17 after the cap of 20. The floor of 4 holds even if the grid then
        // outgrows the area.
        int cellW = Math.max(4, availW / dispW);
        int cellH = Math.max(4, availH / dispH);
        cell = Math.min(cellW, cellH);
        cell = Math.min(cell, 20);

        int gridWpx = cell * dispW;
        int gridHpx = cell * dispH;
        gridLeft = panelLeft + (panelRight - panelLeft - gridWpx)/2;
        // The grid is centred in the available height, then pushed down by half the palette strip
        // so it sits clear of the palette row.
        gridTop  = panelTop  + titleBarH + innerPad + (availH - gridHpx)/2 + paletteH/2;
        gridRight = gridLeft + gridWpx;
        gridBottom = gridTop + gridHpx;

        palSize = 18;
        palGap  = 6;
        // Four 18 px squares with 6 px gaps make a 90 px row, centred horizontally just under the
        // title bar.
        int totalW = palSize*4 + palGap*3;
        palLeft = panelLeft + (panelRight - panelLeft - totalW)/2;
        palTop  = panelTop + titleBarH + 4;

        helpIconX = panelLeft + 10;
        helpIconY = panelBottom - 10 - 18 - 8;

        tabsWidth = 32;
        tabH = 22;
        tabGap = 6;
        // Three 22 px tabs plus two 6 px gaps give 78 px. The tab column sits 12 px left of the
        // grid, centred on it vertically.
        tabsHeight = tabH*3 + tabGap*2;
        tabsLeft = gridLeft - tabsWidth - 12;
        tabsTop  = gridTop + ( (gridBottom-gridTop) - tabsHeight ) / 2;

        thickSliderWidth  = 10;
        thickSliderHeight = tabsHeight;
        int sliderGap = 8;
        // The slider takes the tabs' height and top, 8 px further left.
        thickSliderLeft   = tabsLeft - sliderGap - thickSliderWidth;
        thickSliderTop    = tabsTop;
    }

    /**
     * The four 75 px buttons with 8 px gaps make a 324 px row, centred, with its bottom 10 px
     * above the panel bottom. The name box sits 4 px above that row.
     */
    private void addControls() {
        int btnW = 75, btnH = 20;
        int gap = 8;
        int totalW = btnW*4 + gap*3;
        int y = panelBottom - 10 - btnH;
        int x = (panelLeft + panelRight - totalW)/2;

        int nameBoxH = 18;
        int nameBoxGap = 4;
        // totalW is the width of the button row (four 75 px buttons and three 8 px gaps), so the name
        // box lines up with it.
        int nameBoxW = Math.max(totalW, 220);
        // The box is centred on the panel and has the same width as the button row.
        int nameBoxX = panelLeft + (panelRight - panelLeft - nameBoxW)/2;
        int nameBoxY = y - nameBoxH - nameBoxGap;

        customNameBox = new EditBox(this.font, nameBoxX, nameBoxY, nameBoxW, nameBoxH, Component.literal("Custom name"));
        customNameBox.setMaxLength(25);
        customNameBox.setValue(customName);
        // Keeps customName in step with every edit, so the box is the only place the name is
        // typed.
        customNameBox.setResponder(s -> customName = s);
        addRenderableWidget(customNameBox);

        mintBtn  = addRenderableWidget(new TexturedButton(x, y, btnW, btnH, Component.literal("Mint"), b -> this.doMint(), TEX_BTN, TEX_BTN_HOVER, btnW, btnH));
        mintBtn.setTooltip(Tooltip.create(Component.literal("Request server to mint blueprint item")));
        x += btnW + gap;
        forgeBtn = addRenderableWidget(new TexturedButton(x, y, btnW, btnH, Component.literal("Forge"), b -> this.doForge(), TEX_BTN, TEX_BTN_HOVER, btnW, btnH));
        forgeBtn.setTooltip(Tooltip.create(Component.literal("Forge a Netherite-like weapon from this blueprint (test)")));
        x += btnW + gap;
        clearBtn = addRenderableWidget(new TexturedButton(x, y, btnW, btnH, Component.literal("Clear"), b -> this.clearGrid(), TEX_BTN, TEX_BTN_HOVER, btnW, btnH));
        clearBtn.setTooltip(Tooltip.create(Component.literal("Erase all painted pixels (all layers)")));
        x += btnW + gap;
        closeBtn = addRenderableWidget(new TexturedButton(x, y, btnW, btnH, Component.literal("Close"), b -> this.onClose(), TEX_BTN, TEX_BTN_HOVER, btnW, btnH));
    }

    /**
     * Returns null for 0 and for unknown ids, which draw callers treat as nothing to draw.
     */
    private static ResourceLocation tileForMaterial(int m) {
        return switch (m) {
            case 1 -> TILE_IRON;
            case 2 -> TILE_GOLD;
            case 3 -> TILE_DIAMOND;
            case 4 -> TILE_NETHERITE;
            default -> null;
        };
    }
    /**
     * Does nothing when tex is null, so empty cells can be passed straight from tileForMaterial.
     */
    private static void blitCellTile(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h) {
        if (tex == null) return;
        g.blit(tex, x, y, 0f, 0f, w, h, TILE_SRC_W, TILE_SRC_H);
    }

    /**
     * Packs all three fine layers and the anchor into a BitmapPayload, turns it into NBT, then
     * adds the name (empty rather than null) and the three thicknesses. It sends a blueprint item
     * request. Without a connection it does nothing. The tag keys are the same as in doForge.
     */
    private void doMint() {
        BitmapPayload payload = BitmapPayload.fromFineMaterials3(
                GRID_W, GRID_H, INTERNAL_DS, fineL, fineM, fineR, anchorXFine, anchorYFine
        );
        var conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            CompoundTag tag = payload.toNBT();
            tag.putString("CustomName", customName == null ? "" : customName);
            tag.putFloat("thicknessL", thicknessL);
            tag.putFloat("thicknessM", thicknessM);
            tag.putFloat("thicknessR", thicknessR);
            conn.send(new RequestBlueprintItemPayload(tag));
        }
    }

    /**
     * Builds the same tag as doMint, but sends it as a forge request.
     */
    private void doForge() {
        BitmapPayload payload = BitmapPayload.fromFineMaterials3(
                GRID_W, GRID_H, INTERNAL_DS, fineL, fineM, fineR, anchorXFine, anchorYFine
        );
        var conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            CompoundTag tag = payload.toNBT();
            tag.putString("CustomName", customName == null ? "" : customName);
            tag.putFloat("thicknessL", thicknessL);
            tag.putFloat("thicknessM", thicknessM);
            tag.putFloat("thicknessR", thicknessR);
            conn.send(new RequestForgeWeaponPayload(tag));
        }
    }

    /**
     * The sizes come from fineL alone, which works because allocateFine gives all three layers the
     * same shape. It also unsets the anchor. Thickness, material and active layer are left as they
     * are.
     */
    private void clearGrid() {
        for (int y = 0; y < fineL.length; y++) {
            for (int x = 0; x < fineL[0].length; x++) {
                fineL[y][x] = 0;
                fineM[y][x] = 0;
                fineR[y][x] = 0;
            }
        }
        anchorYFine = -1; anchorXFine = -1;
    }
    /**
     * Checks run in priority order: the 3D preview and companion head first, then the slider,
     * tabs, palette and grid.
     * Tabs and palette react to any mouse button.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (BlueprintPreviewRenderer.INSTANCE.mouseClicked(mx, my, button)) return true;
        if (BlueprintCompanionHead.mousePressed(mx, my, button, hasShiftDown())) return true;

        // Only the left button grabs the slider. The value jumps to the click position at once,
        // and the drag then continues from there.
        if (button == 0 && insideThicknessSlider(mx, my)) {
            thickDragging = true;
            updateThicknessFromMouse(my);
            return true;
        }
        // A click in the gap between tabs gets -1 and falls through to the later checks.
        if (insideTabs(mx, my)) {
            int sel = whichTab(mx, my);
            if (sel >= 0 && sel <= 2) {
                activeLayer = sel;
                return true;
            }
        }

        // The palette hit area includes the 2 px frame, but whichPalette only matches the inner
        // squares, so frame and gap clicks fall through.
        if (insidePalette(mx, my)) {
            int sel = whichPalette(mx, my);
            if (sel >= 1 && sel <= 4) {
                selectedMaterial = sel;
                return true;
            }
        }

        if (insideGrid(mx, my)) {
            // Left paints and right erases. Both flags are set here so mouseDragged keeps going
            // until release.
            if (button == 0 || button == 1) {
                painting = (button == 0);
                erasing  = (button == 1);
                paintAt(mx, my);
                return true;
            }
            // A middle click is consumed even off layer M, so it never reaches the default
            // handler.
            if (button == 2) {
                if (activeLayer == 1) setAnchorAt(mx, my);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (BlueprintPreviewRenderer.INSTANCE.mouseReleased(mx, my, button)) return true;
        if (BlueprintCompanionHead.mouseReleased(mx, my, button) != 0) return true;
        // Painting flags are cleared wherever the button comes up. The slider drag ends only on a
        // left release.
        if (button == 0 || button == 1) { painting = false; erasing = false; }
        if (button == 0) { thickDragging = false; }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (BlueprintPreviewRenderer.INSTANCE.mouseDragged(mx, my, button, dx, dy)) return true;
        if (BlueprintCompanionHead.mouseDragged(mx, my, button, dx, dy, hasShiftDown())) return true;
        // An active slider drag comes before painting. Painting stops writing while the pointer is
        // outside the grid, but the flags stay set, so it resumes on re-entry.
        if (thickDragging) { updateThicknessFromMouse(my); return true; }
        if ((painting || erasing) && insideGrid(mx, my)) { paintAt(mx, my); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Scrolling up over the grid switches to the fine view and scrolling down to the coarse view.
     * It returns false if the view was already at that scale. Over the slider, each scroll unit
     * moves by 1% of the active layer's range. For a range of 0.5 to 1.5 that is a step of 0.01,
     * and setThicknessForActive clamps the result.
     */
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (BlueprintPreviewRenderer.INSTANCE.mouseScrolled(mx, my, dx, dy)) return true;
        if (insideGrid(mx, my) && dy != 0) {
            int prev = detailScale;
            detailScale = (dy > 0) ? INTERNAL_DS : 1;
            if (detailScale != prev) { layout(); return true; }
            return false;
        }
        if (insideThicknessSlider(mx, my) && dy != 0) {
            float step = 0.01f * (getMaxForLayer(activeLayer) - getMinThickness());
            setThicknessForActive(getThicknessForActive() + (float)dy * step);
            return true;
        }
        return false;
    }

    /**
     * Half-open bounds, so a point on gridRight or gridBottom is outside and paintAt never gets an
     * index one past the end.
     */
    private boolean insideGrid(double mx, double my) {
        return mx >= gridLeft && mx < gridRight && my >= gridTop && my < gridBottom;
    }
    private boolean insideTabs(double mx, double my) {
        return mx >= tabsLeft && mx < tabsLeft + tabsWidth && my >= tabsTop && my < tabsTop + tabsHeight;
    }
    private boolean insideThicknessSlider(double mx, double my) {
        return mx >= thickSliderLeft && mx < thickSliderLeft + thickSliderWidth &&
                my >= thickSliderTop  && my < thickSliderTop  + thickSliderHeight;
    }

    /**
     * Matches a tab's own 22 px band only, so the gaps between tabs return -1.
     */
    private int whichTab(double mx, double my) {
        for (int i = 0; i < 3; i++) {
            int ty = tabsTop + i * (tabH + tabGap);
            if (my >= ty && my < ty + tabH && mx >= tabsLeft && mx < tabsLeft + tabsWidth) return i;
        }
        return -1;
    }
    /**
     * In the fine view the mouse cell indexes the fine grid directly. In the coarse view the whole
     * 2×2 block is filled. Example: cell 17 and an offset of 40 px give coarse column 2, which
     * fills fine columns 4 and 5. Erasing writes 0 because painting is false then. The int cast
     * truncates toward zero, which is why the bounds check still matters.
     */
    private void paintAt(double mx, double my) {
        byte[][] fine = fineFor(activeLayer);
        if (detailScale == INTERNAL_DS) {
            int fx = (int)((mx - gridLeft) / cell);
            int fy = (int)((my - gridTop) / cell);
            if (fx < 0 || fy < 0 || fx >= GRID_W*INTERNAL_DS || fy >= GRID_H*INTERNAL_DS) return;
            fine[fy][fx] = (byte)(painting ? selectedMaterial : 0);
        } else {
            int cx = (int)((mx - gridLeft) / cell);
            int cy = (int)((my - gridTop) / cell);
            if (cx < 0 || cy < 0 || cx >= GRID_W || cy >= GRID_H) return;
            int x0 = cx*INTERNAL_DS, y0 = cy*INTERNAL_DS;
            byte val = (byte)(painting ? selectedMaterial : 0);
            for (int dy=0; dy<INTERNAL_DS; dy++)
                for (int dx=0; dx<INTERNAL_DS; dx++)
                    fine[y0+dy][x0+dx] = val;
        }
    }
    /**
     * Finds the coarse cell under the mouse, clamps x to [2, GRID_W−2] and y to [1, GRID_H−2], and
     * stores the fine index *2+1. Math.max keeps each lower bound usable on small grids. Example:
     * GRID_W 16 and a click at coarse x 0 gives 2, so anchorXFine = 5. drawGrid divides by 2 to
     * get back to coarse 2.
     */
    private void setAnchorAt(double mx, double my) {
        int axCoarse, ayCoarse;
        if (detailScale == INTERNAL_DS) {
            int fx = (int)((mx - gridLeft) / cell);
            int fy = (int)((my - gridTop) / cell);
            if (fx < 0 || fy < 0 || fx >= GRID_W*INTERNAL_DS || fy >= GRID_H*INTERNAL_DS) return;
            axCoarse = fx / INTERNAL_DS;
            ayCoarse = fy / INTERNAL_DS;
        } else {
            int cx = (int)((mx - gridLeft) / cell);
            int cy = (int)((my - gridTop) / cell);
            if (cx < 0 || cy < 0 || cx >= GRID_W || cy >= GRID_H) return;
            axCoarse = cx;
            ayCoarse = cy;
        }

        int clampedAx = clamp(axCoarse, 2, Math.max(2, GRID_W - 2));
        int clampedAy = clamp(ayCoarse, 1, Math.max(1, GRID_H - 2));
        anchorXFine = clampedAx * INTERNAL_DS + 1;
        anchorYFine = clampedAy * INTERNAL_DS + 1;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order sets the layering: paper, help icon, palette, slider, tabs, grid and cost
        // line, then the tooltips, and finally the widgets via super.render.
        this.renderBackground(g, mouseX, mouseY, partialTick);
        drawPaperPanel(g);
        drawHelpIcon(g, mouseX, mouseY);

        drawPalette(g);
        drawThicknessSlider(g, mouseX, mouseY);
        drawTabs(g);
        drawGrid(g);
        // The cost line is rebuilt from a fresh payload every frame. Any exception while building
        // it skips only the cost line, not the rest of the frame.
        try {
            BitmapPayload preview = BitmapPayload.fromFineMaterials3(
                    GRID_W, GRID_H, INTERNAL_DS, fineL, fineM, fineR, anchorXFine, anchorYFine
            );

            String costLine = buildCostLine(preview);

            int costX = panelLeft + (panelRight - panelLeft)/2;
            // The cost line goes 18 px above the grid, in the strip that layout reserved between
            // the palette and the grid.
            int costY = gridTop - 18;
            g.drawCenteredString(this.font, costLine, costX, costY, 0xFFD7F1FF);
        } catch (Throwable ignored) {  }

        if (insidePalette(mouseX, mouseY)) {
            int idx = whichPalette(mouseX, mouseY);
            if (idx >= 1 && idx <= 4) {
                List<Component> lines = MaterialTooltip.make(idx);
                g.renderComponentTooltip(this.font, lines, mouseX, mouseY);
            }
        }
        if (insideTabs(mouseX, mouseY)) {
            int t = whichTab(mouseX, mouseY);
            if (t >= 0) {
                String name = (t == 0 ? "Left" : (t == 1 ? "Middle (Grip only)" : "Right"));
                g.renderTooltip(this.font, Component.literal(name), mouseX, mouseY);
            }
        }
        // The tooltip shows the active layer's value and its allowed range. The range depends on
        // the layer because each layer has its own max.
        if (insideThicknessSlider(mouseX, mouseY)) {
            float v = getThicknessForActive();
            float mn = getMinThickness();
            float mx = getMaxForLayer(activeLayer);
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal("Thickness"));
            tip.add(Component.literal(String.format(Locale.ROOT, "Value: %.2fx", v)));
            tip.add(Component.literal(String.format(Locale.ROOT, "Range: %.2f–%.2f", mn, mx)));
            g.renderComponentTooltip(this.font, tip, mouseX, mouseY);
        }

        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Counts fine cells per material across the payload's layers, then weights each fine cell by
     * 1/ds² so a full coarse cell counts as one unit. It multiplies by the configured weight and
     * cost multiplier and rounds up. Example at ds 2: 6 iron fine cells give 1.5 units, and with
     * weight 1 and multiplier 1 that is 2 Iron Ingots. Ids outside 1 to 4 are ignored. Zero-cost
     * materials are left out, and if none remain the line shows a dash.
     */
    private String buildCostLine(BitmapPayload p) {

        final float perFine = (p.detailScale <= 1) ? 1.0f : 1.0f / (p.detailScale * p.detailScale);
        int fh = p.height * p.detailScale;
        int fw = p.width  * p.detailScale;

        int[] fineCounts = new int[5];
        for (int y = 0; y < fh; y++) {
            byte[] row = p.fineMaterials[y];
            for (int x = 0; x < fw; x++) {
                int m = row[x] & 0xFF;
                if (m >= 1 && m <= 4) fineCounts[m]++;
            }
        }

        float[] weights = new float[] {
                0f,
                ClientConfigMirror.weightIron,
                ClientConfigMirror.weightGold,
                ClientConfigMirror.weightDiamond,
                ClientConfigMirror.weightNetherite
        };

        int ironCost      = roundUp(fineCounts[1] * perFine * weights[1] * ClientConfigMirror.getCostMul(1));
        int goldCost      = roundUp(fineCounts[2] * perFine * weights[2] * ClientConfigMirror.getCostMul(2));
        int diamondCost   = roundUp(fineCounts[3] * perFine * weights[3] * ClientConfigMirror.getCostMul(3));
        int netheriteCost = roundUp(fineCounts[4] * perFine * weights[4] * ClientConfigMirror.getCostMul(4));

        List<String> parts = new ArrayList<>(4);
        if (ironCost > 0)      parts.add(ironCost + " Iron Ingot" + (ironCost == 1 ? "" : "s"));
        if (goldCost > 0)      parts.add(goldCost + " Gold Ingot" + (goldCost == 1 ? "" : "s"));
        if (diamondCost > 0)   parts.add(diamondCost + " Diamond" + (diamondCost == 1 ? "" : "s"));
        if (netheriteCost > 0) parts.add(netheriteCost + " Netherite Ingot" + (netheriteCost == 1 ? "" : "s"));

        if (parts.isEmpty()) return "Cost: —";
        return "Cost: " + String.join(", ", parts);
    }
    /**
     * Ceiling for positive values and 0 for zero or negative ones. Example: 1.5 becomes 2, and 3.0
     * stays 3.
     */
    private static int roundUp(float v) {
        if (v <= 0f) return 0;
        int i = (int) v;
        return (v == i) ? i : i + 1;
    }

    /**
     * This blit overload scales the whole 1000×550 region of the background onto the panel
     * rectangle, whatever its size. Blending is switched on first.
     */
    private void drawPaperPanel(GuiGraphics g) {

        RenderSystem.enableBlend();

        int texW = 1000, texH = 550;

        g.blit(TEX_BLUEPRINT_BG,
                panelLeft,
                panelTop,
                panelRight - panelLeft, panelBottom - panelTop,
                0f, 0f,
                texW, texH,
                texW, texH);
    }

    /**
     * Draws a 12 px filled square with a 1 px outline and a centred "?". While hovered it shows a
     * tooltip listing the mouse controls.
     */
    private void drawHelpIcon(GuiGraphics g, int mouseX, int mouseY) {

        int x = helpIconX, y = helpIconY, s = helpIconSize;

        g.fill(x, y, x+s, y+s, 0xCC_0B2E53);
        int outline = 0xFFFFD23A;
        g.fill(x, y, x+s, y+1, outline);
        g.fill(x, y+s-1, x+s, y+s, outline);
        g.fill(x, y, x+1, y+s, outline);
        g.fill(x+s-1, y, x+s, y+s, outline);
        String q = "?";
        int qx = x + (s - this.font.width(q))/2;
        int qy = y + (s - this.font.lineHeight)/2;
        g.drawString(this.font, q, qx, qy, 0xFFFFFFFF);

        boolean hover = (mouseX >= x && mouseX < x+s && mouseY >= y && mouseY < y+s);
            if (hover) {
                List<Component> tips = List.of(
                        Component.literal("LMB: draw"),
                        Component.literal("RMB: erase"),
                        Component.literal("MMB: set grip (Middle layer only)"),
                        Component.literal("Scroll: zoom"),
                        Component.literal("Tip: click a palette square to pick a material")
                );
                g.renderComponentTooltip(this.font, tips, mouseX, mouseY);
            }
    }
    /**
     * Each tab gets a translucent backing, a 2 px inset fill whose colour marks the active layer,
     * and a 2 px outline when active, with its letter centred.
     */
    private void drawTabs(GuiGraphics g) {

        String[] labels = new String[] { "L", "M", "R" };
        for (int i = 0; i < 3; i++) {
            int x0 = tabsLeft;
            int y0 = tabsTop + i * (tabH + tabGap);
            int x1 = x0 + tabsWidth;
            int y1 = y0 + tabH;
            int bg = (i == activeLayer) ? 0xFF_1B5C99 : 0xFF_0B2E53;
            g.fill(x0, y0, x1, y1, 0x55_222A36);
            g.fill(x0+2, y0+2, x1-2, y1-2, bg);
            if (i == activeLayer) {
                int sel = 0xFFFFD23A;
                int t = 2;
                g.fill(x0, y0, x1, y0 + t, sel);
                g.fill(x0, y1 - t, x1, y1, sel);
                g.fill(x0, y0, x0 + t, y1, sel);
                g.fill(x1 - t, y0, x1, y1, sel);
            }
            String lab = labels[i];
            int lw = this.font.width(lab);
            int lh = this.font.lineHeight;
            int cx = x0 + (tabsWidth - lw)/2;
            int cy = y0 + (tabH - lh)/2;
            g.drawString(this.font, lab, cx, cy, 0xFFFFFFFF);
        }
    }
    /**
     * Each square has a 2 px translucent frame. The selected material also gets a 2 px outline
     * drawn over that frame. The icon is drawn with an 8×8 texture size.
     */
    private void drawPalette(GuiGraphics g) {

        int iconW = 8, iconH = 8;
        for (int i = 1; i <= 4; i++) {
            int x = palLeft + (i-1)*(palSize + palGap);
            int y = palTop;
            g.fill(x - 2, y - 2, x + palSize + 2, y + palSize + 2, 0x55_222A36);
            g.fill(x, y, x + palSize, y + palSize, 0xFF_0B2E53);
            var ico = iconForMaterial(i);
            g.blit(ico, x, y, 0f, 0f, palSize, palSize, iconW, iconH);
            if (i == selectedMaterial) {
                int sel = 0xFFFFD23A;
                int t = 2;
                g.fill(x - 2, y - 2, x + palSize + 2, y - 2 + t, sel);
                g.fill(x - 2, y + palSize + 2 - t, x + palSize + 2, y + palSize + 2, sel);
                g.fill(x - 2, y - 2, x - 2 + t, y + palSize + 2, sel);
                g.fill(x + palSize + 2 - t, y - 2, x + palSize + 2, y + palSize + 2, sel);
            }
        }
    }

    /**
     * Covers the whole row plus the 2 px frame: 90 + 4 px wide and 18 + 4 px high.
     */
    private boolean insidePalette(double mx, double my) {
        int w = palSize*4 + palGap*3;
        return mx >= palLeft-2 && mx < palLeft-2 + w + 4 && my >= palTop-2 && my < palTop-2 + palSize + 4;
    }
    private int whichPalette(double mx, double my) {
        for (int i = 1; i <= 4; i++) {
            int x = palLeft + (i-1)*(palSize + palGap);
            int y = palTop;
            if (mx >= x && mx < x + palSize && my >= y && my < y + palSize) return i;
        }
        return -1;
    }
    /**
     * Layers are drawn in an order that puts the active one last. Example: with activeLayer 0,
     * order {0,1,2} swaps to {2,1,0}. Inactive layers are darkened by a black veil with alpha
     * (int)(0.45 × 255) = 114. Tiles are inset 1 px on each side so the grid lines show, and cells
     * 2 px or smaller draw no tile.
     */
    private void drawGrid(GuiGraphics g) {
        RenderSystem.enableBlend();

        int[] order = new int[] { 0, 1, 2 };

        // draw the active layer last so it sits on top
        if (order[2] != activeLayer) {
            for (int i=0; i<3; i++) {
                if (order[i] == activeLayer) {
                    order[i] = order[2];
                    order[2] = activeLayer;
                    break;
                }
            }
        }

        if (detailScale == INTERNAL_DS) {

            int fw = GRID_W*INTERNAL_DS, fh = GRID_H*INTERNAL_DS;
            for (int oi = 0; oi < 3; oi++) {
                int layer = order[oi];
                byte[][] fine = fineFor(layer);
                boolean isActive = (layer == activeLayer);
                float alphaMul = isActive ? 1.0f : 0.45f;

                for (int y = 0; y < fh; y++) {
                    for (int x = 0; x < fw; x++) {
                        int cx = gridLeft + x*cell;
                        int cy = gridTop  + y*cell;
                        int m = fine[y][x] & 0xFF;

                        if (m == 0) continue;

                        int ix0 = cx + 1, iy0 = cy + 1;
                        int iw = Math.max(0, cell - 2), ih = Math.max(0, cell - 2);

                        ResourceLocation tex = tileForMaterial(m);
                        if (tex != null && iw > 0 && ih > 0) {

                            g.blit(tex, ix0, iy0, 0f, 0f, iw, ih, TILE_SRC_W, TILE_SRC_H);
                        }

                        if (!isActive && alphaMul < 1.0f && iw > 0 && ih > 0) {
                            int veilA = ((int)(alphaMul * 255f)) << 24;
                            g.fill(ix0, iy0, ix0 + iw, iy0 + ih, veilA);
                        }
                    }
                }
            }

            // Lines are drawn after all layers so they stay visible. There are fw+1 vertical and
            // fh+1 horizontal lines, including both outer edges.
            int line = 0x44_1A6AA3;
            for (int x = 0; x <= fw; x++) { int px = gridLeft + x*cell; g.fill(px, gridTop, px+1, gridBottom, line); }
            for (int y = 0; y <= fh; y++) { int py = gridTop  + y*cell; g.fill(gridLeft, py, gridRight, py+1, line); }

        } else {

            int cw = GRID_W, ch = GRID_H;
            for (int oi = 0; oi < 3; oi++) {
                int layer = order[oi];
                boolean isActive = (layer == activeLayer);
                float alphaMul = isActive ? 1.0f : 0.45f;

                for (int cy = 0; cy < ch; cy++) {
                    for (int cx = 0; cx < cw; cx++) {
                        int px = gridLeft + cx*cell;
                        int py = gridTop  + cy*cell;
                        // The coarse view shows the majority material of each 2×2 block instead of
                        // the fine detail.
                        int m = coarseMaterialAt(layer, cx, cy);
                        if (m == 0) continue;

                        int ix0 = px + 1, iy0 = py + 1;
                        int iw = Math.max(0, cell - 2), ih = Math.max(0, cell - 2);

                        ResourceLocation tex = tileForMaterial(m);
                        if (tex != null && iw > 0 && ih > 0) {
                            g.blit(tex, ix0, iy0, 0f, 0f, iw, ih, TILE_SRC_W, TILE_SRC_H);
                        }

                        if (!isActive && alphaMul < 1.0f && iw > 0 && ih > 0) {
                            int veilA = ((int)(alphaMul * 255f)) << 24;
                            g.fill(ix0, iy0, ix0 + iw, iy0 + ih, veilA);
                        }
                    }
                }
            }

            int line = 0x44_1A6AA3;
            for (int x = 0; x <= cw; x++) { int px = gridLeft + x*cell; g.fill(px, gridTop, px+1, gridBottom, line); }
            for (int y = 0; y <= ch; y++) { int py = gridTop  + y*cell; g.fill(gridLeft, py, gridRight, py+1, line); }
        }

        // Outlines the coarse block from x−2 to x+1 and y−1 to y+1 around the anchor, clamped to
        // the grid, and scales it up in the fine view. Example: anchor (5, 3) gives coarse (2, 1),
        // so the box covers columns 0 to 3 and rows 0 to 2.
        if (anchorXFine >= 0 && anchorYFine >= 0) {
            int axCoarse = anchorXFine / INTERNAL_DS, ayCoarse = anchorYFine / INTERNAL_DS;
            int minXc = clamp(axCoarse - 2, 0, GRID_W-1), maxXc = clamp(axCoarse + 1, 0, GRID_W-1);
            int minYc = clamp(ayCoarse - 1, 0, GRID_H-1), maxYc = clamp(ayCoarse + 1, 0, GRID_H-1);
            if (minXc <= maxXc && minYc <= maxYc) {
                int c = 0xFFFFD23A;
                int dsDisp = (detailScale == INTERNAL_DS) ? INTERNAL_DS : 1;
                int x0 = gridLeft + minXc*dsDisp*cell;
                int x1 = gridLeft + (maxXc+1)*dsDisp*cell;
                int y0 = gridTop  + minYc*dsDisp*cell;
                int y1 = gridTop  + (maxYc+1)*dsDisp*cell;
                int t = 2;
                g.fill(x0, y0, x1, y0 + t, c);
                g.fill(x0, y1 - t, x1, y1, c);
                g.fill(x0, y0, x0 + t, y1, c);
                g.fill(x1 - t, y0, x1, y1, c);
            }
        }
    }
    /**
     * frac places the value between the active layer's min and max, and is 0 when the range is
     * empty. The fill rises from the bottom by frac of the height, and the thumb is centred on the
     * same spot but clamped to stay inside. Example: a 78 px slider at frac 0.5 fills about 38 px.
     * The label is centred over the slider's width, so it spills out to both sides.
     */
    private void drawThicknessSlider(GuiGraphics g, int mouseX, int mouseY) {
        int x0 = thickSliderLeft, y0 = thickSliderTop;
        int x1 = x0 + thickSliderWidth, y1 = y0 + thickSliderHeight;

        g.fill(x0-2, y0-2, x1+2, y1+2, 0x55_222A36);
        g.fill(x0, y0, x1, y1, 0xFF_0B2E53);

        float min = getMinThickness();
        float max = getMaxForLayer(activeLayer);
        float v = getThicknessForActive();
        float frac = (max > min) ? ((v - min) / (max - min)) : 0f;
        frac = clamp(frac, 0f, 1f);

        int filledTop = (int)(y1 - frac*(thickSliderHeight-2));
        g.fill(x0+1, filledTop, x1-1, y1-1, 0xFF_1B5C99);

        int thumbCenterY = (int)(y1 - frac*(thickSliderHeight-1));
        int thY0 = clamp(thumbCenterY - THUMB_H/2, y0+1, y1-1-THUMB_H);
        int thY1 = thY0 + THUMB_H;
        g.fill(x0+1, thY0, x1-1, thY1, 0xFFFFD23A);

        String lab = switch (activeLayer) { case 0 -> "L"; case 1 -> "M"; default -> "R"; };
        String val = String.format(Locale.ROOT, "%s  %.2fx", lab, v);
        int rw = this.font.width(val);
        int rx = x0 + (thickSliderWidth - rw)/2;
        int ry = y0 - (this.font.lineHeight + 1);
        g.drawString(this.font, val, rx, ry, 0xFFFFFFFF);

        if (insideThicknessSlider(mouseX, mouseY) || thickDragging) {
            int sel = 0xFFFFD23A;
            g.fill(x0, y0, x1, y0+1, sel);
            g.fill(x0, y1-1, x1, y1, sel);
            g.fill(x0, y0, x0+1, y1, sel);
            g.fill(x1-1, y0, x1, y1, sel);
        }
    }
    /**
     * Takes a majority vote over the 2×2 fine block. The strict > means a tie goes to the lower
     * id. Example: {2,2,3,0} gives 2, {1,3,0,0} gives 1, and an all-empty block gives 0. Ids above
     * 4 are not counted.
     */
    private int coarseMaterialAt(int layer, int cx, int cy) {
        byte[][] fine = fineFor(layer);

        int x0 = cx * INTERNAL_DS;
        int y0 = cy * INTERNAL_DS;
        int[] counts = new int[5]; // 0..4 material ids
        for (int dy = 0; dy < INTERNAL_DS; dy++) {
            for (int dx = 0; dx < INTERNAL_DS; dx++) {
                int m = fine[y0 + dy][x0 + dx] & 0xFF;
                if (m >= 0 && m < counts.length) counts[m]++;
            }
        }

        int best = 0;
        int bestCount = 0;
        for (int m = 1; m <= 4; m++) {
            if (counts[m] > bestCount) { bestCount = counts[m]; best = m; }
        }

        if (bestCount == 0) return 0;
        return best;
    }
    private float getThicknessForActive() {
        return switch (activeLayer) {
            case 0 -> thicknessL;
            case 1 -> thicknessM;
            case 2 -> thicknessR;
            default -> thicknessM;
        };
    }
    /**
     * The value is clamped to the active layer's range before it is stored. An active layer
     * outside 0 to 2 stores nothing.
     */
    private void setThicknessForActive(float v) {
        float min = getMinThickness();
        float max = getMaxForLayer(activeLayer);
        v = clamp(v, min, max);
        switch (activeLayer) {
            case 0 -> thicknessL = v;
            case 1 -> thicknessM = v;
            case 2 -> thicknessR = v;
        }
    }
    /**
     * Maps the mouse y onto a track shortened by half a thumb at each end, where the top gives max
     * and the bottom gives min. Example: top 100 and height 78 give a track from 105 to 173, so y
     * 139 gives t = 1 − 34/68 = 0.5. The value is rounded to two decimals and clamped again when
     * stored. An empty or inverted range just sets min.
     */
    private void updateThicknessFromMouse(double my) {
        float min = getMinThickness();
        float max = getMaxForLayer(activeLayer);
        if (max <= min) { setThicknessForActive(min); return; }

        float trackTop    = thickSliderTop + 1 + THUMB_H/2.0f;
        float trackBot    = thickSliderTop + thickSliderHeight - 1 - THUMB_H/2.0f;
        float clampedY    = clamp((int)my, (int)trackTop, (int)trackBot);
        float t           = 1.0f - (clampedY - trackTop) / Math.max(1, (trackBot - trackTop)); // bottom→0, top→1
        float v           = min + t * (max - min);

        v = Math.round(v * 100f) / 100f;
        setThicknessForActive(v);
    }

    private static float clamp(float v, float min, float max) { return v < min ? min : (v > max ? max : v); }
    private static int   clamp(int   v, int   min, int   max) { return v < min ? min : (v > max ? max : v); }
    /**
     * Scales only the alpha byte by mul and keeps the RGB bits. Example: alpha 0xFF at 0.45
     * becomes 114.
     */
    private static int applyAlpha(int argb, float mul) {
        int a = (int)(((argb >>> 24) & 0xFF) * mul);
        return (argb & 0x00FFFFFF) | ((a & 0xFF) << 24);
    }

    /**
     * All layers share one configured minimum, and getMaxForLayer gives each layer its own max. An
     * unknown index gets the middle layer's max.
     */
    private static float getMinThickness() {
        return ClientConfigMirror.minCellThickness;
    }
    private static float getMaxForLayer(int idx) {
        return switch (idx) {
            case 0 -> ClientConfigMirror.maxCellThicknessL;
            case 1 -> ClientConfigMirror.maxCellThicknessM;
            case 2 -> ClientConfigMirror.maxCellThicknessR;
            default -> ClientConfigMirror.maxCellThicknessM;
        };
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
