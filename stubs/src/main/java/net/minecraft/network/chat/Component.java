// Stand-in for Minecraft's Component: only what weaponcraft calls.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    /** Plain text of this component and its appended siblings (translations resolved). */
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key)); }

    static MutableComponent empty() { return literal(""); }
}
