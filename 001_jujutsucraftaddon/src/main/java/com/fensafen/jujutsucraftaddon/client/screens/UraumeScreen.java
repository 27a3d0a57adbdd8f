/*
 * Shows a ring-shaped picker of six fixed technique entries around the screen centre and tells the
 * server which one was clicked. Setup sizes the ring from the window and splits the entries into
 * pages of up to 24. Rendering draws one coloured slice and one label per entry of the current
 * page. Mouse movement maps the cursor's angle and distance to the hovered slice and, outside the
 * ring, counts moves to flip pages. Drawing, hovering and clicking all read the current page, so
 * they rely on setup having filled at least one page.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageUraume;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Radial menu used to select Uraume techniques.
 */
public class UraumeScreen extends Screen {
    /**
     * Placeholder radii; setup replaces both from the window size, keeping the outer radius at
     * twice the inner one.
     */
    private int radiusIn = 50;
    private int radiusOut = 100;

    private static final int MAX_ITEMS = 24;
    /**
     * Counts mouse-move events made outside the ring while a page turn is possible; it is not a
     * timer.
     */
    private int hover;
    private int page;
    private final List<List<AltarOption>> pages = new ArrayList<>();

    /**
     * Index of the slice under the cursor within the current page, or -1 when there is none.
     */
    private int hovered = -1;

    public UraumeScreen() {
        super(Component.m_237113_("Skill List"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The inner radius is a sixth of the smaller window side, held to 25..50. A 240-pixel-high
        // window gives 40 (outer 80), while 480 gives 80, which is clamped to 50 (outer 100).
        radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
        radiusOut = radiusIn * 2;
        this.pages.clear();
        var options = getOptions();
        // Full pages come first, as subList views of the option list. With 30 options this adds
        // 0..24, and the remainder branch then adds 24..30; with the six fixed options the loop
        // runs zero times.
        for (int i = 0, len = options.size() / MAX_ITEMS; i < len; i++) {
            this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }
        int i = options.size() % MAX_ITEMS;
        if (i > 0) {
            this.pages.add(options.subList((options.size() / MAX_ITEMS) * MAX_ITEMS, (options.size() / MAX_ITEMS) * MAX_ITEMS + i));
        }
        // A page index left over from an earlier setup with more pages is reset so that getCurrent
        // stays in range.
        if (this.page >= this.pages.size()) {
            this.page = 0;
        }
        // With no options there is no current page and getCurrent would fail, so the screen hands
        // off to m_7379_ instead.
        if (this.pages.isEmpty()) {
            m_7379_();
        }
    }

    private 
List<AltarOption> getOptions() {
        // List order fixes each entry's index, and that index is what a click sends to the server.
        var options = new ArrayList<AltarOption>();
            options.add(new AltarOption("Strong Attack"));
            options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_5").getString()));
            options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_6").getString()));
            options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_8").getString()));
            options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_9").getString()));
            options.add(new AltarOption("Domain Expansion"));
        return options;
    }

    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // The key bound to ALTAR_SELECTOR triggers m_7379_, and the event is still passed on to
        // the superclass.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
            this.m_7379_();
        }
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    @Override
    public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);
        final var centerX = this.f_96543_ / 2;
        final var centerY = this.f_96544_ / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        guiGraphics.m_280168_().m_85836_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // One quad buffer collects the vertices of every slice and is submitted once by
        // tesselator.m_85914_ after the loop.
        buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));
        for (int i = 0; i < getCurrent().size(); i++) {
            // Slice i spans half an item on either side of item i's centre angle, so the slices
            // meet without gaps and item 0 is centred straight up.
            float startAngle = getAngleFor(i - 0.5f);
            float endAngle = getAngleFor(i + 0.5f);
            int white = toRGB24(190, 210, 255, 150);
            int black = toRGB24(138, 180, 248, 150);
            // Only the hovered slice uses white; the rest use black.
            int color = hovered == i ? white : black;
            drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
        }
        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();
        renderText(guiGraphics, centerX, centerY);
    }

    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
        float diff = endAngle - startAngle;
        float precision = 1f / 144f;
        // The arc is cut into steps of at most 1/144 radian. With six items a slice spans about
        // 1.047 rad, which gives ceil(150.8) = 151 quads.
        var steps = Math.max(1, Mth.m_14167_(diff / precision));
        diff = endAngle - startAngle;
        final var r = (color >> 16) & 0xFF;
        final var g = (color >> 8) & 0xFF;
        final var b = color & 0xFF;
        final var a = (color >> 24) & 0xFF;
        float angleIncrement = diff / steps;
        for (int i = 0; i < steps; i++) {
            float angle1 = startAngle + i * angleIncrement;
            float angle2 = startAngle + (i + 1) * angleIncrement;
            float x1In = centerX + radiusIn * (float) Math.cos(angle1);
            float y1In = centerY + radiusIn * (float) Math.sin(angle1);
            float x2In = centerX + radiusOut * (float) Math.cos(angle1);
            float y2In = centerY + radiusOut * (float) Math.sin(angle1);
            float x1Out = centerX + radiusOut * (float) Math.cos(angle2);
            float y1Out = centerY + radiusOut * (float) Math.sin(angle2);
            float x2Out = centerX + radiusIn * (float) Math.cos(angle2);
            float y2Out = centerY + radiusIn * (float) Math.sin(angle2);

            Matrix4f matrix4f = nn(poseStack.m_85850_().m_252922_());
            // Corners are emitted outer at angle1, inner at angle1, inner at angle2, then outer at
            // angle2, so each quad is walked around its edge. The In/Out suffixes do not say which
            // radius a point uses.
            buffer.m_252986_(matrix4f, x2In, y2In, 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x1In, y1In, 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x2Out, y2Out, 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x1Out, y1Out, 0).m_6122_(r, g, b, a).m_5752_();
        }
    }

    private static 
