/*
 * Drives a per-player animation layer from client ticks: register installs a factory that gives
 * each player an empty ModifierLayer under LAYER_ID, and hooks tick to the end of every client
 * tick. Each tick visits the players from client.field_1687 and compares their field_6252 flag
 * with the value stored last tick in WAS_SWINGING. Only a false-to-true change starts a new
 * thrust. When Better Combat is loaded, the layer is emptied and only the swing state is recorded.
 */
package com.brirerio.mod.client.animation;

import com.brirerio.mod.BrireRio;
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Client: plays the spear thrust animation on the player whenever the main
 * hand holds a spear and a swing begins. Left-handed players get
 * {@link #LEFT}, everyone else {@link #RIGHT}.
 */
@Environment(EnvType.CLIENT)
public final class SpearPlayerAnimation {

    private static final class_2960 LAYER_ID = BrireRio.id("spear_player_layer");
    private static final class_2960 RIGHT = BrireRio.id("spear_thrust_right");
    private static final class_2960 LEFT = BrireRio.id("spear_thrust_left");
    private static final int LAYER_PRIORITY = 350;

    /** Per-player swing state tracking to detect rising edges. */
    private static final Map<UUID, Boolean> WAS_SWINGING = new HashMap<>();

    private SpearPlayerAnimation() {
    }

    public static void register() {
        // Registration makes getLayer return this layer for each player; tick skips any player
        // whose lookup yields null.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER_ID, LAYER_PRIORITY, player -> new ModifierLayer<>());
        ClientTickEvents.END_CLIENT_TICK.register(SpearPlayerAnimation::tick);
    }

    private static void tick(class_310 client) {
        if (client.field_1687 == null) {
            // Dropping stored state means the next session starts with every player counted as not
            // swinging.
            WAS_SWINGING.clear();
            return;
        }

        for (class_742 player : client.field_1687.method_18456()) {
            ModifierLayer<IAnimation> layer = getLayer(player);
            if (layer == null) {
                continue;
            }

            if (CombatModCompat.betterCombatLoaded()) {
                // Leave swing animations to Better Combat when it is loaded.
                if (layer.getAnimation() != null) {
                    layer.setAnimation(null);
                }
                // State is still recorded here so the edge comparison stays in step with the
                // current flag.
                WAS_SWINGING.put(player.method_5667(), player.field_6252);
                continue;
            }

            boolean spear = player.method_6047().method_7909() instanceof SpearItem;
            boolean swinging = player.field_6252;
            boolean wasSwinging = WAS_SWINGING.getOrDefault(player.method_5667(), false);

            // Example: the flag is false on tick 5 and true on tick 6, so the thrust starts on
            // tick 6; if it stays true on tick 7, nothing restarts.
            if (spear && swinging && !wasSwinging) {
                class_2960 id = player.method_6068() == class_1306.field_6182 ? LEFT : RIGHT;
                KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(id);
                // If the id has no registered animation, nothing plays, but the swing state below
                // is still stored.
                if (animation != null) {
                    layer.setAnimation(new KeyframeAnimationPlayer(animation));
                }
            } else if (!spear && layer.getAnimation() != null) {
                // No spear in the main hand: clear the thrust pose.
                layer.setAnimation(null);
            }
            // Stored after the decision so the next tick compares against this tick's value.
            WAS_SWINGING.put(player.method_5667(), swinging);
        }
    }

    private static ModifierLayer<IAnimation> getLayer(class_742 player) {
        // The cast relies on the entry under LAYER_ID being the ModifierLayer made by the factory
        // in register.
        return (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player)
                .get(LAYER_ID);
    }
}
