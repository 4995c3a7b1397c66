/*
 * Publishes, to clients, the order style of the Royal Smelter bound to a royal armorer's job site.
 * The value is stored as an int in synched entity data, with a default of 0. On the server, every
 * 20 ticks, the tick hook works out the ordinal again and writes it only when it has changed. The
 * getter reads the synched value, so it works on either side.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.npc.organization.RoyalArmorerOrderCarrier;
import com.brirerio.mod.npc.organization.RoyalSmelterBindingState;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModVillagers;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes the Royal Smelter order of this villager's job site as synched
 * entity data, refreshed on the server every 20 ticks.
 */
@Mixin(Villager.class)
public abstract class RoyalArmorerVillagerOrderMixin implements RoyalArmorerOrderCarrier {
    /**
     * The data id is registered against Villager.class, so every villager gets this entry, not
     * only royal armorers.
     */
    @Unique private static final EntityDataAccessor<Integer> MEDIEVAL_MACHINERY_ROYAL_ORDER =
            SynchedEntityData.defineId(Villager.class, EntityDataSerializers.INT);

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void brireRio$trackRoyalOrder(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(MEDIEVAL_MACHINERY_ROYAL_ORDER, 0);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void brireRio$syncRoyalOrder(CallbackInfo ci) {
        Villager self = (Villager) (Object) this;
        // Runs on the server only, once every 20 ticks, when tickCount is a multiple of 20.
        if (self.level().isClientSide || self.tickCount % 20 != 0) return;
        // Stays 0 when the villager is not a royal armorer, has no job site, has a job site in
        // another dimension or on a block other than a Royal Smelter, or when the binding or its
        // style is null; the first style's ordinal is also 0.
        int ordinal = 0;
        if (self.getVillagerData().getProfession() == ModVillagers.ROYAL_ARMORER
                && self.level() instanceof ServerLevel level) {
            GlobalPos site = self.getBrain().getMemoryInternal(MemoryModuleType.JOB_SITE).orElse(null);
            // The dimension check keeps a job-site position from being looked up in the wrong
            // level.
            if (site != null && site.dimension().equals(level.dimension())
                    && level.getBlockState(site.pos()).is(ModBlocks.ROYAL_SMELTER)) {
                RoyalSmelterBindingState.Binding binding = RoyalSmelterBindingState.get(level).get(site.pos());
                if (binding != null && binding.orderStyle() != null) ordinal = binding.orderStyle().ordinal();
            }
        }
        // Clamps the value into the range of valid styles; with three styles, for example, 5
        // becomes 2 and -1 becomes 0.
        ordinal = Math.max(0, Math.min(OrderStyle.values().length - 1, ordinal));
        // Writes only when the value changes, so an unchanged value is not set again every 20
        // ticks.
        if (self.getEntityData().get(MEDIEVAL_MACHINERY_ROYAL_ORDER) != ordinal) {
            self.getEntityData().set(MEDIEVAL_MACHINERY_ROYAL_ORDER, ordinal);
        }
    }

    @Override
    public int brireRio$getRoyalArmorerOrderOrdinal() {
        return ((Villager) (Object) this).getEntityData().get(MEDIEVAL_MACHINERY_ROYAL_ORDER);
    }
}
