/*
 * Shows a ring-shaped selection wheel in which each slice carries one technique label, and reports
 * the slice the player clicks. m_7856_ sizes the ring from the screen dimensions and splits the
 * option list into pages of up to MAX_ITEMS. m_94757_ turns each mouse position into a hovered
 * slice index, and m_88315_ draws every slice of the current page into one quad buffer before
 * renderText places the labels. A click on a hovered slice sends an AltarMessageGojo with that
 * index to the server, runs AltarMessageGojo.pressAction on the client, then calls m_7379_. The
 * field hovered links hit-testing, drawing and selection, while the static page is shared across
 * instances.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class GojoScreen extends Screen {

    /**
     * Inner and outer ring radii in pixels; m_7856_ replaces these defaults and keeps radiusOut at
     * twice radiusIn.
     */
    private int radiusIn = 50;
    private int radiusOut = 100;
    /**
     * Upper bound on slices per page; the nine options from getOptions all fit on a single page.
     */
    private static final int MAX_ITEMS = 24;

    /**
     * Counts mouse-move events made outside the ring on one half of the screen; m_94757_ uses it
     * to time page flips.
     */
    private int hover;

    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * Static, so the page index is shared by every instance and kept when the screen is reopened;
     * m_7856_ resets it to 0 when it no longer names an existing page.
     */
    private static int page;
    /**
     * Index of the hovered slice within the current page, or -1 when the pointer is not inside the
     * ring; only m_94757_ writes it.
     */
    private int hovered = -1;

    public GojoScreen() {
        super(Component.m_237113_("Skill List"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Passes one sixth of the smaller of f_96543_ and f_96544_, with bounds 25 and 50, to
        // Mth.m_14045_. For example, a 480 by 270 area gives 270 / 6 = 45, which already lies
        // between the bounds, so radiusOut becomes 90.
        radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, - 25 + 50, 50);
        radiusOut = radiusIn * 2;

        // Load options
        pages.clear();
        // pages holds subList views over this list, so the list built here backs every page until
        // the next m_7856_ call.
        List<AltarOption> options = getOptions();

        // Distribute options through the pages
        int pagesCount = options.size() / MAX_ITEMS;
        // This loop variable page hides the static field of the same name, which this loop leaves
        // unchanged. With 9 options, 9 / 24 = 0 full pages, so the loop is skipped and the
        // remainder step below builds the only page.
        for (int page = 0; page < pagesCount; page++) {
            pages.add(options.subList(page * MAX_ITEMS, (page + 1) * MAX_ITEMS));
        }

        // Put the remaining items on a last page
        int remaining = options.size() % MAX_ITEMS;

        if (remaining > 0) {
            pages.add(options.subList(pagesCount * MAX_ITEMS, pagesCount * MAX_ITEMS + remaining));
        }

        // A page index left over from an earlier instance can exceed the new page count, so it
        // falls back to the first page.
        if (page >= pages.size()) {
            page = 0;
        }

        // prevent crash
        if (pages.isEmpty()) {
            m_7379_();
        }
    }

    private List<AltarOption> getOptions() {
        List<AltarOption> options = new ArrayList<>();
        // List order sets both the slice order and the index sent on click. The three middle
        // entries take translated text from Component.m_237115_; the rest are literal labels.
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

    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // A key code matching the ALTAR_SELECTOR binding triggers m_7379_, and the event still
        // reaches super afterwards.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_())
            this.m_7379_();
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);

        // Uses the same center that m_94757_ computes, so the drawn slices and the hit-testing
        // line up.
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        guiGraphics.m_280168_().m_85836_();

        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferBuilder = tesselator.m_85915_();
        // Every slice is appended to this one QUADS buffer of position and color vertices, which
        // is submitted once by m_85914_ after the loop.
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Loop through each option
        for (int option = 0; option < getCurrent().size(); option++) {
            // Draw the selection canvas piece
            float angleStart = getAngleFor(option - 0.5f);
            float angleEnd = getAngleFor(option + 0.5f);
            int colorClose = toRGB24(255, 255, 255, 150);
            int colorHover = toRGB24(51, 153, 255, 150);

            // Both colors carry alpha 150 in the top byte, so the blending enabled above lets the
            // background show through the slices.
            int current = hovered == option ? colorHover : colorClose;

            drawTexturedCircle(guiGraphics.m_280168_(), bufferBuilder, centerX, centerY, angleStart, angleEnd, current);
        }
        tesselator.m_85914_();

        RenderSystem.disableBlend();

        guiGraphics.m_280168_().m_85849_();

        // selection text
        renderText(guiGraphics,centerX,centerY);
    }

    /**
     * Approximates the ring segment between the two angles with thin quads, using a count from
     * Mth.m_14167_ of the span divided by prec, and at least 1. With 9 slices each spans 2π / 9 ≈
     * 0.698 radians, a ratio of about 100.5, so roughly a hundred quads. The corners go outer and
     * inner at the current angle, then inner and outer at the next one, so neighbouring quads
     * share an edge.
     */
    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder bufferBuilder, float x, float y, float angleStart, float angleEnd, int color) {
        float angleDiff = angleEnd - angleStart;
        float prec = 0.0069444444444444441667F;
        int vertexCount = Math.max(1, Mth.m_14167_(angleDiff / prec));
        float angleStep = (angleEnd - angleStart) / (float) vertexCount;

        float innerRadius = radiusIn;
        float outerRadius = radiusOut;

        // Reverses toRGB24. Masking with 255 after the shift still recovers alpha 150, even though
        // 150 << 24 makes the packed int negative.
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        int a = color >> 24 & 255;

        for (int i = 0; i < vertexCount; i++) {
            float currentAngle = angleStart + (angleStep * i);
            float nextAngle = angleStart + (angleStep * (i + 1));

            float innerX1 = x + (innerRadius * (float) Math.cos(currentAngle));
            float innerY1 = y + (innerRadius * (float) Math.sin(currentAngle));

            float outerX1 = x + (outerRadius * (float) Math.cos(currentAngle));
            float outerY1 = y + (outerRadius * (float) Math.sin(currentAngle));

            float outerX2 = x + (outerRadius * (float) Math.cos(nextAngle));
            float outerY2 = y + (outerRadius * (float) Math.sin(nextAngle));

            float innerX2 = x + (innerRadius * (float) Math.cos(nextAngle));
            float innerY2 = y + (innerRadius * (float) Math.sin(nextAngle));

            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            bufferBuilder.m_252986_(matrix, outerX1, outerY1, 0).m_6122_(r, g, b, a).m_5752_();
            bufferBuilder.m_252986_(matrix, innerX1, innerY1, 0).m_6122_(r, g, b, a).m_5752_();
            bufferBuilder.m_252986_(matrix, innerX2, innerY2, 0).m_6122_(r, g, b, a).m_5752_();
            bufferBuilder.m_252986_(matrix, outerX2, outerY2, 0).m_6122_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Puts alpha in the top byte and red, green and blue below it; for example, (51, 153, 255,
     * 150) becomes 150 << 24 | 51 << 16 | 153 << 8 | 255.
     */
    private static int toRGB24(int r, int g, int b, int a) {
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Holds the midpoint radius of the ring, so labels sit halfway between radiusIn and
        // radiusOut: 67.5 when the radii are 45 and 90.
        float circumference = (radiusIn + radiusOut) / 2f;

        for (int option = 0; option < getCurrent().size(); option++) {
            // Draw the text
            float angle = getAngleFor(option);
            int x = (int) (centerX + (circumference * Math.cos(angle)));
            int y = (int) (centerY + (circumference * Math.sin(angle)));
            int color = hovered == option ? 16777215 : 8947848;
            guiGraphics.m_280137_(this.f_96547_, getCurrent().get(option).name, x, y, color);
        }
    }

    private List<? extends AltarOption> getCurrent() {
        return pages.get(page);
    }

    /**
     * Maps a fractional slot index to radians. Slot 0 lands at -π/2, straight above the center
     * because screen y grows downward, and higher slots go clockwise. With 9 options, slot 1 lands
     * at 2π/9 - π/2 ≈ -0.873.
     */
    private float getAngleFor(float option) {
        return (option / getCurrent().size()) * (float) (2 * Math.PI) - (float) (Math.PI / 2);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The sent index counts from the start of the current page. The option's onSelect has an
        // empty body here; the m_7379_ override then looks up the hovered option again.
        if (hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageGojo(hovered));
            AltarMessageGojo.pressAction(Minecraft.m_91087_().f_91074_, hovered);
            this.getCurrent().get(hovered).onSelect();
            this.m_7379_();
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();

        // After super, a hovered value of -1 or one not below the current page's size skips the
        // lookup; otherwise that option's onSelect runs.
        if (hovered == -1) {
            return;
        }

        List<? extends AltarOption> items = pages.get(page);

        if (hovered >= items.size()) {
            return;
        }

        AltarOption item = items.get(hovered);
        item.onSelect();
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;

        // atan2 gives an angle in [-π, π], and radius is the distance from the ring center; both
        // are tested against the same slice bounds used for drawing.
        double angle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
        double radius = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));

        if (!getCurrent().isEmpty()) {
            float minAngle = getAngleFor(- 0.5f);
            float maxAngle = getAngleFor(getCurrent().size() - 0.5f);

            // Moves the angle by whole turns into [minAngle, maxAngle), the span that starts at
            // the leading edge of slot 0. With 9 options minAngle ≈ -1.920 and maxAngle ≈ 4.363,
            // so an upper-left angle of -2.5 becomes 3.783, inside slot 8 (about 3.665 to 4.363).
            while (angle < minAngle)
                angle += (float) (2 * Math.PI);
            while (angle >= maxAngle)
                angle -= (float) (2 * Math.PI);

            // Cleared before the search, so a pointer in the center hole or beyond the ring leaves
            // hovered at -1.
            hovered = - 1;

            // Find the option being hovered
            for (int option = 0; option < getCurrent().size(); option++) {
                float angleStart = getAngleFor(option - 0.5f);
                float angleEnd = getAngleFor(option + 0.5f);

                if (angle >= angleStart && angle < angleEnd && radius >= radiusIn && radius < radiusOut) {
                    hovered = option;
                    break;
                }
            }

            // Paging below only reacts once the pointer is at or beyond radiusOut.
            if (radius < radiusOut) {
                return;
            }

            // Each qualifying event bumps hover. At 20 the page moves forward on the right half or
            // back on the left half, and at 60 the counter resets, so holding one side flips again
            // every 60 events. Moving to any other position outside the ring clears the counter.
            if (pages.size() > 1) {
                if (pages.size() - 1 > page && pMouseX > f_96543_ / 2.0 && pMouseX < f_96543_ && pMouseY > 0 && pMouseY < f_96544_) {
                    hover++;
                    if (hover == 20) {
                        page++;
                    }
                    if (hover == 60) {
                        hover = 0;
                    }
                    return;
                }
                else if (page > 0 && pMouseX > 0 && pMouseX < f_96543_ / 2.0 && pMouseY > 0 && pMouseY < f_96544_) {
                    hover++;
                    if (hover == 20) {
                        page--;
                    }
                    if (hover == 60) {
                        hover = 0;
                    }
                    return;
                }
                else if (hover > 0) {
                    hover = 0;
                    return;
                }
            }
        }
    }

    /**
     * Only holds a label; its onSelect body is empty, so the visible effect of a click comes from
     * the messages sent in m_6375_.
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
