/*
 * Places a field cannon entity on the server when the item is used on a block face. The order of
 * steps matches the catapult's. The cannon is set at the bottom centre of the adjacent block and
 * turned the way the player faces. The stack's custom data is loaded, then the placement is set
 * again and the base yaw is read back. A collision check and the spawn each return FAIL on
 * failure. A successful spawn plays a quieter, higher wood sound and consumes one item unless the
 * player builds instantly.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.entity.cannon.FieldCannonEntity;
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
 * Places a field cannon on the face of a block, like {@link CatapultItem}
 * but without the height offset and facing the player's horizontal direction.
 */
public final class FieldCannonItem extends Item {

    public FieldCannonItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel() instanceof ServerLevel world) {
            FieldCannonEntity cannon = (FieldCannonEntity) RegisteredContent.fieldCannon().create(world);
            if (cannon == null) return InteractionResult.FAIL;

            Vec3 placement = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
            // Yaw follows the player's horizontal facing, so south gives 0 and east gives 270.
            float placementYaw = context.getHorizontalDirection().toYRot();
            cannon.moveTo(placement.x, placement.y, placement.z, placementYaw, 0.0F);

            CompoundTag itemNbt = CustomItemData.read(context.getItemInHand());
            if (itemNbt != null) {
                cannon.loadFromItem(itemNbt);
            }
            // Repeated after loading so the stored data cannot move or turn the placed cannon.
            cannon.moveTo(placement.x, placement.y, placement.z, placementYaw, 0.0F);
            // The base yaw is read from the entity right after the move, so it matches the yaw
            // just set.
            cannon.setBaseYaw(cannon.getYRot());

            // If the cannon's box collides here, the method returns before spawning and the item
            // is kept.
            if (!world.noCollision(cannon)) {
                return InteractionResult.FAIL;
            }
            if (!world.addFreshEntity(cannon)) {
                return InteractionResult.FAIL;
            }
            world.playSound(null, cannon.blockPosition(), SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.9F, 0.85F);
            // With no player, or a player who cannot build instantly, one item is used up.
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
            return InteractionResult.CONSUME;
        }
        // On the client this reports success without placing anything, and the server does the
        // placement.
        return InteractionResult.SUCCESS;
    }
}
