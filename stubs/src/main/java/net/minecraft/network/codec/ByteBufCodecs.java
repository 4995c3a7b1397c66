// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((buf, v) -> buf.writeBoolean(v), ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of((buf, v) -> buf.writeInt(v), ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, v) -> VarInt.write(buf, v), VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, v) -> VarLong.write(buf, v), VarLong::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of((buf, v) -> buf.writeLong(v), ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of((buf, v) -> buf.writeFloat(v), ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of((buf, v) -> buf.writeDouble(v), ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(
        (buf, v) -> { VarInt.write(buf, v.length); buf.writeBytes(v); },
        buf -> { byte[] b = new byte[VarInt.read(buf)]; buf.readBytes(b); return b; });
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = tagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, Tag> TRUSTED_TAG = tagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of(
        (buf, v) -> FriendlyByteBuf.writeNbt(buf, v.orElse(null)),
        buf -> Optional.ofNullable(FriendlyByteBuf.readNbt(buf)));

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, v) -> Utf8String.write(buf, v, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    static StreamCodec<ByteBuf, Tag> tagCodec(java.util.function.Supplier<NbtAccounter> accounter) {
        return StreamCodec.of(
            (buf, v) -> FriendlyByteBuf.writeNbt(buf, v),
            buf -> {
                Tag t = FriendlyByteBuf.readNbt(buf, accounter.get());
                return t == null ? EndTag.INSTANCE : t;
            });
    }

    static StreamCodec<ByteBuf, CompoundTag> compoundTagCodec(java.util.function.Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(tag -> {
            if (tag instanceof CompoundTag c) return c;
            throw new IllegalStateException("Not a compound tag: " + tag);
        }, c -> c);
    }

    /** Sends a value as the NBT its codec writes. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return fromCodec(codec, () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    }

    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        return fromCodec(codec, NbtAccounter::unlimitedHeap);
    }

    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, java.util.function.Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(
            tag -> codec.parse(NbtOps.INSTANCE, tag).getOrThrow(msg -> new IllegalStateException("Failed to decode: " + msg + " " + tag)),
            value -> codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(msg -> new IllegalStateException("Failed to encode: " + msg + " " + value)));
    }

    static int readCount(ByteBuf buf, int maxSize) {
        int count = VarInt.read(buf);
        if (count > maxSize) throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        return count;
    }

    static void writeCount(ByteBuf buf, int count, int maxSize) {
        if (count > maxSize) throw new IllegalArgumentException(count + " elements exceeded max size of: " + maxSize);
        VarInt.write(buf, count);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buf) {
                int n = readCount(buf, maxSize);
                C c = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) c.add(codec.decode(buf));
                return c;
            }

            @Override
            public void encode(B buf, C value) {
                writeCount(buf, value.size(), maxSize);
                for (V v : value) codec.encode(buf, v);
            }
        };
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public M decode(B buf) {
                int n = readCount(buf, maxSize);
                M map = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) {
                    K k = keyCodec.decode(buf);
                    map.put(k, valueCodec.decode(buf));
                }
                return map;
            }

            @Override
            public void encode(B buf, M value) {
                writeCount(buf, value.size(), maxSize);
                value.forEach((k, v) -> {
                    keyCodec.encode(buf, k);
                    valueCodec.encode(buf, v);
                });
            }
        };
    }
}
