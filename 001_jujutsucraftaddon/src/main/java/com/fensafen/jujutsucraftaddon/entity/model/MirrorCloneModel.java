/*
 * Gives a mirror clone the addon's human1 geometry and human2 animation. Its skin is chosen on
 * each texture request from another living entity, using the client-side Minecraft instance and
 * its entity render dispatcher.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.MirrorCloneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.model.GeoModel;

public class MirrorCloneModel extends GeoModel<MirrorCloneEntity> {

    @Override
    public ResourceLocation getAnimationResource(MirrorCloneEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/human2.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(MirrorCloneEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "geo/human1.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MirrorCloneEntity entity) {
        LivingEntity owner = entity.m_269323_();

        // Both m_21805_() and the owner from m_269323_() must be non-null. If either is null, the
        // fixed addon default skin below is used. Otherwise the result is whatever texture the
        // owner's renderer returns, so it follows that renderer from call to call.
        if (entity.m_21805_() != null && owner != null) {
            // Mirror the owner's current skin via its renderer
            EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
            EntityRenderer<? super LivingEntity> renderer = dispatcher.m_114382_(owner);

            return renderer.m_5478_(owner);
        }

        // This uses the single-string namespace:path form and names the same fallback file that
        // DungeonBossModel builds with the two-argument constructor.
        return new ResourceLocation("jujutsucraftaddon:textures/entities/pmcskin3d-steve.png");
    }
}
