package org.melvotix.weaponcraft.features.blueprint.client.ui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Simple vertical slider.
 * - Draws a track rectangle and a handle at the current value position.
 * - Supports mouse click to set value, drag to change, and scroll wheel nudge.
 * - Reports float values in [min, max]. You can change bounds dynamically.
 */
public class VerticalSliderWidget extends AbstractWidget {

    private float min;
    private float max;
    private float value;

    /** Formats the value label shown on the handle (optional). */
    private final Function<Float, Component> valueFormatter;

    /** True while the handle is being dragged. */
    private boolean dragging = false;

    public VerticalSliderWidget(int x, int y, int width, int height,
                                float min, float max, float initial,
                                Function<Float, Component> valueFormatter) {
        super(x, y, width, height, Component.empty());
        this.min = min;
        this.max = max;
        this.value = clamp(initial, min, max);
        this.valueFormatter = Objects.requireNonNullElseGet(valueFormatter,
                () -> v -> Component.literal(String.format(Locale.ROOT, "%.2f", v)));
    }

    public float getValue() { return value; }

    public float getMin() { return min; }

    public float getMax() { return max; }

    /** Update the allowed range; value is clamped to new bounds. */
    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        this.value = clamp(this.value, min, max);
    }

    public void setValue(float v) {
        this.value = clamp(v, min, max);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int railX0 = getX() + width / 2 - 2;
        int railX1 = railX0 + 4;
        int railY0 = getY();
        int railY1 = getY() + height;

        // Background “shadow” rail
        g.fill(railX0 - 4, railY0, railX1 + 4, railY1, 0x55000000);
        // Main rail
        g.fill(railX0, railY0, railX1, railY1, 0xFF222A36);

        // Compute handle position
        float t = (max <= min) ? 0f : (value - min) / (max - min);
        // When max <= min, t is forced to 0, so the knob sits at the bottom instead of dividing by
        // zero.
        t = clamp01(t);
        int knobH = 10;
        int knobW = width;
        // The knob travels height minus its own height so it stays inside the widget, e.g. height
        // 100 puts its top at 90 for min and 0 for max.
        int trackH = height - knobH;
        int knobY = railY0 + (int)((1.0f - t) * trackH); // bottom=min, top=max

        // Draw knob
        g.fill(getX(), knobY, getX() + knobW, knobY + knobH, isFocused() || isHovered() ? 0xFF1B5C99 : 0xFF0B2E53);
        // thin border
        int sel = 0xFFFFD23A;
        g.fill(getX(), knobY, getX() + knobW, knobY + 1, sel);
        g.fill(getX(), knobY + knobH - 1, getX() + knobW, knobY + knobH, sel);
        g.fill(getX(), knobY, getX() + 1, knobY + knobH, sel);
        g.fill(getX() + knobW - 1, knobY, getX() + knobW, knobY + knobH, sel);

        // Label text (centered over knob)
        Component label = valueFormatter.apply(value);
        int lw = Minecraft.getInstance().font.width(label.getString());
        int lh = Minecraft.getInstance().font.lineHeight;
        // Centred on the knob; a label wider than the knob spills past both edges.
        int cx = getX() + (knobW - lw) / 2;
        int cy = knobY + (knobH - lh) / 2;
        g.drawString(Minecraft.getInstance().font, label, cx, cy, 0xFFFFFFFF);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A click both starts the drag and jumps the value to the pointer.
        dragging = true;
        updateFromMouse(mouseY);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        dragging = false;
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        // Drags only change the value when they began with a click on this widget.
        if (dragging) updateFromMouse(mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Uses the hover state from the last render.
        if (!isHovered) return false;
        // Nudge by small step (2% of range) per notch
        float delta = (float)dy * (max - min) * 0.02f;
        setValue(this.value + delta);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
        out.add(NarratedElementType.TITLE, valueFormatter.apply(value));
    }

    // ----------------------- Helpers -----------------------

    private void updateFromMouse(double mouseY) {
        final int knobH = 10;
        final int trackH = height - knobH;
        // y within [getY(), getY()+height)
        int railY0 = getY();
        // compute normalized [0..1] where 0=min at *bottom*, 1=max at *top*
        float t = clamp01((float)(( (railY0 + trackH) - mouseY ) / trackH));
        float v = this.min + t * (this.max - this.min);
        setValue(v);
    }

    private static float clamp(float v, float a, float b) {
        return v < a ? a : (v > b ? b : v);
    }

    private static float clamp01(float v) { return clamp(v, 0f, 1f); }
}
