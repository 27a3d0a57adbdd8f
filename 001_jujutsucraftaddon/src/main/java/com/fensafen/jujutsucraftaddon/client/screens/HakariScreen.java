/*
 * Shows a radial wheel of named options centred on the screen, split into pages of up to 24, and
 * sends the chosen slot index to the server when the player clicks. Setup computes the ring radii
 * and builds the page list. Mouse movement sets the hovered slot from the cursor's angle and
 * distance, and outside the ring it slowly turns pages. Rendering draws one translucent ring
 * segment per slot plus its label, using the same angle mapping as the hit test so drawn and
 * picked slots line up. A click on a hovered slot sends the packet, runs the option's select hook
 * and closes the screen.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHakari;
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

public class HakariScreen extends Screen {
    private int radiusIn = 50; // Will be calculated based on screen size
    private int radiusOut = 100; // Will be calculated based on screen size
    /**
     * Page size; every page's slots share the full circle, so a page with fewer options gets wider
     * segments.
     */
    private static final int MAX_ITEMS = 24;
    /**
     * Dwell counter for page turning, counted in mouse-move events while the cursor sits outside
     * the ring on the side of a reachable page.
     */
    private int hover;
    /**
     * Index into pages of the page being shown; setup resets it to 0 when that page no longer
     * exists.
     */
    private int page;
    /**
     * Each inner list is a subList view over the list built by getOptions.
     */
    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * Slot index on the current page under the cursor, or -1 when none; rendering, labels and
     * clicks all read it.
     */
    private int hovered = -1;

    public HakariScreen() {
        super(Component.m_237113_("Skill List"));
    }

    // Method to override pauseGame behavior
    @Override
    public boolean m_7043_() {
        return false; // This means the game will not pause while this screen is open
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Update radii based on current screen size to ensure wheel fits on screen
        radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
        radiusOut = radiusIn * 2;
        // Cleared so that a repeated setup call does not append the same pages a second time.
        pages.clear();
        List<AltarOption> options = getOptions();

        // With the current 8 options fullPages is 0 and the remainder branch makes one page of 8;
        // 30 options would give one page of 24 and one of 6.
        int fullPages = options.size() / MAX_ITEMS;
        for (int i = 0; i < fullPages; i++) {
            pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }

        int remainder = options.size() % MAX_ITEMS;
        if (remainder > 0) {
            pages.add(options.subList(fullPages * MAX_ITEMS, fullPages * MAX_ITEMS + remainder));
        }

        // Keeps the page index in range when the option count has shrunk since the last setup.
        if (this.page >= this.pages.size()) {
            this.page = 0;
        }

        // With no options there is nothing to draw or pick, so the screen closes instead.
        if (this.pages.isEmpty()) {
            this.m_7379_();
        }
    }

    /**
     * Rebuilt on every setup; the first four labels come from translation keys resolved at that
     * moment. A slot's position on its page is the index sent to the server on click, so
     * reordering this list changes what each slot triggers.
     */
    private List<AltarOption> getOptions() {
        List<AltarOption> options = new ArrayList<>();
        
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack2").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack3").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack5").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack4").getString()));
        options.add(new AltarOption("Ground Break"));
        options.add(new AltarOption("Kick Attack"));
        options.add(new AltarOption("Technique 2904"));
        options.add(new AltarOption("Domain Expansion"));
        
        return options;
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Pressing the selector key again closes the screen
        if (keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
            this.m_7379_();
        }
        // The key is still passed on so the base screen's own key handling runs as well.
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Blending is needed for the alpha of 150 in the segment colours to make the wheel
        // translucent.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // This push is matched by the pop after the draw; an unmatched push would shift later GUI
        // transforms.
        guiGraphics.m_280168_()
                .m_85836_();
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder bufferbuilder = Tesselator.m_85913_()
                .m_85915_();
        // All segments of all slots go into one quad batch, drawn once by the tesselator end call
        // below.
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Segment i spans half a slot either side of its centre angle, so neighbouring segments
        // meet with no gap.
        for (int i = 0; i < getCurrent().size(); i++) {
            float angle0 = getAngleFor(i - 0.5F);
            float angle1 = getAngleFor(i + 0.5F);

            int colorNotHover = toRGB24(255, 255, 255, 150);
            int colorHover = toRGB24(0, 100, 0, 150);

            // hovered is -1 when nothing is hovered, which matches no i, so every segment then
            // gets the plain colour.
            int color = this.hovered >= 0 ? (this.hovered == i ? colorHover : colorNotHover)
                    : colorNotHover;

            drawTexturedCircle(guiGraphics.m_280168_(), bufferbuilder, centerX, centerY, angle0, angle1, color);
        }

        Tesselator.m_85913_()
                .m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_()
                .m_85849_();
        // Labels are drawn after the batch is flushed and the pose popped, so they sit on top of
        // the segments.
        renderText(guiGraphics, centerX, centerY);
    }

    private void drawTexturedCircle(PoseStack matrix, BufferBuilder builder, float cx, float cy, float angle0,
                                      float angle1, int color) {
        // Splits the arc into enough quads that none spans more than 0.0069444445 radians; one of
        // 8 slots covers about 0.785 radians, giving 114 quads.
        int accuracy = Math.max(1, Mth.m_14167_(((angle1 - angle0) / 0.0069444445F)));
        float angleDiff = angle1 - angle0;
        // Unpacks the 0xAARRGGBB value built by toRGB24.
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        int alpha = color >> 24 & 255;

        float increments = angleDiff / accuracy;
        // Each step emits one quad: outer then inner point at the step's start angle, then inner
        // then outer at its end angle, so the four vertices go round the quad's edge.
        for (int i = 0; i < accuracy; i++) {
            float angle = angle0 + increments * i;
            float vi0X = cx + ((float) radiusIn) * (float) Math.cos(angle);
            float vi0Y = cy + ((float) radiusIn) * (float) Math.sin(angle);
            float vo0X = cx + ((float) radiusOut) * (float) Math.cos(angle);
            float vo0Y = cy + ((float) radiusOut) * (float) Math.sin(angle);
            float vi1X = cx + ((float) radiusIn) * (float) Math.cos(angle0 + increments * (i + 1));
            float vi1Y = cy + ((float) radiusIn) * (float) Math.sin(angle0 + increments * (i + 1));
            float vo1X = cx + ((float) radiusOut) * (float) Math.cos(angle0 + increments * (i + 1));
            float vo1Y = cy + ((float) radiusOut) * (float) Math.sin(angle0 + increments * (i + 1));
            Matrix4f pos = matrix.m_85850_()
                    .m_252922_();
            builder.m_252986_(pos, vo0X, vo0Y, 0F)
                    .m_6122_(red, green, blue, alpha)
                    .m_5752_();
            builder.m_252986_(pos, vi0X, vi0Y, 0F)
                    .m_6122_(red, green, blue, alpha)
                    .m_5752_();
            builder.m_252986_(pos, vi1X, vi1Y, 0F)
                    .m_6122_(red, green, blue, alpha)
                    .m_5752_();
            builder.m_252986_(pos, vo1X, vo1Y, 0F)
                    .m_6122_(red, green, blue, alpha)
                    .m_5752_();
        }
    }

    /**
     * Packs into 0xAARRGGBB; with alpha 150 the top bit is set and the int is negative, which the
     * masked shifts in drawTexturedCircle still unpack correctly.
     */
    private static int toRGB24(int r, int g, int b, int a) {
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void renderText(@NotNull GuiGraphics gui, int cx, int cy) {
        // Labels sit midway through the ring, for example 60 when the radii are 40 and 80.
        float radius = (radiusIn + radiusOut) / 2f;

        for (int i = 0; i < getCurrent().size(); i++) {
            float angle = getAngleFor(i);
            int x = (int) (cx + radius * Math.cos(angle));
            int y = (int) (cy + radius * Math.sin(angle));

            int col = hovered == i ? 0xffffff : 0x888888;
            gui.m_280137_(this.f_96547_, getCurrent().get(i).name, x, y, col);
        }
    }

    /**
     * Relies on setup having left page inside pages.
     */
    private List<? extends AltarOption> getCurrent() {
        return this.pages.get(this.page);
    }

    // Angle of a slot, starting at the top of the wheel and going clockwise
    private float getAngleFor(float index) {
        // With 8 slots, index 0 gives -π/2, straight up because screen y grows downward, and index
        // 2 gives 2/8 × 2π − π/2 = 0, pointing right; half indices such as -0.5 give segment
        // edges.
        return index / getCurrent().size() * 6.2831855F - 1.5707964F;
    }

    /**
     * The index sent is the slot position on the current page, so on any page after the first it
     * differs from the option's position in the full list.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Handle clicking on hovered option
        if (this.hovered >= 0) {
            // Send packet to server for technique execution
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageHakari(this.hovered));
            
            if (this.hovered != 4) {
            }
            
            // Call the option's onSelect method
            getCurrent().get(this.hovered).onSelect();
            
            // Close the screen
            this.m_7379_();
            // Returning true marks the click as handled so the base screen does not process it
            // too.
            return true;
        }

        return super.m_6375_(x, y, button);
    }

    @Override
    public void m_7379_() {
        // Closes the screen when called externally
        super.m_7379_();
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(mouseX, mouseY);

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        // atan2 gives the cursor's angle round the centre in (-π, π], in the same screen-space
        // sense as getAngleFor.
        double angle = Math.atan2(mouseY - cy, mouseX - cx);
        double distance = Math.sqrt(Math.pow(mouseX - cx, 2) + Math.pow(mouseY - cy, 2));

        if (!getCurrent().isEmpty()) {
            // The window runs from the first segment's start edge to the last segment's end edge,
            // a full 2π wide; with 8 slots that is about -1.96 to 4.32 radians.
            float startAngle = getAngleFor(-0.5F);
            float endAngle = getAngleFor((float) getCurrent().size() - 0.5f);

            // Shifts the cursor angle by whole turns into that window; for example -2.5 becomes
            // about 3.78, which falls in slot 7 (about 3.53 to 4.32).
            while (angle < startAngle) {
                angle += 6.2831855F;
            }

            while (angle >= endAngle) {
                angle -= 6.2831855F;
            }

            // Reset before the search so a cursor in the centre hole or beyond the ring leaves
            // nothing hovered.
            this.hovered = -1;
            for (int i = 0; i < getCurrent().size(); i++) {
                float angle0 = getAngleFor(i - 0.5F);
                float angle1 = getAngleFor(i + 0.5F);

                if (angle >= angle0 && angle < angle1 && distance >= radiusIn && distance < radiusOut) {
                    this.hovered = i;
                    break;
                }
            }

            // No paging happens within the outer radius; only a cursor beyond it can turn pages.
            if (distance < radiusOut) {
                return;
            }

            // The right half moves forward when a later page exists and the left half moves back
            // when an earlier one exists. The page turns on the 20th qualifying move event, the
            // counter wraps at 60, and while the cursor stays there a further turn comes every 60
            // events.
            if (this.pages.size() > 1) {
                if (this.pages.size() - 1 > this.page && mouseX > this.f_96543_ / 2d && mouseX < this.f_96543_
                        && mouseY > 0 && mouseY < this.f_96544_) {
                    this.hover++;
                    if (this.hover == 20) {
                        this.page++;
                    }
                    if (this.hover == 60) {
                        this.hover = 0;
                    }
                    return;
                } else if (this.page > 0 && mouseX > 0 && mouseX < this.f_96543_ / 2d && mouseY > 0
                        && mouseY < this.f_96544_) {
                    this.hover++;
                    if (this.hover == 20) {
                        this.page--;
                    }
                    if (this.hover == 60) {
                        this.hover = 0;
                    }
                    return;
                } else if (this.hover > 0) {
                    this.hover = 0;
                    return;
                }
            }
        }
    }

    /**
     * Holds only a display label; onSelect does nothing here, so a click's only effects are the
     * server packet and closing the screen.
     */
    private static class AltarOption {
        final String name;

        AltarOption(String name)
        {
            this.name = name;
        }

        void onSelect()
        {
            // Default: do nothing (override in subclasses if needed)
        }
    }
}
