// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** DynamicOps over NBT tags. Lists of mixed element types wrap each element in a compound under "". */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag emptyMap() { return new CompoundTag(); }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_BYTE_ARRAY -> outOps.createByteList(ByteBuffer.wrap(((ByteArrayTag) input).getAsByteArray()));
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number value) {
        // Keeps the boxed type in this stub (Byte gives ByteTag, Short gives ShortTag and so on),
        // unlike Minecraft, where createNumeric always makes a DoubleTag from doubleValue().
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    private static List<Tag> elements(Tag list) {
        List<Tag> out = new ArrayList<>();
        if (list instanceof ListTag l) {
            for (Tag t : l) out.add(unwrap(t));
        } else if (list instanceof ByteArrayTag b) {
            for (byte v : b.getAsByteArray()) out.add(ByteTag.valueOf(v));
        } else if (list instanceof IntArrayTag a) {
            for (int v : a.getAsIntArray()) out.add(IntTag.valueOf(v));
        } else if (list instanceof LongArrayTag a) {
            for (long v : a.getAsLongArray()) out.add(LongTag.valueOf(v));
        }
        return out;
    }

    private static Tag unwrap(Tag t) {
        if (t instanceof CompoundTag c && c.size() == 1 && c.contains("")) return c.get("");
        return t;
    }

    private static ListTag buildList(List<Tag> elements) {
        boolean mixed = elements.stream().filter(t -> t != null && t.getId() != Tag.TAG_END).map(Tag::getId).distinct().count() > 1;
        ListTag list = new ListTag();
        for (Tag t : elements) {
            if (t == null || t.getId() == Tag.TAG_END) continue;
            if (mixed || t instanceof CompoundTag c && c.size() == 1 && c.contains("")) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", t);
                list.add(wrapper);
            } else {
                list.add(t);
            }
        }
        return list;
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (list != EndTag.INSTANCE && !(list instanceof ListTag) && !(list instanceof ByteArrayTag) && !(list instanceof IntArrayTag) && !(list instanceof LongArrayTag)) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        // Always yields a ListTag in this stub, even when merging into a byte, int or long array,
        // or adding bytes, ints or longs to an empty list, whereas Minecraft keeps or creates the
        // matching array tag in those cases.
        List<Tag> all = elements(list);
        all.add(value);
        return DataResult.success(buildList(all));
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        if (list != EndTag.INSTANCE && !(list instanceof ListTag) && !(list instanceof ByteArrayTag) && !(list instanceof IntArrayTag) && !(list instanceof LongArrayTag)) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        List<Tag> all = elements(list);
        all.addAll(values);
        return DataResult.success(buildList(all));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag result = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        result.put(key.getAsString(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag result = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        List<Tag> badKeys = new ArrayList<>();
        values.forEach((k, v) -> {
            if (k instanceof StringTag) result.put(k.getAsString(), v);
            else badKeys.add(k);
        });
        if (!badKeys.isEmpty()) return DataResult.error(() -> "some keys are not strings: " + badKeys, result);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override public Tag get(String key) { return c.get(key); }
            @Override public Stream<Pair<Tag, Tag>> entries() { return c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))); }
            @Override public String toString() { return "MapLike[" + c + "]"; }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(p -> result.put(p.getFirst().getAsString(), p.getSecond()));
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag || input instanceof ByteArrayTag || input instanceof IntArrayTag || input instanceof LongArrayTag) {
            return DataResult.success(elements(input).stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        // Always a ListTag here too, whereas Minecraft's createList returns a byte, int or long
        // array tag when the elements are of those numeric types.
        return buildList(input.toList());
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        byte[] bytes = new byte[input.capacity()];
        copy.get(0, bytes, 0, bytes.length);
        return new ByteArrayTag(bytes);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override public String toString() { return "NBT"; }
}
