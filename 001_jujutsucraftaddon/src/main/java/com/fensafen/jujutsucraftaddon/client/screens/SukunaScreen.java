/*
 * Shows a radial menu of technique names as ring segments around the screen centre, splitting the
 * options into pages of up to 24 and spreading each page's entries evenly around a full circle.
 * Setup sizes the ring from the screen and builds the pages. Render draws one coloured segment per
 * entry and then its centred label. Mouse movement finds the segment under the cursor and, outside
 * the ring, can flip pages; a click sends the hovered index to the server and closes. The hovered,
 * page and radius fields are shared by all of these, and getCurrent needs at least one page built
 * by setup.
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

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class SukunaScreen extends Screen {
    /**
     * Ring radii in GUI pixels; setup replaces these defaults, always making radiusOut twice
     * radiusIn.
     */
    private int radiusIn = 50; 
    private int radiusOut = 100; 
    private static final int MAX_ITEMS = 24; 

    /**
     * Counts mouse-move events while the cursor is beyond the ring on a side that can page; the
     * paging logic at the end of the mouse-move handler reads and resets it.
     */
    private int hover;
    private int page;

    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * Index on the current page of the segment under the cursor, or -1 for none; it is
     * page-relative, not an index into the full option list.
     */
    private int hovered = -1;

    public SukunaScreen() {
        super(Component.m_237113_("Skill List"));
    }

    
    /**
     * Returning false keeps the game running while the menu is open.
     */
    @Override
    public boolean m_7043_() {
        return false; 
    }

    
    protected void m_7856_() {
        super.m_7856_();
        // Inner radius is a sixth of the smaller screen side clamped to 25..50; for a 480x270 GUI
        // that is 270/6 = 45, so the ring runs from 45 to 90 pixels.
        this.radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
        this.radiusOut = this.radiusIn * 2;
        this.pages.clear();
        List<AltarOption> options = getOptions();
        // Full pages come from whole multiples of MAX_ITEMS and any remainder becomes one last,
        // shorter page; 6 options give 0 full pages and a remainder page of subList(0, 6). Pages
        // are subList views over the options list.
        int i = options.size() / MAX_ITEMS;
        for (int j = 0; j < i; j++) this.pages.add(options.subList(j * MAX_ITEMS, (j + 1) * MAX_ITEMS));
        int k = options.size() % MAX_ITEMS;
        if (k > 0) this.pages.add(options.subList(i * MAX_ITEMS, i * MAX_ITEMS + k));
        // A page index left over from an earlier layout is reset to the first page if that page no
        // longer exists.
        if (this.page >= this.pages.size()) this.page = 0;
        if (this.pages.isEmpty())
            this.m_7379_();
    }

    
    /**
     * The order here fixes each entry's position on the ring and the index sent to the server on
     * click; three labels are resolved from translation keys when this runs.
     */
    private List<AltarOption> getOptions() {
        List<AltarOption> options = new ArrayList<>();
        options.add(new AltarOption("Strong Attack"));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.dismantle").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.open").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.cleave").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.cleave").getString() + ": SpiderWeb"));
        options.add(new AltarOption("Domain Expansion"));
        return options;
    }

    
    public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
        // Pressing the key bound to the altar selector closes the menu before the usual key
        // handling runs.
        if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
            m_7379_();
        }
        return super.m_7920_(pKeyCode, pScanCode, pModifiers);
    }

    
    public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The pose pushed here is popped after the batch is drawn, so this transform does not
        // carry into later drawing.
        guiGraphics.m_280168_().m_85836_();
        // This shader replaces the one set two lines up; the vertices built below carry only a
        // position and a colour.
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

        // Each entry owns the arc from half a step before its centre angle to half a step after,
        // so neighbouring segments meet without gaps; the hovered one is red, the rest white, both
        // at alpha 150.
        for (int i = 0; i < getCurrent().size(); i++) {
            float startAngle = getAngleFor(i - 0.5F);
            float endAngle = getAngleFor(i + 0.5F);

            int white = toRGB24(255, 255, 255, 150);
            int red = toRGB24(200, 25, 25, 150);
            int color = hovered == i ? red : white;

            drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
        }

        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();

        renderText(guiGraphics, centerX, centerY);
    }

    /**
     * Fills the ring between radiusIn and radiusOut from startAngle to endAngle by splitting the
     * arc into thin quads, one per precision step, rounded up and at least 1; a 60-degree arc
     * (about 1.047 radians) gives 151 quads.
     */
    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
        float angle = endAngle - startAngle;
        float precision = 0.0069444445F;
        int sections = Math.max(1, Mth.m_14167_(angle / precision));
        angle = endAngle - startAngle;
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        int alpha = (color >> 24) & 255;
        float slice = angle / (float) sections;
        for (int i = 0; i < sections; i++) {
            float angle1 = startAngle + (float) i * slice;
            float angle2 = startAngle + (float) (i + 1) * slice;
            float x1 = centerX + (float) this.radiusIn * (float) Math.cos(angle1);
            float y1 = centerY + (float) this.radiusIn * (float) Math.sin(angle1);
            float x2 = centerX + (float) this.radiusOut * (float) Math.cos(angle1);
            float y2 = centerY + (float) this.radiusOut * (float) Math.sin(angle1);
            float x3 = centerX + (float) this.radiusOut * (float) Math.cos(angle2);
            float y3 = centerY + (float) this.radiusOut * (float) Math.sin(angle2);
            float x4 = centerX + (float) this.radiusIn * (float) Math.cos(angle2);
            float y4 = centerY + (float) this.radiusIn * (float) Math.sin(angle2);
            Matrix4f matrix4f = nn(poseStack.m_85850_().m_252922_());
            // Vertices go outer-start, inner-start, inner-end, outer-end, walking the quad's
            // outline in one direction.
            buffer.m_252986_(matrix4f, x2, y2, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
            buffer.m_252986_(matrix4f, x1, y1, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
            buffer.m_252986_(matrix4f, x4, y4, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
            buffer.m_252986_(matrix4f, x3, y3, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
        }
    }

    /**
     * Packs alpha into the top byte above red, green and blue; an argument above 255 would spill
     * into the neighbouring channel.
     */
    private static int toRGB24(int r, int g, int b, int a) {
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Labels sit on the ring's middle circle at each entry's centre angle; with radii 45 and
        // 90 that circle has radius 67.5.
        float radius = (this.radiusIn + this.radiusOut) / 2.0F;
        for (int i = 0; i < this.getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int x = (int) (centerX + radius * Math.cos(angle));
            int y = (int) (centerY + radius * Math.sin(angle));
            int color = this.hovered == i ? 16777215 : 8947848;
            guiGraphics.m_280137_(nn(this.f_96547_), nn(this.getCurrent().get(i).name), x, y, color);
        }
    }

    private List<? extends AltarOption> getCurrent() {
        return this.pages.get(this.page);
    }

    /**
     * Maps a page position, fractions allowed, to radians with index 0 at -pi/2, straight up since
     * screen y grows downward; each whole step adds 2*pi over the entry count, so with 6 entries
     * entry 3 sits at pi/2, straight down.
     */
    private float getAngleFor(float index) {
        return index / (float) this.getCurrent().size() * (float) (Math.PI * 2) - ((float) Math.PI / 2F);
    }

    /**
     * With a segment hovered, the click sends its page-relative index to the server, calls the
     * option's onSelect and closes; other clicks get the default handling.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageSukuna(hovered));
            this.getCurrent().get(hovered).onSelect();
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
        double mouseAngle = Math.atan2(pMouseY - (double) centerY, pMouseX - (double) centerX);
        double mousePos = Math.sqrt(Math.pow(pMouseX - (double) centerX, 2.0D) + Math.pow(pMouseY - (double) centerY, 2.0D));
        if (this.getCurrent().isEmpty()) return;

        // The mouse angle from atan2 lies in -pi..pi and is shifted by whole turns into [start of
        // entry 0, start + 2*pi). With 6 entries that window is about -2.094 to 4.189, and a
        // cursor straight below the centre (1.571) lands in entry 3's range 1.047 to 2.094.
        float startAngle = this.getAngleFor(-0.5F);
        float endAngle = this.getAngleFor((float) this.getCurrent().size() - 0.5F);

        while (mouseAngle < (double) startAngle) mouseAngle += (double) ((float) Math.PI * 2F);
        while (mouseAngle >= (double) endAngle) mouseAngle -= (double) ((float) Math.PI * 2F);
        // Hover is recomputed on every move and is set only when the cursor is also between the
        // two radii, so the centre hole and the area outside select nothing.
        this.hovered = -1;
        for (int i = 0; i < this.getCurrent().size(); i++) {
            float currentStart = this.getAngleFor((float) i - 0.5F);
            float currentEnd = this.getAngleFor((float) i + 0.5F);
            if (mouseAngle >= (double) currentStart && mouseAngle < (double) currentEnd && mousePos >= this.radiusIn && mousePos < this.radiusOut) {
                this.hovered = i;
                break;
            }
        }
        if (mousePos < this.radiusOut) return;
        if (this.pages.size() > 1) {
            // The right half pages forward and the left half back, only when such a page exists.
            // The counter rises once per move event: the page changes at the 20th event and the
            // counter wraps at the 60th, so if another page still exists, continued movement flips
            // again at event 80.
            if (this.pages.size() - 1 > this.page && pMouseX > this.f_96543_ / 2.0D && pMouseX < (double) this.f_96543_ && pMouseY > 0.0D && pMouseY < (double) this.f_96544_) {
                if (++this.hover == 20) this.page++;
                if (this.hover == 60) this.hover = 0;
                return;
            }
            if (this.page > 0 && pMouseX > 0.0D && pMouseX < this.f_96543_ / 2.0D && pMouseY > 0.0D && pMouseY < (double) this.f_96544_) {
                if (++this.hover == 20) this.page--;
                if (this.hover == 60) this.hover = 0;
                return;
            }

            // Anywhere else, including a side with no further page, the counter restarts, so the
            // next flip needs 20 fresh events.
            if (this.hover > 0) {
                this.hover = 0;
                return;
            }
        }
    }

    /**
     * Menu entry holding the label drawn on the ring; onSelect is called on click just before the
     * screen closes.
     */
    private static class AltarOption {
        final String name;

        AltarOption(String name) {
            this.name = name;
        }

        void onSelect() {
        }
    }

    @Nonnull
    private static <T> T nn(T value) {
        return Objects.requireNonNull(value);
    }
}
