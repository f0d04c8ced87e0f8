// Stand-in for NeoForge's RegisterKeyMappingsEvent (mod bus): register keeps nothing; each KeyMapping gets its key's presses once made.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {}
}
