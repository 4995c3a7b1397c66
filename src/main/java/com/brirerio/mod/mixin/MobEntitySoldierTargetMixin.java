/*
 * Gives mobs chosen by the target policy a goal to attack nearby medieval soldiers, added once
 * each mob finishes construction.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.npc.core.NpcTargetPolicy;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobEntitySoldierTargetMixin {
    @Shadow
    @Final
    protected GoalSelector targetSelector;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void brirerio$targetSoldiers(EntityType<? extends Mob> type, Level world, CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        if (NpcTargetPolicy.shouldMonsterMobTargetSoldiers(self)) {
            // Priority 4, with must-see set to true. The predicate reads follow range on each
            // check and scales it by the target's armor factor, then squares it. For example,
            // range 16 and factor 0.5 accept soldiers whose squared distance is at most 64, which
            // is 8 blocks.
            this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(
                    self,
                    MedievalSoldierEntity.class,
                    true,
                    target -> self.distanceToSqr(target)
                            <= Math.pow(self.getAttributeValue(Attributes.FOLLOW_RANGE)
                            * OrderArmorSetBonusService.aiTargetDistanceFactor(target), 2.0D)
            ));
        }
    }
}
