/*
 * Places a stationary cannon entity when the item is used on a block. The server creates the
 * entity, puts it at the bottom centre of the block next to the clicked face, turns it to the
 * player's horizontal facing and applies any custom data stored on the stack. The entity is added
 * only if that spot is free of collisions.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Right-click a block to place a stationary cannon against the clicked face.
 */
public final class StationaryCannonItem extends Item {
    public StationaryCannonItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client returns SUCCESS without spawning anything; only the server creates and adds
        // the entity.
        if (!(context.getLevel() instanceof ServerLevel world)) {
            return InteractionResult.SUCCESS;
        }
        StationaryCannonEntity cannon = (StationaryCannonEntity) RegisteredContent.stationaryCannon().create(world);
        if (cannon == null) {
            return InteractionResult.FAIL;
        }
        Vec3 spawn = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
        float yaw = context.getHorizontalDirection().toYRot();
        cannon.moveTo(spawn.x, spawn.y, spawn.z, yaw, 0);
        CompoundTag blockInventory = CustomItemData.read(context.getItemInHand());
        if (blockInventory != null) {
            cannon.loadFromItem(blockInventory);
        }
        // This is repeated after loading so that the placement position and yaw are applied last,
        // whatever the stored data sets.
        cannon.moveTo(spawn.x, spawn.y, spawn.z, yaw, 0);
        cannon.setBaseYaw(yaw);
        // A blocked spot or a rejected spawn fails before the stack is shrunk, so the item is not
        // used up.
        if (!world.noCollision(cannon) || !world.addFreshEntity(cannon)) {
            return InteractionResult.FAIL;
        }
        world.playSound(null, cannon.blockPosition(), SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.9f, 0.8f);
        // A null player, or any player without creative instant build, consumes one item.
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
