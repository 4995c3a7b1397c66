// Stand-in for playerAnimator (not served here): only the members this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Each player's animation layers, made by the registered factories on first access and ticked every client tick. */
public final class PlayerAnimationAccess {
    private static final Map<UUID, PlayerAssociatedAnimationData> DATA = new HashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> DATA.values().forEach(PlayerAssociatedAnimationData::tick));
    }

    private PlayerAnimationAccess() {
    }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        // Layers are kept in a static map by player UUID, built once per UUID and never removed,
        // so factories registered after a player's first access are not applied to that player;
        // playerAnimator keeps this data on the player entity itself.
        return DATA.computeIfAbsent(player.getUUID(), id -> {
            PlayerAssociatedAnimationData data = new PlayerAssociatedAnimationData();
            List<PlayerAnimationFactory.Entry> entries = new ArrayList<>(PlayerAnimationFactory.ANIMATION_DATA_FACTORY.entries());
            entries.sort(Comparator.comparingInt(PlayerAnimationFactory.Entry::priority));
            for (PlayerAnimationFactory.Entry entry : entries) {
                IAnimation layer = entry.factory().invoke(player);
                if (layer != null) data.set(entry.id(), layer);
            }
            return data;
        });
    }

    /** The layers of one player by id, in priority order. */
    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> layers = new java.util.LinkedHashMap<>();

        public IAnimation get(ResourceLocation id) {
            return layers.get(id);
        }

        public void set(ResourceLocation id, IAnimation layer) {
            layers.put(id, layer);
        }

        void tick() {
            for (IAnimation layer : layers.values()) {
                if (layer.isActive()) layer.tick();
            }
        }
    }
}
