// Stand-in for Minecraft's MutableComponent: only what weaponcraft calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    public ComponentContents getContents() { return contents; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Sets the parts the given style defines; the rest stays. */
    public MutableComponent withStyle(Style s) {
        style = s.applyTo(style);
        return this;
    }

    /**
     * Only the format's colour is applied here. In Minecraft a non-colour format such as BOLD sets
     * its style flag instead.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return withStyle(Style.EMPTY.withColor(TextColor.fromRgb(format.getColor())));
    }

    @Override public Style getStyle() { return style; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(contents.getText());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }
}
