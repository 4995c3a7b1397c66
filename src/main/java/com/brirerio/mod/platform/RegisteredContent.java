/*
 * Holds the game content objects that loader-specific registration code creates, so that common
 * code can reach entity types, block-entity types, block-entity factories, menu types, a villager
 * profession and per-style display effects without depending on a particular loader. Each group is
 * filled exactly once by its bind method, and a second call to a bind method throws. The getters
 * go through a shared null check, so reading a value before its group is bound throws an
 * IllegalStateException naming that value, instead of handing back null. Bind calls must therefore
 * run before any getter is used, but the groups may be bound in any order relative to each other.
 */
package com.brirerio.mod.platform;

import com.brirerio.mod.block.WheelBlockEntity;
import com.brirerio.mod.block.ammunition.PotionPayloadBlockEntity;
import com.brirerio.mod.block.ammunition.SpecialPayloadBlockEntity;
import com.brirerio.mod.blockentity.machine.cannon.DecorativeFieldCannonBlockEntity;
import com.brirerio.mod.blockentity.machine.cannon.DecorativeFortressCannonBlockEntity;
import com.brirerio.mod.blockentity.machine.catapult.DecorativeCatapultBlockEntity;
import com.brirerio.mod.entity.cannon.CannonballEntity;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.entity.catapult.CatapultStoneEntity;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.screen.garrison.WatchpostScreenHandler;
import com.brirerio.mod.screen.machine.cannon.FieldCannonScreenHandler;
import com.brirerio.mod.screen.machine.cannon.StationaryCannonScreenHandler;
import com.brirerio.mod.screen.npc.SoldierInventoryScreenHandler;
import com.brirerio.mod.screen.storage.WickerBasketScreenHandler;
import com.brirerio.mod.screen.workshop.MachineWorkshopScreenHandler;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static holder only; all state lives in static fields, so one binding serves the whole process.
 */
public final class RegisteredContent {
    /**
     * Entity types, set together by bindEntities; cannonball doubles as the "already bound" marker
     * for this group.
     */
    private static EntityType<CannonballEntity> cannonball;
    private static EntityType<FieldCannonEntity> fieldCannon;
    private static EntityType<StationaryCannonEntity> stationaryCannon;
    private static EntityType<CatapultStoneEntity> catapultStone;
    private static EntityType<CatapultEntity> catapult;
    private static EntityType<MedievalSoldierEntity> soldier;

    /**
     * Block-entity types and factories, set together by bindCommonBlockEntities; wheel is the
     * "already bound" marker for this group.
     */
    private static BlockEntityType<WheelBlockEntity> wheel;
    private static BlockEntityType<SpecialPayloadBlockEntity> specialPayload;
    private static BlockEntityType<PotionPayloadBlockEntity> potionPayload;
    private static BlockEntityType<DecorativeFortressCannonBlockEntity> decorativeFortressCannon;
    private static BlockEntityType<DecorativeFieldCannonBlockEntity> decorativeFieldCannon;
    private static BlockEntityType<DecorativeCatapultBlockEntity> decorativeCatapult;
    /**
     * These three are stored with a wildcard type, so their concrete block-entity class is not
     * fixed here, and the generic getters below cast them to whatever type the caller asks for.
     */
    private static BlockEntityType<? extends BlockEntity> guillotine;
    private static BlockEntityType<? extends BlockEntity> stationaryCannonBlock;
    private static BlockEntityType<? extends BlockEntity> wickerBasket;
    /**
     * Factories that build a block entity from a position and state, used by createWickerBasket
     * and createStationaryCannonBlock.
     */
    private static BiFunction<BlockPos, BlockState, BlockEntity> wickerBasketFactory;
    private static BiFunction<BlockPos, BlockState, BlockEntity> stationaryCannonBlockFactory;

    /**
     * Menu types, set together by bindScreens; soldierInventory is the "already bound" marker for
     * this group.
     */
    private static MenuType<SoldierInventoryScreenHandler> soldierInventory;
    private static MenuType<WatchpostScreenHandler> watchpost;
    private static MenuType<MachineWorkshopScreenHandler> machineWorkshop;
    private static MenuType<StationaryCannonScreenHandler> stationaryCannonScreen;
    private static MenuType<FieldCannonScreenHandler> fieldCannonScreen;
    private static MenuType<WickerBasketScreenHandler> wickerBasketScreen;

    private static VillagerProfession executionerProfession;
    /**
     * Filled only by bindOrderSetEffects; an empty map means "not yet bound", and the NONE style
     * is never stored here.
     */
    private static final Map<OrderStyle, Holder<MobEffect>> orderSetEffects = new EnumMap<>(OrderStyle.class);

    /**
     * Not instantiable; every member is static.
     */
    private RegisteredContent() {
    }

