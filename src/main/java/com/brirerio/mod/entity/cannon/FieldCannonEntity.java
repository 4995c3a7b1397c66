/*
 * Field cannon variant that adds army checks on top of the shared cannon behaviour. On its first
 * server tick it removes itself if the army service flags it as an army cannon that is not
 * registered in that world. On the server, army cannons also refuse player interaction. Everything
 * else defers to the base class, and the menu is a FieldCannonScreenHandler tied to this entity's
 * id.
 */
package com.brirerio.mod.entity.cannon;

import com.brirerio.mod.npc.organization.DragonKnightArmyService;
import com.brirerio.mod.registry.ModItems;
import com.brirerio.mod.screen.machine.cannon.FieldCannonScreenHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class FieldCannonEntity extends AbstractCannonEntity {
    /**
     * Set on the first server tick so the registration lookup runs once per loaded instance; it is
     * not saved, so the check repeats after a reload.
     */
    private boolean armyRegistrationChecked;

    public FieldCannonEntity(EntityType<? extends FieldCannonEntity> type, Level world) {
        super(type, world);
    }

    @Override protected void tickMachineServer(ServerLevel world) {
        if (!armyRegistrationChecked) {
            armyRegistrationChecked = true;
            // An unregistered army cannon is discarded and skips the base tick for that call.
            if (DragonKnightArmyService.isArmyCannon(this) && !DragonKnightArmyService.isRegisteredArmyCannon(world, this)) {
                discard();
                return;
            }
        }
        super.tickMachineServer(world);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Returns FAIL only on the server; on the client the call still reaches the base
        // interaction.
        if (!level().isClientSide && DragonKnightArmyService.isArmyCannon(this)) {
            return InteractionResult.FAIL;
        }
        return super.interact(player, hand);
    }

    @Override protected Item getCannonItem() { return ModItems.FIELD_CANNON; }
    @Override public Component getDisplayName() { return Component.translatable("container.medieval-machinery.field_cannon"); }
    @Override public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) { return new FieldCannonScreenHandler(syncId, playerInventory, this, getId()); }
}
