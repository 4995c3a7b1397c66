/*
 * Cannon fixed in place: it cannot step up, ignores operator movement input, and keeps its barrel
 * yaw within 90 degrees either side of its base yaw. NPC aiming rejects targets outside that arc
 * before handing off to the shared solver. Manual aim targets are clamped into the same arc rather
 * than rejected. Barrel pitch may go down to -20 degrees.
 */
package com.brirerio.mod.entity.cannon;

import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.registry.ModItems;
import com.brirerio.mod.screen.machine.cannon.StationaryCannonScreenHandler;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class StationaryCannonEntity extends AbstractCannonEntity {
    @Override public float maxUpStep() { return 0.0F; }

    public StationaryCannonEntity(EntityType<? extends AbstractCannonEntity> type, Level world) {
        super(type, world);
    }

    /**
     * Empty on purpose so operators cannot move it.
     */
    @Override public void applyOperatorMovement(UUID operator, float forwardInput, float sidewaysInput) {}
    @Override public float getMinimumBarrelPitch() { return -20.0F; }

    @Override
    public MachineAimSolution brireRio$solveNpcAimAt(Vec3 aimPoint, long stableTargetKey,
                                                              float spreadMultiplier) {
        if (aimPoint == null) {
            return MachineAimSolution.INVALID;
        }
        Vec3 delta = aimPoint.subtract(getMuzzlePosition());
        // Yaw follows atan2(-x, z); e.g. a target straight along +Z gives 0 degrees, and one along
        // -X gives 90.
        float targetYaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        // The difference is wrapped into [-180, 180] before taking its size; e.g. base 170 and
        // target -170 give 20, not 340.
        float yawFromBase = Math.abs(Mth.wrapDegrees(targetYaw - getBaseYaw()));
        if (yawFromBase > 90.0F) {
            return MachineAimSolution.INVALID;
        }
        return super.brireRio$solveNpcAimAt(aimPoint, stableTargetKey, spreadMultiplier);
    }

    @Override
    protected void applyAimTarget(float absoluteYaw, float pitch) {
        float base = getBaseYaw();
        // Clamped instead of rejected, so a request 120 degrees off the base ends at 90.
        float offset = Mth.clamp(Mth.wrapDegrees(absoluteYaw - base), -90.0F, 90.0F);
        // Stores the old yaw as the previous rotation before setting the new one, so rotation
        // interpolation starts from where the barrel was.
        yRotO = getYRot();
        setYRot(Mth.wrapDegrees(base + offset));
        setBarrelPitch(pitch);
    }

    /**
     * Muzzle sits 0.8125 along the barrel's up axis (0.75 + 0.0625) and 1.125 along the barrel
     * from the entity position.
     */
    @Override public Vec3 getMuzzlePosition() { return position().add(getBarrelUpDirection().scale(0.75)).add(getBarrelDirection().scale(1.125)).add(getBarrelUpDirection().scale(0.0625)); }
    @Override protected net.minecraft.world.phys.Vec3 getFusePosition() { return position().add(getBarrelUpDirection().scale(1.04)).add(getBarrelDirection().scale(-0.06)); }
    @Override protected Item getCannonItem() { return ModItems.STATIONARY_CANNON; }
    @Override public Component getDisplayName() { return Component.translatable("entity.medieval-machinery.stationary_cannon"); }
    /**
     * Writes only the entity id, as a VarInt.
     */
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) { buf.writeVarInt(getId()); }
    @Override public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) { return new StationaryCannonScreenHandler(syncId, playerInventory, this, getId()); }
    @Override public boolean brireRio$isMobile() { return false; }

}
