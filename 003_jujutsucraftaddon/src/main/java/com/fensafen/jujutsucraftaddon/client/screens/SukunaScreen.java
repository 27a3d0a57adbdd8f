/*
 * Shows a ring menu of six fixed options, drawn as coloured segments between radius 50 and 100
 * around the screen centre, with the options split into pages of up to 24. Mouse movement converts
 * the cursor to an angle and distance to pick the hovered segment. When the cursor is beyond the
 * ring and more than one page exists, it also counts dwell to turn pages. A click on a hovered
 * segment sends AltarMessageSukuna with that index to the server, runs its pressAction for the
 * local player, and closes the screen. The page index is static, so it carries over to the next
 * time the screen opens.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageSukuna;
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

public class SukunaScreen extends Screen {
    private static final ResourceLocation BACKGROUND_TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/gui/background.png");
    private static final int RADIUS_IN = 50;
    private static final int RADIUS_OUT = 100;
    /**
     * Page size; init fills full pages of 24 and puts the remainder on one last page.
     */
    private static final int MAX_ITEMS = 24;
    /**
     * Counts mouse-move events spent in a page-turn zone; the page changes when it reaches 20.
     */
    private int hover;
    /**
     * Shared by every instance, so it can point past the end after the options change; init resets
     * it to 0 in that case.
     */
    private static int page;
    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * Index of the hovered segment within the current page, or -1 when none is hovered.
     */
    private int hovered = -1;


    public SukunaScreen() {
        super(Component.m_237113_("Skill List"));
    }
    // The game keeps running while this screen is open
    public boolean m_7043_() {
        return false;
    }
    @Override
    protected void m_7856_() {
        // Pages are subList views of one options list. Six options give count 0 and remainder 6,
        // which makes one page of 6; 50 options would give two pages of 24 and one page of 2.
        super.m_7856_();
        pages.clear();
        List<AltarOption> options = getOptions();
        int count = options.size() / MAX_ITEMS;
        for (int i = 0; i < count; i++) {
            pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }
        int remainder = options.size() % MAX_ITEMS;
        if (remainder > 0) {
            pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
        }

        if (page >= pages.size()) {
            page = 0;
        }

        // With no pages, getCurrent would have nothing to return, so the screen closes.
        if (pages.isEmpty()) {
            m_7379_();
        }
    }
    // Options shown in the wheel
    private List<AltarOption> getOptions() {
        // List order is the index carried by AltarMessageSukuna, so reordering changes which index
        // the server receives.
        List<AltarOption> options = new ArrayList<>();
        options.add(new AltarOption("Strong Attack"));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.dismantle").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.open").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.cleave").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.cleave").getString() + ": SpiderWeb"));
        options.add(new AltarOption("Domain Expansion"));
        return options;
    }
    // Check Key
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // The same key that opens the selector closes it, and the event still reaches the
        // superclass handler.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
            this.m_7379_();
        }
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);
        int centerX = (int) f_96543_ / 2;
        int centerY = (int) f_96544_ / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        guiGraphics.m_280168_().m_85836_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Draw Circle
        for (int i = 0; i < getCurrent().size(); i++) {
            float startAngle = getAngleFor((float) i - 0.5F);
            float endAngle = getAngleFor((float) i + 0.5F);
            AltarOption item = getCurrent().get(i);
            // An alpha of 150 out of 255 makes the segments translucent; the hovered one is drawn
            // red.
            int white = toRGB24(255, 255, 255, 150);
            int red = toRGB24(200, 25, 25, 150);
            int color = hovered == i ? red : white;
            drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
        }
        // All segment quads go out in one draw after the loop.
        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();
        // Show Text
        renderText(guiGraphics, centerX, centerY);
    }

    /**
     * Splits the arc into thin quads to approximate a curve. For six options, each arc is about
     * 1.047 rad, and 1.047 / 0.006944 ≈ 150.8, which rounds up to 151 sections.
     */
    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
        float angle = endAngle - startAngle;
        float precision = 0.0069444444444444444444444444444444f;
        int sections = Math.max(1, Mth.m_14167_(angle / precision));
        angle = endAngle - startAngle;
        // Unpacks the colour packed by toRGB24, with alpha in the top byte.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int alpha = (color >> 24) & 0xFF;

        float slice = angle / sections;
        for (int i = 0; i < sections; i++) {
            float angle1 = startAngle + i * slice;
            float angle2 = startAngle + (i + 1) * slice;
            // Each quad joins the inner and outer points at both edges of its slice.
            float x1 = centerX + RADIUS_IN * (float) Math.cos(angle1);
            float y1 = centerY + RADIUS_IN * (float) Math.sin(angle1);
            float x2 = centerX + RADIUS_OUT * (float) Math.cos(angle1);
            float y2 = centerY + RADIUS_OUT * (float) Math.sin(angle1);
            float x3 = centerX + RADIUS_OUT * (float) Math.cos(angle2);
            float y3 = centerY + RADIUS_OUT * (float) Math.sin(angle2);
            float x4 = centerX + RADIUS_IN * (float) Math.cos(angle2);
            float y4 = centerY + RADIUS_IN * (float) Math.sin(angle2);
            Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
            buffer.m_252986_(matrix4f, x2, y2, 0F).m_6122_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix4f, x1, y1, 0F).m_6122_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix4f, x4, y4, 0F).m_6122_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix4f, x3, y3, 0F).m_6122_(r, g, b, alpha).m_5752_();
        }
    }

    /**
     * Packs the four channels into one int in the same byte order that drawTexturedCircle unpacks.
     */
    private static int toRGB24(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Labels sit at mid-ring: (100 + 50) / 2 = 75.
        float radius = (RADIUS_OUT + RADIUS_IN) / 2f;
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

    /**
     * Maps a fractional index to radians, with −π/2 putting index 0 straight up because screen y
     * grows downward. With 6 items, index 1 gives 2π/6 − π/2 = −π/6, up and to the right.
     */
    private float getAngleFor(float index) {
        return (index / (float) getCurrent().size()) * (float) (2.0D * Math.PI) - (Mth.PI / 2F);
    }
    // Click
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Any non-negative hovered index consumes the click, whichever mouse button was pressed.
        if (hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageSukuna(hovered));
            AltarMessageSukuna.pressAction(Minecraft.m_91087_().f_91074_, hovered);
            getCurrent().get(hovered).onSelect();
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    public void m_7379_() {
        super.m_7379_();
        // Closing while a segment is hovered also runs that option's onSelect, including when the
        // close comes from the key.
        if (this.hovered != -1) {
            List<? extends AltarOption> items = this.pages.get(this.page);
            if (this.hovered < items.size()) {
                AltarOption item = items.get(this.hovered);
                item.onSelect();
            }
        }
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        int centerX = (int) f_96543_ / 2;
        int centerY = (int) f_96544_ / 2;
        // Polar position of the cursor relative to the screen centre: the angle from atan2 and the
        // straight-line distance.
        double mouseAngle = Math.atan2(pMouseY - (double) centerY, pMouseX - (double) centerX);
        double mousePos = Math.sqrt(Math.pow(pMouseX - (double) centerX, 2.0D) + Math.pow(pMouseY - (double) centerY, 2.0D));
        if (!getCurrent().isEmpty()) {
            float startAngle = getAngleFor(-0.5F);
            float endAngle = getAngleFor((float) this.getCurrent().size() - 0.5F);

            // Shifts the angle into [start, end), which spans exactly 2π. With 6 items, start is
            // about −2.094 and end about 4.189, so atan2's (−π, π] range maps onto the segment
            // angles.
            while (mouseAngle < startAngle) {
                mouseAngle += Mth.PI * 2F;
            }

            while (mouseAngle >= endAngle) {
                mouseAngle -= Mth.PI * 2F;
            }

            // Cleared first, so a cursor outside the ring leaves nothing hovered.
            this.hovered = -1;

            for (int i = 0; i < this.getCurrent().size(); i++) {
                float currentStart = getAngleFor((float) i - 0.5F);
                float currentEnd = getAngleFor((float) i + 0.5F);
                if (mouseAngle >= (double) currentStart && mouseAngle < (double) currentEnd && mousePos >= (double) RADIUS_IN && mousePos < (double) RADIUS_OUT) {
                    this.hovered = i;
                    break;
                }
            }

            // Inside the outer radius there is no page turning.
            if (mousePos < (double) RADIUS_OUT) {
                return;
            }

            // Beyond the ring, the right half advances and the left half goes back. Each move
            // event adds 1 to the counter: at 20 the page turns, and at 60 the counter wraps to 0,
            // so continued movement turns again after another 20 events.
            if (this.pages.size() > 1) {
                if (this.pages.size() - 1 > this.page && pMouseX > (double) (f_96543_ / 2.0F) && pMouseX < (double) f_96543_ && pMouseY > 0.0D && pMouseY < (double) f_96544_) {
                    if (++this.hover == 20) {
                        ++this.page;
                    }
                    if (this.hover == 60) {
                        this.hover = 0;
                    }

                    return;
                }

                if (this.page > 0 && pMouseX > 0.0D && pMouseX < (double) (f_96543_ / 2.0F) && pMouseY > 0.0D && pMouseY < (double) f_96544_) {
                    if (++this.hover == 20) {
                        --this.page;
                    }

                    if (this.hover == 60) {
                        this.hover = 0;
                    }

                    return;
                }

                // Outside both turn zones, for example on the left half while on page 0, the dwell
                // count restarts.
                if (this.hover > 0) {
                    this.hover = 0;
                    return;
                }
            }
        }
    }

    /**
     * Holds a label for the wheel and an onSelect hook that does nothing here.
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
