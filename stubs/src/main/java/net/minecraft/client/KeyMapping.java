// Stand-in for Minecraft's KeyMapping: only what weaponcraft calls, plus click() for the host.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** Takes one pending press; false when none is pending. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Host hook: a key with this GLFW code was pressed; every mapping bound to it gets a pending press. */
    public static void click(int keyCode) {
        for (KeyMapping k : ALL) if (k.keyCode == keyCode) k.clickCount++;
    }
}
