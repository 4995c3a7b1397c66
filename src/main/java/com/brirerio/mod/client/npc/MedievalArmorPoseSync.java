/*
 * Copies a vanilla arm part's rotation onto a GeckoLib armor bone so the worn armor follows the
 * arm's pose.
 */
package com.brirerio.mod.client.npc;

import net.minecraft.client.model.geom.ModelPart;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.util.RenderUtil;

/** Helpers de synchronisation de pose pour l'armure GeckoLib. */
final class MedievalArmorPoseSync {
    private MedievalArmorPoseSync() {
    }

    static void matchArm(ModelPart arm, GeoBone armorBone, float neutralPivotX) {
        // A null bone returns early, leaving nothing posed.
        if (armorBone == null) {
            return;
        }
        RenderUtil.matchModelPartRot(arm, armorBone);
    }
}
