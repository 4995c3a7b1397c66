// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// The one working registry: ids -> values in registration order, with holders and numeric ids.
// Registering an id again replaces its value (the holder is rebound), so the game can start twice in one JVM.
public class MappedRegistry<T> implements WritableRegistry<T> {
    // Latest registry per registry key, so tags and lookups can find a registry from its key.
    private static final Map<ResourceKey<?>, MappedRegistry<?>> BY_KEY = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    @Nullable private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Lookup lookup = new Lookup();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    // defaultKey: the id answered for unknown ids and values (e.g. "minecraft:air"), as the game's defaulted registries do.
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
        BY_KEY.put(key, this);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> MappedRegistry<T> byRegistryKey(ResourceKey<? extends Registry<? extends T>> key) {
        return (MappedRegistry<T>) BY_KEY.get(key);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Minecraft throws on a duplicate key and on registering into a frozen registry. This stub has
     * no freeze and rebinds the existing holder, which keeps its old numeric id.
     */
    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (value == null) throw new NullPointerException("Null value registered for " + k);
        Holder.Reference<T> holder = byLocation.get(k.location());
        if (holder != null) {
            if (holder.isBound()) {
                T old = holder.value();
                byValue.remove(old);
                Integer id = toId.remove(old);
                if (id != null) toId.put(value, id);
            }
            holder.bindValue(value);
        } else {
            holder = Holder.Reference.create(k, value);
            byLocation.put(k.location(), holder);
            toId.put(value, byId.size());
            byId.add(holder);
        }
        byValue.put(value, holder);
        return holder;
    }
    public Holder.Reference<T> register(ResourceLocation id, T value) { return register(ResourceKey.create(key, id), value); }

    @Nullable private T defaultValue() {
        if (defaultKey == null) return null;
        Holder.Reference<T> h = byLocation.get(defaultKey);
        return h == null ? null : h.value();
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().location() : defaultKey;
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? Optional.empty() : Optional.of(h.key());
    }
    /**
     * This gives -1 for an unregistered value even when defaultKey is set, while Minecraft's
     * defaulted registry answers with the default value's id.
     */
    @Override public int getId(@Nullable T value) {
        Integer id = toId.get(value);
        return id == null ? -1 : id;
    }
    @Override @Nullable public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue();
    }
    @Override public int size() { return byLocation.size(); }

    @Override @Nullable public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        return h != null ? h.value() : defaultValue();
    }
    @Override public Optional<T> getOptional(@Nullable ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        return h == null ? Optional.empty() : Optional.of(h.value());
    }

    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet())); }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byLocation.containsKey(k.location()); }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byLocation.values()).stream(); }
    @Override public Iterator<T> iterator() { return holders().map(Holder.Reference::value).iterator(); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    @Override public String toString() { return "Registry[" + key.location() + " (" + size() + ")]"; }

    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
    }
}
