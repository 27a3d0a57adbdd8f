/*
 * Shows a fixed four-slice ring menu of Projection Sorcery moves under two header lines,
 * highlights the slice under the mouse and sends its index to the server on click. m_7856_ sizes
 * the ring, the mouse-move handler sets hovered, the render method draws slices and labels from
 * it, and the click handler sends it. Every angle comes from angleFor, which divides a full turn
 * by the size of options().
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageNaoya;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class NaoyaScreen extends Screen {
    /**
     * m_7856_ sets radiusIn to a sixth of the smaller window side clamped to 23..46 and radiusOut
     * to twice that; a 240-pixel-high window gives 40 and 80.
     */
    private int radiusIn = 46;
    private int radiusOut = 92;
    private int hovered = -1;

    public NaoyaScreen() {
        super(Component.m_237113_("Projection Sorcery"));
    }

    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        super.m_7856_();
        radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, 23, 46);
        radiusOut = radiusIn * 2;
    }

    @Override public boolean m_7920_(int keyCode, int scanCode, int mods) {
        // The ALTAR_SELECTOR key calls m_7379_, and the key event is still passed to the
        // superclass.
        if (keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) m_7379_();
        return super.m_7920_(keyCode, scanCode, mods);
    }

    @Override public void m_88315_(@Nonnull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        int cx = f_96543_ / 2, cy = f_96544_ / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        var t = Tesselator.m_85913_();
        var buf = t.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

        for (int i = 0; i < options().size(); i++) {
            float a1 = angleFor(i - 0.5f);
            float a2 = angleFor(i + 0.5f);
            // ARGB constants with alpha 0xA0 for idle slices and 0xE0 for the hovered one, so the
            // highlight is both a different color and more opaque.
            int base = 0xA03A6EA5;
            int fill = 0xE0C56BFF;
            int color = (hovered == i) ? fill : base;
            drawSlice(gfx.m_280168_(), buf, cx, cy, a1, a2, color);
        }

        t.m_85914_();
        RenderSystem.disableBlend();

        // The two header lines sit 72 and 58 pixels above the centre regardless of the ring radii.
        gfx.m_280653_(nn(f_96547_), nn(Component.m_237113_("PROJECTION EXTENSION")), cx, cy - 72, 0xF2F6FF);
        gfx.m_280653_(nn(f_96547_), nn(Component.m_237113_("24 frames. speed. collision.")), cx, cy - 58, 0x9FB3CF);

        renderLabels(gfx, cx, cy);
    }

    @Override public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(mouseX, mouseY);
        int cx = f_96543_ / 2, cy = f_96544_ / 2;
        double ang = Math.atan2(mouseY - cy, mouseX - cx), dist = Math.sqrt(Math.pow(mouseX - cx, 2) + Math.pow(mouseY - cy, 2));
        // hovered is cleared first, so a distance below radiusIn or above radiusOut leaves no
        // selection.
        hovered = -1;
        if (dist < radiusIn || dist > radiusOut) return;
        for (int i = 0; i < options().size(); i++) {
            float s = angleFor(i - 0.5f), e = angleFor(i + 0.5f);
            // The angle is shifted by whole turns to land at or after s, then before e; if it lies
            // outside the slice the second loop pushes it below s, so the final test decides
            // whether the angle falls in this slice modulo a turn.
            double wrapped = ang;
            while (wrapped < s) wrapped += 6.2831854820251465;
            while (wrapped >= e)  wrapped -= 6.2831854820251465;
            if (wrapped >= s && wrapped < e) { hovered = i; break; }
        }
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (hovered >= 0) {
            // The slot index itself is the action id, sent to the server and passed to
            // AltarMessageNaoya.pressAction for the local player before m_7379_ runs.
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageNaoya(hovered));
            AltarMessageNaoya.pressAction(Minecraft.m_91087_().f_91074_, hovered);
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void renderLabels(GuiGraphics gfx, int cx, int cy) {
        // Labels sit at the band's mid radius at each slice's centre angle; radii 46 and 92 put
        // them 69 pixels out.
        float r = (radiusIn + radiusOut) / 2.0f;
        for (int i = 0; i < options().size(); i++) {
            float a = angleFor(i);
            int lx = (int) (cx + r * Math.cos(a));
            int ly = (int) (cy + r * Math.sin(a));
            String txt = nn(options().get(i));
            Component c = nn(Component.m_237113_(txt));
            gfx.m_280653_(nn(f_96547_), c, lx, ly, (hovered == i) ? 0xFFFFFF : 0xA9B8CC);
        }
    }

    /**
     * Fills the band from s to e with thin quads of color argb; a quarter turn, about 1.571
     * radians, divided by 0.0069444445 gives ceil(226.2) = 227 quads, and at least one is always
     * drawn.
     */
    private void drawSlice(PoseStack pose, BufferBuilder buf, float cx, float cy, float s, float e, int argb) {
        int steps = Math.max(1, Mth.m_14167_((e - s) / 0.0069444445F));
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF, a = (argb >> 24) & 0xFF;
        for (int i = 0; i < steps; i++) {
            float a1 = s + (e - s) * i / steps;
            float a2 = s + (e - s) * (i + 1) / steps;
            float x1 = cx + radiusIn * (float)Math.cos(a1), y1 = cy + radiusIn * (float)Math.sin(a1);
            float x2 = cx + radiusOut * (float)Math.cos(a1), y2 = cy + radiusOut * (float)Math.sin(a1);
            float x3 = cx + radiusOut * (float)Math.cos(a2), y3 = cy + radiusOut * (float)Math.sin(a2);
            float x4 = cx + radiusIn * (float)Math.cos(a2), y4 = cy + radiusIn * (float)Math.sin(a2);
            var m = nn(pose.m_85850_().m_252922_());
            // Vertices go outer then inner at a1, then inner then outer at a2, one quad per step.
            buf.m_252986_(m, x2, y2, 0).m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x1, y1, 0).m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x4, y4, 0).m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x3, y3, 0).m_6122_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Index 0 points straight up and i ± 0.5 give slice edges, so with 4 options slice 0 spans
     * -3π/4 to -π/4.
     */
    private float angleFor(float i) { return (i / options().size()) * 6.2831855F - 1.5707964F; }

    /**
     * Builds a new immutable list on each call; its order fixes the slot indices sent on click.
     */
    private static List<String> options() {
        return List.of("Frame Impact", "Frame Dash", "24 Frame Barrage", "Limitless Accel");
    }

    /**
     * Throws NullPointerException on null, otherwise returns the value unchanged.
     */
    @Nonnull
    private static <T> T nn(T value) { return Objects.requireNonNull(value); }
}
