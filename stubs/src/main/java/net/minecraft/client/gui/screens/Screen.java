// Stand-in for Minecraft's Screen: holds widgets and routes mouse and keyboard input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    /** Set by the host: whether Shift is held. */
    public static volatile boolean shiftDown;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    /**
     * Reads the flag the host sets; Minecraft's hasShiftDown polls the window's Shift keys.
     */
    public static boolean hasShiftDown() { return shiftDown; }

    /** Called by Minecraft.setScreen: takes the GUI size and rebuilds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void resize(Minecraft minecraft, int width, int height) { init(minecraft, width, height); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
        dragging = false;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public boolean isPauseScreen() { return true; }

    public void onClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }

    // ---- drawing ----

    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xA0101010);
    }

    /** Draws the widgets in the order added, then the tooltip of the hovered one. */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft's Screen.render, no background is drawn here, so callers call
        // renderBackground themselves.
        for (AbstractWidget w : List.copyOf(widgets)) w.render(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : widgets) {
            if (w.visible && w.isHovered() && w.getTooltip() != null) {
                g.renderTooltip(font, w.getTooltip().getMessage(), mouseX, mouseY);
                break;
            }
        }
    }

    // ---- input ----

    /** The first widget that takes the click gets the focus; a click no widget takes clears it. */
    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(mx, my, button)) {
                setFocused(w);
                if (button == 0) dragging = true;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(mx, my, button);
        }
        return false;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (focused != null && dragging && button == 0) return focused.mouseDragged(mx, my, button, dx, dy);
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.isMouseOver(mx, my) && w.mouseScrolled(mx, my, dx, dy)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Always closes on Escape; Minecraft's Screen checks shouldCloseOnEsc first and also moves
        // focus with Tab.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }
}
