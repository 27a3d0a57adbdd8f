/*
 * Static helpers write simple shapes as raw vertex groups of four for the boss effect renderers.
 * Callers place a shape by transforming the PoseStack first. vertex applies the current pose
 * matrix, splits the packed RGB color into channels, turns alpha into 0-255, and writes a fixed
 * UV, overlay, light and upward normal.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

final class BossEffectMesh {
    private BossEffectMesh() {
    }

    /**
     * Builds a four-sided spike along z. Each side gives one quad from the tip to an edge pair at
     * z = 0.35, which is width units from the axis, and one from the tail back to that edge. A
     * positive tip and negative tail give a lance pointing along +z.
     */
    static void flameLance(VertexConsumer out, PoseStack poseStack, float width, float tip, float tail, int color, float alpha) {
        for(int i = 0; i < 4; ++i) {
            double a = (double)i * Math.PI / 2.0;
            double b = (double)(i + 1) * Math.PI / 2.0;
            float ax = (float)Math.cos(a) * width;
            float ay = (float)Math.sin(a) * width;
            float bx = (float)Math.cos(b) * width;
            float by = (float)Math.sin(b) * width;
            // Repeating the tip as first and fourth vertex collapses this quad into a triangle.
            vertex(out, poseStack, 0.0F, 0.0F, tip, color, alpha);
            vertex(out, poseStack, ax, ay, 0.35F, color, alpha);
            vertex(out, poseStack, bx, by, 0.35F, color, alpha);
            vertex(out, poseStack, 0.0F, 0.0F, tip, color, alpha);
            vertex(out, poseStack, 0.0F, 0.0F, tail, color, alpha);
            // The edge points come in reverse order here, flipping winding for the tail face.
            vertex(out, poseStack, bx, by, 0.35F, color, alpha);
            vertex(out, poseStack, ax, ay, 0.35F, color, alpha);
            vertex(out, poseStack, 0.0F, 0.0F, tail, color, alpha);
        }
    }

    /**
     * Latitude runs from -pi/2 to +pi/2 in 12 steps and longitude around the full circle in 24
     * steps, each 15 degrees, giving 288 quads per sphere.
     */
    static void sphere(VertexConsumer out, PoseStack poseStack, float radius, int color, float alpha) {
        for(int lat = 0; lat < 12; ++lat) {
            for(int lon = 0; lon < 24; ++lon) {
                double a = -1.5707963267948966 + (double)lat * Math.PI / 12.0;
                double b = a + Math.PI / 12.0;
                double u = (double)lon * Math.PI / 12.0;
                double v = u + Math.PI / 12.0;
                point(out, poseStack, radius, a, u, color, alpha);
                point(out, poseStack, radius, b, u, color, alpha);
                point(out, poseStack, radius, b, v, color, alpha);
                point(out, poseStack, radius, a, v, color, alpha);
            }
        }
    }

    private static void point(VertexConsumer out, PoseStack poseStack, float r, double lat, double lon, int color, float alpha) {
        // Spherical to Cartesian conversion with y as the polar axis, so latitude -pi/2 is the
        // bottom pole.
        vertex(out, poseStack, (float)((double)r * Math.cos(lat) * Math.cos(lon)), (float)((double)r * Math.sin(lat)), (float)((double)r * Math.cos(lat) * Math.sin(lon)), color, alpha);
    }

    /**
     * Flat band in the XZ plane at height y, from radius out to radius + thickness, split into
     * segments quads and starting at rotation radians. Zero segments draws nothing, and zero
     * thickness gives flat quads with no area.
     */
    static void ring(VertexConsumer out, PoseStack poseStack, float radius, float thickness, float y, int color, float alpha, float rotation, int segments) {
        for(int i = 0; i < segments; ++i) {
            double a = rotation + (double)i * Math.PI * 2.0 / (double)segments;
            double b = rotation + (double)(i + 1) * Math.PI * 2.0 / (double)segments;
            ringPoint(out, poseStack, radius, a, y, color, alpha);
            ringPoint(out, poseStack, radius, b, y, color, alpha);
            ringPoint(out, poseStack, radius + thickness, b, y, color, alpha);
            ringPoint(out, poseStack, radius + thickness, a, y, color, alpha);
        }
    }

    private static void ringPoint(VertexConsumer out, PoseStack poseStack, float r, double a, float y, int color, float alpha) {
        vertex(out, poseStack, (float)Math.cos(a) * r, y, (float)Math.sin(a) * r, color, alpha);
    }

    /**
     * Four-pointed flat star in the XY plane: each quad goes from the centre to a point at angle
     * a, a narrow waist at a + 45 degrees (0.18 of size), then the next point at a + 90 degrees.
     */
    static void star(VertexConsumer out, PoseStack poseStack, float size, int color, float alpha) {
        for(int i = 0; i < 4; ++i) {
            double a = (double)i * Math.PI / 2.0;
            double b = a + 0.7853981633974483;
            double c = a + 1.5707963267948966;
            vertex(out, poseStack, 0.0F, 0.0F, 0.0F, color, alpha);
            vertex(out, poseStack, (float)Math.cos(a) * size, (float)Math.sin(a) * size, 0.0F, color, alpha);
            vertex(out, poseStack, (float)Math.cos(b) * size * 0.18F, (float)Math.sin(b) * size * 0.18F, 0.0F, color, alpha);
            vertex(out, poseStack, (float)Math.cos(c) * size, (float)Math.sin(c) * size, 0.0F, color, alpha);
        }
    }

    private static void vertex(VertexConsumer out, PoseStack poseStack, float x, float y, float z, int color, float alpha) {
        // Alpha is rounded after scaling, so 0.65 gives 166. The normal is always straight up
        // whatever the shape's orientation, and the fixed UV of 0.5, 0.5 samples one texel of the
        // texture.
        out.m_252986_(poseStack.m_85850_().m_252922_(), x, y, z).m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, Math.round(alpha * 255.0F)).m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(poseStack.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
