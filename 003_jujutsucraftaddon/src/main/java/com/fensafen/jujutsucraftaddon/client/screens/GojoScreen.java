/*
 * A radial picker screen that draws a ring of coloured slices around the screen centre, one per
 * option, with a centred label in each slice. Options are split into pages of up to 24 when the
 * screen initialises. The mouse-moved handler works out the hovered slice from the mouse angle and
 * distance, and also changes the page when the pointer stays outside the ring. A click on a
 * hovered slice sends its index to the server, runs the same press action locally, and closes the
 * screen. The current page index is static, so it carries over between instances.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class GojoScreen extends Screen {
    private static final ResourceLocation BACKGROUND_TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/gui/background.png");

    private static final int RADIUS_IN = 50;
    private static final int RADIUS_OUT = 100;
    /**
     * Page capacity: 8 * 3 = 24 slices.
     */
    private static final int MAX_ITEMS = 8 * 3;
    /**
     * Counts mouse-move events spent outside the ring and drives page turning in m_94757_.
     */
    private int hover;

    private final List<List<AltarOption>> pages = new ArrayList<>();
    /**
     * Static, so it is shared by every instance and survives closing and reopening the screen.
     */
    private static int page;

    /**
     * Index of the slice under the cursor on the current page, or -1 for none.
     */
    private int hovered;
    public GojoScreen() {
        super(Component.m_237113_("Skill List"));
        this.hovered = -1;
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game from pausing while this menu is open.
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        this.pages.clear();
        var options = this.getOptions();
        // For example, 7 options give 7 / 24 = 0 full pages and a remainder of 7, so they form a
        // single page.
        int fullPages = options.size() / MAX_ITEMS;
        for(int i = 0; i < fullPages; i++) {
            this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
        }
        int remaining = options.size() % MAX_ITEMS;
        if (remaining > 0) {
            this.pages.add(options.subList(fullPages * MAX_ITEMS, fullPages * MAX_ITEMS + remaining));
        }
        // Moves back to the first page when the saved page index is past the end of the rebuilt
        // page list.
        if (page >= this.pages.size())
            page = 0;
        if (this.pages.isEmpty()) {
            this.m_7379_();
        }
    }

    private List<AltarOption> getOptions() {
        // The list position of each option is the index sent to the server on selection, so
        // reordering these entries changes which action each slice triggers.
        List<AltarOption> options = new ArrayList<>();
        options.add(new AltarOption("Strong Attack"));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.red").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.purple").getString()));
        options.add(new AltarOption(Component.m_237115_("jujutsu.technique.blue").getString()));
        options.add(new AltarOption("Infinity"));
        options.add(new AltarOption("Blue Punch"));
        options.add(new AltarOption("Unlimited Void"));
        return options;
    }


    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {

        // Pressing the key bound to the selector key mapping closes the screen; the key press is
        // still passed to the parent handler after that.
        if(keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()){
            this.m_7379_();
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        int width = this.f_96543_ / 2;
        int height = this.f_96544_ / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The pose push here is paired with the pop after the tessellator draws.
        guiGraphics.m_280168_().m_85836_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();
        // All slices go into one batch of position-colour quads that is drawn in a single call
        // after the loop.
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for(int i = 0; i < this.getCurrent().size(); i++) {
            // Slice i spans the half-slot positions i - 0.5 to i + 0.5, so its label angle (i)
            // sits at the slice's centre.
            float fromAngle = this.getAngleFor((i - 0.5f));
            float toAngle = this.getAngleFor((i + 0.5f));
            AltarOption item = this.getCurrent().get(i);
            int baseColor = toRGB24(255, 255, 255, 150);
            int hoverColor = toRGB24(51, 153, 255, 150);
            // The hovered slice is drawn in the blue tone and every other slice in white, both at
            // alpha 150.
            int color = hovered == i ? hoverColor : baseColor;
            this.drawTexturedCircle(guiGraphics.m_280168_(), bufferbuilder, width, height, fromAngle, toAngle, color);
        }
        tesselator.m_85914_();
        RenderSystem.disableBlend();
        guiGraphics.m_280168_().m_85849_();
        this.renderText(guiGraphics, width, height);
    }

    private void drawTexturedCircle(PoseStack poseStack, BufferBuilder bufferbuilder, float width, float height, float fromAngle, float toAngle, int color) {
        float gradientWidth = (toAngle - fromAngle);
        float accuracy = 0.0069444445f;
        // Cuts the arc into enough thin quads that each spans no more than the accuracy step, and
        // at least one. For 7 options, a slice is 2π/7 ≈ 0.898 rad, and 0.898 / 0.0069444 ≈ 129.3
        // rounds up to 130 quads.
        int elements = Math.max(1, Mth.m_14167_(gradientWidth / accuracy));
        gradientWidth = (toAngle - fromAngle);
        int r1 = (color >> 16) & 0xFF;
        int g1 = (color >> 8) & 0xFF;
        int b1 = color & 0xFF;
        // Unpacks the colour as ARGB with alpha in the top byte, the same layout toRGB24 builds.
        int alpha1 = (color >> 24) & 0xFF;
        float gradient = gradientWidth / elements;
        for (int i = 0; i < elements; i++) {
            float angle = fromAngle + i * gradient;
            float a1 = fromAngle + (i + 1) * gradient;
            float x1a = width + RADIUS_IN * (float) Math.cos(angle);
            float y1a = height + RADIUS_IN * (float) Math.sin(angle);
            float x2a = width + RADIUS_OUT * (float) Math.cos(angle);
            float y2a = height + RADIUS_OUT * (float) Math.sin(angle);
            float x2b = width + RADIUS_OUT * (float) Math.cos(a1);
            float y2b = height + RADIUS_OUT * (float) Math.sin(a1);
            float x1b = width + RADIUS_IN * (float) Math.cos(a1);
            float y1b = height + RADIUS_IN * (float) Math.sin(a1);
            Matrix4f matrix4f = poseStack.m_85850_().m_252922_();

            // The vertex order outer-start, inner-start, inner-end, outer-end traces each quad's
            // outline around its edge.
            bufferbuilder.m_252986_(matrix4f, x2a, y2a, 0).m_6122_(r1, g1, b1, alpha1).m_5752_();
            bufferbuilder.m_252986_(matrix4f, x1a, y1a, 0).m_6122_(r1, g1, b1, alpha1).m_5752_();
            bufferbuilder.m_252986_(matrix4f, x1b, y1b, 0).m_6122_(r1, g1, b1, alpha1).m_5752_();
            bufferbuilder.m_252986_(matrix4f, x2b, y2b, 0).m_6122_(r1, g1, b1, alpha1).m_5752_();

        }
    }

    private static int toRGB24(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | (b);
    }

    private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
        // Labels sit at radius 75, halfway between the inner radius of 50 and the outer radius of
        // 100.
        float m = 75;
        for(int i = 0; i < this.getCurrent().size(); i++) {
            float angle = this.getAngleFor(i);
            int lx = (int) (centerX + m * Math.cos(angle));
            int ly = (int) (centerY + m * Math.sin(angle));
            int color = (this.hovered == i ? 0xFFFFFF : 0x888888);
            guiGraphics.m_280137_(this.f_96547_, this.getCurrent().get(i).name, lx, ly, color);
        }
    }

    private List<? extends AltarOption> getCurrent() {
        return this.pages.get(page);
    }

    private float getAngleFor(float p) {
        // Maps a slot position to radians, with slot 0 at -π/2, which is straight up because
        // screen y grows downward. For example, with 4 options, p = 1 gives 1/4 × 2π − π/2 = 0,
        // pointing right.
        return p / this.getCurrent().size() * (float) (2 * Math.PI) - (float) (Math.PI / 2);
    }


    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Reacts to any mouse button, but only while a slice is hovered; otherwise the click goes
        // to the parent handler.
        if(this.hovered >= 0) {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageGojo(this.hovered));
            // Runs the same press action for the local player that it sends to the server.
            AltarMessageGojo.pressAction(Minecraft.m_91087_().f_91074_, this.hovered);
            this.getCurrent().get(this.hovered).onSelect();
            this.m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
        // Runs the hovered option's select hook on close, but only if the index still falls within
        // the current page.
        if(this.hovered != -1) {
            List<? extends AltarOption> items = this.pages.get(page);
            if(this.hovered < items.size()) {
                var item = items.get(this.hovered);
                item.onSelect();
            }
        }
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(mouseX, mouseY);
        int width = this.f_96543_/2;
        int height = this.f_96544_/2;
        double off = Math.atan2(mouseY - height, mouseX - width);
        // The angle and the distance are both measured from the screen centre, the same centre the
        // ring is drawn around.
        double radius = Math.sqrt(Math.pow(mouseX - width, 2) + Math.pow(mouseY - height, 2));

        if (this.getCurrent().isEmpty())
            return;

        float min = this.getAngleFor(-0.5f);
        // min and max span exactly one full turn, from the left edge of slice 0 to the right edge
        // of the last slice.
        float max = this.getAngleFor(this.getCurrent().size() - 0.5f);

        // Wrap the mouse angle into the range covered by the ring
        while(off < min) {
            off += (float) (Math.PI * 2);
        }
        while(off >= max) {
            off -= (float) (Math.PI * 2);
        }

        this.hovered = -1;
        for(int i = 0; i < this.getCurrent().size(); i++) {
            float a = this.getAngleFor((i - 0.5f));
            float b = this.getAngleFor((i + 0.5f));
            // A hit needs the angle inside the slice and the distance in the half-open ring [50,
            // 100).
            if(off >= a && off < b && radius >= RADIUS_IN && radius < RADIUS_OUT) {
                this.hovered = i;
                break;
            }
        }
        // Page turning only runs when the pointer is at or beyond the outer radius.
        if(radius < RADIUS_OUT)
            return;

        if(this.pages.size() > 1) {

            // Holding the pointer in the right half of the screen counts toward the next page. The
            // counter rises once per mouse-move event, not per tick: the 20th move turns the page,
            // and at the 60th it resets to zero so that further movement can turn another page.
            if (this.pages.size() - 1 > page && mouseX > this.f_96543_ / 2.f && (mouseX < this.f_96543_ && mouseY > 0 && mouseY < this.f_96544_)) {
                hover++;
                if (hover == 20) {
                    page++;
                }
                if (hover == 20 * 3) {
                    hover = 0;
                }
            } else if (page > 0 && (mouseX > 0 && mouseX < this.f_96543_ / 2.f && mouseY > 0 && mouseY < this.f_96544_)) {
                hover++;
                if (hover == 20) {
                    page--;
                }
                if (hover == 20 * 3)
                    hover = 0;
            } else if (hover > 0)
                hover = 0;
        }
    }

    private static class AltarOption
    {
        final String name;

        AltarOption(String name) { this.name = name; }

        /**
         * Does nothing here; this screen calls it both when a slice is clicked and when the screen
         * closes.
         */
        void onSelect() {}
    }
}
