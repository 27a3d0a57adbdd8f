package com.fensafen.jujutsucraftaddon.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;

import org.joml.Matrix4f;

/**
 * Batched GUI drawing helpers for JJKU screens.
 *
 * Writes rectangles straight into the {@link GuiGraphics} buffer source using
 * {@code RenderType.gui()}, so they share the GUI's render state with the
 * rest of the UI.
 */
public final class JjkuGuiBatch {

    /**
     * Only static helpers; no instances.
     */
    private JjkuGuiBatch() {}

    /** Draws a flat-color rectangle. Order of arguments matches {@link GuiGraphics#fill}. */
    public static void fill(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // The swaps make x1 ≥ x2 and y1 ≥ y2, so (10, 20, 30, 40) becomes (30, 40, 10, 20). The
        // four vertices then wind the same way whatever corner order is passed.
        if (x1 < x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 < y2) { int t = y1; y1 = y2; y2 = t; }
        // Channels are scaled to 0..1, so an alpha byte of 0 makes the quad fully transparent.
        float a = FastColor.ARGB32.m_13655_(color) / 255f;
        float r = FastColor.ARGB32.m_13665_(color) / 255f;
        float gC = FastColor.ARGB32.m_13667_(color) / 255f;
        float b = FastColor.ARGB32.m_13669_(color) / 255f;

        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        // Every vertex goes through m, so the rectangle follows the transform g currently holds.
        vc.m_252986_(m, x1, y1, 0).m_85950_(r, gC, b, a).m_5752_();
        vc.m_252986_(m, x1, y2, 0).m_85950_(r, gC, b, a).m_5752_();
        vc.m_252986_(m, x2, y2, 0).m_85950_(r, gC, b, a).m_5752_();
        vc.m_252986_(m, x2, y1, 0).m_85950_(r, gC, b, a).m_5752_();
    }

    /** Vertical gradient (colorFrom at y1, colorTo at y2). */
    public static void fillGradient(GuiGraphics g, int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        // Nothing is swapped here. Vertices follow the given corners, with colorFrom on the y1
        // edge, so corner order sets both the winding and the gradient direction.
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        float af = FastColor.ARGB32.m_13655_(colorFrom) / 255f;
        float rf = FastColor.ARGB32.m_13665_(colorFrom) / 255f;
        float gf = FastColor.ARGB32.m_13667_(colorFrom) / 255f;
        float bf = FastColor.ARGB32.m_13669_(colorFrom) / 255f;
        float at = FastColor.ARGB32.m_13655_(colorTo) / 255f;
        float rt = FastColor.ARGB32.m_13665_(colorTo) / 255f;
        float gt = FastColor.ARGB32.m_13667_(colorTo) / 255f;
        float bt = FastColor.ARGB32.m_13669_(colorTo) / 255f;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        vc.m_252986_(m, x1, y1, 0).m_85950_(rf, gf, bf, af).m_5752_();
        vc.m_252986_(m, x1, y2, 0).m_85950_(rt, gt, bt, at).m_5752_();
        vc.m_252986_(m, x2, y2, 0).m_85950_(rt, gt, bt, at).m_5752_();
        vc.m_252986_(m, x2, y1, 0).m_85950_(rf, gf, bf, af).m_5752_();
    }
}
