/*
 * Shows a ring menu of nine skill names around the screen center and sends the pointed-at index to
 * the server on a click. m_7856_ sizes the ring and splits the options into pages of at most 24.
 * m_94757_ turns the pointer's angle and distance into hovered, and can flip pages while the
 * pointer stays outside the ring. The render method draws one colored sector per entry and then
 * the labels. The click handler reads hovered and sends AltarMessageGojo through PACKET_HANDLER.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageGojo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class GojoScreen extends Screen {
    /**
     * radiusIn and radiusOut are the ring's inner and outer radii. These defaults of 50 and 100
     * are replaced in m_7856_, which keeps the outer radius at twice the inner.
     */
    private int radiusIn = 50;
    private int radiusOut = 100;
    private static final int MAX_ITEMS = 24;
    /**
     * hover counts m_94757_ calls made while the pointer is outside the ring on a side that has a
     * page to flip to. The page changes when it reaches 20, and it wraps back to 0 at 60.
     */
    private int hover;
    /**
     * page indexes into pages and is read by getCurrent, so it must stay below pages.size().
     */
    private int page;

    /**
     * Each inner list is a subList view over the list getOptions returned, holding at most 24
     * entries.
     */
    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * hovered is the position under the pointer within the current page, or -1 for none. m_94757_
     * sets it, and the renderer, the labels and the click handler read it.
     */
    private int hovered = -1;

    public GojoScreen() {
        super(Component.m_237113_("Skill List"));
    }

    public boolean m_7043_() {
        return false;
    }

    protected void m_7856_() {
        super.m_7856_();
        // The smaller of f_96543_ and f_96544_ is divided by 6 and passed through Mth.m_14045_
        // with bounds 25 and 50. For example, 240 gives 40, so the ring spans 40 to 80.
        this.radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
        this.radiusOut = this.radiusIn * 2;
        this.pages.clear();
        List<AltarOption> options = getOptions();
        // count is the number of full 24-entry pages. With the nine options here it is 0, and the
        // remainder of 9 forms the only page. Thirty options would give one full page plus a page
        // of 6.
        int count = options.size() / 24;
        for (int i = 0; i < count; i++) {
            this.pages.add(options.subList(i * 24, (i + 1) * 24));
        }
        int remainder = options.size() % 24;
        if (remainder > 0) {
            this.pages.add(options.subList(count * 24, count * 24 + remainder));
        }
        // page survives a rebuild, so it is reset only when it no longer points at an existing
        // page.
        if (this.page >= this.pages.size()) {
            this.page = 0;
        }
        // With no options, pages stays empty and m_7379_ is called.
        if (this.pages.isEmpty()) {
            m_7379_();
        }
    }

    /**
     * Three labels are resolved from translation keys through Component.m_237115_ and getString
     * each time this runs; the rest are literal text. List order fixes the index sent on a click.
     */
    private List<AltarOption> getOptions() {
        List<AltarOption> options = new ArrayList<>();
        options.add(new AltarOption("Strong Attack"));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.red").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.purple").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.blue").getString()));
        options.add(new AltarOption("Infinity"));
        options.add(new AltarOption("Blue Punch"));
        options.add(new AltarOption("Unlimited Void"));
        options.add(new AltarOption("Infinite Veil"));
        options.add(new AltarOption("Awakening Blue"));
        return options;
    }

    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // A key code matching the ALTAR_SELECTOR key triggers m_7379_, and the event is passed to
        // super either way.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) m_7379_();
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        // Blending lets the alpha of 150 packed into each segment color show the screen behind the
        // ring.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        guiGraphics.m_280168_().m_85836_();
        // This replaces the shader set three lines up, so m_172811_ is the one in effect while the
        // quads are built.
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // One QUADS buffer collects every segment before the single m_85914_ call after the loop,
        // so drawTexturedCircle only appends vertices.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < getCurrent().size(); i++) {
            // A segment spans half a slot on either side of its index. With nine entries, segment
            // 0 runs from -110 to -70 degrees, centered straight up because screen y grows
            // downward.
            float startAngle = getAngleFor(i - 0.5F);
            float endAngle = getAngleFor(i + 0.5F);
            int white = toRGB24(255, 255, 255, 150);
            int black = toRGB24(51, 153, 255, 150);
            // The variable named black holds 51, 153, 255, the hovered segment's color.
            int color = (this.hovered == i) ? black : white;
            drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
        }
        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();
        // Labels are drawn after the ring, so they appear on top of it.
        renderText(guiGraphics, centerX, centerY);
    }

    /**
     * Fills the band between radiusIn and radiusOut over the given angle span by cutting it into
     * thin slices, each emitted as one four-vertex quad.
     */
    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
        float angle = endAngle - startAngle;
        float precision = 0.0069444445F;
        // precision is 1/144 radian per slice. A nine-entry segment spans about 0.698 radians, so
        // it is cut into roughly 100 slices, and Math.max keeps at least one.
        int sections = Math.max(1, Mth.m_14167_(angle / precision));
        angle = endAngle - startAngle;
        // Channels are unpacked the way toRGB24 packed them. The 0xFF mask recovers alpha 150 even
        // though putting it in the top byte makes the int negative.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (color >> 24) & 0xFF;
        float slice = angle / sections;
        for (int i = 0; i < sections; i++) {
            float angle1 = startAngle + i * slice;
            float angle2 = startAngle + (i + 1) * slice;
            float x1 = centerX + this.radiusIn * (float)Math.cos(angle1);
            float y1 = centerY + this.radiusIn * (float)Math.sin(angle1);
            float x2 = centerX + this.radiusOut * (float)Math.cos(angle1);
            float y2 = centerY + this.radiusOut * (float)Math.sin(angle1);
            float x3 = centerX + this.radiusOut * (float)Math.cos(angle2);
            float y3 = centerY + this.radiusOut * (float)Math.sin(angle2);
            float x4 = centerX + this.radiusIn * (float)Math.cos(angle2);
            float y4 = centerY + this.radiusIn * (float)Math.sin(angle2);
            Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
            // The vertex order is outer-start, inner-start, inner-end, outer-end, which walks the
            // slice's corners around its edge.
            buffer.m_252986_(matrix4f, x2, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x4, y4, 0.0F).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x3, y3, 0.0F).m_6122_(r, g, b, a).m_5752_();
        }
    }

    private static int toRGB24(int r, int g, int b, int a) {
        // Alpha goes in the top byte, with red, green and blue in the bytes below it.
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Labels sit midway through the ring at each segment's central angle, at radius 75 with
        // the default radii.
        float radius = (this.radiusIn + this.radiusOut) / 2.0F;
        for (int i = 0; i < getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int x = (int)(centerX + radius * Math.cos(angle));
            int y = (int)(centerY + radius * Math.sin(angle));
            // 16777215 is 0xFFFFFF and 8947848 is 0x888888, so the hovered label is brighter than
            // the rest.
            int color = (this.hovered == i) ? 16777215 : 8947848;
            guiGraphics.m_280137_(this.f_96547_, ((AltarOption)this.getCurrent().get(i)).name, x, y, color);
        }
    }

    private List<? extends AltarOption> getCurrent() {
        return this.pages.get(this.page);
    }

    private float getAngleFor(float index) {
        // Maps a slot index to radians as a fraction of a full turn, shifted back a quarter turn
        // so slot 0 points up. With nine entries, index 2 gives 80 - 90 = -10 degrees.
        return index / getCurrent().size() * 6.2831855F - 1.5707964F;
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.hovered >= 0) {
            // The index sent is the position within the current page. It matches the position in
            // getOptions only while one page holds everything.
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageGojo(hovered));
            getCurrent().get(this.hovered).onSelect();
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    public void m_7379_() {
        super.m_7379_();
    }

    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        // atan2 gives the pointer's angle in -π..π, and mousePos is its distance from the center.
        double mouseAngle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
        double mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2.0D) + Math.pow(pMouseY - centerY, 2.0D));
        if (!getCurrent().isEmpty()) {
            float startAngle = getAngleFor(-0.5F);
            float endAngle = getAngleFor(getCurrent().size() - 0.5F);
            // Shifting by whole turns puts the angle inside the one-turn window [startAngle,
            // endAngle). With nine entries, -150 degrees becomes 210, which falls in segment 8
            // (210 to 250).
            while (mouseAngle < startAngle) {
                mouseAngle += 6.2831854820251465D;
            }
            while (mouseAngle >= endAngle) {
                mouseAngle -= 6.2831854820251465D;
            }
            // hovered is cleared first, so a pointer in the hole or beyond the outer edge selects
            // nothing. A segment matches only when both angle and distance fall inside its
            // half-open ranges.
            this.hovered = -1;
            for (int i = 0; i < getCurrent().size(); i++) {
                float currentStart = getAngleFor(i - 0.5F);
                float currentEnd = getAngleFor(i + 0.5F);
                if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= this.radiusIn && mousePos < this.radiusOut) {
                    this.hovered = i;
                    break;
                }
            }
            // Paging reacts only while the pointer is at or beyond the outer radius.
            if (mousePos < this.radiusOut) return;
            if (this.pages.size() > 1)
                if (this.pages.size() - 1 > this.page && pMouseX > (this.f_96543_ / 2.0D) && pMouseX < this.f_96543_ && pMouseY > 0.0D && pMouseY < this.f_96544_) {
                    this.hover++;
                    if (this.hover == 20) this.page++;
                    if (this.hover == 60) this.hover = 0;
                } else {
                    // The left half with an earlier page mirrors this, going back. Any other spot
                    // outside the ring resets a nonzero counter and returns.
                    if (this.page > 0 && pMouseX > 0.0D && pMouseX < (this.f_96543_ / 2.0D) && pMouseY > 0.0D && pMouseY < this.f_96544_) {
                        this.hover++;
                        if (this.hover == 20) this.page--;
                    } else if (this.hover > 0) {
                        this.hover = 0;
                        return;
                    }
                    if (this.hover == 60) this.hover = 0;
                }
        }
    }

    /**
     * An entry carries only its label. onSelect does nothing here, so the click handler sends the
     * message itself.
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
