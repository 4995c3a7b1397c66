/*
 * Places a catapult entity on the server when the item is used on a block face. It creates the
 * entity from the registered type and sets its position and facing. It then applies the stack's
 * custom data, repeats the position and facing, and sets the base yaw. It spawns the entity only
 * if it fits. A successful placement plays a sound and uses up one item unless the player builds
 * instantly.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Places a catapult entity on the face of a block.
 */
public final class CatapultItem extends Item {

    public CatapultItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel() instanceof ServerLevel world) {
            CatapultEntity catapult = (CatapultEntity) RegisteredContent.catapult().create(world);
            if (catapult == null) return InteractionResult.FAIL;

            // The bottom centre of the block beside the clicked face, raised 0.12 blocks.
            Vec3 pos = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()))
                    .add(0.0, 0.12, 0.0);
            // Adding 180 turns the catapult back toward the player. A player facing north (180)
            // gives 360, which wraps to 0.
            float yaw = Mth.wrapDegrees(context.getHorizontalDirection().toYRot() + 180.0F);
            catapult.moveTo(pos.x, pos.y, pos.z, yaw, 0.0F);

            CompoundTag itemData = CustomItemData.read(context.getItemInHand());
            if (itemData != null) {
                catapult.loadFromItem(itemData);
            }
            // Moving again after loading keeps the placement position and yaw even if the stored
            // data set others.
            catapult.moveTo(pos.x, pos.y, pos.z, yaw, 0.0F);
            catapult.setBaseYaw(yaw);

            // A blocked spot or a refused spawn falls through to FAIL with no item consumed.
            if (world.noCollision(catapult) && world.addFreshEntity(catapult)) {
                world.playSound(null, catapult.blockPosition(), SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.0F, 0.75F);
                if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                    context.getItemInHand().shrink(1);
                }
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }

        // The client changes nothing and reports success, and the server performs the placement.
        return InteractionResult.SUCCESS;
    }
}
