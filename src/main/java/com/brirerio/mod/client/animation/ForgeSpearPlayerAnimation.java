/*
 * Plays a one-shot spear thrust animation on a player's own animation layer when that player
 * starts a swing while holding a SpearItem. Client setup registers a per-player ModifierLayer at
 * priority 350 and then hooks a post-tick listener. Each tick walks every player in the level,
 * compares the current swinging flag with last tick's value from WAS_SWINGING, and picks the left
 * or right thrust by main arm. When CombatModCompat reports Better Combat loaded, the layer is
 * emptied and only the swing state is recorded.
 */
package com.brirerio.mod.client.animation;

import com.brirerio.mod.client.compat.CombatModCompat;
import com.brirerio.mod.item.spear.SpearItem;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "medieval_machinery", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ForgeSpearPlayerAnimation {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("medieval-machinery", "spear_player_layer");
    private static final ResourceLocation RIGHT = ResourceLocation.fromNamespaceAndPath("medieval-machinery", "spear_thrust_right");
    private static final ResourceLocation LEFT = ResourceLocation.fromNamespaceAndPath("medieval-machinery", "spear_thrust_left");
    private static final int LAYER_PRIORITY = 350;
    /**
     * Last tick's swinging flag per player UUID, used so a thrust starts only on a false-to-true
     * transition; entries stay until the level becomes null.
     */
    private static final Map<UUID, Boolean> WAS_SWINGING = new HashMap<>();

    private ForgeSpearPlayerAnimation() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The layer factory and the game-bus tick listener are set up inside enqueued work, so
        // ticking begins only after the layer exists.
        event.enqueueWork(() -> {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER_ID, LAYER_PRIORITY, player -> new ModifierLayer<>());
            NeoForge.EVENT_BUS.addListener(ForgeSpearPlayerAnimation::onClientTick);
        });
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        tick(Minecraft.getInstance());
    }

    private static void tick(Minecraft client) {
        if (client.level == null) {
            // With no level, all stored swing flags are dropped so none carry over into the next
            // world.
            WAS_SWINGING.clear();
            return;
        }
        for (AbstractClientPlayer player : client.level.players()) {
            ModifierLayer<IAnimation> layer = getLayer(player);
            if (layer == null) {
                continue;
            }
            if (CombatModCompat.betterCombatLoaded()) {
                if (layer.getAnimation() != null) {
                    layer.setAnimation(null);
                }
                // Swing state is still recorded here so the map matches the player's real state
                // even while this class leaves the layer empty.
                WAS_SWINGING.put(player.getUUID(), player.swinging);
                continue;
            }
            boolean spear = player.getMainHandItem().getItem() instanceof SpearItem;
            boolean swinging = player.swinging;
            boolean wasSwinging = WAS_SWINGING.getOrDefault(player.getUUID(), false);
            // Edge detection: across ticks where swinging reads false, true, true, the thrust
            // starts only on the second tick, so a held swing does not restart it every tick.
            if (spear && swinging && !wasSwinging) {
                ResourceLocation id = player.getMainArm() == HumanoidArm.LEFT ? LEFT : RIGHT;
                KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(id);
                if (animation != null) {
                    layer.setAnimation(new KeyframeAnimationPlayer(animation));
                }
            } else if (!spear && layer.getAnimation() != null) {
                layer.setAnimation(null);
            }
            WAS_SWINGING.put(player.getUUID(), swinging);
        }
    }

    private static ModifierLayer<IAnimation> getLayer(AbstractClientPlayer player) {
        // Unchecked cast of the per-player data registered under LAYER_ID; a null result makes
        // tick skip that player.
        return (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER_ID);
    }
}
