// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.UUID;

/**
 * Unlike Minecraft's, this codec reads id as a UUID string, keeps no properties and takes no
 * bare-name form; Minecraft writes id as an int array.
 */
public record ResolvableProfile(Optional<String> name, Optional<UUID> id, GameProfile gameProfile) {
    /** {name, id} (id as a UUID string). */
    public static final Codec<ResolvableProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("name").forGetter(ResolvableProfile::name),
            Codec.STRING.xmap(UUID::fromString, UUID::toString).optionalFieldOf("id").forGetter(ResolvableProfile::id)
    ).apply(instance, ResolvableProfile::new));

    public ResolvableProfile(Optional<String> name, Optional<UUID> id) {
        this(name, id, new GameProfile(id.orElse(new UUID(0L, 0L)), name.orElse("")));
    }

    public ResolvableProfile(GameProfile profile) {
        this(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId()), profile);
    }
}
