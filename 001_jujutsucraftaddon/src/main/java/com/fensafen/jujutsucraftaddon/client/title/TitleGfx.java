package com.fensafen.jujutsucraftaddon.client.title;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Shared draw primitives for the title scene. Geometry is written into one POSITION_TEX_COLOR quad buffer.
 *
 * Sprites orient with the latched camera right/up vectors and ribbons build their width against the eye position,
 * so both face the camera.
 */
final class TitleGfx {

    /* Texture slots. */
    static final int GLOW = 0;
    static final int BAND = 1;
    static final int SKY_VOID = 2;
    static final int SKY_BLOOD = 3;
    static final int WATER = 4;
    static final int SHRINE = 5;
    static final int IRIS = 6;
    static final int SOFT = 7;

    /**
     * Order must match the slot constants above, since textureId indexes this array by slot.
     */
    private static final ResourceLocation[] TEXTURES = {
            tex("glow"), tex("band"), tex("sky_void"), tex("sky_blood"),
            tex("water"), tex("shrine"), tex("iris"), tex("soft") };

    /**
     * Set by beginRaw and also written by TitleModelSink; writes only count between begin and end.
     */
    static BufferBuilder buf;
    static float camX, camY, camZ;          // camera position (Y flipped when mirrored)
    static float rightX, rightY, rightZ;    // camera right vector
    static float upX, upY, upZ;             // camera up vector

