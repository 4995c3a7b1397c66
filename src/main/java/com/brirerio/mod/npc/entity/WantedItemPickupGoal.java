/*
 * Sends a quartermaster to walk to and pick up nearby dropped items it can hold, preferring farm
 * drops near a pending harvest anchor while working. canUse filters by role, a staggered scan,
 * open inventory, item use, target and order, then stores the nearest eligible item in wantedItem,
 * which start and tick depend on. tick walks onto the item and picks it up within 1.85 blocks. If
 * the soldier gets no closer for 60 ticks, tick abandons the item, and later scans skip it for 120
 * ticks.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class WantedItemPickupGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;
    /**
     * Chosen by canUse; cleared once the item is gone, emptied or abandoned, or when the goal
     * stops.
     */
    @Nullable private ItemEntity wantedItem;
    /**
     * Only one skipped item is remembered; abandoning another overwrites it.
     */
    @Nullable private UUID temporarilyUnreachableItem;
    private int unreachableItemUntilAge;
    /**
     * Closest squared distance reached so far, used to detect a stalled approach.
     */
    private double bestTargetDistanceSq = Double.MAX_VALUE;
    private int noPickupProgressTicks;

    WantedItemPickupGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Only quartermasters gather loot, and only while idle, holding position
        // or working. A target suppresses it unless a harvest pickup is committed.
        if (this.soldier.getNpcRole() != NpcRole.QUARTERMASTER) return false;
        // A committed harvest pickup skips both the staggered scan and the no-target rule.
        boolean committedHarvestPickup = isCommittedHarvestPickup();
        // A working quartermaster passes 2 to the stagger check, and any other order passes 10.
        if (!committedHarvestPickup && !this.soldier.isStaggeredAiTick(
                this.soldier.getNpcRole() == NpcRole.QUARTERMASTER
                        && this.soldier.getOrderType() == NpcOrderType.WORK ? 2 : 10)) {
            return false;
        }
        if (this.soldier.hasSupplyMovementOverride() || this.soldier.isInventoryGuiOpen() || this.soldier.isUsingItem())
            return false;
        if (!committedHarvestPickup && this.soldier.getTarget() != null) return false;
        // Don't interrupt a composting batch with a pickup.
        if (this.soldier.getNpcRole() == NpcRole.QUARTERMASTER
                && this.soldier.getOrderType() == NpcOrderType.WORK
                && this.soldier.quartermasterFarmingController().isCompostingBatch()) return false;
        NpcOrderType order = this.soldier.getOrderType();
        // Working is allowed here only for quartermasters; every order other than idle, hold
        // position and work rejects the goal.
        if (order != NpcOrderType.IDLE && order != NpcOrderType.HOLD_POSITION
                && !(order == NpcOrderType.WORK && this.soldier.getNpcRole() == NpcRole.QUARTERMASTER)) return false;
        // Holding position limits the search to 4 blocks around the soldier's box, versus 16
        // otherwise; vertical reach is 2.5 either way.
        double radius = order == NpcOrderType.HOLD_POSITION ? 4.0 : 16.0;
        // canUse stores the result, so start and tick act on the item found here.
        this.wantedItem = this.findWantedItem(radius);
        return this.wantedItem != null;
    }

    @Override
    public boolean canContinueToUse() {
        // 256 is 16 squared, so the goal ends if the item is more than 16 blocks away or can no
        // longer be held.
        return this.soldier.getNpcRole() == NpcRole.QUARTERMASTER
                && this.wantedItem != null
                && this.wantedItem.isAlive()
                && (isCommittedHarvestPickup() || this.soldier.getTarget() == null)
                && !this.soldier.hasSupplyMovementOverride()
                && this.soldier.canHoldItem(this.wantedItem.getItem())
                && this.soldier.distanceToSqr(this.wantedItem) <= 256.0;
    }

    @Override
    public void start() {
        this.soldier.adaptiveNavigation().reset();
        // Seeds the progress baseline from the starting distance.
        this.bestTargetDistanceSq = this.wantedItem == null ? Double.MAX_VALUE : this.soldier.distanceToSqr(this.wantedItem);
        this.noPickupProgressTicks = 0;
    }

    @Override
    public void tick() {
        if (this.wantedItem == null || !this.wantedItem.isAlive()) { return; }
        double distanceSq = this.soldier.distanceToSqr(this.wantedItem);
        // 3.4225 is 1.85 squared, the pickup reach.
        if (distanceSq <= 3.4225000000000003) {
            this.soldier.adaptiveNavigation().stop();
            this.soldier.getLookControl().setLookAt(this.wantedItem, 30.0f, 30.0f);
            this.soldier.pickUpItem(this.wantedItem);
            // After a partial pickup, the same item stays targeted for the next tick.
            if (!this.wantedItem.isAlive() || this.wantedItem.getItem().isEmpty()) {
                this.wantedItem = null;
            }
            this.noPickupProgressTicks = 0;
            return;
        }
        // Give up on items that stop getting closer and skip them for a while.
        if (distanceSq + 0.2 < this.bestTargetDistanceSq) {
            // Progress needs a drop of more than 0.2 in squared distance: from a best of 10.0, a
            // tick at 9.9 counts as no progress.
            this.bestTargetDistanceSq = distanceSq;
            this.noPickupProgressTicks = 0;
        } else if (++this.noPickupProgressTicks >= 60) {
            // The skip expires once tickCount reaches the current count plus 120; findNearestIn
            // enforces it.
            this.temporarilyUnreachableItem = this.wantedItem.getUUID();
            this.unreachableItemUntilAge = this.soldier.tickCount + 120;
            this.wantedItem = null;
            this.soldier.adaptiveNavigation().stop();
            return;
        }
        // Navigate directly onto the item position.
        Vec3 pickupPoint = this.wantedItem.position();
        this.soldier.adaptiveNavigation().tickToPoint(pickupPoint, this.speed);
        this.soldier.getLookControl().setLookAt(this.wantedItem, 30.0f, 30.0f);
        // Re-checked after moving because the item may have been taken or despawned meanwhile.
        if (!this.wantedItem.isAlive() || this.wantedItem.getItem().isEmpty()) {
            this.wantedItem = null;
        }
    }

    @Override
    public void stop() {
        this.soldier.adaptiveNavigation().stop();
        this.wantedItem = null;
    }

    private boolean isCommittedHarvestPickup() {
        return this.soldier.getNpcRole() == NpcRole.QUARTERMASTER
                && this.soldier.getOrderType() == NpcOrderType.WORK
                && this.soldier.quartermasterFarmingController().pendingHarvestPickupAnchor() != null;
    }

    @Nullable
    private ItemEntity findWantedItem(double radius) {
        // Only a working quartermaster with a pending anchor gets the harvest search.
        BlockPos harvestAnchor = this.soldier.getNpcRole() == NpcRole.QUARTERMASTER
                && this.soldier.getOrderType() == NpcOrderType.WORK
                ? this.soldier.quartermasterFarmingController().pendingHarvestPickupAnchor() : null;
        if (harvestAnchor != null) {
            // The anchor block's box grows 4.5 horizontally and 2.5 vertically and accepts only
            // farm pickups; if nothing matches, the general search around the soldier runs.
            ItemEntity harvestDrop = this.findNearestIn(new AABB(harvestAnchor).inflate(4.5, 2.5, 4.5), true);
            if (harvestDrop != null) return harvestDrop;
        }
        AABB area = this.soldier.getBoundingBox().inflate(radius, 2.5, radius);
        return this.findNearestIn(area, false);
    }

    @Nullable
    private ItemEntity findNearestIn(AABB area, boolean farmDropsOnly) {
        ItemEntity best = null;
        double bestSq = Double.MAX_VALUE;
        // Candidates must be alive, non-empty and holdable, must be farm pickups when requested,
        // and must not be the skipped item while its skip lasts.
        for (ItemEntity item : this.soldier.level().getEntitiesOfClass(ItemEntity.class, area,
                candidate -> candidate.isAlive() && !candidate.getItem().isEmpty()
                        && (!farmDropsOnly || QuartermasterCropPolicy.isFarmPickup(candidate.getItem()))
                        && (this.temporarilyUnreachableItem == null || this.soldier.tickCount >= this.unreachableItemUntilAge
                        || !this.temporarilyUnreachableItem.equals(candidate.getUUID()))
                        && this.soldier.canHoldItem(candidate.getItem()))) {
            double sq = this.soldier.distanceToSqr(item);
            // The strict comparison keeps the first one found among equally distant items.
            if (sq < bestSq) { bestSq = sq; best = item; }
        }
        return best;
    }
}
