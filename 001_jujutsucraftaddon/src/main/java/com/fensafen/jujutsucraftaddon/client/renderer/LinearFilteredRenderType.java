/*
 * Builds two entity render types, a translucent one and a cutout one, whose texture state is made
 * with TextureStateShard(texture, true, false). Each has its own factory function from
 * Util.m_143827_, and the public static methods call these functions. Because the methods are
 * static, each one hides the RenderType method of the same name only when it is called through
 * this class. Both types use the same vertex format and QUADS mode with a buffer size of 256. The
 * other render states differ only where the two builders set them differently.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class LinearFilteredRenderType extends RenderType {
    /**
     * Each factory calls its create method to build a RenderType for a given texture.
     */
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = Util.m_143827_(LinearFilteredRenderType::createEntityTranslucent);
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT = Util.m_143827_(LinearFilteredRenderType::createEntityCutout);

    /**
     * Private, so instances are made only through the inherited m_173215_ factory inside the
     * create methods.
     */
    private LinearFilteredRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
                                     int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                                     Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Returns the translucent type for the texture.
     */
    public static RenderType m_110473_(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.apply(texture);
    }

    /**
     * Returns the cutout type for the texture.
     */
    public static RenderType m_110452_(ResourceLocation texture) {
        return ENTITY_CUTOUT.apply(texture);
    }

    /**
     * Texture shard flags are (texture, true, false); the same flags are used in the cutout
     * builder below.
     */
    private static RenderType createEntityTranslucent(ResourceLocation texture) {
        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
            .m_173292_(f_173066_)
            .m_173290_(new RenderStateShard.TextureStateShard(texture, true, false))
            .m_110685_(f_110139_)
            .m_110661_(f_110110_)
            .m_110671_(f_110152_)
            .m_110677_(f_110154_)
            .m_110691_(true);
        // The sortOnUpload argument is true here and false for cutout; affectsCrumbling is true
        // for both.
        return m_173215_("jjkur_entity_translucent_linear", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true, state);
    }

    private static RenderType createEntityCutout(ResourceLocation texture) {
        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
            .m_173292_(f_173113_)
            .m_173290_(new RenderStateShard.TextureStateShard(texture, true, false))
            .m_110685_(f_110134_)
            .m_110661_(f_110110_)
            .m_110671_(f_110152_)
            .m_110677_(f_110154_)
            .m_110691_(true);
        // Name differs from the translucent type so the two are never mixed up in logs or
        // debugging.
        return m_173215_("jjkur_entity_cutout_linear", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false, state);
    }
}
