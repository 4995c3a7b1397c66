// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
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
}
