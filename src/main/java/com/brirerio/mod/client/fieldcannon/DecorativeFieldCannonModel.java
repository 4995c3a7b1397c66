/*
 * Supplies GeckoLib with the decorative cannon's geometry, texture and animation files, then pins
 * its bones to a fixed pose on every frame. The texture and animation files are the same ones the
 * field cannon entity model uses; only the geometry file differs. After the super call applies any
 * animation, the root is tilted forward by a constant and the barrel and fuse are held level, so
 * the cannon never moves.
 */
package com.brirerio.mod.client.fieldcannon;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.blockentity.machine.cannon.DecorativeFieldCannonBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Static model for decorative field cannons.
 * No recoil, no elevation — just the cannon at level position.
 */
public final class DecorativeFieldCannonModel
        extends GeoModel<DecorativeFieldCannonBlockEntity> {

    private static final ResourceLocation MODEL   =
            BrireRio.id("geo/decorative_field_cannon.geo.json");
    private static final ResourceLocation TEXTURE =
            BrireRio.id("textures/entity/field_cannon.png");
    private static final ResourceLocation ANIMATION =
            BrireRio.id("animations/field_cannon.animation.json");

    /** Forward tilt of the whole mount (degrees). */
    private static final float CARRIAGE_TILT_DEGREES = 15.5f;

    @Override
    public ResourceLocation getModelResource(DecorativeFieldCannonBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(DecorativeFieldCannonBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DecorativeFieldCannonBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(DecorativeFieldCannonBlockEntity animatable,
                                    long instanceId,
                                    AnimationState<DecorativeFieldCannonBlockEntity> state) {
        // Base processing must run first, because the rotations set below overwrite whatever it
        // wrote to these bones.
        super.setCustomAnimations(animatable, instanceId, state);

        // Forward tilt of the whole mount.
        GeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            // 15.5 degrees is about 0.2705 rad; Y and Z are zeroed so no animated yaw or roll
            // survives.
            root.setRotX((float) Math.toRadians(CARRIAGE_TILT_DEGREES));
            root.setRotY(0f);
            root.setRotZ(0f);
        }

        // Level elevation — static, no animation.
        GeoBone barrel = getAnimationProcessor().getBone("barrel");
        // The null checks let the model render even if the geometry lacks one of these bones.
        if (barrel != null) barrel.setRotX(0f);

        GeoBone fuse = getAnimationProcessor().getBone("fuse");
        // The fuse is held at the same level angle as the barrel.
        if (fuse != null) fuse.setRotX(0f);
    }
}
