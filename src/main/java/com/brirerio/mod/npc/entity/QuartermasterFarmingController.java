/*
 * Runs a quartermaster NPC's farming as one job at a time. plan() reads the fields, the soldier's
 * first nine personal slots and the garrison's supply chests, then stores and returns a Work.
 * perform() carries out that Work and, after an action, clears it and pushes the next plan six
 * ticks out. A harvest leaves a pickup anchor and a replant target that hold and then steer later
 * plans. A composting batch is kept going through continueCompostBatch and
 * performCompostBatchStep, while tickPassive crafts bread, runs down the hoe-warning cooldown and
 * periodically calls the composter POI service.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRationPolicy;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomManager;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * One instance holds the planning state of one soldier: the held job, timing gates, the harvest
 * pickup wait, the pending replant and the composting-batch flag.
 */
final class QuartermasterFarmingController {
    /**
     * INSPECT and NONE have no case of their own in perform, so they reach the default branch,
     * which changes no blocks and only clears the job.
     */
    enum Action {
        NONE, WATER, TILL, PLANT, HARVEST, COMPOST, COLLECT_BONEMEAL, FERTILIZE, DEPOSIT_BREAD, DEPOSIT_PRODUCE, FETCH_HOE, INSPECT
    }

    /**
     * Bread is delivered only when the soldier holds at least this many loaves above its personal
     * reserve.
     */
    private static final int BREAD_DELIVERY_BATCH = 10;
    /**
     * craftBread removes this many wheat per loaf, which matches the vanilla bread recipe.
     */
    private static final int PERSONAL_WHEAT_RESERVE = 3;
    /**
     * A composting batch starts only when the excess planting items reach this count.
     */
    private static final int COMPOST_BATCH_MINIMUM = 64;
    /**
     * The count comes from NpcRationPolicy given bread's nutrition value, so changing either one
     * shifts how much bread is kept back from delivery.
     */
    private static int personalBreadReserve() {
        return NpcRationPolicy.starterCount(Items.BREAD.components().get(DataComponents.FOOD).nutrition());
    }

    /**
     * pos is the block to act on or the chest to use. item is the crop's planting item for PLANT,
     * HARVEST, FERTILIZE and COMPOST, the produce item for DEPOSIT_PRODUCE, and null for the other
     * actions.
     */
    record Work(Action action, BlockPos pos, @Nullable Item item) {
        Work(Action action, BlockPos pos) {
            this(action, pos, null);
        }

        @Nullable
        public Item item() {
            return this.item;
        }
    }

    /**
     * While non-null, plan returns this job unchanged and plans nothing new.
     */
    private Work work;
    /**
     * plan returns null before this tick, which spreads planning out instead of scanning fields on
     * every call.
     */
    private int nextPlanTick;
    /**
     * Ticks left before another missing-hoe broadcast; tickPassive counts it down.
     */
    private int hoeWarningCooldown;
    /**
     * plan considers an inspection walk only at or after this tick.
     */
    private int nextInspectTick;
    /**
     * While set, plan keeps handing out COMPOST jobs until the excess runs out or the composter is
     * gone.
     */
    private boolean compostingBatch;
    @Nullable
    private BlockPos harvestPickupAnchor;
    /**
     * Release of the pickup wait is blocked until this tick, four ticks after the harvest.
     */
    private int harvestPickupEarliestReleaseTick;
    /**
     * Number of consecutive plan calls that found no collectible drops; two are needed to release
     * the anchor.
     */
    private int harvestPickupClearTicks;
    @Nullable
    private BlockPos pendingHarvestReplant;
    @Nullable
    private Item pendingHarvestReplantItem;

    @Nullable
    Work currentWork() {
        return this.work;
    }

    void clearWork() {
        this.work = null;
    }

    /**
     * The cooldown is decremented before the role and order checks, so it keeps running down even
     * while the soldier is not working as a quartermaster.
     */
    void tickPassive(MedievalSoldierEntity soldier) {
        if (this.hoeWarningCooldown > 0) {
            this.hoeWarningCooldown--;
        }
        if (soldier.getNpcRole() != NpcRole.QUARTERMASTER || !(soldier.level() instanceof ServerLevel world)) {
            return;
        }
        if (soldier.getOrderType() != NpcOrderType.WORK) {
            return;
        }
        craftBread(soldier);
        trimSeedsToComposter(soldier, world);
        // The staggered check spreads the composter POI call over soldiers, about once per 40
        // ticks each.
        if (soldier.isStaggeredAiTick(40) && soldier.quartermasterFarmState().composter != null) {
            QuartermasterComposterPoiService.suppress(world, soldier.quartermasterFarmState().composter);
        }
    }

