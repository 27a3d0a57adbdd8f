/*
 * Renders every dungeon boss with the base jujutsucraft mod's human geometry and animation, so
 * only the skin varies between bosses. The skin comes from the boss's own getTexture() value,
 * which is turned into a texture path whose namespace depends on that name.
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
    public ResourceLocation getModelResource(AbstractDungeonBossEntity object) {
        return new ResourceLocation("jujutsucraft", "geo/human.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AbstractDungeonBossEntity entity) {
        String textureName = entity.getTexture();

        // A null or empty name skips straight to the addon's default skin below. Otherwise a name
        // such as abc becomes jujutsucraft:textures/entities/abc.png, while sukunanoshirt becomes
        // jujutsucraftaddon:textures/entities/sukunanoshirt.png.
        if (textureName != null && !textureName.isEmpty()) {
            // This texture ships with the addon; all others come from the base mod
            if (textureName.equals("sukunanoshirt")) {
                return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + textureName + ".png");
            }

            return new ResourceLocation("jujutsucraft", "textures/entities/" + textureName + ".png");
        }

        return new ResourceLocation("jujutsucraftaddon", "textures/entities/pmcskin3d-steve.png");
    }
}
