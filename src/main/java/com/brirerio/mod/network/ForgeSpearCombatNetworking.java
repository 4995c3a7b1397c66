/*
 * Lets a client ask the server to strike an entity with a spear beyond normal reach, using a
 * single client-to-server packet that holds only the target's entity id. The server checks every
 * request on its own thread before calling player.attack. The player must be holding a SpearItem
 * in the main hand. The target must be a live non-spectator other than the player, within the
 * spear's reach plus a width allowance, and in line of sight.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.item.spear.SpearItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeSpearCombatNetworking
{
    private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(ResourceLocation.fromNamespaceAndPath("medieval-machinery", "spear_combat"));

    private ForgeSpearCombatNetworking()
    {
    }

    public static void register(final PayloadRegistrar registrar)
    {
        CHANNEL.register(registrar, 0, LongReachAttackPacket.class, LongReachAttackPacket::encode, LongReachAttackPacket::decode, ForgeSpearCombatNetworking::handle, true);
    }

    public static void sendLongReachAttack(final int entityId)
    {
        CHANNEL.sendToServer(new LongReachAttackPacket(entityId));
    }

    private static void handle(final LongReachAttackPacket packet, final Supplier<IPayloadContext> contextSupplier)
    {
        final IPayloadContext context = contextSupplier.get();
        final ServerPlayer player = NeoPayloadChannel.sender(context);
        if (player != null)
        {
            // Checks run on the server thread, so the held item and target position are read at
            // processing time, not at send time.
            context.enqueueWork(() -> attack(player, packet.entityId));
        }
    }

    private static void attack(final ServerPlayer player, final int entityId)
    {
        final ItemStack held = player.getMainHandItem();
        // Only the main-hand item counts; a spear held in the off hand rejects the request.
        if (!(held.getItem() instanceof SpearItem spear))
        {
            return;
        }

        final Entity target = player.level().getEntity(entityId);
        // Missing, dead, or spectator targets and the player themselves are all rejected.
        if (target == null || target == player || !target.isAlive() || target.isSpectator())
        {
            return;
        }

        // Reach is widened by half the target's width, with a floor of 0.35. For reach 4.0 and
        // width 0.6, half is 0.3, so the floor gives 4.35 and the squared limit is 18.9225; width
        // 1.4 gives 4.7.
        final double allowed = spear.getReach() + Math.max(0.35D, target.getBbWidth() * 0.5D);
        // Comparing squared distances avoids a square root.
        if (player.distanceToSqr(target) > allowed * allowed)
        {
            return;
        }

        if (!player.hasLineOfSight(target))
        {
            return;
        }

        // The hit goes through the player's normal attack path rather than applying damage
        // directly.
        player.attack(target);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    public static final class LongReachAttackPacket
    {
        private final int entityId;

        public LongReachAttackPacket(final int entityId)
        {
            this.entityId = entityId;
        }

        private static void encode(final LongReachAttackPacket packet, final FriendlyByteBuf buffer)
        {
            buffer.writeVarInt(packet.entityId);
        }

        private static LongReachAttackPacket decode(final FriendlyByteBuf buffer)
        {
            return new LongReachAttackPacket(buffer.readVarInt());
        }
    }
}
