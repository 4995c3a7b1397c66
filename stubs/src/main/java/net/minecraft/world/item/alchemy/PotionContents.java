// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** A potion's effects; saved as {custom_color, custom_effects:[{id, duration, amplifier, ambient, show_particles}]}. */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    private static final Codec<MobEffectInstance> EFFECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.MOB_EFFECT.holderByNameCodec().fieldOf("id").forGetter(MobEffectInstance::getEffect),
            Codec.INT.optionalFieldOf("duration", 0).forGetter(MobEffectInstance::getDuration),
            Codec.INT.optionalFieldOf("amplifier", 0).forGetter(MobEffectInstance::getAmplifier),
            Codec.BOOL.optionalFieldOf("ambient", false).forGetter(MobEffectInstance::isAmbient),
            Codec.BOOL.optionalFieldOf("show_particles", true).forGetter(MobEffectInstance::isVisible)
    ).apply(instance, MobEffectInstance::new));

    /**
     * Reads and writes only the custom colour and custom effects, unlike Minecraft's codec, which
     * also has a potion field; here a base potion is lost when saved and is never set when loaded.
     */
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("custom_color").forGetter(PotionContents::customColor),
            EFFECT_CODEC.listOf().optionalFieldOf("custom_effects", List.of()).forGetter(PotionContents::customEffects)
    ).apply(instance, (color, effects) -> new PotionContents(Optional.empty(), color, effects)));

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(holder -> all.addAll(holder.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public int getColor() {
        // With no custom colour and no visible effects, Minecraft falls back to a fixed potion
        // colour of its own rather than the value this stub uses.
        return customColor.orElseGet(() -> getColorOptional(getAllEffects()).orElse(0xFFFFFFFF));
    }

    /** The effects' colours averaged, weighted by amplifier + 1 (visible effects only). */
    public static Optional<Integer> getColorOptional(Iterable<MobEffectInstance> effects) {
        int r = 0, g = 0, b = 0, total = 0;
        for (MobEffectInstance effect : effects) {
            if (!effect.isVisible()) continue;
            MobEffect mobEffect = effect.getEffect().value();
            int color = mobEffect.getColor();
            int weight = effect.getAmplifier() + 1;
            r += weight * ((color >> 16) & 0xFF);
            g += weight * ((color >> 8) & 0xFF);
            b += weight * (color & 0xFF);
            total += weight;
        }
        if (total == 0) return Optional.empty();
        return Optional.of(0xFF000000 | (r / total) << 16 | (g / total) << 8 | (b / total));
    }

    public List<MobEffectInstance> customEffects() {
        return customEffects;
    }
}
