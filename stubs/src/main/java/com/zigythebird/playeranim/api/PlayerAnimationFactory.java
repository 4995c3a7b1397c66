// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranim.api;

import java.util.ArrayList;
import java.util.List;

import com.zigythebird.playeranimcore.animation.AnimationController;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Makes each player's animation layers: every registered factory gives one layer per player. */
public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    record Entry(ResourceLocation id, int priority, Factory factory) {
    }

    private final List<Entry> factories = new ArrayList<>();

    private PlayerAnimationFactory() {
    }

    @FunctionalInterface
    public interface Factory {
        AnimationController invoke(AbstractClientPlayer player);
    }

    public void registerFactory(ResourceLocation id, int priority, Factory factory) {
        factories.add(new Entry(id, priority, factory));
    }

    List<Entry> entries() {
        return factories;
    }
}
