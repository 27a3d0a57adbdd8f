/*
 * Renders every dungeon boss subtype through one shared DungeonBossModel. Each boss's texture
 * comes from that model's getTextureResource, so the model picks the texture per entity. The two
 * generic layers added in the constructor draw armor and held items.
 */
package com.fensafen.jujutsucraftaddon.client.renderer.dungeon;

import com.fensafen.jujutsucraftaddon.entity.dungeon.AbstractDungeonBossEntity;
import com.fensafen.jujutsucraftaddon.entity.model.DungeonBossModel;

import net.mcreator.jujutsucraft.GenericArmorLayer;
import net.mcreator.jujutsucraft.GenericItemLayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;

public class DungeonBossRenderer extends DynamicGeoEntityRenderer<AbstractDungeonBossEntity> {

    public DungeonBossRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DungeonBossModel());
        this.f_114477_ = 0.5F;
        this.addRenderLayer(new GenericArmorLayer(this));
        this.addRenderLayer(new GenericItemLayer(this));
    }

    @Override
    public ResourceLocation m_5478_(AbstractDungeonBossEntity entity) {
        return this.model.getTextureResource(entity);
    }

    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        // Animatables that are not dungeon bosses fail the cast with ClassCastException.
        return this.m_5478_((AbstractDungeonBossEntity) animatable);
    }
}
