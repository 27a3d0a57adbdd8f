/*
 * Shows a radial menu: a fixed list of named options is split into pages of up to 24, and each
 * option on the current page is drawn as a ring segment around the screen centre with its label at
 * the ring's middle radius. Mouse movement turns the pointer's angle and distance into the hovered
 * index, and dwelling outside the ring on the left or right half steps the page. Selecting sends
 * the hovered index to the server in an AltarMessageKashimo, runs its pressAction locally with the
 * same index, and closes the screen. The page index is static, so it survives reopening and is
 * reset only when it no longer fits the rebuilt pages.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageKashimo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class KashimoScreen extends Screen {

    /**
     * Both radii are recomputed in m_7856_; these starting values only hold until then.
     */
    private int radiusIn = 50;
    private int radiusOut = 100;
    private static final int MAX_ITEMS = 24;
    /**
     * Counts mouse-move callbacks, not time, while the pointer rests past the outer ring; both
     * page directions share it.
     */
    private int hover;
    /**
     * Static, so all instances share it and a reopened screen starts on the last page shown.
     */
    private static int page;
    private final List<List<AltarOption>> pages = new ArrayList<>();


    public KashimoScreen() {
        super(Component.m_237113_("Skill List"));
    }

    /**
     * Index into the current page, or -1 when the pointer is on no segment.
     */
    private int hovered = -1;

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
        // Keeping radiusOut at twice radiusIn makes the ring as wide as its inner radius, e.g. 50
        // to 100.
        radiusOut = radiusIn * 2;
        pages.clear();
        List<AltarOption> options = getOptions();
        // With the 8 options here, count is 0 and remainder 8, giving one page; 50 options would
        // give pages of 24, 24 and 2. Each page is a subList view of the options list.
        int count = options.size() / MAX_ITEMS;
        for (int i = 0; i < count; ++i) {
            pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }
        int remainder = options.size() % MAX_ITEMS;
        if (remainder > 0) {
            pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
        }
        if (page >= pages.size()) {
            page = 0;
        }
        // An empty option list leaves no page to draw, so the screen closes at once; hovered is
        // still -1 then, so no onSelect runs.
        if(pages.isEmpty()){
            this.m_7379_();
        }
    }
    private List<AltarOption> getOptions() {
        List<AltarOption> options = new ArrayList<>();
        options.add(new AltarOption("Strong Attack"));
        options.add(new AltarOption("Speed Blitz"));
        options.add(new AltarOption("Kaminari Strike"));
        options.add(new AltarOption("Lightning Barrage"));
        options.add(new AltarOption("Lightning Strike"));
        options.add(new AltarOption("Turn Up The Volume"));
        options.add(new AltarOption("Mythical Beast Amber"));
        options.add(new AltarOption("Domain Expansion"));

        return options;
    }


    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) { // Close the screen if the key is pressed again
            m_7379_();
        }
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }


    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        guiGraphics.m_280168_().m_85836_();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // Draw the ring background
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Each segment spans index plus and minus 0.5, so option i is centred on getAngleFor(i),
        // where its label goes. All segments go into one QUADS buffer drawn once by m_85914_.
        for (int i = 0; i < getCurrent().size(); i++) {
            float startAngle = getAngleFor(i - 0.5F);
            float endAngle = getAngleFor(i + 0.5F);

            int white = toRGB24(255, 255, 255, 150);
            // The hovered segment gets RGB 255, 68, 218; the others white, both at alpha 150.
            int black = toRGB24(255, 68, 218, 150);
            int color = hovered == i ? black : white;
            drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
        }

        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();
        // Draw the options text
        renderText(guiGraphics, centerX, centerY);
    }

    // Draws a ring segment between radiusIn and radiusOut, built from small quads
    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
        float angle = endAngle - startAngle; // Angle of the sector
        float precision = (float) (1.0 / 144.0);
        // For 8 options a segment spans 2π/8, about 0.785 radians, so angle/precision is about
        // 113; that many thin quads make the arc look smooth, and at least one is always drawn.
        int sections = Math.max(1, Mth.m_14167_(angle / precision));
        angle = endAngle - startAngle;

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // 150 << 24 sets the sign bit, so the shift fills with ones; masking with 0xFF recovers
        // 150.
        int a = (color >> 24) & 0xFF;

        float slice = (angle / sections);
        for (int i = 0; i < sections; i++) {
            float angle1 = startAngle + (i * slice);
            float angle2 = startAngle + ((i + 1) * slice);

            // Inner points
            float x1 = centerX + (float) radiusIn * (float) Math.cos(angle1); // Start point of inner arc
            float y1 = centerY + (float) radiusIn * (float) Math.sin(angle1);

            // Outer points
            float x2 = centerX + (float) radiusOut * (float) Math.cos(angle1); // Start point of outer arc
            float y2 = centerY + (float) radiusOut * (float) Math.sin(angle1);
            float x3 = centerX + (float) radiusOut * (float) Math.cos(angle2); // End point of outer arc
            float y3 = centerY + (float) radiusOut * (float) Math.sin(angle2);

            // Inner end points
            float x4 = centerX + (float) radiusIn * (float) Math.cos(angle2); // End point of inner arc
            float y4 = centerY + (float) radiusIn * (float) Math.sin(angle2);

            Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
            // Vertices go outer start, inner start, inner end, outer end, walking the slice's edge
            // in order; any other order would cross the quad.
            buffer.m_252986_(matrix4f, x2, y2, (float) 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x1, y1, (float) 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x4, y4, (float) 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x3, y3, (float) 0).m_6122_(r, g, b, a).m_5752_();

        }
    }

    // Utility to convert RGB values to an integer color
    private static int toRGB24(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        float radius = (radiusIn + radiusOut) / 2.0f;

        for (int i = 0; i < getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int x = (int) (centerX + radius * Math.cos(angle));
            int y = (int) (centerY + radius * Math.sin(angle));

            int color = hovered == i ? 0xFFFFFF : 0x888888;
            guiGraphics.m_280137_(this.f_96547_, getCurrent().get(i).name, x, y, color);
        }
    }


    private List<? extends AltarOption> getCurrent() {
        return pages.get(page);
    }

    // Get the angle for a given option index, shifted to start at 12 o'clock
    private float getAngleFor(float index) {
        // Screen y grows downward, so -π/2 is the top: with 8 options, index 0 gives -π/2 (top), 2
        // gives 0 (right) and 6 gives π (left).
        return index / getCurrent().size() * ((float) Math.PI * 2) - (float) Math.PI / 2; // Start from the top
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageKashimo(hovered));
            AltarMessageKashimo.pressAction(Minecraft.m_91087_().f_91074_, hovered);
            // hovered is relative to the current page, so the index sent and passed to pressAction
            // is a position on that page.
            getCurrent().get(hovered).onSelect();
            this.m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }



    @Override
    public void m_7379_() {
        super.m_7379_();
        if (this.hovered == -1) {
            return;
        }
        List<? extends AltarOption> items = this.pages.get(page);
        // hovered can outlast a page change, so it is checked against the current page's size
        // before use.
        if (hovered >= items.size()) {
            return;
        }
        AltarOption item = items.get(this.hovered);
        item.onSelect();
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // atan2 gives an angle from -π to π; the loops below move it into the window from
        // getAngleFor(-0.5) to one full turn later, so it can be compared with each segment's
        // bounds. With 8 options the window is -5π/8 to 11π/8, and a pointer straight left of
        // centre (π) lands in segment 6.
        double mouseAngle = Math.atan2(pMouseY - (double) centerY, pMouseX - (double) centerX);
        double mousePos = Math.sqrt(Math.pow(pMouseX - (double) centerX, 2.0D) + Math.pow(pMouseY - (double) centerY, 2.0D));
        if (!this.getCurrent().isEmpty()) {
            float startAngle = this.getAngleFor(-0.5F);
            float endAngle = this.getAngleFor((float) this.getCurrent().size() - 0.5F);
            while (mouseAngle < (double) startAngle) {
                mouseAngle += (float) (Math.PI * 2);
            }
            while (mouseAngle >= (double) endAngle) {
                mouseAngle -= (float) (Math.PI * 2);
            }
            // Cleared first, so moving into the hole, past the ring or between bounds leaves
            // nothing hovered.
            this.hovered = -1;

            for (int i = 0; i < this.getCurrent().size(); ++i) {
                float currentStart = this.getAngleFor((float) i - 0.5F);
                float currentEnd = this.getAngleFor((float) i + 0.5F);
                if (mouseAngle >= (double) currentStart && mouseAngle < (double) currentEnd) {
                    if (mousePos >= (double) this.radiusIn && mousePos < (double) this.radiusOut) {
                        this.hovered = i;
                        break;
                    }
                }
            }
            // Past the outer ring, the right half steps forward and the left half back, each only
            // if such a page exists. The 20th move switches the page and the counter wraps at 60;
            // leaving both areas resets it.
            if (mousePos >= (double) this.radiusOut)
            {
                if (this.pages.size() > 1) {
                    if (this.pages.size() - 1 > page && pMouseX > this.f_96543_ / 2.0D && pMouseX < this.f_96543_ && pMouseY > 0.0D && pMouseY < this.f_96544_) {
                        this.hover++;
                        if(hover == 20){
                            page++;
                        }
                        if(hover == 60){
                            hover = 0;
                        }
                    } else if (page > 0 && pMouseX > 0.0D && pMouseX < this.f_96543_ / 2.0D && pMouseY > 0.0D && pMouseY < this.f_96544_) {
                        this.hover++;
                        if(hover == 20){
                            page--;
                        }
                        if(hover == 60){
                            hover = 0;
                        }
                    } else {
                        if (this.hover > 0) {
                            this.hover = 0;
                        }
                    }
                }
            }
        }
    }


    /**
     * Carries only the label drawn in the ring; onSelect has an empty body here.
     */
    private static class AltarOption {
        final String name;

        AltarOption(String name) {
            this.name = name;
        }

        void onSelect() {
        }
    }
}
