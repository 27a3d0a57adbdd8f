/*
 * Draws three stacked rings of short red arc segments around the caller's current pose origin,
 * with neighbouring rings spinning in opposite directions. The entry point clamps its inputs and
 * gets one vertex consumer. For each ring it pushes a pose, applies offset, spin and tilt, has the
 * helper emit the segments, then pops, so the stack ends as it started.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders three layered, counter-rotating rings of runic marks.
 */
public final class EaRunicArcRenderer {
    private EaRunicArcRenderer() {
    }

    public static void renderRunicArcs(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float time,
        float intensity,
        float baseScale
    ) {
        if (poseStack == null || buffer == null) {
            return;
        }

        float clampedIntensity = Mth.m_14036_(intensity, 0.12f, 2.6f);
        float scale = Math.max(0.08f, baseScale);

        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());

        for (int ring = 0; ring < 3; ring++) {
            float spinDirection = ring % 2 == 0 ? 1.0f : -1.0f;
            // Ring 0 spins at 44 degrees per time unit, ring 1 at 66 backwards and ring 2 at 88,
            // with tilts of 9, 22 and 35 degrees.
            float spin = time * (44.0f + ring * 22.0f) * spinDirection;
            float tilt = 9.0f + ring * 13.0f;
            float ringRadius = scale * (0.56f + ring * 0.16f);
            float ringWidth = scale * (0.08f + ring * 0.01f);
            float ringOffset = (ring - 1) * scale * 0.22f;
            // At intensity 1 the rings get alpha 132, 140 and 148; at intensity 2.6 ring 0 gets
            // 231 and rings 1 and 2 are clamped to 235.
            int alpha = (int) Mth.m_14036_(70.0f + clampedIntensity * 62.0f + ring * 8.0f, 40.0f, 235.0f);

            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.0, ringOffset);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(spin));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(tilt));
            drawRingRunes(poseStack, consumer, ringRadius, ringWidth, alpha, ring);
            poseStack.m_85849_();
        }
    }

    private static void drawRingRunes(
        PoseStack poseStack,
        VertexConsumer consumer,
        float radius,
        float width,
        int alpha,
        int ringIndex
    ) {
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // Rings get 26, 28 and 30 slots; the skip below removes every third slot, leaving 17, 19
        // and 20 drawn marks.
        int marks = 26 + ringIndex * 2;
        float angleStep = 6.2831855f / marks;
        float glyph = angleStep * 0.55f;

        for (int i = 0; i < marks; i++) {
            // Adding the ring index shifts which slots are skipped, so the gaps do not line up
            // across rings.
            if ((i + ringIndex) % 3 == 0) {
                continue;
            }

            float a0 = i * angleStep - glyph * 0.5f;
            float a1 = i * angleStep + glyph * 0.5f;

            float cos0 = Mth.m_14089_(a0);
            float sin0 = Mth.m_14031_(a0);
            float cos1 = Mth.m_14089_(a1);
            float sin1 = Mth.m_14031_(a1);

            float rIn = Math.max(0.01f, radius - width);
            float rOut = radius + width;

            int r = 255;
            int g = 28 + ringIndex * 8;
            int b = 14 + ringIndex * 6;

            // A dim quad is drawn first under the same outline, so the coloured quad lands on top.
            // It uses a third of the alpha (at least 10), halved on the inner edge; for example,
            // alpha 132 gives 44 outside and 22 inside.
            int shadowAlpha = Math.max(10, alpha / 3);
            consumer.m_252986_(m, cos0 * rOut, sin0 * rOut, 0.0f).m_6122_(35, 6, 6, shadowAlpha).m_5752_();
            consumer.m_252986_(m, cos1 * rOut, sin1 * rOut, 0.0f).m_6122_(35, 6, 6, shadowAlpha).m_5752_();
            consumer.m_252986_(m, cos1 * rIn, sin1 * rIn, 0.0f).m_6122_(8, 2, 2, shadowAlpha / 2).m_5752_();
            consumer.m_252986_(m, cos0 * rIn, sin0 * rIn, 0.0f).m_6122_(8, 2, 2, shadowAlpha / 2).m_5752_();

            consumer.m_252986_(m, cos0 * rOut, sin0 * rOut, 0.0f).m_6122_(r, g, b, alpha).m_5752_();
            consumer.m_252986_(m, cos1 * rOut, sin1 * rOut, 0.0f).m_6122_(r, g, b, alpha).m_5752_();
            // The inner edge uses a fixed red at half alpha, so each mark blends from the ring's
            // colour outside toward that red inside.
            consumer.m_252986_(m, cos1 * rIn, sin1 * rIn, 0.0f).m_6122_(230, 36, 36, alpha / 2).m_5752_();
            consumer.m_252986_(m, cos0 * rIn, sin0 * rIn, 0.0f).m_6122_(230, 36, 36, alpha / 2).m_5752_();
        }
    }
}
