// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.jetbrains.annotations.Nullable;

public interface DataComponentType<T> {
    @Nullable
    Codec<T> codec();

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /**
         * This builds with no codec at all, where Minecraft throws for a missing codec.
         */
        public DataComponentType<T> build() {
            return new Simple<>(codec, streamCodec);
        }
    }

    class Simple<T> implements DataComponentType<T> {
        @Nullable
        private final Codec<T> codec;

        /**
         * The stream codec is dropped here; Minecraft keeps it.
         */
        Simple(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
        }

        @Nullable
        @Override
        public Codec<T> codec() {
            return codec;
        }

        @Override
        public String toString() {
            String name = DataComponents.nameOf(this);
            return name != null ? name : "DataComponentType@" + Integer.toHexString(hashCode());
        }
    }
}
