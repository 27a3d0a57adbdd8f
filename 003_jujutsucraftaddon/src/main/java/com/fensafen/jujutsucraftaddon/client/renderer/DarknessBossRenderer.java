/*
 * Draws the darkness boss as a humanoid mob with a humanoid model baked from the context and a 0.5
 * shadow radius, plus a vanilla armor layer so worn armor shows on it.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.DarknessBossEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class DarknessBossRenderer extends HumanoidMobRenderer<DarknessBossEntity, HumanoidModel<DarknessBossEntity>> {
    public DarknessBossRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
        // The armor layer gets its own two humanoid models, baked from two further layer
        // definitions, so armor is not drawn with the body model.
        this.m_115326_((RenderLayer) new HumanoidArmorLayer(this,
                new HumanoidModel(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(DarknessBossEntity entity) {
        // Every boss instance uses this one fixed texture; the entity argument is not consulted.
        return new ResourceLocation("jujutsucraftaddon:textures/entities/darkness_boss.png");
    }
}
