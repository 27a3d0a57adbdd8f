package com.fensafen.jujutsucraftaddon.client.title;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * A {@link VertexConsumer} that writes model quads into the shared POSITION_TEX_COLOR buffer of {@link TitleGfx}.
 *
 * The vertex colour is replaced by the RGB the supplied {@link Light} computes from the vertex normal; the
 * vertex alpha is kept.
 */
final class TitleModelSink implements VertexConsumer {

    /** Writes the lit RGB for a face with this normal into {@code out[0..2]}. */
    interface Light {
        void at(float nx, float ny, float nz, float[] out);
    }

    private final Light light;
    /**
     * Scratch array reused for every vertex, so one sink must not serve two threads at once; Light
     * has to fill all three entries each call.
     */
    private final float[] rgb = new float[3];

    TitleModelSink(Light light) {
        this.light = light;
    }

    @Override
    public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                        int overlay, int packedLight, float nx, float ny, float nz) {
        light.at(nx, ny, nz, rgb);
        // Overlay and packed light are ignored; TitleGfx.buf must be between begin and end while
        // models render here.
        TitleGfx.buf.m_5483_(x, y, z).m_7421_(u, v).m_85950_(rgb[0], rgb[1], rgb[2], a).m_5752_();
    }

    // Only the full-vertex call above writes anything; the element-wise calls are no-ops.
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    /**
     * The full-vertex call already ends its own vertex.
     */
    @Override public void m_5752_() { }
    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }
}
