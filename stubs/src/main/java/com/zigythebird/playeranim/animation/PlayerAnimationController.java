// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationController;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** A player's animation layer; animations are triggered by id from PlayerAnimResources. */
public class PlayerAnimationController extends AnimationController {
    private final AbstractClientPlayer player;

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler stateHandler) {
        super(stateHandler);
        this.player = player;
    }

    /** Starts the animation of that id; false when no such animation was loaded. */
    public boolean triggerAnimation(ResourceLocation id) {
        Animation animation = PlayerAnimResources.getAnimation(id);
        if (animation == null) return false;
        triggerAnimation(animation);
        return true;
    }
}
