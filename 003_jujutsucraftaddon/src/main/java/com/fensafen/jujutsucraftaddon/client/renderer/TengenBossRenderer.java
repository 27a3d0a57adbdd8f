/*
 * Draws TengenBossEntity as a humanoid with an armor layer and a single hard-coded texture. The
 * body model, armor models and shadow size match the generic boss renderer; the difference is that
 * the texture is fixed in code rather than passed in.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.TengenBossEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class TengenBossRenderer extends HumanoidMobRenderer<TengenBossEntity, HumanoidModel<TengenBossEntity>> {
    public TengenBossRenderer(EntityRendererProvider.Context context) {
        // The body model is baked from the f_171162_ layer, and 0.5f is passed as the third
        // argument of the superclass constructor.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5f);
        // Two further humanoid models from the f_171164_ and f_171165_ layers feed the armor
        // layer, along with the context's m_266367_.
        this.m_115326_(new HumanoidArmorLayer<TengenBossEntity, HumanoidModel<TengenBossEntity>, HumanoidModel<TengenBossEntity>>(
                this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(TengenBossEntity entity) {
        // A new ResourceLocation is built on each call, always pointing at tengen_guardian.png.
        return new ResourceLocation("jujutsucraftaddon:textures/entities/tengen_guardian.png");
    }
}
