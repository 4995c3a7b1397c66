// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;

/** The ordered pattern layers on a banner (bottom first). */
public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public BannerPatternLayers {
        layers = List.copyOf(layers);
    }

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
    }

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder addIfRegistered(HolderGetter<BannerPattern> patterns, ResourceKey<BannerPattern> key, DyeColor color) {
            patterns.get(key).ifPresent(holder -> add(holder, color));
            return this;
        }

        public Builder add(Holder<BannerPattern> pattern, DyeColor color) {
            return add(new Layer(pattern, color));
        }

        public Builder add(Layer layer) {
            layers.add(layer);
            return this;
        }

        public BannerPatternLayers build() { return new BannerPatternLayers(layers); }
    }
}
