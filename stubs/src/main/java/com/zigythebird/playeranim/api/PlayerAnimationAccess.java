// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranim.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.zigythebird.playeranimcore.animation.AnimationController;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Each player's animation layers, made by the registered factories on first access and ticked every client tick. */
public final class PlayerAnimationAccess {
    private static final Map<UUID, Map<ResourceLocation, AnimationController>> LAYERS = new HashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                e -> LAYERS.values().forEach(layers -> layers.values().forEach(AnimationController::tick)));
    }

    private PlayerAnimationAccess() {
    }

    public static AnimationController getPlayerAnimationLayer(AbstractClientPlayer player, ResourceLocation id) {
        // Layers are kept in a static map by player UUID, built once per UUID and never removed,
        // so a factory registered after a player's first access never reaches that player;
        // PlayerAnimationLib keeps these layers on the player entity itself.
        return LAYERS.computeIfAbsent(player.getUUID(), uuid -> {
            Map<ResourceLocation, AnimationController> layers = new LinkedHashMap<>();
            List<PlayerAnimationFactory.Entry> entries = new ArrayList<>(PlayerAnimationFactory.ANIMATION_DATA_FACTORY.entries());
            entries.sort(Comparator.comparingInt(PlayerAnimationFactory.Entry::priority));
            for (PlayerAnimationFactory.Entry entry : entries) {
                AnimationController layer = entry.factory().invoke(player);
                if (layer != null) layers.put(entry.id(), layer);
            }
            return layers;
        }).get(id);
    }
}
