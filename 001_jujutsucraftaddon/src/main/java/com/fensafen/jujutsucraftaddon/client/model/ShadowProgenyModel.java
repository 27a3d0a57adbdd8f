/*
 * Renders a SukunaPerfectEntity with the addon's shadow progeny geometry and animations, but takes
 * the texture from the entity itself, so one model serves instances with different skins.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Modellverweise für Sukunas Schattennachkommen. Die Skin kommt per {@link #getTextureResource}
 * von der jeweiligen Entity.
 */
public class ShadowProgenyModel extends GeoModel<SukunaPerfectEntity> {

    @Override
    public ResourceLocation getModelResource(SukunaPerfectEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "geo/shadow_progeny.geo.json");
    }

    @Override
    public ResourceLocation getAnimationResource(SukunaPerfectEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/shadow_progeny.animation.json");
    }

    @Override
    public ResourceLocation getTextureResource(SukunaPerfectEntity animatable) {
        // The string from getTexture() is used as a path in the base mod's jujutsucraft namespace,
        // so it must name a texture in that mod's assets; the location is rebuilt on every call.
        return new ResourceLocation("jujutsucraft", animatable.getTexture());
    }
}
