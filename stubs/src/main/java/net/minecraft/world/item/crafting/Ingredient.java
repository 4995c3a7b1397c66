// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

/** Accepts stacks of any listed item or of any item in a listed tag. JSON: {"item": id}, {"tag": id} or a list of those. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());
    public static final Codec<Ingredient> CODEC = new IngredientCodec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = new IngredientCodec(false);
    /**
     * Decoding keeps one stack per distinct item of the sent list, so counts, components and
     * repeated items are dropped; Minecraft wraps each sent stack as its own entry.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> ItemStack.LIST_STREAM_CODEC.encode(buf, Arrays.asList(ingredient.getItems())),
            buf -> of(ItemStack.LIST_STREAM_CODEC.decode(buf).stream()));

    private final List<Item> items;
    private final List<TagKey<Item>> tags;
    @Nullable
    private ItemStack[] itemStacks;

    protected Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = items;
        this.tags = tags;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike item : items) {
            if (item != null && item.asItem() != Items.AIR) list.add(item.asItem());
        }
        return list.isEmpty() ? EMPTY : new Ingredient(List.copyOf(list), List.of());
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        return of(stacks.filter(stack -> !stack.isEmpty()).map(ItemStack::getItem).distinct().toArray(ItemLike[]::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), List.of(tag));
    }

    /**
     * Tags are tested on the stack itself here; Minecraft instead compares the stack's item with
     * the stacks returned by getItems.
     */
    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        if (stack.isEmpty()) return false;
        for (Item item : items) {
            if (stack.is(item)) return true;
        }
        for (TagKey<Item> tag : tags) {
            if (stack.is(tag)) return true;
        }
        return false;
    }

    /** Every item this ingredient accepts, one stack each (tags resolved against the item registry). */
    public ItemStack[] getItems() {
        if (itemStacks == null) {
            Set<Item> all = new LinkedHashSet<>(items);
            for (TagKey<Item> tag : tags) {
                for (Item item : BuiltInRegistries.ITEM) {
                    if (item.builtInRegistryHolder().is(tag)) all.add(item);
                }
            }
            itemStacks = all.stream().map(ItemStack::new).toArray(ItemStack[]::new);
        }
        return itemStacks;
    }

    public boolean isEmpty() {
        return items.isEmpty() && tags.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient ingredient && items.equals(ingredient.items) && tags.equals(ingredient.tags);
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + tags.hashCode();
    }

    @Override
    public String toString() {
        return "Ingredient" + items + (tags.isEmpty() ? "" : tags.toString());
    }

    private static final class IngredientCodec implements Codec<Ingredient> {
        private final boolean allowEmpty;

        IngredientCodec(boolean allowEmpty) {
            this.allowEmpty = allowEmpty;
        }

        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, DynamicOps<T> ops, T prefix) {
            // All items are written before all tags, so a decoded list that mixed them re-encodes
            // in a different order; Minecraft keeps entry order.
            List<T> values = new ArrayList<>();
            for (Item item : ingredient.items) {
                Map<T, T> map = new LinkedHashMap<>();
                map.put(ops.createString("item"), ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()));
                values.add(ops.createMap(map));
            }
            for (TagKey<Item> tag : ingredient.tags) {
                Map<T, T> map = new LinkedHashMap<>();
                map.put(ops.createString("tag"), ops.createString(tag.location().toString()));
                values.add(ops.createMap(map));
            }
            if (values.size() == 1) return DataResult.success(values.get(0));
            return DataResult.success(ops.createList(values.stream()));
        }

        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            List<Item> items = new ArrayList<>();
            List<TagKey<Item>> tags = new ArrayList<>();
            Optional<Stream<T>> list = ops.getStream(input).result();
            List<T> entries = list.map(Stream::toList).orElse(List.of(input));
            for (T entry : entries) {
                Optional<Map<String, T>> fields = ops.getMapValues(entry).result().map(stream -> {
                    Map<String, T> map = new LinkedHashMap<>();
                    stream.forEach(pair -> ops.getStringValue(pair.getFirst()).result().ifPresent(key -> map.put(key, pair.getSecond())));
                    return map;
                });
                if (fields.isEmpty()) return DataResult.error(() -> "Ingredient entry is not an object: " + entry);
                Map<String, T> map = fields.get();
                if (map.containsKey("item")) {
                    String id = ops.getStringValue(map.get("item")).result().orElse("");
                    ResourceLocation key = ResourceLocation.tryParse(id);
                    Items.bootstrap();
                    // An id of minecraft:air passes this check and is added to the ingredient
                    // here; Minecraft's item codec for ingredients rejects air.
                    if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return DataResult.error(() -> "Unknown item: " + id);
                    items.add(BuiltInRegistries.ITEM.get(key));
                } else if (map.containsKey("tag")) {
                    String id = ops.getStringValue(map.get("tag")).result().orElse("");
                    ResourceLocation key = ResourceLocation.tryParse(id);
                    if (key == null) return DataResult.error(() -> "Bad tag id: " + id);
                    tags.add(TagKey.create(Registries.ITEM, key));
                } else {
                    return DataResult.error(() -> "Ingredient entry needs 'item' or 'tag': " + entry);
                }
            }
            Ingredient ingredient = items.isEmpty() && tags.isEmpty() ? EMPTY : new Ingredient(List.copyOf(items), List.copyOf(tags));
            if (!allowEmpty && ingredient.isEmpty()) return DataResult.error(() -> "Item array cannot be empty, at least one item must be defined");
            return DataResult.success(Pair.of(ingredient, input));
        }
    }
}
