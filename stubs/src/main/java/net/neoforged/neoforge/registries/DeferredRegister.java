// Stand-in for NeoForge's DeferredRegister: entries added to a registry when the host posts RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private final Map<ResourceLocation, DeferredHolder<T, ? extends T>> byId = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        DeferredHolder<T, I> holder = new DeferredHolder<>(id);
        entries.put(holder, factory);
        byId.put(id, holder);
        return holder;
    }

    /** Listens for RegisterEvent on the given (mod) bus. */
    public void register(IEventBus bus) {
        // A second call adds a second listener here, where NeoForge throws; the isBound check
        // keeps a repeat from registering an entry twice.
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    /**
     * Acts on any RegisterEvent; NeoForge posts one per registry, and each DeferredRegister fills
     * only its own.
     */
    private void onRegister(RegisterEvent event) {
        Registry<T> registry = BuiltInRegistries.lookup(registryKey);
        for (Map.Entry<ResourceLocation, DeferredHolder<T, ? extends T>> e : byId.entrySet()) {
            if (!e.getValue().isBound()) bindAndRegister(registry, e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void bindAndRegister(Registry<T> registry, ResourceLocation id, DeferredHolder<T, I> holder) {
        I value = (I) entries.get(holder).get();
        registry.register(id, value);
        holder.bind(value);
    }
}
