/*
 * Movement goal that walks a general's bodyguard to its escort slot using directives from
 * GeneralBodyguardService. The directive is recomputed in canUse, canContinueToUse and every tick,
 * so the goal follows a moving slot. It ends as soon as the soldier reaches the slot or no
 * directive applies. It holds the MOVE flag and drives the adaptive navigation, resetting it on
 * start and stopping it on stop.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.organization.GeneralBodyguardService;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

final class BodyguardEscortGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    /**
     * Latest directive. It is null when none applies and after stop.
     */
    private GeneralBodyguardService.EscortDirective directive;

    BodyguardEscortGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        this.directive = this.resolveDirective();
        return this.directive != null
            && !GeneralBodyguardService.isAtEscortSlot(this.soldier, this.directive);
    }

    @Override
    public boolean canContinueToUse() {
        this.directive = this.resolveDirective();
        return this.directive != null
            && !GeneralBodyguardService.isAtEscortSlot(this.soldier, this.directive);
    }

    @Override
    public void start() {
        // Clears any earlier navigation state before the first tickToPoint call.
        this.soldier.adaptiveNavigation().reset();
    }

    @Override
    public void tick() {
        // Refreshed each tick, so the movement target and speed track the service's current
        // answer.
        this.directive = this.resolveDirective();
        if (this.directive == null) {
            return;
        }
        this.soldier.adaptiveNavigation().tickToPoint(
            this.directive.target(),
            this.directive.speed()
        );
    }

    @Override
    public void stop() {
        this.soldier.adaptiveNavigation().stop();
        this.directive = null;
    }

    private GeneralBodyguardService.EscortDirective resolveDirective() {
        // Soldiers under a supply movement override, or actively mounted, get no directive, which
        // also ends a running escort.
        if (this.soldier.hasSupplyMovementOverride()
            || this.soldier.isActivelyMountedRole()) {
            return null;
        }
        // Directives are only computed on a server level; elsewhere the result is null.
        return this.soldier.level() instanceof ServerLevel world
            ? GeneralBodyguardService.escortDirective(world, this.soldier)
            : null;
    }
}
