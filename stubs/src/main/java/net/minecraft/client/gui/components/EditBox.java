// Stand-in for Minecraft's EditBox: a one-line text field with a maximum length and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeValue(value.substring(0, maxLength));
    }

    public void setValue(String text) {
        changeValue(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /** Inserts the text at the end, cut to the room left under the maximum length. */
    public void insertText(String text) {
        StringBuilder ok = new StringBuilder();
        // Text always goes on the end; Minecraft's EditBox inserts at the cursor and replaces any
        // selection.
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127 && c != '§') ok.append(c);
        int room = maxLength - value.length();
        if (room <= 0 || ok.length() == 0) return;
        changeValue(value + ok.substring(0, Math.min(room, ok.length())));
    }

    private void changeValue(String newValue) {
        value = newValue;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Returns true even for a filtered-out character; Minecraft returns false for a disallowed
        // one.
        if (!active || !isFocused()) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !isFocused()) return false;
        // Only Backspace is handled; Minecraft's EditBox also handles arrows, Delete, Home, End
        // and clipboard keys.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) changeValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int ty = y + (height - 8) / 2;
        int end = value.isEmpty() ? x + 4 : g.drawString(font, value, x + 4, ty, 0xFFE0E0E0);
        if (isFocused()) g.fill(end, ty - 1, end + 1, ty + 9, 0xFFD0D0D0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
