// Stand-in for Minecraft's Style: colour and bold only, as weaponcraft uses them.
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    @Nullable private final TextColor color;
    @Nullable private final Boolean bold;

    private Style(@Nullable TextColor color, @Nullable Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    @Nullable public TextColor getColor() { return color; }

    public Style withColor(@Nullable TextColor c) { return new Style(c, bold); }

    public Style withBold(@Nullable Boolean b) { return new Style(color, b); }

    /** This style's set parts over the given base. */
    Style applyTo(Style base) {
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold);
    }
}
