/*
 * A button that draws one of two full textures and a centered label on top. The hover texture is
 * used only while the button is hovered or focused and also active and visible. Pressing it passes
 * the button itself to the callback.
 */
package org.melvotix.weaponcraft.features.blueprint.client.ui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Simple textured button using blit-based rendering (no 9-slice).
 */
public class TexturedButton extends AbstractButton {
    private final Consumer<TexturedButton> onPress;
    private final ResourceLocation texNormal;
    private final ResourceLocation texHover;
    private final int texW;
    private final int texH;

    public TexturedButton(int x, int y, int width, int height, Component message,
                          Consumer<TexturedButton> onPress,
                          ResourceLocation texNormal,
                          ResourceLocation texHover,
                          int texW, int texH) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.texNormal = texNormal;
        this.texHover = texHover;
        this.texW = texW;
        this.texH = texH;
    }

    @Override
    public void onPress() {
        // A null callback makes pressing a no-op instead of throwing.
        if (onPress != null) onPress.accept(this);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        boolean hoverish = this.isHoveredOrFocused() && this.active && this.visible;
        ResourceLocation tex = hoverish ? texHover : texNormal;
        // Copies a width×height region from the texture's top-left corner at a 1:1 scale, with no
        // stretching. texW and texH must match the texture's real size.
        g.blit(tex, this.getX(), this.getY(), 0, 0, this.width, this.height, texW, texH);

        // Label
        int color = !this.active ? 0xFFAAAAAA : (hoverish ? 0xFFFFFFFF : 0xFFEFEFEF);
        // The label is light gray when the button is inactive, white when hovered and off-white
        // otherwise. It is centered vertically using a 9-pixel text height, e.g. a height of 20
        // gives a 5-pixel offset.
        g.drawCenteredString(Minecraft.getInstance().font, this.getMessage(),
                this.getX() + this.width / 2, this.getY() + (this.height - 9) / 2, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Uses the standard button narration built from the message.
        this.defaultButtonNarrationText(output);
    }
}
