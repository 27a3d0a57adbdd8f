/*
 * Radial selection menu for the Sukuna techniques, drawn as a ring of coloured sectors with a
 * label in each. Setup splits the option list into pages of at most 24 and sizes the ring from the
 * screen. Mouse movement works out which sector lies under the cursor, and lingering outside the
 * ring flips pages. A click on a hovered sector sends its page-local index to the server in an
 * AltarMessageSukuna, applies the same action on the client through pressAction, and closes the
 * screen.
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
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class SukunaScreen extends Screen {
    /**
     * Inner and outer ring radii in pixels; m_7856_ replaces these defaults from the screen size.
     */
    private int radiusIn = 50;
    private int radiusOut = 100;
    private static final int MAX_ITEMS = 24;

    /**
     * Counts mouse-move events while the cursor sits in a page-turn zone; it is not a timer.
     */
    private int hover;
    /**
     * Static, so the last page shown carries over to the next opening of the screen; m_7856_
     * resets it to 0 when it is out of range.
     */
    private static int page;
    private final List<List<SukunaScreen.AltarOption>> pages = new ArrayList<>();

    /**
     * Index of the hovered sector within the current page, or -1 when none is hovered.
     */
    private int hovered = -1;

    public SukunaScreen() {
        super(Component.m_237113_("Skill List"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The inner radius is a sixth of the smaller screen dimension, clamped to 25..50, and the
        // outer radius is twice that: for example 270 gives 45 and 90, while 120 gives 20, which
        // clamps to 25 and 50.
        radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, 25, 50);
        radiusOut = radiusIn * 2;
        pages.clear();
        List<AltarOption> options = getOptions();
        // With the six options, 6 / 24 gives no full pages and a remainder of 6, so there is a
        // single page holding all six.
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
        // With no options there is nothing to draw or hover, so the screen closes at once.
        if (pages.isEmpty()) {
            m_7379_();
        }
    }

    /**
     * The order matters because the server receives the position within the page: on the single
     * page, 0 is Strong Attack through to 5, Domain Expansion.
     */
    private List<AltarOption> getOptions() {
        List<AltarOption> options = new ArrayList<>();

        options.add(new SukunaScreen.AltarOption("Strong Attack"));
        options.add(new SukunaScreen.AltarOption(Component.m_237115_("jujutsu.technique.dismantle").getString()));
        options.add(new SukunaScreen.AltarOption(Component.m_237115_("jujutsu.technique.open").getString()));
        options.add(new SukunaScreen.AltarOption(Component.m_237115_("jujutsu.technique.cleave").getString()));
        options.add(new SukunaScreen.AltarOption(Component.m_237115_("jujutsu.technique.cleave").getString() + ": SpiderWeb"));
        options.add(new SukunaScreen.AltarOption("Domain Expansion"));

        return options;
    }

    @Override
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // Pressing the key bound to ALTAR_SELECTOR closes the menu; the key event still goes on to
        // the default handling.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
            m_7379_();
        }
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    @Override
    public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);

        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        guiGraphics.m_280168_().m_85836_(); // Save state

        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

        // All sectors go into one QUADS batch that is drawn by the single flush after the loop.
        // Each sector spans i - 0.5 to i + 0.5, so option i is centred on getAngleFor(i).
        for (int i = 0; i < getCurrent().size(); i++) {
            float startAngle = this.getAngleFor(i - 0.5F);
            float endAngle = this.getAngleFor(i + 0.5F);

            int white = toRGB24(255, 255, 255, 150);
            int red = toRGB24(200, 25, 25, 150);

            int color = this.hovered == i ? red : white;

            drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
        }

        tesselator.m_85914_();
        RenderSystem.disableBlend();

        guiGraphics.m_280168_().m_85849_(); // Restore state

        renderText(guiGraphics, centerX, centerY);
    }

    /**
     * Approximates the ring segment between the two angles with thin quads, one every 0.0069444445
     * radians. A sixth of a circle (about 1.047 rad) therefore needs 151 quads.
     */
    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
        float angle = endAngle - startAngle;
        float precision = 0.0069444445F;
        int sections = Math.max(1, Mth.m_14167_(angle / precision));
        angle = endAngle - startAngle;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (color >> 24) & 0xFF;

        float slice = angle / sections;
        for (int i = 0; i < sections; i++) {
            float angle1 = startAngle + i * slice;
            float angle2 = startAngle + (i + 1) * slice;

            float x1 = centerX + radiusIn * (float) Math.cos(angle1);
            float y1 = centerY + radiusIn * (float) Math.sin(angle1);

            float x2 = centerX + radiusOut * (float) Math.cos(angle1);
            float y2 = centerY + radiusOut * (float) Math.sin(angle1);

            float x3 = centerX + radiusOut * (float) Math.cos(angle2);
            float y3 = centerY + radiusOut * (float) Math.sin(angle2);

            float x4 = centerX + radiusIn * (float) Math.cos(angle2);
            float y4 = centerY + radiusIn * (float) Math.sin(angle2);

            Matrix4f matrix4f = nn(poseStack.m_85850_().m_252922_());
            // Vertices go outer-start, inner-start, inner-end, outer-end, so each quad is one band
            // of the ring.
            buffer.m_252986_(matrix4f, x2, y2, 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x1, y1, 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x4, y4, 0).m_6122_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix4f, x3, y3, 0).m_6122_(r, g, b, a).m_5752_();
        }
    }

    private static int toRGB24(int r, int g, int b, int a) {
        // Combine into a 32-bit ARGB integer (0xAARRGGBB)
        return (a << 24) | (r << 16) | (g << 8) | b;
    }


    private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Labels sit on the mid radius between the two rings, for example 67.5 for radii 45 and
        // 90, centred on the sector's middle angle.
        float radius = (radiusIn + radiusOut) / 2.0f;


        for (int i = 0; i < getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int x = (int) (centerX + radius * Math.cos(angle));
            int y = (int) (centerY + radius * Math.sin(angle));

            int color = hovered == i ? 0xFFFFFF : 0x888888;
            guiGraphics.m_280137_(nn(f_96547_), nn(getCurrent().get(i).name), x, y, color);

        }

    }

    private List<? extends SukunaScreen.AltarOption> getCurrent() {
        return pages.get(page);
    }

    /**
     * Maps an index to an angle in radians, with index 0 at the top (-pi/2) and later indices
     * going clockwise, since screen y grows downward. With six items, 1.5 maps to 0, which points
     * right.
     */
    private float getAngleFor(float index) {
        return (index / (float) getCurrent().size()) * 6.2831855F - 1.5707964F;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Sends the hovered page-local index to the server and runs the same action locally before
        // closing; a click off the ring falls through to the default handling.
        if (this.hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageSukuna(this.hovered));
            AltarMessageSukuna.pressAction(Minecraft.m_91087_().f_91074_, this.hovered);
            getCurrent().get(hovered).onSelect();

            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
        // Closing also runs onSelect of the hovered item when the index is valid for the current
        // page.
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

        // atan2 gives -pi..pi. It is shifted by 2pi into the window from getAngleFor(-0.5) to
        // getAngleFor(size - 0.5) so it can be compared with sector bounds. With six items that
        // window is about -2.09 to 4.19, and a cursor straight above the centre (-pi/2) lands in
        // sector 0.
        double mouseAngle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
        double mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));

        if (getCurrent().isEmpty())
            return;

        float startAngle = getAngleFor(-0.5F);
        float endAngle = getAngleFor(getCurrent().size() - 0.5F);

        while (mouseAngle < startAngle)
            mouseAngle += 6.2831855F;
        while (mouseAngle >= endAngle)
            mouseAngle -= 6.2831855F;

        hovered = -1;

        for (int i = 0; i < getCurrent().size(); i++) {
            float currentStart = getAngleFor(i - 0.5F);
            float currentEnd = getAngleFor(i + 0.5F);

            // A sector is hovered only when the cursor lies between the two radii; the centre hole
            // and the area outside the ring hover nothing.
            if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= radiusIn && mousePos < radiusOut) {
                hovered = i;
                break;
            }
        }

        // Page turning only reacts when the cursor is outside the ring.
        if(mousePos < radiusOut)
            return;

        if(pages.size() > 1){
            // Next page: hovering the right half
            if( (pages.size()-1) > page && pMouseX > (f_96543_ / 2.0) && pMouseX < f_96543_ && pMouseY > 0.0 && pMouseY < f_96544_){
                hover++;
                if(hover == 20)
                    this.page++;
                if(hover == 60)
                    hover = 0;
                return;
            }

            // Previous page: hovering the left half
            if(page > 0 && pMouseX > 0.0 && pMouseX < (f_96543_ / 2.0) && pMouseY > 0.0 && pMouseY < f_96544_){
                hover++;
                if(hover == 20)
                    this.page--;
                if(hover == 60)
                    hover = 0;
                return;
            }

            // Leaving both zones resets the counter, so progress toward a page turn does not
            // accumulate across visits.
            if(hover > 0){
                hover = 0;
                return;
            }
        }


    }

    /**
     * A menu entry holding its label; onSelect does nothing here, and the action is carried out
     * through AltarMessageSukuna.
     */
    private static class AltarOption {
        final String name;


        AltarOption(String name) {
            this.name = name;
        }

        void onSelect() {
        }
    }

    /**
     * Fails fast with NullPointerException on null, and returns the value typed as non-null for
     * the rendering calls.
     */
    @Nonnull
    private static <T> T nn(T value) {
        return Objects.requireNonNull(value);
    }
}
