// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A named tag of a registry. Its contents are held here (filled by the owners of the content, e.g. Blocks
// puts the vanilla logs into BlockTags.LOGS): values added directly, ids of registry entries, and nested tags.
public final class TagKey<T> {
    /**
     * Contents sit in one static map keyed by tag equality, so equal keys share members;
     * Minecraft's TagKey holds only a registry and an id, with members loaded from data packs.
     */
    private static final Map<TagKey<?>, Contents> CONTENTS = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public ResourceLocation location() { return location; }

    private Contents contents() { return CONTENTS.computeIfAbsent(this, k -> new Contents()); }

    @SafeVarargs
    public final TagKey<T> add(T... values) {
        Collections.addAll(contents().values, values);
        return this;
    }
    public TagKey<T> addId(ResourceLocation id) {
        contents().ids.add(id);
        return this;
    }
    public TagKey<T> addTag(TagKey<T> nested) {
        contents().tags.add(nested);
        return this;
    }

    public boolean contains(T value) { return contains(value, 0); }

    private boolean contains(Object value, int depth) {
        // Nesting deeper than 16 levels, as with a tag that includes itself, gives false rather
        // than failing.
        if (value == null || depth > 16) return false;
        Contents c = CONTENTS.get(this);
        if (c == null) return false;
        if (c.values.contains(value)) return true;
        if (!c.ids.isEmpty()) {
            MappedRegistry<T> reg = MappedRegistry.byRegistryKey(registry);
            if (reg != null) {
                @SuppressWarnings("unchecked")
                ResourceLocation id = reg.getResourceKey((T) value).map(ResourceKey::location).orElse(null);
                if (id != null && c.ids.contains(id)) return true;
            }
        }
        for (TagKey<?> nested : c.tags) if (nested.contains(value, depth + 1)) return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof TagKey<?> t && registry.equals(t.registry) && location.equals(t.location);
    }
    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }

    private static final class Contents {
        final Set<Object> values = ConcurrentHashMap.newKeySet();
        final Set<ResourceLocation> ids = ConcurrentHashMap.newKeySet();
        final Set<TagKey<?>> tags = ConcurrentHashMap.newKeySet();
    }
}
