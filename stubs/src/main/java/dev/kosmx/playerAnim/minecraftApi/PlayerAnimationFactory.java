// Stand-in for playerAnimator (not served here): only the members this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Makes each player's animation layers: every registered factory gives one layer per player. */
public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    record Entry(ResourceLocation id, int priority, DataFactory factory) {
    }

    private final List<Entry> factories = new ArrayList<>();

    private PlayerAnimationFactory() {
    }

    @FunctionalInterface
    public interface DataFactory {
        IAnimation invoke(AbstractClientPlayer player);
    }

    public void registerFactory(ResourceLocation id, int priority, DataFactory factory) {
        factories.add(new Entry(id, priority, factory));
    }

    List<Entry> entries() {
        return factories;
    }
}