    /**
     * Stores the six entity types as given, without null checks of its own. The repeat-call guard
     * looks only at cannonball, so it trips only if the first call passed a non-null
     * cannonballType.
     */
    public static void bindEntities(
            EntityType<CannonballEntity> cannonballType,
            EntityType<FieldCannonEntity> fieldCannonType,
            EntityType<StationaryCannonEntity> stationaryCannonType,
            EntityType<CatapultStoneEntity> catapultStoneType,
            EntityType<CatapultEntity> catapultType,
            EntityType<MedievalSoldierEntity> soldierType) {
        if (cannonball != null) throw new IllegalStateException("Entity content already bound");
        cannonball = cannonballType;
        fieldCannon = fieldCannonType;
        stationaryCannon = stationaryCannonType;
        catapultStone = catapultStoneType;
        catapult = catapultType;
        soldier = soldierType;
    }

    public static void bindCommonBlockEntities(
            BlockEntityType<WheelBlockEntity> wheelType,
            BlockEntityType<SpecialPayloadBlockEntity> specialPayloadType,
            BlockEntityType<PotionPayloadBlockEntity> potionPayloadType,
            BlockEntityType<DecorativeFortressCannonBlockEntity> decorativeFortressCannonType,
            BlockEntityType<DecorativeFieldCannonBlockEntity> decorativeFieldCannonType,
            BlockEntityType<DecorativeCatapultBlockEntity> decorativeCatapultType,
            BlockEntityType<? extends BlockEntity> guillotineType,
            BlockEntityType<? extends BlockEntity> stationaryCannonBlockType,
            BlockEntityType<? extends BlockEntity> wickerBasketType,
            BiFunction<BlockPos, BlockState, BlockEntity> wickerBasketFactoryValue,
            BiFunction<BlockPos, BlockState, BlockEntity> stationaryCannonBlockFactoryValue) {
        // Same single-field guard as bindEntities: a first call that passed null for wheelType
        // does not block a later call.
        if (wheel != null) {
            throw new IllegalStateException("Common block-entity content already bound");
        }
        wheel = wheelType;
        specialPayload = specialPayloadType;
        potionPayload = potionPayloadType;
        decorativeFortressCannon = decorativeFortressCannonType;
        decorativeFieldCannon = decorativeFieldCannonType;
        decorativeCatapult = decorativeCatapultType;
        guillotine = guillotineType;
        stationaryCannonBlock = stationaryCannonBlockType;
        wickerBasket = wickerBasketType;
        wickerBasketFactory = wickerBasketFactoryValue;
        stationaryCannonBlockFactory = stationaryCannonBlockFactoryValue;
    }

    public static void bindScreens(
            MenuType<SoldierInventoryScreenHandler> soldierInventoryType,
            MenuType<WatchpostScreenHandler> watchpostType,
            MenuType<MachineWorkshopScreenHandler> machineWorkshopType,
            MenuType<StationaryCannonScreenHandler> stationaryCannonType,
            MenuType<FieldCannonScreenHandler> fieldCannonType,
            MenuType<WickerBasketScreenHandler> wickerBasketType) {
        // Guard keyed on soldierInventory alone, matching the pattern of the other group bind
        // methods.
        if (soldierInventory != null) throw new IllegalStateException("Screen content already bound");
        soldierInventory = soldierInventoryType;
        watchpost = watchpostType;
        machineWorkshop = machineWorkshopType;
        stationaryCannonScreen = stationaryCannonType;
        fieldCannonScreen = fieldCannonType;
        wickerBasketScreen = wickerBasketType;
    }

    /**
     * Copies one effect for every OrderStyle except NONE, looked up from the supplied map; keys
     * for NONE or any extra entries are ignored. The copy goes into the owned EnumMap, so later
     * changes to the caller's map do not show through.
     */
    public static void bindOrderSetEffects(Map<OrderStyle, Holder<MobEffect>> effects) {
        // The already-bound check runs before the null check, so a second call with null reports
        // "already bound" rather than the bad argument.
        if (!orderSetEffects.isEmpty()) throw new IllegalStateException("Order set effects already bound");
        if (effects == null) throw new IllegalArgumentException("effects");
        for (OrderStyle style : OrderStyle.values()) {
            if (style == OrderStyle.NONE) continue;
            Holder<MobEffect> effect = effects.get(style);
            // Styles are stored one by one as the loop runs. If a later style is missing, the
            // earlier ones stay in the map, so it is no longer empty and any retry is refused as
            // "already bound".
            if (effect == null) {
                throw new IllegalStateException("Missing order set display effect for " + style);
            }
            orderSetEffects.put(style, effect);
        }
    }

    /**
     * Unlike the group bind methods, this one rejects null through Objects.requireNonNull, so the
     * guard on executionerProfession cannot be left open by a null argument.
     */
    public static void bindExecutionerProfession(VillagerProfession profession) {
        if (executionerProfession != null) {
            throw new IllegalStateException("Executioner profession already bound");
        }
        executionerProfession = Objects.requireNonNull(profession, "profession");
    }

