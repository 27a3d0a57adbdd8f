package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMastery;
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

public class MasteryScreen extends Screen {
    private int radiusIn = 50;
    private int radiusOut = 100;
    private static final int MAX_ITEMS = 24;
    private int hover;
    private static int page;
    private final List<List<AltarOption>> pages = new ArrayList<>();

    // Index of the hovered item, -1 if none
    private int hovered = -1;

    public MasteryScreen() {
        super(Component.m_237113_("Skill List"));
    }

    // Disable pause on single-player
    public boolean m_7043_() {
        return false;
    }

    // Close on escape
    public boolean m_6913_() {
        return true;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_(); // Init

        // Size changes according to window size
        this.radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, 25, 50);
        this.radiusOut = radiusIn * 2;

        // Split the options into pages
        pages.clear();
        List<AltarOption> o = getOptions();
        int count = o.size() / MAX_ITEMS;
        for (int i = 0; i < count; i++) {
            pages.add(o.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }
        int rest = o.size() % MAX_ITEMS;
        if (rest > 0) {
            pages.add(o.subList(count * MAX_ITEMS, count * MAX_ITEMS + rest));
        }
        // Make sure the current page isn't greater than number of pages
        if (page >= pages.size()) {
            page = 0;
        }

        // If there are no pages close the panel
        if (pages.isEmpty()) {
            this.m_7379_();
        }
    }

    private List<AltarOption> getOptions() {
        List<AltarOption> o = new ArrayList<>();
        Player ent = Minecraft.m_91087_().f_91074_;
        if (ent == null) return o;

        o.add(new AltarOption("Extension Tech", 0, ent));
        o.add(new AltarOption("RCT Mode", 1, ent));
        o.add(new AltarOption("RCT BurnOut", 2, ent));
        o.add(new AltarOption("RCT Output", 3, ent));
        o.add(new AltarOption("Domain Mastery", 4, ent));

        return o;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return super.m_7933_(keyCode, scanCode, modifiers);

        for (KeyMapping input : new KeyMapping[]{mc.f_91066_.f_92085_, mc.f_91066_.f_92087_, mc.f_91066_.f_92086_, mc.f_91066_.f_92088_}) // A movement key presses its own key
            if (keyCode == input.getKey().m_84873_()) input.m_7249_(true);
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        Minecraft mc = Minecraft.m_91087_();
        for (KeyMapping input : new KeyMapping[]{mc.f_91066_.f_92085_, mc.f_91066_.f_92087_, mc.f_91066_.f_92086_, mc.f_91066_.f_92088_})
            if (pKeyCode == input.getKey().m_84873_()) input.m_7249_(false);
        if (pKeyCode == JujutsucraftaddonModKeyMappings.KEY_WHEEL.getKey().m_84873_()) this.m_7379_();
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);

        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;

        RenderSystem.enableBlend(); // Enable
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        guiGraphics.m_280168_().m_85836_();

        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator t = Tesselator.m_85913_(); // Tessellator for object to draw
        BufferBuilder b = t.m_85915_();

        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // For each of the items draw the selection indicators
        for (int i = 0; i < getCurrent().size(); i++) {
            float start = getAngleFor(i - 0.5f);
            float end = getAngleFor(i + 0.5f);

            int normalRGB = toRGB24(0, 0, 0, 150);
            int hoveredRGB = toRGB24(255, 50, 50, 150);
            int rgb;

            // Pick the segment fill based on the hovered item
            if (hovered > 0) {
                rgb = (hovered == i) ? hoveredRGB : normalRGB;
            } else if (hovered == 0) {
                rgb = (hovered == i) ? hoveredRGB : normalRGB;
            } else { // Nothing hovered
                rgb = normalRGB;
            }

            drawTexturedCircle(guiGraphics.m_280168_(), b, cx, cy, start, end, rgb);
        }

        t.m_85914_(); // Draw

        RenderSystem.disableBlend(); // Disable

        guiGraphics.m_280168_().m_85849_();