    private TitleGfx() {}

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("jujutsucraftaddon", "textures/gui/title_scene/" + name + ".png");
    }

    static int textureId(int slot) {
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(TEXTURES[slot]);
        tex.m_117960_(true, false);         // bilinear filtering, no mipmaps
        return tex.m_117963_();
    }

    /** Latches the frame camera. {@code mirror} flips the Y component of the position and of the right/up vectors. */
    static void setCamera(float[] pos, float[] right, float[] up, boolean mirror) {
        float s = mirror ? -1F : 1F;
        camX = pos[0];
        camY = pos[1] * s;
        camZ = pos[2];
        rightX = right[0];
        rightY = right[1] * s;
        rightZ = right[2];
        upX = up[0];
        upY = up[1] * s;
        upZ = up[2];
    }

    /* ------------------------------------------------------------------- blending */

    /** Additive blending: source scaled by its alpha, added onto the destination. */
    static void blendAdd() {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    /** Standard alpha blending. */
    static void blendNormal() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /* ------------------------------------------------------------------- buffer */

    static void begin(int slot, boolean additive) {
        beginRaw(textureId(slot), additive);
    }

    /** Binds a raw GL texture id and starts a quad buffer. */
    static void beginRaw(int glId, boolean additive) {
        if (additive) {
            blendAdd();
        } else {
            blendNormal();
        }
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, glId);
        buf = Tesselator.m_85913_().m_85915_();
        // Each begin must be matched by end(), which draws the quads written since.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
    }

    static void end() {
        Tesselator.m_85913_().m_85914_();
    }

    static void v(float x, float y, float z, float u, float vv, float r, float g, float b, float a) {
        buf.m_5483_(x, y, z).m_7421_(u, vv).m_85950_(r, g, b, a).m_5752_();
    }

    /* ------------------------------------------------------------------- placement */

    /**
     * Camera-facing quad centred at (x,y,z): {@code w} is the half-width along the screen, {@code h} the half-height
     * up the screen, spun by {@code rot} radians about the view axis. The texture's top (v = 0) lies on the up side.
     */
    static void sprite(float x, float y, float z, float w, float h, float rot,
                       float r, float g, float b, float a) {
        // Skips quads too faint to show, so no vertices are written for them.
        if (a <= 0.004F) {
            return;
        }
        float cs = Mth.m_14089_(rot);
        float sn = Mth.m_14031_(rot);
        // With rot = 0 this gives (w, 0) and (0, h), so the half-width lies along right and the
        // half-height along up.
        float wx = cs * w, wy = sn * w;
        float hx = -sn * h, hy = cs * h;
        // Expand along the camera right/up vectors so the quad lies in the view plane.
        float ex1 = rightX * wx + upX * wy, ey1 = rightY * wx + upY * wy, ez1 = rightZ * wx + upZ * wy;
        float ex2 = rightX * hx + upX * hy, ey2 = rightY * hx + upY * hy, ez2 = rightZ * hx + upZ * hy;
        // Corners run in a loop from the down-left corner round to the up-left one, the order the
        // quad mode needs; v = 1 on the down side, v = 0 on the up side.
        v(x - ex1 - ex2, y - ey1 - ey2, z - ez1 - ez2, 0, 1, r, g, b, a);
        v(x + ex1 - ex2, y + ey1 - ey2, z + ez1 - ez2, 1, 1, r, g, b, a);
        v(x + ex1 + ex2, y + ey1 + ey2, z + ez1 + ez2, 1, 0, r, g, b, a);
        v(x - ex1 + ex2, y - ey1 + ey2, z - ez1 + ez2, 0, 0, r, g, b, a);
    }

    /**
     * A band stretched from (ax,ay,az) to (bx,by,bz). The width direction is perpendicular to both the band and the
     * line from the eye to its midpoint, so the band faces the camera. {@code wa/wb} are the half-widths and
     * {@code aa/ab} the alphas at the A and B ends; the texture's u axis runs A→B.
     */
    static void ribbon(float ax, float ay, float az, float bx, float by, float bz, float wa, float wb,
                       float r, float g, float b, float aa, float ab) {
        if (aa <= 0.004F && ab <= 0.004F) {
            return;
        }
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        // Uses the camera latched by setCamera, so that must run first in the frame.
        float mx = (ax + bx) * 0.5F - camX, my = (ay + by) * 0.5F - camY, mz = (az + bz) * 0.5F - camZ;
        float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;   // dir × (camera → mid)
        float len = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
        if (len < 1e-5F) {
            return;                                     // looking straight down the band: no width to show
        }
        sx /= len;
        sy /= len;
        sz /= len;
        // v = 0 on the minus-width side and v = 1 on the plus side; u = 0 at A and 1 at B.
        v(ax - sx * wa, ay - sy * wa, az - sz * wa, 0, 0, r, g, b, aa);
        v(bx - sx * wb, by - sy * wb, bz - sz * wb, 1, 0, r, g, b, ab);
        v(bx + sx * wb, by + sy * wb, bz + sz * wb, 1, 1, r, g, b, ab);
        v(ax + sx * wa, ay + sy * wa, az + sz * wa, 0, 1, r, g, b, aa);
    }

    /**
     * Quad along A→B with its width given by two precomputed half-width vectors ({@code as} at A, {@code bs} at B),
     * independent of the camera.
     */
    static void strip(float ax, float ay, float az, float asx, float asy, float asz,
                      float bx, float by, float bz, float bsx, float bsy, float bsz,
                      float r, float g, float b, float aa, float abk) {
        // Skipped only when both ends are too faint; one visible end still draws the whole strip.
        if (aa <= 0.004F && abk <= 0.004F) {
            return;
        }
        v(ax - asx, ay - asy, az - asz, 0, 0, r, g, b, aa);
        v(bx - bsx, by - bsy, bz - bsz, 1, 0, r, g, b, abk);
        v(bx + bsx, by + bsy, bz + bsz, 1, 1, r, g, b, abk);
        v(ax + asx, ay + asy, az + asz, 0, 1, r, g, b, aa);
    }

    /** Width that holds a constant apparent thickness: {@code k} times the distance from the camera to (x,y,z). */
    static float screenWidth(float x, float y, float z, float k) {
        float dx = x - camX, dy = y - camY, dz = z - camZ;
        // For example, k = 0.01 at distance 10 gives 0.1, and at distance 20 gives 0.2.
        return k * Mth.m_14116_(dx * dx + dy * dy + dz * dz);
    }

    /* ------------------------------------------------------------------- helpers */

    /** Integer hash mapped to [0, 1). */
    static float hash(int n) {
        // Multiply and xor-shift rounds spread every input bit into the high bits kept below; int
        // overflow wraps, which the mixing relies on.
        int h = n * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        h ^= h >>> 13;
        h *= 0xC2B2AE3D;
        h ^= h >>> 16;
        // The top 24 bits fit a float mantissa exactly, so the largest result is 16777215 /
        // 16777216, just under 1, and it never rounds up to 1. hash(0) is 0.
        return (h >>> 8) / (float) (1 << 24);
    }

    static float clamp01(float v) {
        // NaN fails the first test and Math.min passes it through, so NaN comes back unchanged.
        return v < 0F ? 0F : Math.min(v, 1F);
    }

    static float smooth(float v) {
        v = clamp01(v);
        // 0 gives 0, 0.5 gives 0.5, 1 gives 1, with zero slope at both ends.
        return v * v * (3F - 2F * v);
    }

    static float lerp(float a, float b, float t) {
        // t is not clamped; values outside [0, 1] extrapolate.
        return a + (b - a) * t;
    }
}
