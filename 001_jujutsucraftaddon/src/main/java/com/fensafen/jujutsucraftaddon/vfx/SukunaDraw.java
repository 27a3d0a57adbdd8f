/*
 * Turns emitter callbacks into drawn quads: drawPass and drawTexturePass open the shared
 * Tesselator builder in QUADS mode, record the pass's blend mode in additivePass, let the emitter
 * add vertices, then set shader, blend and depth state and upload. put and texVertex read
 * additivePass to choose how alpha is encoded, so they belong inside an emitter of the current
 * pass. ribbon, rimRibbon, softRibbon and softDisc build four-vertex quads through put.
 * abortBuffer cleans up after a failed emit, and restoreRenderState returns GL state to fixed
 * values once all passes are done.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Low-level vertex and render-state helpers of the Sukuna renderer: the buffer lifecycle,
 * GL state setup and restoration, and small geometry strokes (discs and ribbons). Stateless
 * apart from the current pass' alpha convention.
 */
final class SukunaDraw {
    /**
     * True for ONE/ONE blending; set at the start of each pass, before the emitter runs.
     */
    private static boolean additivePass;

    private SukunaDraw() {
    }

    static void drawPass(SukunaMath.Pass pass, Emitter emitter) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // Set before emitting, because every put in this pass reads it.
        additivePass = pass.additive();
        // QUADS mode, so every helper emits vertices in multiples of four.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        try {
            emitter.emit(buffer, pass);
            // State is set after emitting and just before the upload, which draws with the current
            // shader and blend settings.
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            // Additive blending adds the source colour as is, so colours arrive premultiplied by
            // alpha; the other mode weights by source alpha.
            if (pass.additive()) {
                RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            } else {
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }
            // Depth is tested so world geometry hides the effects, but not written, so overlapping
            // translucent quads do not hide each other; culling is off so quads show from both
            // sides.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BufferBuilder.RenderedBuffer rendered = buffer.m_231168_();
            if (rendered != null) {
                BufferUploader.m_231202_(rendered);
            }
        } finally {
            // Runs in every case, so an exception from the emitter still leaves the shared builder
            // ended.
            abortBuffer(buffer);
        }
    }

    static void drawTexturePass(
            SukunaMath.Pass pass,
            ResourceLocation texture,
            TexturedEmitter emitter) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        additivePass = pass.additive();
        // Textured vertex format, filled through texVertex.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        try {
            // The textured emitter is not handed the pass.
            emitter.emit(buffer);
            RenderSystem.setShader(GameRenderer::m_172814_);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            if (pass.additive()) {
                RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE);
            } else {
                // Non-additive textured passes use the default blend function.
                RenderSystem.defaultBlendFunc();
            }
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BufferBuilder.RenderedBuffer rendered = buffer.m_231168_();
            if (rendered != null) {
                BufferUploader.m_231202_(rendered);
            }
        } finally {
            abortBuffer(buffer);
        }
    }

    static void texVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            double x,
            double y,
            double z,
            float u,
            float v,
            int rgb,
            double alpha) {
        // Example, assuming safeAlpha leaves 0.5 unchanged: rgb 0xFF8000 with alpha 0.5 gives 128,
        // 64, 0 and alpha byte 255 in an additive pass, or 255, 128, 0 with alpha byte 128
        // otherwise.
        double a = BlueMath.safeAlpha(alpha);
        double scale = additivePass ? a : 1.0;
        int r = (int) Math.round(((rgb >> 16) & 0xff) * scale);
        int g = (int) Math.round(((rgb >> 8) & 0xff) * scale);
        int b = (int) Math.round((rgb & 0xff) * scale);
        // In additive passes the alpha byte is fixed at 255 because ONE/ONE blending ignores it;
        // otherwise it is clamped to 0..255.
        int output = additivePass
                ? 255
                : Mth.m_14045_((int) Math.round(a * 255.0), 0, 255);
        buffer.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_6122_(r, g, b, output)
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Same colour and alpha encoding as texVertex, without texture coordinates.
     */
    static void put(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, int rgb, double alpha) {
        double a = BlueMath.safeAlpha(alpha);
        double scale = additivePass ? a : 1.0;
        int r = (int) Math.round(((rgb >> 16) & 0xff) * scale);
        int g = (int) Math.round(((rgb >> 8) & 0xff) * scale);
        int b = (int) Math.round((rgb & 0xff) * scale);
        int output = additivePass
                ? 255
                : Mth.m_14045_((int) Math.round(a * 255.0), 0, 255);
        buffer.m_252986_(matrix, (float) x, (float) y, (float) z).m_6122_(r, g, b, output).m_5752_();
    }

    static void ribbon(BufferBuilder buffer, Matrix4f matrix, double fx, double fy, double fz, double tx, double ty,
                       double tz, double fromHalf, double toHalf, int fromColor, int toColor,
                       double fromAlpha, double toAlpha) {
        double tangentX = tx - fx;
        double tangentY = ty - fy;
        double tangentZ = tz - fz;
        double middleX = (fx + tx) * 0.5;
        double middleY = (fy + ty) * 0.5;
        double middleZ = (fz + tz) * 0.5;
        // The side vector is the cross product of the segment with its midpoint vector,
        // perpendicular to both; with camera-relative coordinates this turns the strip toward the
        // viewer.
        double sideX = tangentY * middleZ - tangentZ * middleY;
        double sideY = tangentZ * middleX - tangentX * middleZ;
        double sideZ = tangentX * middleY - tangentY * middleX;
        double length = Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        // Nothing is emitted when the segment has zero length or lies on a line through the
        // origin, where the cross product vanishes.
        if (length < 1.0e-9) {
            return;
        }
        sideX /= length;
        sideY /= length;
        sideZ /= length;
        // Vertices go round the quad (from +side, from -side, to -side, to +side), so each end has
        // its own half width, colour and alpha.
        put(buffer, matrix, fx + sideX * fromHalf, fy + sideY * fromHalf, fz + sideZ * fromHalf, fromColor, fromAlpha);
        put(buffer, matrix, fx - sideX * fromHalf, fy - sideY * fromHalf, fz - sideZ * fromHalf, fromColor, fromAlpha);
        put(buffer, matrix, tx - sideX * toHalf, ty - sideY * toHalf, tz - sideZ * toHalf, toColor, toAlpha);
        put(buffer, matrix, tx + sideX * toHalf, ty + sideY * toHalf, tz + sideZ * toHalf, toColor, toAlpha);
    }

    /** Two rails on either side of the line, with a gap between their inner edges. */
    static void rimRibbon(BufferBuilder buffer, Matrix4f matrix, double fx, double fy, double fz, double tx, double ty,
            double tz, double fromInner, double fromOuter, double toInner, double toOuter, int color,
            double fromAlpha, double toAlpha) {
        double tangentX = tx - fx;
        double tangentY = ty - fy;
        double tangentZ = tz - fz;
        double middleX = (fx + tx) * 0.5;
        double middleY = (fy + ty) * 0.5;
        double middleZ = (fz + tz) * 0.5;
        double sideX = tangentY * middleZ - tangentZ * middleY;
        double sideY = tangentZ * middleX - tangentX * middleZ;
        double sideZ = tangentX * middleY - tangentY * middleX;
        double length = Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        if (length < 1.0e-9) {
            return;
        }
        sideX /= length;
        sideY /= length;
        sideZ /= length;
        // Side -1 and then +1 each draw one quad from the inner offset out to the outer offset; an
        // inner offset of 0 closes the gap.
        for (int side = -1; side <= 1; side += 2) {
            put(buffer, matrix, fx + sideX * fromInner * side, fy + sideY * fromInner * side, fz + sideZ * fromInner * side, color, fromAlpha);
            put(buffer, matrix, fx + sideX * fromOuter * side, fy + sideY * fromOuter * side, fz + sideZ * fromOuter * side, color, fromAlpha);
            put(buffer, matrix, tx + sideX * toOuter * side, ty + sideY * toOuter * side, tz + sideZ * toOuter * side, color, toAlpha);
            put(buffer, matrix, tx + sideX * toInner * side, ty + sideY * toInner * side, tz + sideZ * toInner * side, color, toAlpha);
        }
    }

    /**
     * A ribbon built from two halves through its midline: full alpha along the midline,
     * fading linearly to zero at both edges.
     */
    static void softRibbon(BufferBuilder buffer, Matrix4f matrix, double fx, double fy, double fz, double tx,
            double ty, double tz, double fromHalf, double toHalf, int color, double fromAlpha,
            double toAlpha) {
        double tangentX = tx - fx;
        double tangentY = ty - fy;
        double tangentZ = tz - fz;
        double middleX = (fx + tx) * 0.5;
        double middleY = (fy + ty) * 0.5;
        double middleZ = (fz + tz) * 0.5;
        double sideX = tangentY * middleZ - tangentZ * middleY;
        double sideY = tangentZ * middleX - tangentX * middleZ;
        double sideZ = tangentX * middleY - tangentY * middleX;
        double length = Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        if (length < 1.0e-9) {
            return;
        }
        sideX /= length;
        sideY /= length;
        sideZ /= length;
        // Each half is a quad from the midline at the given alpha out to one edge at alpha 0, so
        // interpolation fades linearly across the width.
        for (int side = -1; side <= 1; side += 2) {
            put(buffer, matrix, fx, fy, fz, color, fromAlpha);
            put(buffer, matrix, fx + sideX * fromHalf * side, fy + sideY * fromHalf * side,
                    fz + sideZ * fromHalf * side, color, 0.0);
            put(buffer, matrix, tx + sideX * toHalf * side, ty + sideY * toHalf * side,
                    tz + sideZ * toHalf * side, color, 0.0);
            put(buffer, matrix, tx, ty, tz, color, toAlpha);
        }
    }

    /** A disc fading from full alpha at its center to zero at the rim. */
    static void softDisc(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, double rightX,
            double rightY, double rightZ, double upX, double upY, double upZ, double radius, int color,
            double alpha) {
        // Eight wedges of 45 degrees each; segment 0 spans 0 to 45 degrees.
        int segments = 8;
        for (int segment = 0; segment < segments; segment++) {
            double a0 = segment * Math.PI * 2.0 / segments;
            double a1 = (segment + 1) * Math.PI * 2.0 / segments;
            double c0 = Math.cos(a0) * radius;
            double s0 = Math.sin(a0) * radius;
            double c1 = Math.cos(a1) * radius;
            double s1 = Math.sin(a1) * radius;
            // Each wedge is a QUADS quad with the centre written twice, forming a triangle from
            // the centre at alpha to two rim points at 0 in the plane of right and up.
            put(buffer, matrix, x, y, z, color, alpha);
            put(buffer, matrix, x + rightX * c0 + upX * s0, y + rightY * c0 + upY * s0, z + rightZ * c0 + upZ * s0, color, 0.0);
            put(buffer, matrix, x + rightX * c1 + upX * s1, y + rightY * c1 + upY * s1, z + rightZ * c1 + upZ * s1, color, 0.0);
            put(buffer, matrix, x, y, z, color, alpha);
        }
    }

    static void abortBuffer(BufferBuilder buffer) {
        // Returns at once when m_85732_ is false; otherwise the builder is ended and the result
        // released, or the builder cleared via m_85730_ when ending yields null.
        if (!buffer.m_85732_()) {
            return;
        }
        BufferBuilder.RenderedBuffer rendered = buffer.m_231168_();
        if (rendered == null) {
            buffer.m_85730_();
        } else {
            rendered.m_231200_();
        }
    }

    static void restoreRenderState() {
        // Called once after all passes: blend off with the default function, depth writes and
        // culling back on, and the shader and texture slot 0 set to fixed values.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
    }

    /**
     * Filled by SukunaClient::emit; it receives the pass, so one callback can serve every pass.
     */
    @FunctionalInterface
    interface Emitter {
        void emit(BufferBuilder buffer, SukunaMath.Pass pass);
    }

    /**
     * Used by drawTexturePass and receives only the buffer.
     */
    @FunctionalInterface
    interface TexturedEmitter {
        void emit(BufferBuilder buffer);
    }
}
