// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;

/** A banner pattern as read from data/<ns>/banner_pattern/<name>.json. */
public record BannerPattern(ResourceLocation assetId, String translationKey) {
    public static final Codec<BannerPattern> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("asset_id").forGetter(BannerPattern::assetId),
            Codec.STRING.fieldOf("translation_key").forGetter(BannerPattern::translationKey)
    ).apply(i, BannerPattern::new));
}
