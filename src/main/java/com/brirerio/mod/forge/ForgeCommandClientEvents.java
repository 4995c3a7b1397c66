/*
 * Registers a key, K by default, that when pressed in game with no screen open records what the
 * player is looking at and asks the server for command access. The mod-bus outer class registers
 * the key mapping. The game-bus Runtime class polls it every client tick, stores the looked-at
 * block position and living entity id in CommandOverlayScreen, then calls
 * ClientKingdomNetworking.requestCommandGate. Both lookups reach up to 100 blocks.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.client.command.CommandOverlayScreen;
import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "medieval_machinery", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ForgeCommandClientEvents {
    /**
     * Created once and shared by both classes: registered through the event below and polled by
     * Runtime.
     */
    private static final KeyMapping OPEN_COMMANDS = new KeyMapping(
            "key.medieval-machinery.command",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.medieval-machinery"
    );

    private ForgeCommandClientEvents() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_COMMANDS);
    }

    @EventBusSubscriber(modid = "medieval_machinery", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
    public static final class Runtime {
        private Runtime() {
        }

        @SubscribeEvent
        public static void clientTick(ClientTickEvent.Post event) {
            Minecraft client = Minecraft.getInstance();
            // consumeClick returns true once per queued press, so the loop handles every press
            // since the last tick; presses made with no player or with a screen open are used up
            // and ignored.
            while (OPEN_COMMANDS.consumeClick()) {
                if (client.player == null || client.screen != null) {
                    continue;
                }

                // Picks blocks only, ignoring fluids, up to 100 blocks along the player's view.
                HitResult hit = client.player.pick(100.0D, 1.0F, false);
                // A miss gives a hit result whose type is not BLOCK, so the stored position
                // becomes null.
                BlockPos pos = hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK ? blockHit.getBlockPos() : null;
                CommandOverlayScreen.setLastLookedAtBlock(pos);

                EntityHitResult target = findTarget(client.player);
                // Stores the entity id, or -1 when nothing living is hit.
                CommandOverlayScreen.setLastLookedAtEntity(target != null
                        && target.getEntity() instanceof LivingEntity
                        ? target.getEntity().getId()
                        : -1);
                // Sent only after both looked-at values are stored, so they are already in place
                // whenever a reply arrives.
                ClientKingdomNetworking.requestCommandGate();
            }
        }

        private static EntityHitResult findTarget(LocalPlayer player) {
            double reach = 100.0D;
            Vec3 start = player.getEyePosition(1.0F);
            Vec3 end = start.add(player.getViewVector(1.0F).scale(reach));

            // Stop the entity search at the first block in the line of sight.
            HitResult block = player.pick(reach, 1.0F, false);
            if (block != null && block.getType() == HitResult.Type.BLOCK) {
                end = block.getLocation();
            }

            // Squared distance to the ray end, because the entity search compares squared
            // distances; a wall 10 blocks away gives max 100.0, so entities behind it are not
            // returned.
            double max = start.distanceToSqr(end);
            // The search box is the player's box swept along the whole ray plus one block on every
            // side, so entities near the ray become candidates for the exact hit test.
            AABB box = player.getBoundingBox()
                    .expandTowards(end.subtract(start))
                    .inflate(1.0D);
            // Only living, pickable entities that are not spectators count, and passing the player
            // as the source leaves the player out of the search.
            return ProjectileUtil.getEntityHitResult(
                    player,
                    start,
                    end,
                    box,
                    entity -> entity instanceof LivingEntity && !entity.isSpectator() && entity.isPickable(),
                    max
            );
        }
    }
}
