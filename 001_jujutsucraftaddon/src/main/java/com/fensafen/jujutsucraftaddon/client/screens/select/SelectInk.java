package com.fensafen.jujutsucraftaddon.client.screens.select;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/** Drawing helpers for the ink select screens. */
public final class SelectInk {

    public static final ResourceLocation WASH = tex("select_wash");
    public static final ResourceLocation SORCERER = tex("select_sorcerer");
    public static final ResourceLocation SPIRIT = tex("select_spirit");
    public static final ResourceLocation INCARNATED = tex("select_incarnated");

    private SelectInk() {}

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
    }

    /** A flat-coloured quad with separate x extents for its top and bottom edges. */
    public static void quad(GuiGraphics g, float xt0, float xt1, float xb0, float xb1,
                     float yt, float yb, int argb) {
        // The unsigned shift keeps alpha from sign-extending, e.g. 0x80FF0000 gives a = 128, r =
        // 255.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth test is off for this quad and turned back on after, whatever its state before.
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Corners go top-left, bottom-left, bottom-right, top-right, so differing top and bottom
        // extents give a trapezoid.
        bb.m_252986_(mat, xt0, yt, 0.0F).m_6122_(r, gg, b, a).m_5752_();
        bb.m_252986_(mat, xb0, yb, 0.0F).m_6122_(r, gg, b, a).m_5752_();
        bb.m_252986_(mat, xb1, yb, 0.0F).m_6122_(r, gg, b, a).m_5752_();
        bb.m_252986_(mat, xt1, yt, 0.0F).m_6122_(r, gg, b, a).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableDepthTest();
    }

    /**
     * A tinted textured quad with separate x extents for its top and bottom edges.
     * Each corner's UV is interpolated from its position within the image rectangle
     * (imgX, imgY, imgW, imgH), which maps onto u0..u1 and v0..v1.
     */
    public static void quadTex(GuiGraphics g, ResourceLocation tex,
                        float xt0, float xt1, float xb0, float xb1, float yt, float yb,
                        float imgX, float imgY, float imgW, float imgH,
                        float u0, float v0, float u1, float v1,
                        float r, float g2, float b, float a) {
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(GameRenderer::m_172820_);
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        // Colour factors 0..1 become 0..255, e.g. 0.5 rounds to 128.
        int ir = Math.round(r * 255), ig = Math.round(g2 * 255);
        int ib = Math.round(b * 255), ia = Math.round(a * 255);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float[][] corners = {{xt0, yt}, {xb0, yb}, {xb1, yb}, {xt1, yt}};
        for (float[] c : corners) {
            // imgW and imgH must be non-zero. Example: imgX = 10, imgW = 100, u0 = 0, u1 = 1,
            // corner x = 60 gives u = 0.5.
            float u = u0 + (c[0] - imgX) / imgW * (u1 - u0);
            float v = v0 + (c[1] - imgY) / imgH * (v1 - v0);
            bb.m_252986_(mat, c[0], c[1], 0.0F).m_7421_(u, v).m_6122_(ir, ig, ib, ia).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableDepthTest();
    }

    public static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /**
     * Draws the entity model clipped to the given rectangle. A throw while drawing
     * is logged and the pose stack is restored, so one broken entity cannot break
     * the rest of the screen.
     *
     * @return whether the preview drew
     */
    public static boolean model(GuiGraphics g, LivingEntity entity, int cx, int feet,
                         int scale, float yawLook, float pitchLook,
                         int clipX0, int clipY0, int clipX1, int clipY1) {
        boolean drew = true;
        g.m_280262_();
        // The clip is set before the try and cleared after the catch, so it stays balanced when
        // the model throws.
        g.m_280588_(clipX0, clipY0, clipX1, clipY1);
        try {
            InkUi.model(g, cx, feet, scale, yawLook, pitchLook, entity);
        } catch (RuntimeException ex) {
            drew = false;
            JujutsucraftaddonMod.LOGGER.warn("Select screen could not draw {}", entity.m_6095_(), ex);
            recover(g);
            Lighting.m_84931_();
        }
        g.m_280618_();
        g.m_280262_();
        return drew;
    }

    /**
     * Renders the entity once into an off-screen target and measures the drawn
     * silhouette.
     *
     * @return the {height, width} of the drawn silhouette and the {ride height,
     *         center} corrections as multiples of the draw scale, or null when the
     *         entity draws nothing or fails to draw
     */
    public static float[] measure(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        int gw = mc.m_91268_().m_85445_(), gh = mc.m_91268_().m_85446_(); // GUI units
        // The target is half the window's pixel size, never under 64 on a side.
        int tw = Math.max(64, mc.m_91268_().m_85441_() / 2), th = Math.max(64, mc.m_91268_().m_85442_() / 2);
        // E.g. a GUI height of 240 gives scale 40 and feet at 216.
        int scale = Math.max(8, gh / 6);
        int cx = gw / 2, feet = gh * 9 / 10; // GUI-unit position of the feet
        TextureTarget fb = new TextureTarget(tw, th, true, Minecraft.f_91002_);
        try (NativeImage img = new NativeImage(tw, th, false)) {
            // Cleared to fully transparent, so any pixel with alpha above zero was drawn by the
            // entity.
            fb.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            fb.m_83954_(Minecraft.f_91002_);
            fb.m_83947_(true);
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            InventoryScreen.m_274545_(g, cx, feet, scale, 0.0F, 0.0F, entity);
            g.m_280262_();
            fb.m_83956_();
            img.m_85045_(0, false);
            img.m_85122_();
            int minX = tw, maxX = -1, minY = th, maxY = -1;
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    if ((img.m_84985_(x, y) >>> 24) != 0) { // any coverage, color or not
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        // Rows are scanned top down, so the last covered row is the lowest.
                        maxY = y;
                    }
                }
            }
            if (maxX < 0) return null; // nothing drawn
            // convert framebuffer pixels to multiples of the draw scale
            float gx = (float) gw / tw / scale, gy = (float) gh / th / scale;
            return new float[] {(maxY - minY + 1) * gy, (maxX - minX + 1) * gx,
                    Math.max(0.0F, (maxY + 1) * gy - (float) feet / scale),
                    ((minX + maxX + 1) * 0.5F) * gx - (float) cx / scale};
        } catch (RuntimeException ex) {
            // a mob that cannot draw must not take the screen down with it
            JujutsucraftaddonMod.LOGGER.warn("Select screen could not measure {}", entity.m_6095_(), ex);
            return null;
        } finally {
            // Runs on every exit, including the null returns, so the main target is always bound
            // again.
            fb.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }

    /** An exception mid-frame leaves the GUI pose pushed — restore to the frame's entry state. */
    public static void recover(GuiGraphics g) {
        // Pops until only the stack's base entry is left.
        while (!g.m_280168_().m_85851_()) {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * An ink stamp that drops in, shakes the screen and throws a ring of ink dots
     * when it lands, then fades out, with optional text over it.
     */
    public static final class Stamp {
        private static final long FALL_MS = 90;
        /**
         * A start far in the past keeps draw returning at once until begin. landed = true keeps
         * the shake from firing.
         */
        private long start = Long.MIN_VALUE / 2;
        private boolean landed = true;

        public void begin(long now) {
            this.start = now;
            this.landed = false;
        }

        public void draw(GuiGraphics g, Font font, float cx, float cy, int size, String kanji,
                  long now, Tw.Shake shake) {
            long t = now - start;
            // A stamp lives 1100 ms. Negative t is skipped too.
            if (t < 0 || t > 1100) return;
            // landed makes the shake and sounds happen once per begin.
            if (t >= FALL_MS && !landed) {
                landed = true;                      // shake once as the stamp lands
                shake.hit(2.0F, 80, now);
                play(SoundEvents.f_12634_, 0.7F, 0.7F);
                play(SoundEvents.f_11714_, 0.6F, 0.8F);
            }
            float fall = Tw.IN_CUBIC.at(Tw.clamp01(t / (float) FALL_MS));
            float scale = 1.6F - fall * 0.6F;        // 1.6x -> 1.0x
            // Alpha follows the fall until landing, then drops linearly over 900..1100 ms, e.g.
            // 0.5 at t = 1000.
            float alpha = (t < FALL_MS ? fall : 1.0F) * (t > 900 ? 1.0F - (t - 900) / 200.0F : 1.0F);
            g.m_280168_().m_85836_();
            // The spatter is drawn after this translate but before the rotate and scale, so the
            // dots are neither tilted nor shrunk.
            g.m_280168_().m_252880_(cx, cy, 400.0F);
            if (t >= FALL_MS) {
                drawSpatter(g, size, t - FALL_MS);
            }
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-6.0F));  // -6 degrees
            g.m_280168_().m_85841_(scale, scale, 1.0F);
            InkUi.image(g, InkUi.STAMP, -size / 2, -size / 2, size, size, 64, 64, 1.0F, 1.0F, 1.0F, alpha);
            // The kanji is drawn only on stamps of size 80 or more, at twice the stamp's scale.
            if (size >= 80) {
                g.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
                g.m_280056_(font, kanji, -font.m_92895_(kanji) / 2, -4,
                        InkUi.alpha(0xE8E0CE, alpha), false);
            }
            // Pops the pose pushed above; every path after the push reaches it.
            g.m_280168_().m_85849_();
        }

        /** A ring of 12 small ink dots that spreads out around the stamp and fades. */
        private void drawSpatter(GuiGraphics g, int size, long since) {
            // Dots spread over 220 ms after landing. They fade from 160 to 400 ms, e.g. fade 0.5
            // at 280 ms.
            float spread = Tw.OUT_CUBIC.at(Tw.clamp01(since / 220.0F));
            float fade = 1.0F - Tw.clamp01((since - 160) / 240.0F);
            int ink = InkUi.alpha(0xB5261A, fade);
            for (int i = 0; i < 12; i++) {
                double angle = i * 2.399963;
                // E.g. size 80, i = 0, full spread gives 33.6 + 10 = 43.6.
                float dist = size * 0.42F + (10.0F + i * 2.2F) * spread;    // dots stay near the stamp
                int x = Math.round((float) Math.cos(angle) * dist);
                int y = Math.round((float) Math.sin(angle) * dist);
                // Dot sizes cycle 1, 2, 3 pixels.
                int s = 1 + (i % 3);
                g.m_280509_(x, y, x + s, y + s, ink);
            }
        }
    }

}
