/*
 * Shows a radial menu of fixed named options as ring slices around the screen centre and sends the
 * chosen slice's index. m_7856_ splits the options into pages of up to 24. Rendering draws one
 * translucent slice per option on the current page, with its name at mid-radius. m_94757_ turns
 * the cursor's angle and distance into the hovered index, or flips pages when the cursor lingers
 * beyond the ring. A click on a hovered slice sends that index in an AltarMessageItadori, runs the
 * same action for the local player, and closes the screen.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageItadori;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class ItadoriScreen extends Screen {

    private static final ResourceLocation BACKGROUND_TEXTURE =
            new ResourceLocation("jujutsucraftaddon", "textures/gui/background.png");

    /**
     * A slice counts as hovered only at distances from 50 up to but excluding 100 pixels from the
     * centre.
     */
    private static final int RADIUS_IN = 50;
    private static final int RADIUS_OUT = 100;
    /**
     * Counts mouse-move events while the cursor is outside the ring on one half of the screen.
     * Paging fires at 20 and the count resets at 60.
     */
    private int hover;
    /**
     * Static, so the page number carries over to the next instance of the screen.
     */
    private static int page;
    private static final int MAX_ITEMS = 24;
    private final List<List<AltarOption>> pages = new ArrayList<>();
    private int hovered = -1;

    public ItadoriScreen() {
        super(Component.m_237113_("Skill List"));
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        pages.clear();

        List<AltarOption> options = this.getOptions();
        // Example: the nine options give 9 / 24 = 0 full pages and a remainder of 9, so one page
        // of nine slices is built from subList views.
        int pagesAmount = options.size() / MAX_ITEMS;
        for (int i = 0; i < pagesAmount; i++) {
            pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }
        int remaining = options.size() % MAX_ITEMS;
        if (remaining > 0) {
            pages.add(options.subList(pagesAmount * MAX_ITEMS, pagesAmount * MAX_ITEMS + remaining));
        }
        // A page left over from an earlier instance may be out of range, so it falls back to the
        // first page.
        if (page >= pages.size()) {
            page = 0;
        }
        // With no pages, getCurrent could not index pages, so the screen closes at once.
        if (pages.isEmpty()) {
            this.m_7379_();
        }
    }

    private List<AltarOption> getOptions() {
        List<AltarOption> opts = new ArrayList<>();
        opts.add(new AltarOption("Strong Attack"));
        opts.add(new AltarOption("Barrage Attack"));
        opts.add(new AltarOption("Run Attack"));
        opts.add(new AltarOption("Jump Attack"));
        opts.add(new AltarOption("Piercing Blood"));
        opts.add(new AltarOption("Soul Dismantle"));
        opts.add(new AltarOption("Soul Cleave"));
        opts.add(new AltarOption("Soul Cleave - SpiderWeb"));
        opts.add(new AltarOption("Itadori Shrine"));
        return opts;
    }

    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // Pressing the ALTAR_SELECTOR key again closes the menu; the key is still passed on to the
        // superclass.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
            this.m_7379_();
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
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        guiGraphics.m_280168_().m_85836_();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // All slices go into one quad batch that the tesselator draws once after the loop.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (int i = 0; i < this.getCurrent().size(); i++) {
            // Each slice spans half a slot on either side of its centre. With nine options, slice
            // 0 covers -110° to -70°, centred straight up.
            float startAngle = this.getAngleFor(i - 0.5f);
            float endAngle = this.getAngleFor(i + 0.5f);
            AltarOption item = this.getCurrent().get(i);

            int color1 = ItadoriScreen.toRGB24(255, 255, 255, 150);
            int color2 = ItadoriScreen.toRGB24(0, 0, 0, 150);

            int current = this.hovered == i ? color1 : color2;

            this.drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, current);
        }

        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();

        this.renderText(guiGraphics, centerX, centerY);
    }

    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
                                    float startAngle, float endAngle, int color) {
        float angle = endAngle - startAngle;
        float precision = 0.0069444445f;
        // The arc is cut into steps of at most 0.0069444445 radians. A 40° slice (about 0.698 rad)
        // becomes ceil(100.5) = 101 quads.
        int sections = Math.max(1, Mth.m_14167_(angle / precision));

        angle = endAngle - startAngle;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        int a = color >> 24 & 0xFF;

        float slice = angle / sections;
        for (int i = 0; i < sections; ++i) {
            float angle1 = startAngle + (float)i * slice;
            float angle2 = startAngle + (float)(i + 1) * slice;

            float x1 = centerX + RADIUS_IN * (float)Math.cos(angle1);
            float y1 = centerY + RADIUS_IN * (float)Math.sin(angle1);
            float x2 = centerX + RADIUS_OUT * (float)Math.cos(angle1);
            float y2 = centerY + RADIUS_OUT * (float)Math.sin(angle1);

            float x3 = centerX + RADIUS_OUT * (float)Math.cos(angle2);
            float y3 = centerY + RADIUS_OUT * (float)Math.sin(angle2);
            float x4 = centerX + RADIUS_IN * (float)Math.cos(angle2);
            float y4 = centerY + RADIUS_IN * (float)Math.sin(angle2);

            Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
            // Corners go outer and inner at angle1, then inner and outer at angle2, tracing each
            // section's outline in order.
            buffer.m_252986_(matrix4f, x2, y2, 0.0f).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x1, y1, 0.0f).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x4, y4, 0.0f).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x3, y3, 0.0f).m_6122_(r, g, b, a).m_5752_();
        }
    }

    private static int toRGB24(int r, int g, int b, int a) {
        // Packs alpha, red, green and blue from the high byte to the low one, matching the shifts
        // drawTexturedCircle uses to unpack them.
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Names sit at radius 75, midway through the ring, at each slot's centre angle. Hovered
        // text is 0xFFFFFF and the rest 0x888888.
        float radius = 75.0f;
        for (int i = 0; i < this.getCurrent().size(); i++) {
            float angle = this.getAngleFor(i);
            int x = (int)(centerX + radius * Math.cos(angle));
            int y = (int)(centerY + radius * Math.sin(angle));
            int color = this.hovered == i ? 16777215 : 8947848;

            guiGraphics.m_280137_(this.f_96547_, this.getCurrent().get(i).name, x, y, color);
        }
    }

    private List<? extends AltarOption> getCurrent() {
        return this.pages.get(page);
    }

    private float getAngleFor(float index) {
        // index / count × 2π, less π/2, so index 0 points up on a screen whose y grows downward.
        // Fractional indices give slice edges.
        return index / (float)this.getCurrent().size() * 6.2831855f - 1.5707964f;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.hovered >= 0) {
            // The index is relative to the current page. It goes to the server, and pressAction
            // also runs immediately for the local player.
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageItadori(this.hovered));
            AltarMessageItadori.pressAction(Minecraft.m_91087_().f_91074_, this.hovered);
            this.getCurrent().get(this.hovered).onSelect();
            this.m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
        // Closing while a slice is hovered also runs that option's onSelect.
        if (this.hovered != -1) {
            List<? extends AltarOption> items = this.pages.get(page);
            if (this.hovered < items.size()) {
                AltarOption item = items.get(this.hovered);
                item.onSelect();
            }
        }
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        // atan2 gives -π..π with y downward, matching getAngleFor; mousePos is the distance from
        // the centre.
        double mouseAngle = Math.atan2(pMouseY - (double)centerY, pMouseX - (double)centerX);
        double mousePos = Math.sqrt(Math.pow(pMouseX - (double)centerX, 2.0) + Math.pow(pMouseY - (double)centerY, 2.0));
        if (this.getCurrent().isEmpty()) {
            return;
        }
        float startAngle = this.getAngleFor(-0.5f);
        float endAngle = this.getAngleFor((float)this.getCurrent().size() - 0.5f);
        // Shifts the angle into [start, start + 2π) so slice tests need no wrap-around. With nine
        // options, -150° becomes 210° and falls in slice 8, which spans 210° to 250°.
        while (mouseAngle < (double)startAngle) {
            mouseAngle += 6.2831854820251465;
        }
        while (mouseAngle >= (double)endAngle) {
            mouseAngle -= 6.2831854820251465;
        }
        this.hovered = -1;
        for (int i = 0; i < this.getCurrent().size(); ++i) {
            float angle = this.getAngleFor((float)i - 0.5f);
            float currentEnd = this.getAngleFor((float)i + 0.5f);
            if (mouseAngle < (double)angle || mouseAngle >= (double)currentEnd || mousePos < RADIUS_IN || mousePos >= RADIUS_OUT) continue;
            this.hovered = i;
            break;
        }
        if (mousePos < RADIUS_OUT) {
            return;
        }
        if (this.pages.size() > 1) {
            // On the right half, with a later page available, the 20th move advances the page.
            // While further pages remain, the count runs on to 60 and restarts, so later turns
            // come every 60 moves.
            if (this.pages.size() - 1 > page && pMouseX > this.f_96543_ / 2.0 && pMouseX < (double)this.f_96543_ && pMouseY > 0.0 && pMouseY < (double)this.f_96544_) {
                if (++this.hover == 20) {
                    ++page;
                }
                if (this.hover == 60) {
                    this.hover = 0;
                }
                return;
            }
            // The left half mirrors this, going back one page while page is above 0.
            if (page > 0 && pMouseX > 0.0 && pMouseX < this.f_96543_ / 2.0 && pMouseY > 0.0 && pMouseY < (double)this.f_96544_) {
                if (++this.hover == 20) {
                    --page;
                }
                if (this.hover == 60) {
                    this.hover = 0;
                }
                return;
            }
            // Anywhere else outside the ring, a running count is cleared so the dwell starts over.
            if (this.hover > 0) {
                this.hover = 0;
                return;
            }
        }
    }

    private static class AltarOption {
        /**
         * Text drawn at the slice; onSelect does nothing for these options.
         */
        final String name;

        AltarOption(String name) {
            this.name = name;
        }

        void onSelect() {
        }
    }
}
