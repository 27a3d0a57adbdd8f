/*
 * Shows a ring-shaped selection wheel of five mode entries, each tied to a fixed index and to the
 * local player's UUID. m_7856_ sizes the ring and splits the options into pages, m_94757_ resolves
 * the hovered slice, and m_88315_ draws dark slices with the hovered one in red, then labels them.
 * A click on a hovered slice makes that option send an AltarMessageMasteryTwo with its index and
 * stored UUID, then calls m_7379_. The field hovered links hit-testing, drawing and selection, and
 * the static page is shared across instances.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMasteryTwo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class GreatScreen extends Screen {

    /**
     * Ring radii in pixels; m_7856_ overwrites them from the screen size, with radiusOut always
     * twice radiusIn.
     */
    private int radiusIn = 50;
    private int radiusOut = 100;
    private static final int MAX_ITEMS = 24;

    /**
     * Counts mouse-move events spent outside the ring on one side of the screen; m_94757_ flips
     * the page when it reaches 20.
     */
    private int hover;

    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * Static, so every instance shares it and it is kept when the screen is reopened; m_7856_
     * resets it when it is out of range.
     */
    private static int page;
    /**
     * Page-relative index of the slice under the pointer, or -1 when the pointer is not inside the
     * ring.
     */
    private int hovered = -1;

    public GreatScreen() {
        super(Component.m_237113_("Skill List"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return true;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Divides the smaller of f_96543_ and f_96544_ by 6 and hands it to Mth.m_14045_ with
        // bounds 25 and 50; a 480 by 270 area yields 45 and 90.
        radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, - 25 + 50, 50);
        radiusOut = radiusIn * 2;

        // Load options
        pages.clear();
        List<AltarOption> options = getOptions();

        // Distribute options through the pages
        int pagesCount = options.size() / MAX_ITEMS;
        // The loop variable hides the static page field, which is not touched here. Five options
        // give 5 / 24 = 0 full pages, so only the remainder step adds a page.
        for (int page = 0; page < pagesCount; page++) {
            pages.add(options.subList(page * MAX_ITEMS, (page + 1) * MAX_ITEMS));
        }

        // Put the remaining items on a last page
        int remaining = options.size() % MAX_ITEMS;

        if (remaining > 0) {
            pages.add(options.subList(pagesCount * MAX_ITEMS, pagesCount * MAX_ITEMS + remaining));
        }

        // A page index kept from an earlier instance may not exist in the new list, so it falls
        // back to 0.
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
        // Each option needs the player's UUID when it is built, so a null player yields an empty
        // list and m_7856_ builds no pages.
        Player player = Minecraft.m_91087_().f_91074_;
        // error-proof
        if (player == null) {
            return options;
        }
        // The second argument, not the slice position, is what onSelect sends; here it matches
        // list order 0 to 4. The § prefixes are Minecraft formatting codes on the label.
        options.add(new AltarOption("Disabled", 0, player));
        options.add(new AltarOption("§4Damage Mode", 1, player));
        options.add(new AltarOption("§5Amplification Mode", 2, player));
        options.add(new AltarOption("§dFBE Mode", 3, player));
        options.add(new AltarOption("§bS-Domain Mode", 4, player));
        return options;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Without a local player the event goes straight to super. Otherwise, a key matching
        // option f_92092_ sets mapping f_92085_ through m_7249_(true) and calls m_7379_, and super
        // still receives the event.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        KeyMapping input = mc.f_91066_.f_92085_;
        if (keyCode == mc.f_91066_.f_92092_.getKey().m_84873_()) {
            input.m_7249_(true);
            m_7379_();
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // A key code matching the KEY_WHEEL binding triggers m_7379_ before super handles the
        // event.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.KEY_WHEEL.getKey().m_84873_())
            this.m_7379_();
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);

        // Uses the same center as m_94757_, so the hit areas match the drawn slices.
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
        // All slices share this single QUADS buffer of position and color vertices, which is
        // submitted once by m_85914_ after the loop.
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Loop through each option
        for (int option = 0; option < getCurrent().size(); option++) {
            // Draw the selection canvas piece
            float angleStart = getAngleFor(option - 0.5f);
            float angleEnd = getAngleFor(option + 0.5f);
            // Both colors keep alpha 150 in the top byte, so the blending enabled above mixes the
            // slices with what lies behind them.
            int colorClose = toRGB24(0, 0, 0, 150);
            int colorHover = toRGB24(255, 50, 50, 150);

            // Only the hovered slice is red. With nothing hovered, all slices stay dark.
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
     * Splits the span between the two angles into at least one thin quad, with the count from
     * Mth.m_14167_ of the span over prec; a fifth of a turn, about 1.257 radians, gives a ratio
     * near 181. Corners run outer, inner at one angle, then inner, outer at the next, so adjacent
     * quads share an edge.
     */
    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder bufferBuilder, float x, float y, float angleStart, float angleEnd, int color) {
        float angleDiff = angleEnd - angleStart;
        float prec = 0.0069444444444444441667F;
        int vertexCount = Math.max(1, Mth.m_14167_(angleDiff / prec));
        float angleStep = (angleEnd - angleStart) / (float) vertexCount;

        float innerRadius = radiusIn;
        float outerRadius = radiusOut;

        // Unpacks the layout made by toRGB24; the mask after each shift also strips the sign bits
        // that alpha 150 sets in the packed int.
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
     * Packs alpha into the top byte above red, green and blue; (255, 50, 50, 150) becomes 150 <<
     * 24 | 255 << 16 | 50 << 8 | 50.
     */
    private static int toRGB24(int r, int g, int b, int a) {
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Holds the midpoint radius between radiusIn and radiusOut, where the labels are placed.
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
     * Turns a fractional slot into radians, starting at -π/2 (above the center, since screen y
     * grows downward) and moving clockwise; with 5 options, slot 1 lands at 2π/5 - π/2 ≈ -0.314.
     */
    private float getAngleFor(float option) {
        return (option / getCurrent().size()) * (float) (2 * Math.PI) - (float) (Math.PI / 2);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
         // The option's onSelect sends the message on its own; hovered counts from the start of
         // the current page. Returning true after m_7379_ keeps super from handling the click.
         if (hovered >= 0) {
            this.getCurrent().get(hovered).onSelect();
            this.m_7379_();
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        // Only delegates to super, so selection happens only through m_6375_.
        super.m_7379_();
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        super.m_94757_(pMouseX, pMouseY);
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;

        // The angle from atan2 lies in [-π, π]; the loops below shift it by whole turns into the
        // span that begins at the leading edge of slot 0.
        double angle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
        double radius = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));

        if (!getCurrent().isEmpty()) {
            float minAngle = getAngleFor(- 0.5f);
            float maxAngle = getAngleFor(getCurrent().size() - 0.5f);

            // With 5 options minAngle ≈ -2.199 and maxAngle ≈ 4.084; an angle of -2.5 becomes
            // 3.783, inside slot 4 (about 3.456 to 4.084).
            while (angle < minAngle)
                angle += (float) (2 * Math.PI);
            while (angle >= maxAngle)
                angle -= (float) (2 * Math.PI);

            // Reset before the search, so positions in the center hole or beyond radiusOut leave
            // no slice hovered.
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

            // Page flipping is considered only when the pointer is at or beyond radiusOut.
            if (radius < radiusOut) {
                return;
            }

            // With more than one page, the right half moves forward and the left half moves back
            // once hover reaches 20; at 60 the counter resets, so holding a side flips every 60
            // events. Any other spot outside the ring clears the counter.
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
     * Pairs a label with the mode index and player UUID that its onSelect sends.
     */
    private static class AltarOption {

        final String name;
        private int index;
        /**
         * Taken from player.m_20148_ when the option is built in getOptions, so it belongs to the
         * local player at the time of m_7856_.
         */
        final UUID playerUUID;

        AltarOption(String name, int index, Player player) {
            this.name = name;
            this.index = index;
            this.playerUUID = player.m_20148_();
        }

         /**
          * Only sends to the server; nothing on the client changes here.
          */
         void onSelect() {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMasteryTwo(index, playerUUID));
        }
    }
}