    /**
     * Shared by every getter: returns the value unchanged, or throws with the given name so the
     * message says which content was read too early, e.g. "cannonball entity type requested before
     * loader registration completed".
     */
    private static <T> T require(T value, String name) {
        if (value == null) {
            throw new IllegalStateException(name + " requested before loader registration completed");
        }
        return value;
    }

    /**
     * Each getter throws until its group's bind method has stored a non-null value, then returns
     * the same object on every call.
     */
    public static EntityType<CannonballEntity> cannonball() { return require(cannonball, "cannonball entity type"); }
    public static EntityType<FieldCannonEntity> fieldCannon() { return require(fieldCannon, "field cannon entity type"); }
    public static EntityType<StationaryCannonEntity> stationaryCannon() { return require(stationaryCannon, "stationary cannon entity type"); }
    public static EntityType<CatapultStoneEntity> catapultStone() { return require(catapultStone, "catapult stone entity type"); }
    public static EntityType<CatapultEntity> catapult() { return require(catapult, "catapult entity type"); }
    public static EntityType<MedievalSoldierEntity> soldier() { return require(soldier, "soldier entity type"); }

    public static BlockEntityType<WheelBlockEntity> wheel() { return require(wheel, "wheel block entity type"); }
    public static BlockEntityType<SpecialPayloadBlockEntity> specialPayload() { return require(specialPayload, "special payload block entity type"); }
    public static BlockEntityType<PotionPayloadBlockEntity> potionPayload() { return require(potionPayload, "potion payload block entity type"); }
    public static BlockEntityType<DecorativeFortressCannonBlockEntity> decorativeFortressCannon() { return require(decorativeFortressCannon, "decorative fortress cannon block entity type"); }
    public static BlockEntityType<DecorativeFieldCannonBlockEntity> decorativeFieldCannon() { return require(decorativeFieldCannon, "decorative field cannon block entity type"); }
    public static BlockEntityType<DecorativeCatapultBlockEntity> decorativeCatapult() { return require(decorativeCatapult, "decorative catapult block entity type"); }
    /**
     * The cast is unchecked because of erasure. The caller's chosen T is not verified here, so a
     * mismatched T only fails later with a ClassCastException where a created block entity is used
     * as T.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityType<T> guillotine() { return (BlockEntityType<T>) require(guillotine, "guillotine block entity type"); }
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityType<T> stationaryCannonBlock() { return (BlockEntityType<T>) require(stationaryCannonBlock, "stationary cannon block entity type"); }
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityType<T> wickerBasket() { return (BlockEntityType<T>) require(wickerBasket, "wicker basket block entity type"); }
    /**
     * Calls the bound factory with the given position and state and returns whatever it builds; it
     * throws if bindCommonBlockEntities has not stored a factory yet.
     */
    public static BlockEntity createWickerBasket(BlockPos pos, BlockState state) {
        return require(wickerBasketFactory, "wicker basket factory").apply(pos, state);
    }
    /**
     * Same pattern as createWickerBasket, using the stationary cannon block factory.
     */
    public static BlockEntity createStationaryCannonBlock(BlockPos pos, BlockState state) {
        return require(stationaryCannonBlockFactory, "stationary cannon block factory").apply(pos, state);
    }

    /**
     * Menu type getters; each throws until bindScreens has stored a non-null value for it.
     */
    public static MenuType<SoldierInventoryScreenHandler> soldierInventoryScreen() { return require(soldierInventory, "soldier inventory screen type"); }
    public static MenuType<WatchpostScreenHandler> watchpostScreen() { return require(watchpost, "watchpost screen type"); }
    public static MenuType<MachineWorkshopScreenHandler> machineWorkshopScreen() { return require(machineWorkshop, "machine workshop screen type"); }
    public static MenuType<StationaryCannonScreenHandler> stationaryCannonScreen() { return require(stationaryCannonScreen, "stationary cannon screen type"); }
    public static MenuType<FieldCannonScreenHandler> fieldCannonScreen() { return require(fieldCannonScreen, "field cannon screen type"); }
    public static MenuType<WickerBasketScreenHandler> wickerBasketScreen() { return require(wickerBasketScreen, "wicker basket screen type"); }
    /**
     * Throws until bindExecutionerProfession has run; after that it always returns the bound
     * profession.
     */
    public static VillagerProfession executionerProfession() { return require(executionerProfession, "executioner profession"); }
    /**
     * NONE and null are both rejected with the same NONE message, so null never reaches
     * getSerializedName. For any other style, the lookup returns null only before
     * bindOrderSetEffects has completed, because a finished binding stores an entry for every
     * non-NONE style.
     */
    public static Holder<MobEffect> orderSetEffect(OrderStyle style) {
        if (style == null || style == OrderStyle.NONE) throw new IllegalArgumentException("No display effect for NONE");
        return require(orderSetEffects.get(style), "order set effect " + style.getSerializedName());
    }
}
