// Stand-in for NeoForge's RegisterEvent: posted once by the host on the mod bus; DeferredRegisters fill their registries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    public RegisterEvent() {}
}
