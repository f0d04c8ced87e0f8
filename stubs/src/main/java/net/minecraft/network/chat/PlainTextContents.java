// Stand-in for Minecraft's literal text contents.
package net.minecraft.network.chat;

record PlainTextContents(String text) implements ComponentContents {
    PlainTextContents {
        java.util.Objects.requireNonNull(text);
    }

    @Override public String getText() { return text; }
}