        renderText(guiGraphics, cx, cy);
    }

    private void drawTexturedCircle(PoseStack stack, BufferBuilder b, float centerX, float centerY, float start, float end, int totalColor) {
        // The total angle
        float f = end - start;
        float maxDistance = 1f / 6f / 24f;

        int maxSegments = Math.max(1, Mth.m_14167_(f / maxDistance));
        float angle = end - start;
        int r = (totalColor >> 16) & 255;
        int g = (totalColor >> 8) & 255;
        int bl = totalColor & 255;
        int a = (totalColor >> 24) & 255;

        float theta = angle / (float) maxSegments;
        // Loop through necessary segments and draw the quads.
        for (int i = 0; i < maxSegments; i++) {
            float innerA1 = start + theta * i;
            float innerA2 = start + theta * (i + 1);
            float outerA1 = start + theta * i;
            float outerA2 = start + theta * (i + 1);
            float innerRadius1 = this.radiusIn;
            float outerRadius1 = this.radiusOut;
            float innerX = centerX + innerRadius1 * (float) Math.cos(innerA1);
            float innerY = centerY + innerRadius1 * (float) Math.sin(innerA1);
            float outerX = centerX + outerRadius1 * (float) Math.cos(outerA1);
            float outerY = centerY + outerRadius1 * (float) Math.sin(outerA1);
            float outerX2 = centerX + outerRadius1 * (float) Math.cos(outerA2);
            float outerY2 = centerY + outerRadius1 * (float) Math.sin(outerA2);
            float innerX2 = centerX + innerRadius1 * (float) Math.cos(innerA2);
            float innerY2 = centerY + innerRadius1 * (float) Math.sin(innerA2);

            Matrix4f matrix = stack.m_85850_().m_252922_();

            // Draw the segment quad
            b.m_252986_(matrix, outerX, outerY, 0).m_6122_(r, g, bl, a).m_5752_();

            b.m_252986_(matrix, innerX, innerY, 0).m_6122_(r, g, bl, a).m_5752_();

            b.m_252986_(matrix, innerX2, innerY2, 0).m_6122_(r, g, bl, a).m_5752_();

            b.m_252986_(matrix, outerX2, outerY2, 0).m_6122_(r, g, bl, a).m_5752_();
        }
    }


    // Calculate the color int for 0xAARRGGBB
    private static int toRGB24(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // Renders each title label
    private void renderText(@NotNull GuiGraphics guiGraphics, int x, int y) {
        // The average of the two radii, allows for centered text
        float avgRadius = (radiusIn + radiusOut) / 2f;
        for (int i = 0; i < getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int stringX = (int) (x + avgRadius * Math.cos(angle));
            int stringY = (int) (y + avgRadius * Math.sin(angle));
            int color = hovered == i ? 0xFFFFFF : 0x888888;
            guiGraphics.m_280137_(this.f_96547_, getCurrent().get(i).name, stringX, stringY, color);
        }
    }

    // Returns the current page for display
    private List<? extends AltarOption> getCurrent() {
        return pages.get(page);
    }

    // Returns the angle of the item
    private float getAngleFor(float i) {
        // Radians for full revolution of coordinate system
        float twoPI = (float) Math.PI * 2f;
        // 0 radians points to the right, -PI / 2 rotates it so the first item is pointing up
        float offset = -((float) Math.PI / 2f);
        return (i / getCurrent().size()) * twoPI + offset;
    }

    // Correctly run the required code on select.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int pButton) { // Select item
        // If hovered is valid then we run the code for the item
        if (hovered >= 0) {
            getCurrent().get(hovered).onSelect();
            m_7379_(); // Closes the screen
            return true;
        }
        // Otherwise we let the screen handle the click
        return super.m_6375_(mouseX, mouseY, pButton);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
    }

    // Hover and page turn
    @Override
    public void m_94757_(double pMouseX, double pMouseY) { // Move mouse
        super.m_94757_(pMouseX, pMouseY);
        // Center of the screen
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        double mouseAngle = Math.atan2(pMouseY - cy, pMouseX - cx);

        // calculate distance
        double mousePos = Math.sqrt(Math.pow(pMouseX - cx, 2) + Math.pow(pMouseY - cy, 2));

        // Ensure items to page over
        if (getCurrent().isEmpty()) {
            return;
        }

        float startTheta = getAngleFor(-0.5f); // Angle of the start of our stuff
        float endTheta = getAngleFor(getCurrent().size() - 0.5f); // Angle of the end for our stuff

        // Get mouse angle in a suitable range
        while (mouseAngle < startTheta) mouseAngle += 2f * (float) Math.PI;
        while (mouseAngle >= endTheta) mouseAngle -= 2f * (float) Math.PI;

        // Set hovered item and check for ability to turn page
        hovered = -1;

        // Handle hovering over an item
        for (int i = 0; i < getCurrent().size(); i++) {
            float currentStart = getAngleFor(i - 0.5f);
            float currentEnd = getAngleFor(i + 0.5f);
            // Check to see if the mouse is on an icon.
            if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= radiusIn && mousePos < radiusOut) {
                hovered = i;
                break;
            }
        }

        if (mousePos >= radiusOut && pages.size() > 1) { // Handle Page turn through mouse pos
            // If there is a next page turn to next page
            if (pages.size() - 1 > page && pMouseX > f_96543_ / 2.0 && pMouseX < f_96543_ && pMouseY > 0 && pMouseY < f_96544_) {
                hover++;
                if (hover == 20) {
                    page++;
                }
                if (hover == 60) {
                    hover = 0;
                }
            } else if (page > 0 && pMouseX > 0 && pMouseX < f_96543_ / 2.0 && pMouseY > 0 && pMouseY < f_96544_) // If not and there is a previous page turn to prev page
            {
                hover++;
                if (hover == 20) {
                    page--;
                }
                if (hover == 60) {
                    hover = 0;
                }
            } else if (hover > 0) {
                hover = 0;
            }
        }
    }

    // Selectable option
    private static class AltarOption {
        final String name; // Name of alter option

        private int index;

        final UUID playerUUID;

        AltarOption(String name, int index, Player ent) {
            this.name = name;
            this.index = index;
            this.playerUUID = ent.m_20148_();
        }

        void onSelect() {
            // Send a packet to the server to set the mastery
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMastery(index, playerUUID));
        }
    }
}
