// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry that is filled in when its registry's RegisterEvent has run. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** Called by DeferredRegister once the value is in the registry. */
    void bind(R value) {
        // This stub's registrar hands the value over directly, while NeoForge's holder binds by
        // looking its own key up in the registry.
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private R resolve() {
        if (value == null) {
            Registry<R> registry = MappedRegistry.byRegistryKey((ResourceKey<? extends Registry<R>>) (ResourceKey<?>) key.registryKey());
            if (registry != null) {
                value = registry.get(key.location());
            }
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R v = resolve();
        if (v == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) v;
    }

    @Override
    public R value() {
        return get();
    }

    public boolean isBound() {
        return resolve() != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    @Override
    public boolean is(ResourceLocation id) {
        return key.location().equals(id);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
