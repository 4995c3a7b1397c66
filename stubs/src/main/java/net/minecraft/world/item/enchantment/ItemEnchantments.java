// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Enchantment levels of a stack. Holders are matched by their key, so decoded (unbound) holders still match. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of(), true);
    /**
     * Decoding accepts any id string as an unbound stand-alone holder and any integer level,
     * whereas Minecraft resolves ids against the enchantment registry, fails on unknown ones and
     * limits levels to 0 through 255; this stub also neither reads nor writes a tooltip flag.
     */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT).xmap(
            map -> {
                Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
                map.forEach((id, level) -> levels.put(Holder.Reference.createStandAlone(
                        ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id))), level));
                return new ItemEnchantments(levels, true);
            },
            enchantments -> {
                Map<String, Integer> map = new LinkedHashMap<>();
                enchantments.levels.forEach((holder, level) -> holder.unwrapKey().ifPresent(key -> map.put(key.location().toString(), level)));
                return map;
            });

    private final Map<Holder<Enchantment>, Integer> levels;
    private final boolean showInTooltip;

    ItemEnchantments(Map<Holder<Enchantment>, Integer> levels, boolean showInTooltip) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
        this.showInTooltip = showInTooltip;
    }

    static boolean same(Holder<Enchantment> a, Holder<Enchantment> b) {
        if (a == b) return true;
        Optional<ResourceKey<Enchantment>> ka = a.unwrapKey();
        Optional<ResourceKey<Enchantment>> kb = b.unwrapKey();
        if (ka.isPresent() && kb.isPresent()) return ka.get().equals(kb.get());
        return a.isBound() && b.isBound() && a.value() == b.value();
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : levels.entrySet()) {
            if (same(entry.getKey(), enchantment)) return entry.getValue();
        }
        return 0;
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemEnchantments enchantments) || enchantments.size() != size()) return false;
        for (Map.Entry<Holder<Enchantment>, Integer> entry : levels.entrySet()) {
            if (enchantments.getLevel(entry.getKey()) != entry.getValue()) return false;
        }
        return showInTooltip == enchantments.showInTooltip;
    }

    @Override
    public int hashCode() {
        return levels.size() * 31 + (showInTooltip ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }
}