    /**
     * Priority order: held job, throttle, hoe check, harvest pickup wait, replant, composting
     * batch, then per field water, harvest, till, plant or fertilize, then bread delivery, produce
     * delivery, full composter, new compost batch and finally an inspection walk. The first match
     * is stored in work and returned.
     */
    @Nullable
    Work plan(MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel world) || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
            return null;
        }
        int now = soldier.tickCount;
        // A held job is returned before the throttle is checked, so a job in progress is never
        // dropped by timing.
        if (this.work != null) {
            return this.work;
        }
        if (now < this.nextPlanTick) {
            return null;
        }
        // For example, entity id 12 gives floorMod 2, so the next plan comes 12 ticks later;
        // floorMod keeps the offset in 0..4 even for negative ids.
        this.nextPlanTick = now + 10 + Math.floorMod(soldier.getId(), 5);
        // No farming job is planned without a usable hoe: the soldier either fetches one from the
        // nearest chest holding a hoe or warns kingdom members.
        if (!hasUsableHoe(soldier)) {
            BlockPos chest = bestSupplyChestWithHoe(soldier, world);
            if (chest != null) {
                return this.work = new Work(Action.FETCH_HOE, chest);
            }
            warnMissingHoe(soldier, world);
            return null;
        }
        QuartermasterFarmState state = soldier.quartermasterFarmState();
        QuartermasterCropPolicy.Crop cropProfile = QuartermasterCropPolicy.resolveSelection(soldier.getQuartermasterPlantingSelection());
        // A drop seen in range resets the clear counter. Release needs both now past the earliest
        // tick and two clear calls in a row; for a harvest at tick 100, a clear call at tick 102
        // returns early with no count, then clear calls at 110 and 120 release it.
        if (this.harvestPickupAnchor != null) {
            if (hasCollectibleHarvestDropNear(soldier, world, this.harvestPickupAnchor)) {
                this.harvestPickupClearTicks = 0;
                return null;
            }
            if (now < this.harvestPickupEarliestReleaseTick) {
                return null;
            }
            this.harvestPickupClearTicks++;
            if (this.harvestPickupClearTicks < 2) {
                return null;
            }
            this.harvestPickupAnchor = null;
            this.harvestPickupClearTicks = 0;
        }
        // If the spot is still air over farmland but no planting item is held, neither branch runs
        // and the replant stays pending. It is dropped only when the chunk is unloaded or the spot
        // has changed.
        if (this.pendingHarvestReplant != null) {
            BlockPos replant = this.pendingHarvestReplant;
            Item plantingItem = this.pendingHarvestReplantItem;
            if (world.hasChunkAt(replant) && plantingItem != null
                    && world.getBlockState(replant).isAir()
                    && world.getBlockState(replant.below()).is(Blocks.FARMLAND)) {
                if (itemCount(soldier, plantingItem) > 0) {
                    this.pendingHarvestReplant = null;
                    this.pendingHarvestReplantItem = null;
                    return this.work = new Work(Action.PLANT, replant, plantingItem);
                }
            } else if (!world.hasChunkAt(replant) || !world.getBlockState(replant).isAir()
                    || !world.getBlockState(replant.below()).is(Blocks.FARMLAND)) {
                this.pendingHarvestReplant = null;
                this.pendingHarvestReplantItem = null;
            }
        }
        // An unfinished batch goes back to COMPOST on every plan until the composter is missing,
        // the selected crop doesn't compost excess, or the excess reaches zero.
        if (this.compostingBatch) {
            if (state.composter != null && world.hasChunkAt(state.composter)
                    && world.getBlockState(state.composter).is(Blocks.COMPOSTER)) {
                if (cropProfile == null || !cropProfile.compostPlantingExcess()
                        || compostableExcessCount(soldier, cropProfile) <= 0) {
                    this.compostingBatch = false;
                } else {
                    return this.work = new Work(Action.COMPOST, state.composter, cropProfile.plantingItem());
                }
            } else {
                this.compostingBatch = false;
            }
        }
        // Fields are tried in list order, and the first field with any job wins, so later fields
        // wait until earlier ones are finished.
        for (BlockPos center : state.fieldCenters) {
            if (!world.hasChunkAt(center)) {
                continue;
            }
            BlockState middle = world.getBlockState(center);
            // The field center still holds soil, so it needs its water source first.
            if (middle.is(Blocks.DIRT) || middle.is(Blocks.GRASS_BLOCK) || middle.is(Blocks.FARMLAND)) {
                return this.work = new Work(Action.WATER, center);
            }
            // The harvest scan runs before tilling and planting, so mature crops of any recognized
            // kind are cleared first.
            Work harvest = firstMatureCropWork(world, center);
            if (harvest != null) {
                return this.work = harvest;
            }
            Work till = firstTillWork(world, center);
            if (till != null) {
                return this.work = till;
            }
            // Planting and fertilizing share one pass over the 9x9 square around the center. At
            // each position, planting the selected crop on empty farmland comes before
            // bone-mealing an immature crop of that same selected kind.
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    BlockPos pos = center.offset(dx, 0, dz);
                    if (!world.hasChunkAt(pos)) {
                        continue;
                    }
                    BlockState ground = world.getBlockState(pos);
                    BlockState above = world.getBlockState(pos.above());
                    if (cropProfile != null && ground.is(Blocks.FARMLAND) && above.isAir()
                            && itemCount(soldier, cropProfile.plantingItem()) > 0) {
                        return this.work = new Work(Action.PLANT, pos.above(), cropProfile.plantingItem());
                    }
                    if (cropProfile != null && above.is(cropProfile.cropBlock())
                            && !QuartermasterCropPolicy.isMature(cropProfile.cropBlock(), above)
                            && boneMealCount(soldier) > 0) {
                        return this.work = new Work(Action.FERTILIZE, pos.above(), cropProfile.plantingItem());
                    }
                }
            }
        }
        // With a reserve of R loaves, delivery starts at R + 10 loaves held; with no reachable
        // chest, planning falls through to the next checks.
        if (breadCount(soldier) - personalBreadReserve() >= BREAD_DELIVERY_BATCH) {
            BlockPos chest = nearestSupplyChest(soldier, world);
            if (chest != null) {
                return this.work = new Work(Action.DEPOSIT_BREAD, chest);
            }
        }
        Item depositItem = firstProduceToDeposit(soldier, cropProfile);
        if (depositItem != null) {
            BlockPos chest = nearestSupplyChest(soldier, world);
            if (chest != null) {
                return this.work = new Work(Action.DEPOSIT_PRODUCE, chest, depositItem);
            }
        }
        // A full composter (level 8) is emptied before a new batch starts, and a batch needs at
        // least 64 excess planting items.
        if (state.composter != null && world.hasChunkAt(state.composter)
                && world.getBlockState(state.composter).is(Blocks.COMPOSTER)) {
            int level = world.getBlockState(state.composter).getValue(ComposterBlock.LEVEL);
            if (level == 8) {
                return this.work = new Work(Action.COLLECT_BONEMEAL, state.composter);
            }
            if (cropProfile != null && cropProfile.compostPlantingExcess()
                    && compostableExcessCount(soldier, cropProfile) >= COMPOST_BATCH_MINIMUM) {
                this.compostingBatch = true;
                return this.work = new Work(Action.COMPOST, state.composter, cropProfile.plantingItem());
            }
        }
        // The next inspection is scheduled 80 to 160 ticks ahead even when no point is found, so a
        // failed search isn't retried at once.
        if (now >= this.nextInspectTick) {
            BlockPos inspect = chooseInspectionPoint(soldier, world, state);
            this.nextInspectTick = now + 80 + soldier.getRandom().nextInt(81);
            if (inspect != null) {
                return this.work = new Work(Action.INSPECT, inspect);
            }
        }
        return null;
    }

    @Nullable
    BlockPos pendingHarvestPickupAnchor() {
        return this.harvestPickupAnchor;
    }

    /**
     * The one-block box around the anchor grows by 4.5 horizontally and 2.5 vertically. Only drops
     * that the crop policy counts as farm pickups and that the soldier can hold are counted, so
     * other items lying around don't stall the wait.
     */
    private static boolean hasCollectibleHarvestDropNear(MedievalSoldierEntity soldier, ServerLevel world, BlockPos anchor) {
        AABB area = new AABB(anchor).inflate(4.5, 2.5, 4.5);
        return !world.getEntitiesOfClass(ItemEntity.class, area,
                item -> item.isAlive()
                        && !item.getItem().isEmpty()
                        && QuartermasterCropPolicy.isFarmPickup(item.getItem())
                        && soldier.canHoldItem(item.getItem())).isEmpty();
    }

    /**
     * For example, 80 planting items against a reserve of 16 gives 64, exactly enough to start a
     * batch. The result is never negative.
     */
    private static int compostableExcessCount(MedievalSoldierEntity soldier, QuartermasterCropPolicy.Crop crop) {
        return Math.max(0, itemCount(soldier, crop.plantingItem()) - crop.plantingReserve());
    }

    /**
     * Looks one block above ground level around the center, and matches any crop the policy
     * recognizes, not only the selected one. The first mature crop in dx-then-dz order wins.
     */
    @Nullable
    private static Work firstMatureCropWork(ServerLevel world, BlockPos center) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos cropPos = center.offset(dx, 1, dz);
                if (!world.hasChunkAt(cropPos)) {
                    continue;
                }
                BlockState cropState = world.getBlockState(cropPos);
                QuartermasterCropPolicy.Crop crop = QuartermasterCropPolicy.resolveCropBlock(cropState.getBlock());
                if (crop != null && QuartermasterCropPolicy.isMature(crop.cropBlock(), cropState)) {
                    return new Work(Action.HARVEST, cropPos, crop.plantingItem());
                }
            }
        }
        return null;
    }

    /**
     * The center is skipped because it holds the water source. Only dirt or grass with air above
     * counts as tillable.
     */
    @Nullable
    private static Work firstTillWork(ServerLevel world, BlockPos center) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos pos = center.offset(dx, 0, dz);
                if (!world.hasChunkAt(pos)) {
                    continue;
                }
                BlockState ground = world.getBlockState(pos);
                if ((ground.is(Blocks.DIRT) || ground.is(Blocks.GRASS_BLOCK)) && world.getBlockState(pos.above()).isAir()) {
                    return new Work(Action.TILL, pos);
                }
            }
        }
        return null;
    }

    /**
     * Every precondition is checked again here, so a job that no longer fits the world does
     * nothing. The method returns true in every path.
     */
    boolean perform(MedievalSoldierEntity soldier, Work current) {
        if (!(soldier.level() instanceof ServerLevel world) || current == null) {
            return true;
        }
        BlockPos pos = current.pos();
        switch (current.action()) {
            case WATER -> {
                BlockState state = world.getBlockState(pos);
                if (state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.FARMLAND)) {
                    // Flag 3 makes the change cause block updates and reach clients. Farmland also
                    // counts as a valid target here, matching the plan check.
                    world.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
                    soldier.swing(InteractionHand.MAIN_HAND);
                    world.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.7F, 1.0F);
                }
            }
            case TILL -> {
                // Returning here skips the clearing at the end, so the held TILL job stays in
                // place.
                if (!hasUsableHoe(soldier)) {
                    return true;
                }
                BlockState state = world.getBlockState(pos);
                if ((state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)) && world.getBlockState(pos.above()).isAir()) {
                    world.setBlock(pos, Blocks.FARMLAND.defaultBlockState(), 3);
                    soldier.swing(InteractionHand.MAIN_HAND);
                    world.playSound(null, pos, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 0.75F, 0.95F + soldier.getRandom().nextFloat() * 0.1F);
                    damageHoe(soldier);
                }
            }
            case PLANT -> {
                QuartermasterCropPolicy.Crop crop = current.item() == null ? null : QuartermasterCropPolicy.resolve(current.item());
                // The planting item is removed only after the spot checks pass; if the removal
                // fails, nothing is placed.
                if (crop != null && world.getBlockState(pos).isAir() && world.getBlockState(pos.below()).is(Blocks.FARMLAND)
                        && removeItem(soldier, crop.plantingItem(), 1)) {
                    world.setBlock(pos, crop.cropBlock().defaultBlockState(), 3);
                    soldier.swing(InteractionHand.MAIN_HAND);
                    world.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.65F, 0.95F + soldier.getRandom().nextFloat() * 0.1F);
                }
            }
            case HARVEST -> {
                BlockState cropState = world.getBlockState(pos);
                if (current.item() != null) {
                    QuartermasterCropPolicy.Crop crop = QuartermasterCropPolicy.resolve(current.item());
                    if (crop == null || !cropState.is(crop.cropBlock()) || !QuartermasterCropPolicy.isMature(crop.cropBlock(), cropState)) {
                        break;
                    }
                    // Drops are rolled with the soldier as breaker and its main-hand item as the
                    // tool, so the tool takes part in the loot roll.
                    Block.dropResources(cropState, world, pos, world.getBlockEntity(pos), soldier, soldier.getMainHandItem());
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    // The harvest sets both the pickup wait and the replant target, so plan first
                    // waits for the drops and then replants this exact spot.
                    this.harvestPickupAnchor = pos.immutable();
                    this.harvestPickupEarliestReleaseTick = soldier.tickCount + 4;
                    this.harvestPickupClearTicks = 0;
                    this.pendingHarvestReplant = pos.immutable();
                    this.pendingHarvestReplantItem = crop.plantingItem();
                    world.playSound(null, pos, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.75F, 0.95F + soldier.getRandom().nextFloat() * 0.1F);
                }
            }
            case COMPOST -> {
                if (current.item() != null) {
                    compostOneSeed(soldier, world, pos, current.item());
                }
            }
            case COLLECT_BONEMEAL -> {
                BlockState composter = world.getBlockState(pos);
                // Emptying resets the level to 0 and spawns a single bone meal item just above the
                // composter, which the soldier then has to pick up.
                if (composter.is(Blocks.COMPOSTER) && composter.getValue(ComposterBlock.LEVEL) == 8) {
                    world.setBlock(pos, composter.setValue(ComposterBlock.LEVEL, 0), 3);
                    ItemEntity drop = new ItemEntity(world, pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, new ItemStack(Items.BONE_MEAL));
                    drop.setDefaultPickUpDelay();
                    world.addFreshEntity(drop);
                    world.playSound(null, pos, SoundEvents.COMPOSTER_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
                }
            }
            case FERTILIZE -> {
                BlockState cropState = world.getBlockState(pos);
                if (current.item() != null) {
                    QuartermasterCropPolicy.Crop crop = QuartermasterCropPolicy.resolve(current.item());
                    // Bone meal is taken only after the crop checks pass, because the removal
                    // comes last in the short-circuit chain.
                    if (crop != null && cropState.is(crop.cropBlock()) && crop.cropBlock() instanceof CropBlock cropBlock
                            && !cropBlock.isMaxAge(cropState) && removeItem(soldier, Items.BONE_MEAL, 1)) {
                        // Age rises by 2 to 4 and is capped at the maximum; for example, age 5
                        // with max 7 and a roll of +3 gives 8, which is capped to 7.
                        int age = Math.min(cropBlock.getMaxAge(), cropBlock.getAge(cropState) + 2 + soldier.getRandom().nextInt(3));
                        world.setBlock(pos, cropBlock.getStateForAge(age), 3);
                    }
                }
            }
            case DEPOSIT_BREAD -> depositBread(soldier, world, pos);
            case DEPOSIT_PRODUCE -> {
                if (current.item() != null) {
                    depositProduce(soldier, world, pos, current.item());
                }
            }
            case FETCH_HOE -> fetchHoe(soldier, world, pos);
            default -> {
            }
        }
        this.work = null;
        // A six-tick pause follows every finished action before plan looks again.
        this.nextPlanTick = soldier.tickCount + 6;
        return true;
    }

    private static void craftBread(MedievalSoldierEntity soldier) {
        // Each loaf removes three wheat, and crafting stops below six wheat or at 64 bread. For
        // example, 14 wheat becomes 11, 8 and 5, giving three loaves and leaving five wheat.
        while (itemCount(soldier, Items.WHEAT) >= 6 && breadCount(soldier) < 64 && removeItem(soldier, Items.WHEAT, PERSONAL_WHEAT_RESERVE)) {
            addItem(soldier, new ItemStack(Items.BREAD));
        }
    }

    private static void trimSeedsToComposter(MedievalSoldierEntity soldier, ServerLevel world) {
    }

    boolean isCompostingBatch() {
        return this.compostingBatch;
    }

    /**
     * Returns true while the batch can go on. The flag is cleared when the composter is gone or
     * the excess is used up, but not when the item isn't a compostable crop.
     */
    boolean continueCompostBatch(MedievalSoldierEntity soldier, Work current) {
        if (!(soldier.level() instanceof ServerLevel world) || current == null
                || current.action() != Action.COMPOST || current.item() == null) {
            return false;
        }
        QuartermasterCropPolicy.Crop crop = QuartermasterCropPolicy.resolve(current.item());
        if (crop == null || !crop.compostPlantingExcess()) {
            return false;
        }
        if (!world.hasChunkAt(current.pos()) || !world.getBlockState(current.pos()).is(Blocks.COMPOSTER)) {
            this.compostingBatch = false;
            return false;
        }
        if (compostableExcessCount(soldier, crop) <= 0) {
            this.compostingBatch = false;
            return false;
        }
        return true;
    }

    /**
     * Performs one batch step: a full composter is emptied into a bone meal drop instead of being
     * filled further, and otherwise one planting item is added.
     */
    void performCompostBatchStep(MedievalSoldierEntity soldier, Work current) {
        if (!(soldier.level() instanceof ServerLevel world) || current == null || current.item() == null) {
            return;
        }
        BlockPos pos = current.pos();
        BlockState state = world.getBlockState(pos);
        if (!state.is(Blocks.COMPOSTER)) {
            this.compostingBatch = false;
            return;
        }
        int level = state.getValue(ComposterBlock.LEVEL);
        if (level == 8) {
            world.setBlock(pos, state.setValue(ComposterBlock.LEVEL, 0), 3);
            ItemEntity drop = new ItemEntity(world, pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, new ItemStack(Items.BONE_MEAL));
            drop.setDefaultPickUpDelay();
            world.addFreshEntity(drop);
            world.playSound(null, pos, SoundEvents.COMPOSTER_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
            return;
        }
        compostOneSeed(soldier, world, pos, current.item());
    }

    /**
     * Each successful call uses up one planting item. Below level 7, the level rises only on a 30%
     * roll, about 23 items on average from 0 to 7. At level 7 it always goes to 8, and at level 8
     * the item is used without any change.
     */
    private static void compostOneSeed(MedievalSoldierEntity soldier, ServerLevel world, BlockPos pos, Item plantingItem) {
        QuartermasterCropPolicy.Crop crop = QuartermasterCropPolicy.resolve(plantingItem);
        if (crop == null || !crop.compostPlantingExcess() || compostableExcessCount(soldier, crop) <= 0) {
            return;
        }
        BlockState state = world.getBlockState(pos);
        if (!state.is(Blocks.COMPOSTER)) {
            return;
        }
        if (!removeItem(soldier, plantingItem, 1)) {
            return;
        }
        int level = state.getValue(ComposterBlock.LEVEL);
        if (level < 7 && soldier.getRandom().nextFloat() < 0.3F) {
            level++;
            world.setBlock(pos, state.setValue(ComposterBlock.LEVEL, level), 3);
            world.playSound(null, pos, SoundEvents.COMPOSTER_FILL_SUCCESS, SoundSource.BLOCKS, 1.0F, 1.0F);
        } else if (level == 7) {
            world.setBlock(pos, state.setValue(ComposterBlock.LEVEL, 8), 3);
            world.playSound(null, pos, SoundEvents.COMPOSTER_FILL_SUCCESS, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /**
     * A hoe counts as usable while its damage is below its maximum, and an undamageable hoe is
     * always usable.
     */
    private static boolean hasUsableHoe(MedievalSoldierEntity soldier) {
        ItemStack main = soldier.getMainHandItem();
        return main.getItem() instanceof HoeItem && (!main.isDamageableItem() || main.getDamageValue() < main.getMaxDamage());
    }

    private static void damageHoe(MedievalSoldierEntity soldier) {
        ItemStack hoe = soldier.getMainHandItem();
        if (!(hoe.getItem() instanceof HoeItem)) {
            return;
        }
        hoe.hurtAndBreak(1, soldier, EquipmentSlot.MAINHAND);
        // The hand is cleared explicitly whenever the stack is empty or worn out after
        // hurtAndBreak.
        if (hoe.isEmpty() || (hoe.isDamageableItem() && hoe.getDamageValue() >= hoe.getMaxDamage())) {
            soldier.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    /**
     * The 1200-tick cooldown is set before the kingdom lookups, so a soldier without a kingdom
     * also waits before trying again. Only kingdom members who are online receive the message.
     */
    private void warnMissingHoe(MedievalSoldierEntity soldier, ServerLevel world) {
        if (this.hoeWarningCooldown > 0) {
            return;
        }
        this.hoeWarningCooldown = 1200;
        UUID kingdomId = soldier.getNpcIdentity().getKingdomId();
        if (kingdomId == null) {
            return;
        }
        KingdomData kingdom = KingdomManager.get(world).get(kingdomId);
        if (kingdom == null) {
            return;
        }
        Component message = Component.translatable("message.medieval-machinery.quartermaster.hoe_missing", soldier.getDisplayName());
        for (UUID memberId : kingdom.getMembers().keySet()) {
            ServerPlayer player = world.getServer().getPlayerList().getPlayer(memberId);
            if (player != null) {
                player.displayClientMessage(message, false);
            }
        }
    }

    /**
     * Only chests in loaded chunks that hold a Container block entity with a hoe are candidates.
     * The closest one by squared distance to the soldier wins.
     */
    @Nullable
    private static BlockPos bestSupplyChestWithHoe(MedievalSoldierEntity soldier, ServerLevel world) {
        GarrisonData garrison = garrison(soldier, world);
        if (garrison == null) {
            return null;
        }
        return garrison.getSupplyChestPositions().stream()
                .filter(world::hasChunkAt)
                .filter(p -> inventoryAt(world, p) != null && containsHoe(inventoryAt(world, p)))
                .min(Comparator.comparingDouble(p -> p.distSqr(soldier.blockPosition())))
                .orElse(null);
    }

    /**
     * Same selection as bestSupplyChestWithHoe, but any container qualifies.
     */
    @Nullable
    private static BlockPos nearestSupplyChest(MedievalSoldierEntity soldier, ServerLevel world) {
        GarrisonData garrison = garrison(soldier, world);
        if (garrison == null) {
            return null;
        }
        return garrison.getSupplyChestPositions().stream()
                .filter(world::hasChunkAt)
                .filter(p -> inventoryAt(world, p) != null)
                .min(Comparator.comparingDouble(p -> p.distSqr(soldier.blockPosition())))
                .orElse(null);
    }

    /**
     * First picks a random field and tries up to 12 random offsets in -4..4, looking for soil with
     * nothing solid above it. Otherwise it looks for a composter side with a solid floor and two
     * free blocks, and returns that floor block. For example, a composter at (10,64,10) with an
     * open north side returns (10,63,9).
     */
    @Nullable
    private static BlockPos chooseInspectionPoint(MedievalSoldierEntity soldier, ServerLevel world, QuartermasterFarmState state) {
        if (state == null) {
            return null;
        }
        if (!state.fieldCenters.isEmpty()) {
            BlockPos center = state.fieldCenters.get(soldier.getRandom().nextInt(state.fieldCenters.size()));
            for (int attempt = 0; attempt < 12; attempt++) {
                int dx = soldier.getRandom().nextInt(9) - 4;
                int dz = soldier.getRandom().nextInt(9) - 4;
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos ground = center.offset(dx, 0, dz);
                if (!world.hasChunkAt(ground)) {
                    continue;
                }
                BlockState floor = world.getBlockState(ground);
                if ((floor.is(Blocks.FARMLAND) || floor.is(Blocks.DIRT) || floor.is(Blocks.GRASS_BLOCK))
                        && world.getBlockState(ground.above()).getCollisionShape(world, ground.above()).isEmpty()) {
                    return ground;
                }
            }
        }
        if (state.composter != null && world.hasChunkAt(state.composter)) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos stand = state.composter.relative(dir);
                if (!world.getBlockState(stand.below()).getCollisionShape(world, stand.below()).isEmpty()
                        && world.getBlockState(stand).getCollisionShape(world, stand).isEmpty()
                        && world.getBlockState(stand.above()).getCollisionShape(world, stand.above()).isEmpty()) {
                    return stand.below();
                }
            }
        }
        return null;
    }

    /**
     * The castle is used only when it lies in the soldier's current dimension, compared by
     * dimension id string; otherwise no chest is used.
     */
    @Nullable
    private static GarrisonData garrison(MedievalSoldierEntity soldier, ServerLevel world) {
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        GarrisonData castle = castleId == null ? null : GarrisonManager.get(world).get(castleId);
        return castle != null && world.dimension().location().toString().equals(castle.getCenterDimension()) ? castle : null;
    }

    @Nullable
    private static Container inventoryAt(ServerLevel world, BlockPos pos) {
        BlockEntity be = world.getBlockEntity(pos);
        return be instanceof Container inv ? inv : null;
    }

    private static boolean containsHoe(@Nullable Container inv) {
        if (inv == null) {
            return false;
        }
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof HoeItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * The score ranks maximum durability first and remaining durability second. For example, an
     * iron hoe (250) with 10 damage scores 2,500,240, so any diamond hoe (1561) beats it however
     * worn. The old main-hand item goes back into the chest.
     */
    private static void fetchHoe(MedievalSoldierEntity soldier, ServerLevel world, BlockPos pos) {
        Container inv = inventoryAt(world, pos);
        if (inv == null) {
            return;
        }
        int best = -1;
        int score = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() instanceof HoeItem) {
                int candidate = stack.getMaxDamage() * 10000 + (stack.getMaxDamage() - stack.getDamageValue());
                if (candidate > score) {
                    score = candidate;
                    best = i;
                }
            }
        }
        if (best < 0) {
            return;
        }
        ItemStack replacement = inv.removeItem(best, 1);
        ItemStack old = soldier.getMainHandItem();
        soldier.setItemSlot(EquipmentSlot.MAINHAND, replacement);
        if (!old.isEmpty()) {
            insert(inv, old.copy());
        }
        inv.setChanged();
    }

    /**
     * Wheat is never delivered here, because craftBread turns it into bread. When the produce is
     * also the planting item, the planting reserve stays with the soldier.
     */
    @Nullable
    private static Item firstProduceToDeposit(MedievalSoldierEntity soldier, @Nullable QuartermasterCropPolicy.Crop crop) {
        if (crop != null && crop.produceItem() != null && crop.produceItem() != Items.WHEAT) {
            Item produce = crop.produceItem();
            int keep = produce == crop.plantingItem() ? crop.plantingReserve() : 0;
            return itemCount(soldier, produce) > keep ? produce : null;
        }
        return null;
    }

    private static void depositProduce(MedievalSoldierEntity soldier, ServerLevel world, BlockPos pos, Item item) {
        Container inv = inventoryAt(world, pos);
        if (inv == null || item == null) {
            return;
        }
        // The reserve comes from the soldier's current selection, not from the job, so changing
        // the selection between planning and delivery changes how much is kept.
        QuartermasterCropPolicy.Crop selected = QuartermasterCropPolicy.resolve(soldier.getQuartermasterPlantingSelection().getItem());
        int keep = selected != null && selected.produceItem() == item && selected.plantingItem() == item ? selected.plantingReserve() : 0;
        int excess = Math.max(0, itemCount(soldier, item) - keep);
        if (excess <= 0) {
            return;
        }
        int removed = removeUpTo(soldier, item, excess);
        ItemStack left = insert(inv, new ItemStack(item, removed));
        // Items the chest can't take are given back to the soldier.
        if (!left.isEmpty()) {
            addItem(soldier, left);
        }
        inv.setChanged();
    }

    private static void depositBread(MedievalSoldierEntity soldier, ServerLevel world, BlockPos pos) {
        Container inv = inventoryAt(world, pos);
        if (inv == null) {
            return;
        }
        // Everything above the personal reserve goes in one delivery, not only a batch of ten.
        int excess = Math.max(0, breadCount(soldier) - personalBreadReserve());
        if (excess <= 0) {
            return;
        }
        int removed = removeUpTo(soldier, Items.BREAD, excess);
        if (removed <= 0) {
            return;
        }
        ItemStack left = insert(inv, new ItemStack(Items.BREAD, removed));
        if (!left.isEmpty()) {
            addItem(soldier, left);
        }
        inv.setChanged();
    }

    /**
     * Tops up matching stacks first and then fills empty slots, so deliveries merge before taking
     * new slots. It returns what didn't fit and leaves setChanged to the caller.
     */
    private static ItemStack insert(Container inv, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int i = 0; i < inv.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)
                    && slot.getCount() < slot.getMaxStackSize()) {
                int move = Math.min(remaining.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(move);
                remaining.shrink(move);
            }
        }
        for (int i = 0; i < inv.getContainerSize() && !remaining.isEmpty(); i++) {
            if (inv.getItem(i).isEmpty()) {
                int move = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                ItemStack placed = remaining.copy();
                placed.setCount(move);
                inv.setItem(i, placed);
                remaining.shrink(move);
            }
        }
        return remaining;
    }

    private static int breadCount(MedievalSoldierEntity soldier) {
        return itemCount(soldier, Items.BREAD);
    }

    private static int boneMealCount(MedievalSoldierEntity soldier) {
        return itemCount(soldier, Items.BONE_MEAL);
    }

    /**
     * Counts only the first nine personal slots, matching removeUpTo and addItem.
     */
    private static int itemCount(MedievalSoldierEntity soldier, Item item) {
        int total = 0;
        var inv = soldier.getPersonalInventory();
        for (int i = 0; i < Math.min(9, inv.getContainerSize()); i++) {
            if (inv.getItem(i).is(item)) {
                total += inv.getItem(i).getCount();
            }
        }
        return total;
    }

    /**
     * On a shortfall the available items are still removed and false is returned, so callers check
     * the count first.
     */
    private static boolean removeItem(MedievalSoldierEntity soldier, Item item, int count) {
        return removeUpTo(soldier, item, count) == count;
    }

    /**
     * Takes from the first nine slots in order and returns how many were removed. Emptied stacks
     * are replaced by EMPTY.
     */
    private static int removeUpTo(MedievalSoldierEntity soldier, Item item, int count) {
        var inv = soldier.getPersonalInventory();
        int remaining = count;
        for (int i = 0; i < Math.min(9, inv.getContainerSize()) && remaining > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
                if (stack.isEmpty()) {
                    inv.setItem(i, ItemStack.EMPTY);
                }
            }
        }
        inv.setChanged();
        return count - remaining;
    }

    /**
     * Uses the same two passes as insert, limited to the first nine personal slots.
     */
    private static void addItem(MedievalSoldierEntity soldier, ItemStack stack) {
        var inv = soldier.getPersonalInventory();
        ItemStack remaining = stack.copy();
        for (int i = 0; i < Math.min(9, inv.getContainerSize()) && !remaining.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)
                    && slot.getCount() < slot.getMaxStackSize()) {
                int move = Math.min(remaining.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(move);
                remaining.shrink(move);
            }
        }
        for (int i = 0; i < Math.min(9, inv.getContainerSize()) && !remaining.isEmpty(); i++) {
            if (inv.getItem(i).isEmpty()) {
                int move = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                ItemStack placed = remaining.copy();
                placed.setCount(move);
                inv.setItem(i, placed);
                remaining.shrink(move);
            }
        }
        inv.setChanged();
    }
}
