/*
 * Draws any Mob subtype as a humanoid with an armor layer and a texture chosen per renderer
 * instance. The texture path is fixed once in the constructor and returned for every entity, so
 * one class can serve several mobs that differ only in skin.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public class TechniqueBossRenderer<T extends Mob> extends HumanoidMobRenderer<T, HumanoidModel<T>> {
    private final ResourceLocation texture;

    public TechniqueBossRenderer(EntityRendererProvider.Context context, String textureName) {
        super(context, new HumanoidModel<T>(context.m_174023_(ModelLayers.f_171162_)), 0.5f);
        // textureName is appended after textures/entities/ in the jujutsucraftaddon namespace and
        // so carries the file name with its extension, e.g. "boss.png" gives
        // jujutsucraftaddon:textures/entities/boss.png.
        this.texture = new ResourceLocation("jujutsucraftaddon:textures/entities/" + textureName);
        // Adds an armor layer built from two more humanoid models, baked from the f_171164_ and
        // f_171165_ layers, plus m_266367_ from the context.
        this.m_115326_(new HumanoidArmorLayer<T, HumanoidModel<T>, HumanoidModel<T>>(this,
                new HumanoidModel<T>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<T>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // The entity argument is not consulted; every mob drawn by this instance gets the same
        // texture.
        return this.texture;
    }
}
