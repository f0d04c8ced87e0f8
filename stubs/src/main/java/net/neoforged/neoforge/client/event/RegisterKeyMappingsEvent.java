// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects the mods' key mappings (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) { mappings.add(mapping); }

    /** The mappings registered so far (read by the host). */
    public List<KeyMapping> getMappings() { return List.copyOf(mappings); }
}
