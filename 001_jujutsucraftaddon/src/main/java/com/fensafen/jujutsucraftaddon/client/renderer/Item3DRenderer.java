/*
 * Builds GeckoLib 3D item renderers whose model, animation and textures all come from one id
 * string in the jujutsucraftaddon namespace. An item hooks in by returning extensions(id) from its
 * client extensions. That call creates one renderer, and the extensions object hands out the same
 * renderer on every request. In GUI display the renderer swaps in a separate GUI texture, and
 * everywhere else it uses the model's normal texture.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public final class Item3DRenderer<T extends Item & GeoItem> extends GeoItemRenderer<T> {
    private final ResourceLocation guiTexture;

    /**
     * The constructor is private, so instances come only from extensions. For id "blade", the GUI
     * texture is textures/item3d/blade_3d_gui.png.
     */
    private Item3DRenderer(String id) {
        super(new Model<>(id));
        this.guiTexture = new ResourceLocation(
                "jujutsucraftaddon", "textures/item3d/" + id + "_3d_gui.png");
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        // renderPerspective is set by GeckoLib's item renderer for the draw in progress, so the
        // texture is picked again on each draw.
        if (renderPerspective == ItemDisplayContext.GUI) {
            return guiTexture;
        }
        return super.getTextureLocation(animatable);
    }

    public void setupLightingForGuiRender() {
        // Use vanilla item lighting for GUI rendering.
        Lighting.m_84931_();
    }

    /**
     * The renderer is created once, when the extensions object is built, not on each call to
     * getCustomRenderer.
     */
    public static <T extends Item & GeoItem> IClientItemExtensions extensions(String id) {
        return new IClientItemExtensions() {
            private final BlockEntityWithoutLevelRenderer renderer = new Item3DRenderer<T>(id);

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        };
    }

    private static final class Model<T extends Item & GeoItem> extends GeoModel<T> {
        private final ResourceLocation model;
        private final ResourceLocation animation;
        private final ResourceLocation texture;

        /**
         * For id "blade" this gives geo/item/blade.geo.json, animations/item/blade.animation.json
         * and textures/item3d/blade_3d.png, and every animatable using this model shares those
         * three locations.
         */
        private Model(String id) {
            this.model = new ResourceLocation(
                    "jujutsucraftaddon", "geo/item/" + id + ".geo.json");
            this.animation = new ResourceLocation(
                    "jujutsucraftaddon", "animations/item/" + id + ".animation.json");
            this.texture = new ResourceLocation(
                    "jujutsucraftaddon", "textures/item3d/" + id + "_3d.png");
        }

        @Override
        public ResourceLocation getModelResource(T animatable) {
            return model;
        }

        @Override
        public ResourceLocation getTextureResource(T animatable) {
            return texture;
        }

        @Override
        public ResourceLocation getAnimationResource(T animatable) {
            return animation;
        }
    }
}
