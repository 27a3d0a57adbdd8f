/*
 * Describes ReplacedGarudaAnimatable with the same geometry, texture and animation paths as
 * TsukumoStrikeGarudaModel. On top of the animation, it turns the Head bone toward where the
 * entity is looking. The look offset is added to the bone's current rotation rather than replacing
 * it, so any head motion the animation file already gave that bone is kept.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.ReplacedGarudaAnimatable;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class ReplacedGarudaModel extends GeoModel<ReplacedGarudaAnimatable> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/tsukumo_strike_garuda.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/tsukumo_strike_garuda.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/tsukumo_strike_garuda.animation.json");

    @Override public ResourceLocation getModelResource(ReplacedGarudaAnimatable e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(ReplacedGarudaAnimatable e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(ReplacedGarudaAnimatable e) { return ANIM; }
    @Override
    public void setCustomAnimations(ReplacedGarudaAnimatable animatable, long instanceId, AnimationState<ReplacedGarudaAnimatable> animationState) {
        // If the geometry has no bone named Head, or the animation state carries no entity model
        // data, the method returns without touching the pose.
        CoreGeoBone head = getAnimationProcessor().getBone("Head");
        EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (head != null && data != null) {
            // Pitch and yaw come in degrees and bone rotations are in radians, so each is scaled
            // by π/180. For example, a head pitch of 30 adds about 0.524 to the X rotation, and a
            // net yaw of -90 subtracts about 1.571 from the Y rotation.
            head.setRotX(head.getRotX() + data.headPitch() * ((float)Math.PI / 180F));
            head.setRotY(head.getRotY() + data.netHeadYaw() * ((float)Math.PI / 180F));
        }
    }
}
