/*
 * Runs one planned farming job at a time for a quartermaster soldier under a WORK order. canUse
 * asks the controller for a job and resets the per-job counters; tick walks to the job's block,
 * then either plays an 18-tick chest interaction, runs a repeating compost batch, or performs the
 * action straight away. Once a job ends, work is nulled so canContinueToUse fails and the next
 * canUse plans a fresh job. stop undoes navigation, the chest visual and the composting visual,
 * and clears the controller's work.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;

final class QuartermasterFarmingGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private QuartermasterFarmingController.Work work;
    private int interactionTicks;
    private boolean workVisualStarted;
    /**
     * The opened chest position is kept separately so closeWorkChest closes the same chest even
     * after work is cleared.
     */
    private BlockPos openChestPos;
    private int compostStepTicks;

    QuartermasterFarmingGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (soldier.getNpcRole() != NpcRole.QUARTERMASTER || soldier.isInventoryGuiOpen()) return false;
        if (soldier.getTarget() != null || soldier.machineAssignmentOwnsPersonalCombat()) return false;
        if (soldier.supplySupplyState().ownsMovement()) return false;
        if (soldier.getOrderType() != NpcOrderType.WORK) return false;
        // Planning runs only after the cheaper checks pass; the counters are reset because the
        // previous job may have ended through stop without resetting compostStepTicks.
        work = soldier.quartermasterFarmingController().plan(soldier);
        interactionTicks = 0;
        workVisualStarted = false;
        openChestPos = null;
        compostStepTicks = 0;
        return work != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Role, inventory GUI and personal-combat checks from canUse are not repeated here, only
        // order, target and supply movement.
        return work != null && soldier.getOrderType() == NpcOrderType.WORK && soldier.getTarget() == null
                && !soldier.supplySupplyState().ownsMovement();
    }

    @Override
    public void tick() {
        if (work == null) return;
        BlockPos pos = work.pos();
        // Squared distance to the block centre, so 4.0 means the soldier acts once within 2
        // blocks.
        double dist = soldier.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (dist > 4.0) {
            // Water, till and inspect treat the selected soil/water block itself as the adjacency target.
            boolean targetIsFloorBlock = work.action() == QuartermasterFarmingController.Action.WATER
                    || work.action() == QuartermasterFarmingController.Action.TILL
                    || work.action() == QuartermasterFarmingController.Action.INSPECT;
            soldier.adaptiveNavigation().tickToBlock(pos, targetIsFloorBlock, 0.9);
            soldier.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return;
        }
        soldier.stopAdaptiveNavigation();
        soldier.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        boolean chestAction = work.action() == QuartermasterFarmingController.Action.DEPOSIT_BREAD
                || work.action() == QuartermasterFarmingController.Action.DEPOSIT_PRODUCE
                || work.action() == QuartermasterFarmingController.Action.FETCH_HOE;
        if (chestAction) {
            // On the first in-range tick the chest is opened and the counter set to 18; later
            // ticks count it down and the action runs on the 18th tick after opening, when the
            // counter reaches 0.
            if (interactionTicks <= 0 && openChestPos == null) {
                soldier.openWorkChestVisual(pos);
                soldier.swing(InteractionHand.MAIN_HAND);
                openChestPos = pos.immutable();
                interactionTicks = 18;
                return;
            }
            if (--interactionTicks > 0) return;
        } else if (work.action() == QuartermasterFarmingController.Action.COMPOST) {
            if (!workVisualStarted) {
                workVisualStarted = true;
                soldier.setQuartermasterCompostingVisual(true);
                soldier.beginQuartermasterWorkVisual(work.action());
            }
            // The controller decides when the batch is finished; clearing work here lets
            // canContinueToUse end the goal.
            if (!soldier.quartermasterFarmingController().continueCompostBatch(soldier, work)) {
                soldier.setQuartermasterCompostingVisual(false);
                soldier.quartermasterFarmingController().clearWork();
                work = null;
                return;
            }
            // The first step fires immediately because the counter starts at 0; after it is set to
            // 4 the post-decrement fires again five ticks later.
            if (compostStepTicks-- <= 0) {
                soldier.swing(InteractionHand.MAIN_HAND);
                soldier.quartermasterFarmingController().performCompostBatchStep(soldier, work);
                compostStepTicks = 4;
            }
            return;
        } else if (isVanillaHandWork(work.action()) && !workVisualStarted) {
            workVisualStarted = true;
            soldier.beginQuartermasterWorkVisual(work.action());
            soldier.swing(InteractionHand.MAIN_HAND);
        }
        soldier.quartermasterFarmingController().perform(soldier, work);
        // The chest is closed only after perform, so the open visual spans the deposit or fetch.
        closeWorkChest();
        work = null;
    }

    @Override
    public void stop() {
        soldier.stopAdaptiveNavigation();
        closeWorkChest();
        interactionTicks = 0;
        workVisualStarted = false;
        soldier.setQuartermasterCompostingVisual(false);
        work = null;
        soldier.quartermasterFarmingController().clearWork();
    }

    private static boolean isVanillaHandWork(QuartermasterFarmingController.Action action) {
        return action == QuartermasterFarmingController.Action.TILL
                || action == QuartermasterFarmingController.Action.PLANT
                || action == QuartermasterFarmingController.Action.HARVEST
                || action == QuartermasterFarmingController.Action.FERTILIZE
                || action == QuartermasterFarmingController.Action.COLLECT_BONEMEAL;
    }

    private void closeWorkChest() {
        if (openChestPos != null) soldier.closeWorkChestVisual(openChestPos);
        openChestPos = null;
    }
}
