// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * An item, a count and the stack's own component changes over the item's default components.
 * Saved as {id, count, components:{name: value}}; components without a codec are not saved.
 */
public final class ItemStack implements DataComponentHolder {
    private static final Object REMOVED = new Object();

    public static final Codec<ItemStack> CODEC = new StackCodec(false);
    /**
     * The same codec as CODEC in this stub. Minecraft's strict codec also rejects a stack whose
     * count is above the item's max stack size, and this stub has no such check.
     */
    public static final Codec<ItemStack> STRICT_CODEC = CODEC;
    public static final Codec<ItemStack> OPTIONAL_CODEC = new StackCodec(true);
    /**
     * In Minecraft this codec reads only the item and its components and always gives a count of
     * one. Here it reads and writes the count exactly like CODEC.
     */
    public static final Codec<ItemStack> SINGLE_ITEM_CODEC = CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StackStreamCodec(true);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StackStreamCodec(false);
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = new StackListStreamCodec();
    /**
     * This is the optional list codec under another name, so empty stacks pass. Minecraft's
     * LIST_STREAM_CODEC refuses empty stacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC = OPTIONAL_LIST_STREAM_CODEC;

    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private int count;
    @Nullable
    private final Item item;
    /** Component changes of this stack: a value, or REMOVED for a removed default. */
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.patch = new LinkedHashMap<>();
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = new LinkedHashMap<>(patch);
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
        this.patch = new LinkedHashMap<>();
    }

    // ---- identity and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, patch);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    // ---- components ----

    @Override
    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        DataComponentMap.Builder builder = DataComponentMap.builder();
        DataComponentMap base = item.components();
        for (DataComponentType<?> type : base.keySet()) {
            if (!patch.containsKey(type)) putInto(builder, type, base.get(type));
        }
        for (Map.Entry<DataComponentType<?>, Object> entry : patch.entrySet()) {
            if (entry.getValue() != REMOVED) putInto(builder, entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putInto(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** The components this stack changed (removed ones map to null). */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        // Minecraft returns a DataComponentPatch here. This stub gives a plain map in the patch's
        // insertion order instead.
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        patch.forEach((type, value) -> out.put(type, value == REMOVED ? null : value));
        return out;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Object value = patch.get(type);
        if (value == REMOVED) return null;
        if (value != null) return (T) value;
        return item.components().get(type);
    }

    @Override
    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets the component (null removes it); returns the previous value. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) get(type);
        if (this == EMPTY || item == null) return previous;
        if (value == null) {
            remove(type);
            return previous;
        }
        if (item != null && Objects.equals(item.components().get(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return previous;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (this == EMPTY || item == null) return previous;
        if (item.components().has(type)) {
            patch.put(type, REMOVED);
        } else {
            patch.remove(type);
        }
        return previous;
    }

    @SuppressWarnings("unchecked")
    private <T> void setRaw(DataComponentType<T> type, Object value) {
        set(type, (T) value);
    }

    // ---- damage ----

    public boolean isDamageableItem() {
        // Unlike Minecraft, this stub does not check the UNBREAKABLE component, so an unbreakable
        // stack still counts as damageable and takes damage.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Adds damage; when the stack breaks it shrinks by one and onBreak is told. */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player player && player.hasInfiniteMaterials()) return;
        // The amount is added exactly as given. Minecraft first lets enchantments such as
        // Unbreaking reduce it, and this stub skips that step.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel serverLevel) {
            // The break callback is empty. Minecraft tells the entity that its item in this slot
            // broke, and this stub never does.
            hurtAndBreak(amount, serverLevel, entity, broken -> {
            });
        }
    }

    /** Calls action for each attribute modifier this stack gives in slot (its ATTRIBUTE_MODIFIERS component). */
    public void forEachModifier(EquipmentSlot slot, java.util.function.BiConsumer<Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        net.minecraft.world.item.component.ItemAttributeModifiers modifiers =
                getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
        if (modifiers.modifiers().isEmpty()) modifiers = getItem().getDefaultAttributeModifiers();
        // Only the stack's or the item's own modifiers are passed on. Minecraft also passes
        // attribute modifiers that come from enchantments, and this stub leaves them out.
        modifiers.forEach(slot, action);
    }

    // ---- enchantments ----

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    // ---- names ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component itemName = get(DataComponents.ITEM_NAME);
        if (itemName != null) return itemName;
        return getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    // ---- use ----

    public InteractionResult useOn(UseOnContext context) {
        // This passes straight to the item. Minecraft first refuses use in adventure mode when no
        // can-place-on rule matches, and it awards the use statistic; neither happens here.
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public void onUseTick(Level level, LivingEntity entity, int remainingUseDuration) {
        getItem().onUseTick(level, entity, this, remainingUseDuration);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) {
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        getItem().mineBlock(this, level, state, pos, player);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity entity, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, entity, hand);
    }

    public void onCraftedBy(Level level, Player player, int amount) {
        // The amount is ignored. Minecraft uses it to award the crafted-item statistic, which this
        // stub never awards.
        getItem().onCraftedBy(this, level, player);
    }

    // ---- comparison ----

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        // Patches only hold values that differ from the item's defaults, so equal patches mean equal components.
        return a.patch.equals(b.patch);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        // This hashes the item and the set of changed component types, but not their values.
        // Stacks that differ only in a component value therefore hash alike, whereas Minecraft
        // hashes the full components.
        return 31 * stack.getItem().hashCode() + stack.patch.keySet().hashCode();
    }

    public static int hashStackList(List<ItemStack> stacks) {
        int hash = 0;
        for (ItemStack stack : stacks) hash = hash * 31 + hashItemAndComponents(stack) + stack.getCount();
        return hash;
    }

    // ---- saving ----

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // The registries argument is ignored, and a parse error is dropped without logging.
        // Minecraft decodes with a registry-aware context and logs the error.
        return CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public Tag save(HolderLookup.Provider registries, Tag outputTag) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encode(this, NbtOps.INSTANCE, outputTag).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (patch.isEmpty() ? "" : " " + getComponentsPatch());
    }

    /** {id, count, components} over any DynamicOps; optional codecs also read/write the empty stack. */
    private static final class StackCodec implements Codec<ItemStack> {
        private final boolean optional;

        StackCodec(boolean optional) {
            this.optional = optional;
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) {
                return optional ? DataResult.success(ops.emptyMap()) : DataResult.error(() -> "Empty ItemStack not allowed");
            }
            Map<T, T> fields = new LinkedHashMap<>();
            var key = BuiltInRegistries.ITEM.getResourceKey(stack.getItem());
            if (key.isEmpty()) return DataResult.error(() -> "Unregistered item: " + stack.getItem());
            fields.put(ops.createString("id"), ops.createString(key.get().location().toString()));
            fields.put(ops.createString("count"), ops.createInt(stack.getCount()));
            Map<T, T> components = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : stack.patch.entrySet()) {
                String name = DataComponents.nameOf(entry.getKey());
                if (name == null) continue;
                if (entry.getValue() == REMOVED) {
                    components.put(ops.createString("!" + name), ops.emptyMap());
                    continue;
                }
                Codec<?> codec = entry.getKey().codec();
                if (codec == null) continue;
                DataResult<T> value = encodeValue(codec, entry.getValue(), ops);
                if (value.result().isPresent()) components.put(ops.createString(name), value.result().get());
            }
            if (!components.isEmpty()) fields.put(ops.createString("components"), ops.createMap(components));
            return ops.mergeToMap(prefix, fields);
        }

        @SuppressWarnings("unchecked")
        private static <T, V> DataResult<T> encodeValue(Codec<V> codec, Object value, DynamicOps<T> ops) {
            return codec.encodeStart(ops, (V) value);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Stream<Pair<T, T>>> entries = ops.getMapValues(input);
            if (entries.result().isEmpty()) return DataResult.error(() -> "Not an item stack: " + input);
            Map<String, T> fields = new HashMap<>();
            entries.result().get().forEach(pair -> ops.getStringValue(pair.getFirst()).result()
                    .ifPresent(key -> fields.put(key, pair.getSecond())));
            if (!fields.containsKey("id")) {
                return optional ? DataResult.success(Pair.of(EMPTY, input)) : DataResult.error(() -> "Item stack without id");
            }
            Items.bootstrap();
            Optional<String> id = ops.getStringValue(fields.get("id")).result();
            if (id.isEmpty()) return DataResult.error(() -> "Bad item id");
            ResourceLocation key = ResourceLocation.tryParse(id.get());
            if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) {
                return DataResult.error(() -> "Unknown item: " + id.get());
            }
            Item item = BuiltInRegistries.ITEM.get(key);
            int count = 1;
            if (fields.containsKey("count")) {
                // The count has no range check here. Minecraft accepts only counts from 1 to 99.
                count = ops.getNumberValue(fields.get("count")).result().map(Number::intValue).orElse(1);
            } else if (fields.containsKey("Count")) {
                count = ops.getNumberValue(fields.get("Count")).result().map(Number::intValue).orElse(1);
            }
            ItemStack stack = new ItemStack(item, count);
            T components = fields.get("components");
            if (components != null) {
                ops.getMapValues(components).result().ifPresent(stream -> stream.forEach(pair -> {
                    String name = ops.getStringValue(pair.getFirst()).result().orElse("");
                    boolean removed = name.startsWith("!");
                    DataComponentType<?> type = DataComponents.byName(removed ? name.substring(1) : name);
                    if (type == null) return;
                    if (removed) {
                        stack.remove(type);
                    } else if (type.codec() != null) {
                        type.codec().parse(ops, pair.getSecond()).result().ifPresent(value -> stack.setRaw(type, value));
                    }
                }));
            }
            if (!optional && stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            return DataResult.success(Pair.of(stack, input));
        }
    }

    /** Network form: count (0 = empty), then the stack as NBT. */
    private static final class StackStreamCodec implements StreamCodec<RegistryFriendlyByteBuf, ItemStack> {
        private final boolean optional;

        StackStreamCodec(boolean optional) {
            this.optional = optional;
        }

        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            // This wire form differs from Minecraft's. After the count, Minecraft writes the item
            // id and a component patch rather than an NBT tag, so these bytes do not match
            // Minecraft's.
            int count = buf.readVarInt();
            if (count <= 0) {
                if (!optional) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return EMPTY;
            }
            Tag tag = buf.readNbt();
            ItemStack stack = tag == null ? EMPTY : parse(null, tag).orElse(EMPTY);
            stack.setCount(count);
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                if (!optional) throw new IllegalArgumentException("Empty ItemStack not allowed");
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeNbt(stack.save(null));
        }
    }

    private static final class StackListStreamCodec implements StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> {
        @Override
        public List<ItemStack> decode(RegistryFriendlyByteBuf buf) {
            int size = buf.readVarInt();
            List<ItemStack> list = new ArrayList<>();
            for (int i = 0; i < size; i++) list.add(OPTIONAL_STREAM_CODEC.decode(buf));
            return list;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, List<ItemStack> list) {
            buf.writeVarInt(list.size());
            for (ItemStack stack : list) OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    }
}
