// Stand-in for Minecraft's ChatFormatting: only the colours weaponcraft uses.
package net.minecraft;

public enum ChatFormatting {
    BLUE(0x5555FF),
    GRAY(0xAAAAAA),
    WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    /** RGB colour of this format. */
    public Integer getColor() { return color; }
}
