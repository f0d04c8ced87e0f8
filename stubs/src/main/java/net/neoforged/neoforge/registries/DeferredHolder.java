// Stand-in for NeoForge's DeferredHolder: a registry entry that resolves when the registry event runs.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> {
    private final ResourceLocation id;
    private T value;

    DeferredHolder(ResourceLocation id) { this.id = id; }

    public T get() {
        if (value == null) throw new IllegalStateException("Registry object " + id + " is not registered yet");
        return value;
    }

    void bind(T value) { this.value = value; }

    boolean isBound() { return value != null; }
}
