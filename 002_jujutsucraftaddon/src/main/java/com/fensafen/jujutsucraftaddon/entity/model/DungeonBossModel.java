/*
 * Gives GeckoLib the resources for every AbstractDungeonBossEntity subclass. All of them share the
 * human model and animation from the jujutsucraft namespace, and only the texture varies, chosen
 * from the entity's getTexture name.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.dungeon.AbstractDungeonBossEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DungeonBossModel extends GeoModel<AbstractDungeonBossEntity> {

    @Override
    public ResourceLocation getAnimationResource(AbstractDungeonBossEntity animatable) {
        return new ResourceLocation("jujutsucraft", "animations/human.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(AbstractDungeonBossEntity animatable) {
        return new ResourceLocation("jujutsucraft", "geo/human.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AbstractDungeonBossEntity animatable) {
        // A null or empty name falls back to steve.png. Otherwise a name such as itadori_yuji
        // resolves to jujutsucraft:textures/entities/itadori_yuji.png, while sukunanoshirt alone
        // is read from the addon's own namespace.
        String texture = animatable.getTexture();
        if (texture == null || texture.isEmpty()) {
            return new ResourceLocation("jujutsucraft", "textures/entities/steve.png");
        }
        // Check if this texture is from JujutsucraftAddon
        if (texture.equals("sukunanoshirt")) {
            return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + texture + ".png");
        }
        return new ResourceLocation("jujutsucraft", "textures/entities/" + texture + ".png");
    }
}
