// Stand-in for NeoForge's InputEvent: raw input, posted on the game bus.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    /** A key was pressed (the host posts it after a key press when no screen is open). */
    public static class Key extends InputEvent {
        public Key(int key, int scanCode, int action, int modifiers) {}
    }
}