int toRGB24(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Labels sit halfway through the ring at each item's centre angle; radii 50 and 100 put
        // them 75 pixels from the centre.
        float radius = (radiusIn + radiusOut) / 2f;
        for (int i = 0; i < this.getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int textX = (int) (centerX + radius * Math.cos(angle));
            int textY = (int) (centerY + radius * Math.sin(angle));
            var textColor = this.hovered == i ? 0xFFFFFF : 0x888888;
            guiGraphics.m_280137_(nn(this.f_96547_), nn(getCurrent().get(i).name), textX, textY, textColor);
        }
    }

    private List<? extends AltarOption> getCurrent() {
        return this.pages.get(this.page);
    }

    /**
     * Converts an item position to radians as position/size of a full turn, shifted by minus pi/2
     * so that 0 points up on a y-down screen. With six items, -0.5 gives -2pi/3 and 5.5 gives
     * 4pi/3, exactly one turn apart.
     */
    private float getAngleFor(float index) {
        return (index / this.getCurrent().size()) * (float) (2 * Math.PI) - ((float) Math.PI / 2);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The page-local hovered index is what gets sent; with the six fixed options there is one
        // page, so it equals the getOptions index.
        if (this.hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageUraume(this.hovered));
            this.getCurrent().get(this.hovered).onSelect();
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        final var centerX = this.f_96543_ / 2;
        final var centerY = this.f_96544_ / 2;
        final var dx = pMouseX - centerX;
        final var dy = pMouseY - centerY;
        // atan2 returns -pi..pi, and the loops below shift it by whole turns into [start, end).
        // With six items, a cursor up and to the left at -2.5 rad becomes about 3.78, which lies
        // inside the last slice (pi..4pi/3).
        var mouseAngle = Math.atan2(dy, dx);
        var mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));
        if (this.getCurrent().isEmpty()) {
            return;
        }
        var start = getAngleFor(-0.5f);
        var end = getAngleFor(this.getCurrent().size() - 0.5f);
        while (mouseAngle < start) {
            mouseAngle += (float) (Math.PI * 2);
        }
        while (mouseAngle >= end) {
            mouseAngle -= (float) (Math.PI * 2);
        }
        // Hovered is cleared on every move, so it stays -1 in the centre hole, beyond the outer
        // radius and on an empty page.
        this.hovered = -1;
        for (int i = 0, len = this.getCurrent().size(); i < len; i++) {
            var a = getAngleFor(i - 0.5f);
            var b = getAngleFor(i + 0.5f);
            if (mouseAngle >= a && mouseAngle < b && mousePos >= radiusIn && mousePos < radiusOut) {
                this.hovered = i;
                break;
            }
        }
        // Inside the outer radius the method returns before the page logic runs, so the move
        // counter keeps its value.
        if (mousePos < radiusOut) {
            return;
        }
        // Hovering outside the ring on the right or left half turns the page after a short delay
        if (this.pages.size() > 1) {
            // The right half turns forward only while a later page exists, and the left half turns
            // back only when page is above zero. The counter turns the page on its 20th move and
            // restarts at 60, so a held position keeps turning every 60 moves.
            if (this.pages.size() - 1 > this.page && pMouseX > this.f_96543_ / 2.0 && pMouseX < this.f_96543_ && pMouseY > 0 && pMouseY < this.f_96544_) {
                this.hover++;
                if (hover == 20) {
                    this.page++;
                }
                if (hover == 60) {
                    this.hover = 0;
                }
            } else if (this.page > 0 && pMouseX > 0 && pMouseX < this.f_96543_ / 2.0 && pMouseY > 0 && pMouseY < this.f_96544_) {
                this.hover++;
                if (hover == 20) {
                    this.page--;
                }
                if (hover == 60) {
                    this.hover = 0;
                }
            } else if (this.hover > 0) {
                // Any other position outside the ring resets the counter, so a partial count is
                // not carried into the next visit.
                this.hover = 0;
            }
        }
    }

    /**
     * Wraps Objects.requireNonNull, so a null from any wrapped call fails at once with a
     * NullPointerException.
     */
    private static @Nonnull <T> T nn(T value) {
        return java.util.Objects.requireNonNull(value);
    }

    /**
     * One menu entry, holding a display name and an onSelect hook with an empty body; the click
     * handler's packet carries the actual selection.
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
