/*
 * Draws the spear head into a vertex consumer. configure reads tunable sizes and effects, clamped,
 * from GameChangeManager. draw picks the head dimensions, works out how many drops fit in the quad
 * allowance, has the geometry build the quads, and writes each vertex through the pose. A single
 * geometry instance is reused, so every draw overwrites the previous vertex buffer.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class ModuleYujiSpearHeadRenderer {
    public static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entity/blood_needle.png");
    public static final RenderType MATERIAL = RenderType.m_110473_(TEXTURE);
    private final ModuleYujiSpearHeadGeometry geometry = new ModuleYujiSpearHeadGeometry();
    private double lengthMult, widthMult, splatterLength, splatterWidth, gloss, sway, drops;
    private int splatters;
    /**
     * The quad limit for one draw. configure resets it to MAX_QUADS, and limitQuads can lower it.
     */
    private int quadAllowance = ModuleYujiSpearHeadGeometry.MAX_QUADS;

    public void configure() {
        // Each value is clamped to its range. A non-finite value is replaced by the default.
        lengthMult = clamp(GameChangeManager.getValue("module_yuji.spear_head.length_mult", 1.0), 0.5, 2, 1);
        widthMult = clamp(GameChangeManager.getValue("module_yuji.spear_head.width_mult", 1.0), 0.5, 2, 1);
        splatters = (int) clamp(GameChangeManager.getValue("module_yuji.spear_head.splatter_count", 6.0), 0, 10, 6);
        splatterLength = clamp(GameChangeManager.getValue("module_yuji.spear_head.splatter_length", 1.5), 0, 3, 1.5);
        splatterWidth = clamp(GameChangeManager.getValue("module_yuji.spear_head.splatter_width", 1.0), 0.3, 2, 1);
        gloss = clamp(GameChangeManager.getValue("module_yuji.spear_head.gloss", 1.0), 0, 1, 1);
        sway = clamp(GameChangeManager.getValue("module_yuji.spear_head.sway", 1.0), 0, 2, 1);
        drops = clamp(GameChangeManager.getValue("module_yuji.spear_head.drops", 1.0), 0, 2, 1);
        quadAllowance = ModuleYujiSpearHeadGeometry.MAX_QUADS;
    }

    private static double clamp(double v, double min, double max, double fallback) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
    }
    /**
     * Counts head and splatter quads for this lod, without drops.
     */
    public int quads(int lod) { return ModuleYujiSpearHeadGeometry.quads(lod, splatters, splatterLength); }

    public void limitQuads(int available) {
        quadAllowance = available;
    }

    public int draw(VertexConsumer consumer, PoseStack poses, int lod, boolean planted, int seed, int cast, double time,
                    double alpha, double x, double y, double z, double dx, double dy, double dz, double vx, double vy, double vz) {
        // Planted heads are larger. At lod 2 a planted head is capped at length 0.6 and width
        // 0.08.
        double length = (planted ? (lod == 2 ? Math.min(0.6, 0.9 * lengthMult) : 0.9 * lengthMult) : 0.7 * lengthMult);
        double width = (planted ? (lod == 2 ? Math.min(0.08, 0.15 * widthMult) : 0.15 * widthMult) : 0.11666666666666665 * widthMult);
        // Each drop costs 2 quads. For example, with allowance 60, lod 0 and 6 splatters, the head
        // and splatters take 20 + 28 = 48 quads, leaving room for 6 drops. With allowance 30 no
        // drops are drawn.
        int dropLimit = Math.max(0, (quadAllowance - quads(lod)) / 2);
        int quads = geometry.buildAnimated(lod, seed, cast, time, length, width, splatters, splatterLength, splatterWidth,
                gloss, alpha, x, y, z, dx, dy, dz, vx, vy, vz, sway, drops, dropLimit);
        double[] v = geometry.vertices;
        // Every vertex gets its position transformed by the current pose, its color converted to
        // 0–255 bytes, and the same fixed texture coordinate, overlay, light value and upward
        // normal.
        for (int i = 0; i < quads * 4 * ModuleYujiSpearHeadGeometry.STRIDE; i += ModuleYujiSpearHeadGeometry.STRIDE)
            consumer.m_252986_(poses.m_85850_().m_252922_(), (float) v[i], (float) v[i + 1], (float) v[i + 2]).m_6122_((int) (v[i + 3] * 255), (int) (v[i + 4] * 255), (int) (v[i + 5] * 255), (int) (v[i + 6] * 255)).m_7421_(0.98828125F, 0.9453125F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(poses.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
        return quads;
    }
}
