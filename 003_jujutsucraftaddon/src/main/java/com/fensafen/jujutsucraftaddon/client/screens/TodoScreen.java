/*
 * Radial selection screen that lays a fixed list of named options around the screen centre as ring
 * sectors between radius 50 and 100, split into pages of up to 24. Mouse movement sets the hovered
 * sector from the angle and distance to the centre. Keeping the pointer outside the ring on the
 * right or left half turns the page after enough move events. Clicking a hovered sector sends its
 * index to the server, runs the local press action and the option hook, then closes the screen.
 * Pressing the altar selector key also closes it. The current page is static, so it carries over
 * to the next time the screen opens.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageTwo;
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

public class TodoScreen extends Screen {
    private static final ResourceLocation BACKGROUND_TEXTURE = new ResourceLocation(
            "jujutsucraftaddon",
            "textures/gui/background.png"
    );
    private static final int RADIUS_IN = 50;
    private static final int RADIUS_OUT = 100;
    private static final int MAX_ITEMS = 24;
    /**
     * Counts mouse-move events spent outside the ring in a paging half. It drives the page turns
     * in m_94757_.
     */
    private int hover;
    /**
     * Static, so every instance shares it and it outlives the screen. m_7856_ resets it when it
     * points past the last page.
     */
    private static int page;

    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * Index of the hovered sector on the current page, or -1 when the pointer is not over the
     * ring.
     */
    private int hovered = -1;

    public TodoScreen() {
        super(Component.m_237113_("Skill List"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Pages are rebuilt on every init. With the six options, count is 0 and the remainder 6,
        // so there is a single page. With 50 options, the pages would hold 24, 24 and 2.
        pages.clear();

        List<AltarOption> options = getOptions();
        int count = options.size() / MAX_ITEMS;
        for (int i = 0; i < count; i++) {
            // The pages are subList views of the options list rather than separate lists.
            pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }

        int remainder = options.size() % MAX_ITEMS;
        if (remainder > 0) {
            pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
        }

        if (page >= pages.size()) {
            page = 0;
        }

        // With no pages there is nothing to draw or hover, so the screen closes right away.
        if (pages.isEmpty()) {
            m_7379_();
        }
    }

    private List<AltarOption> getOptions() {
        List<AltarOption> options = new ArrayList<>();
        options.add(new AltarOption("Boogie Woogie"));
        options.add(new AltarOption("Swap"));
        options.add(new AltarOption("Itadori"));
        options.add(new AltarOption("Vibraslap"));
        options.add(new AltarOption("Swap Team Attack"));
        options.add(new AltarOption("Boogie Woogie Deflect"));
        return options;
    }

    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
            m_7379_();
        }
        // The key press is still passed on to the base handler after closing.
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        guiGraphics.m_280168_().m_85836_();
        // The sectors are drawn with the position-colour shader: all quads go into one QUADS
        // buffer and are drawn once by m_85914_ after the loop.
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < getCurrent().size(); i++) {
            // Sector i spans half a slot on each side of its centre angle, so neighbouring sectors
            // meet exactly.
            float startAngle = getAngleFor(i - 0.5f);
            float endAngle = getAngleFor(i + 0.5f);
            AltarOption item = getCurrent().get(i);

            // Both colours use alpha 150. The hovered sector is white, all others black.
            int white = toRGB24(255, 255, 255, 150);
            int black = toRGB24(0, 0, 0, 150);

            int color = hovered == i ? white : black;

            drawTexturedCircle(
                    guiGraphics.m_280168_(),
                    buffer, centerX, centerY, startAngle, endAngle, color
            );
        }
        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();

        renderText(guiGraphics, centerX, centerY);
    }

    private void drawTexturedCircle(
            PoseStack poseStack,
            BufferBuilder buffer,
            float centerX,
            float centerY,
            float startAngle,
            float endAngle,
            int color) {
        float angle = endAngle - startAngle;

        float precision = 1f / 144f;
        // Each sector is cut into slices of at most 1/144 rad so the arcs look round. For six
        // options a sector is about 1.047 rad, which gives 151 slices.
        int sections = Math.max(1, Mth.m_14167_(angle / precision));

        angle = endAngle - startAngle;
        // The colour is unpacked as ARGB: alpha from the top byte, then red, green and blue.
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        int alpha = color >> 24 & 0xFF;

        float slice = angle / sections;

        for (int i = 0; i < sections; i++) {
            float angle1 = startAngle + i * slice;
            float angle2 = startAngle + (i + 1) * slice;

            float x1 = centerX + RADIUS_IN * (float) Math.cos(angle1);
            float y1 = centerY + RADIUS_IN * (float) Math.sin(angle1);

            float x2 = centerX + RADIUS_OUT * (float) Math.cos(angle1);
            float y2 = centerY + RADIUS_OUT * (float) Math.sin(angle1);

            float x3 = centerX + RADIUS_OUT * (float) Math.cos(angle2);
            float y3 = centerY + RADIUS_OUT * (float) Math.sin(angle2);

            float x4 = centerX + RADIUS_IN * (float) Math.cos(angle2);
            float y4 = centerY + RADIUS_IN * (float) Math.sin(angle2);

            Matrix4f matrix4f = poseStack.m_85850_().m_252922_();

            // Each slice is one quad, emitted as outer-start, inner-start, inner-end, outer-end.
            buffer.m_252986_(matrix4f, x2, y2, 0)
                    .m_6122_(r, g, b, alpha)
                    .m_5752_();
            buffer.m_252986_(matrix4f, x1, y1, 0)
                    .m_6122_(r, g, b, alpha)
                    .m_5752_();
            buffer.m_252986_(matrix4f, x4, y4, 0)
                    .m_6122_(r, g, b, alpha)
                    .m_5752_();
            buffer.m_252986_(matrix4f, x3, y3, 0)
                    .m_6122_(r, g, b, alpha)
                    .m_5752_();
        }
    }

    private static int toRGB24(int r, int g, int b, int a) {
        // Packs alpha into the top byte followed by red, green and blue. For example, (255, 255,
        // 255, 150) gives 0x96FFFFFF.
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Labels sit on the middle of the ring at radius 75, centred on each sector's centre
        // angle.
        float radius = (float) (RADIUS_OUT + RADIUS_IN) / 2;
        for (int i = 0; i < getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int x = (int) (centerX + radius * Math.cos(angle));
            int y = (int) (centerY + radius * Math.sin(angle));
            int color = hovered == i ? 0xFFFFFF : 0x888888;
            guiGraphics.m_280137_(f_96547_, getCurrent().get(i).name, x, y, color);
        }
    }

    private List<? extends AltarOption> getCurrent() {
        // Throws if pages is empty; m_7856_ closes the screen in that case.
        return pages.get(page);
    }

    private float getAngleFor(float index) {
        // Maps an index to radians so that index 0 points straight up, since screen y grows
        // downward. With six options, index 1 is at 60° − 90° = −30°.
        return index / getCurrent().size() * 6.2831855F - 1.5707964F;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks only act on a hovered sector; anything else goes to the base handler.
        if (hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageTwo(hovered));
            // The press action runs locally as well as being sent to the server, both with the
            // same page-relative index.
            AltarMessageTwo.pressAction(Minecraft.m_91087_().f_91074_, hovered);
            getCurrent().get(hovered).onSelect();
                m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
        // Closing also runs the hovered option's hook, as long as the index is still valid for the
        // current page.
        if (hovered != -1) {
            List<? extends AltarOption> items = pages.get(page);
            if (hovered < items.size()) {
                AltarOption item = items.get(hovered);
                item.onSelect();
            }
        }
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;

        // The angle from atan2 uses screen coordinates, which matches the orientation used by
        // getAngleFor.
        double mouseAngle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
        double mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));

        if (getCurrent().isEmpty()) {
            return;
        }

        float startAngle = getAngleFor(-0.5f);
        float endAngle = getAngleFor(getCurrent().size() - 0.5f);
        // The angle is shifted by whole turns into [startAngle, endAngle). That range is exactly
        // 2π wide, so every direction falls into exactly one sector.
        while (mouseAngle < startAngle) {
            mouseAngle += 6.2831854820251465;
        }
        while (mouseAngle >= endAngle) {
            mouseAngle -= 6.2831854820251465;
        }

        hovered = -1;

        for (int i = 0; i < getCurrent().size(); i++) {
            float currentStart = getAngleFor(i - 0.5f);
            float currentEnd = getAngleFor(i + 0.5f);
            // A sector counts as hovered only when the pointer is at least 50 and less than 100 px
            // from the centre.
            if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= RADIUS_IN && mousePos < RADIUS_OUT) {
                hovered = i;
                break;
            }
        }

        // Inside the outer radius no paging happens and the hover counter keeps its value.
        if (mousePos < RADIUS_OUT) return;

        if (pages.size() > 1) {
            // The right half turns to the next page only when one exists. The page changes when
            // the counter reaches 20. At 60 the counter goes back to 0, so continued movement
            // turns another page every 60 events.
            if (pages.size() - 1 > page && pMouseX > f_96543_ / 2D && pMouseX < f_96543_ && pMouseY > 0 && pMouseY < f_96544_) {
                hover++;
                if (hover == 20) {
                    page++;
                }
                if (hover == 60) {
                    hover = 0;
                }
                return;
            }
            // Same counting for the left half, going back one page when the current page is not
            // the first.
            if (page > 0 && pMouseX > 0 && pMouseX < f_96543_ / 2D && pMouseY > 0 && pMouseY < f_96544_) {
                hover++;
                if (hover == 20) {
                    page--;
                }
                if (hover == 60) {
                    hover = 0;
                }
                return;
            }
            // Moving outside both paging conditions restarts the count.
            if (hover > 0) {
                hover = 0;
            }
        }
    }

    /**
     * A named entry on the ring. Its onSelect hook does nothing here.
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
