package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

/**
 * Item renderer for the Prison Realm.
 *
 * <p>The body and eyes come from a binary mesh. Each eye follows its gaze
 * keyframes, blinks, and may stare toward the viewer. Sealed items switch to
 * the sealed texture; howling sealed items also weep animated tears.</p>
 */
public final class PrisonRealmRenderer extends BlockEntityWithoutLevelRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation MESH = new ResourceLocation("jujutsucraftaddon",
        "models/mesh/prison_realm.bin");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon",
        "textures/item3d/prison_realm_mesh.png");
    private static final int MIP_LEVELS = 3;
    private static final int SLOT_MAX_GUI_SCALE = 3;
    private static final float SLOT_IRIS = 1.6F;
    private static final float TICK_MS = 50.0F;
    /** How far the gaze target sits from the eye centre. */
    private static final float GAZE_REACH = 1.1F;
    /** Limits for the stare toward the viewer. */
    private static final float MAX_YAW = (float) Math.toRadians(26.0);
    private static final float MAX_PITCH = (float) Math.toRadians(17.0);
    private static final float LID_OVER_DOME = 0.012F;

    /** How much opening past 1 stretches the eye vertically. */
    private static final float WIDE_STRETCH = 1.2F;
    private static final float LID_MOVING_LIFT = 0.05F;

    /** U offset of the howling eye tile in the sealed texture. */
    private static final float SIX_EYES_DU = 0.671875F;
    private static final ResourceLocation SEALED_TEXTURE = new ResourceLocation("jujutsucraftaddon",
        "textures/item3d/prison_realm_sealed.png");
    /** Tear UV in the sealed sheet. */
    private static final float TEAR_U = 0.33984375F;
    private static final float TEAR_V = 0.7597656F;
    private static final float POOL_H = 0.24F;
    private static final float POOL_UNDER = 0.04F;
    private static final float POOL_BULGE = 0.05F;
    private static final float LID_CLEAR = 0.03F;
    private static final float STREAM_LEN = 1.0F;
    private static final float BUMP_GAP = 0.3F;
    private static final float ONSET_FILL = 6.0F;
    private static final float ONSET_SPILL = 5.0F;
    private static final float ONSET_RUN = 12.0F;
    private static final float SOB_TICKS = 40.0F;
    private static final float TIP_TICKS = 34.0F;
    /** The pool mesh resolution. */
    private static final int POOL_COLS = 20;
    private static final int POOL_ROWS = 3;
    private static final int STREAM_SEGS = 18;
    /** Offsets across the stream width, from one edge to the other. */
    private static final float[] STREAM_K = {-1F, -0.4F, 0.4F, 1F};
    /** Latitude rings of a drop, from base to top. */
    private static final float[] DROP_RINGS = {0F, 0.6F, 1.15F, (float) (Math.PI * 0.5)};

    /** Reused scratch buffers (single-threaded render path) to keep the
     *  per-frame allocation down. */
    private static final float[] RING = new float[(STREAM_SEGS + 1) * 6];
    /**
     * Filled by poolAt: y, z, normal y, normal z.
     */
    private static final float[] POOL_P = new float[4];

    /** Howl start time (milliseconds) per sealed UUID. */
    private static final Map<UUID, Long> HOWL_START = new HashMap<>();

    /** Client item extensions that render the item with this renderer. */
    public static IClientItemExtensions extensions() {
        return new IClientItemExtensions() {
            // One renderer is shared by every use of these extensions.
            private final BlockEntityWithoutLevelRenderer renderer = new PrisonRealmRenderer();

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        };
    }

    private record Eye(float ox, float oy, float oz, float scale,
            float xx, float xy, float xz, float yx, float yy, float yz,
            float zx, float zy, float zz, float stareStart,
            float[] blinks, float[] gaze,
            float[] stareLids, float[] stareGaze) {
    }

    private static final class Mesh {
        final float[] body; // x y z nx ny nz u v
        final float[] ball; // x y z nx ny nz shade
        final float[] lidUp; // open (pos normal), closed (pos normal), uv
        final float[] lidLo;
        final float domeA, domeB, domeC, domeZ;
        final float ballU, ballV, ballScale;
        final float loop;
        final float[] blinkShape;
        final float[] bodyX, bodyY, bodyZ, bodyS;

        final Eye[] eyes;

        Mesh(DataInputStream in) throws IOException {
            if (in.readInt() != 0x50524D32) {
                throw new IOException("Wrong magic");
            }
            // Record strides are body 8, ball 7 and lids 14 floats, with each count read as an int
            // just before its data. The field order must match the file exactly. A negative count
            // throws a RuntimeException, which loadedMesh catches like an IOException.
            body = floats(in, in.readInt() * 8);
            ball = floats(in, in.readInt() * 7);
            lidUp = floats(in, in.readInt() * 14);
            lidLo = floats(in, in.readInt() * 14);
            domeA = in.readFloat();
            domeB = in.readFloat();
            domeC = in.readFloat();
            domeZ = in.readFloat();
            ballU = in.readFloat();
            ballV = in.readFloat();
            ballScale = in.readFloat();
            loop = in.readFloat();
            blinkShape = floats(in, in.readInt() * 2);
            bodyX = floats(in, in.readInt() * 2);
            bodyY = floats(in, in.readInt() * 2);
            bodyZ = floats(in, in.readInt() * 2);
            bodyS = floats(in, in.readInt() * 2);
            eyes = new Eye[in.readInt()];
            for (int i = 0; i < eyes.length; ++i) {
                // These are the origin (3), the scale, then the eye's x, y and z axes (3 each), as
                // putEye reads them.
                float[] d = floats(in, 13);
                float start = in.readFloat();
                float[] blinks = floats(in, in.readInt());
                float[] gaze = floats(in, in.readInt() * 4);
                float[] stareLids = floats(in, in.readInt() * 2);
                float[] stareGaze = floats(in, in.readInt() * 2);
                eyes[i] = new Eye(d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7],
                    d[8], d[9], d[10], d[11], d[12], start, blinks, gaze,
                    stareLids, stareGaze);
            }
        }

        private static float[] floats(DataInputStream in, int count) throws IOException {
            float[] out = new float[count];
            for (int i = 0; i < count; ++i) {
                out[i] = in.readFloat();
            }
            return out;
        }

        /** Applies the body's rotation and scale tracks at time t. */
        void moveBody(PoseStack pose, float t) {
            pose.m_252781_(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(curve(bodyX, t)),
                (float) Math.toRadians(curve(bodyY, t)),
                (float) Math.toRadians(curve(bodyZ, t))));
            float s = curve(bodyS, t);
            pose.m_85841_(s, s, s);
        }
    }

    private static Mesh mesh;
    private static boolean meshFailed;
    /** Test harness: animation tick to render at (negative = wall clock). */
    public static float testTick = -1F;
    /** Test harness: lid openness for sealed items (negative = none). */
    public static float sealLids = -1F;
    /** Test harness: dissolve progress for sealed items (negative = none). */
    public static float sealFade = -1F;
    /** Alpha multiplier for the dissolve's second pass. */
    private static float passAlpha = 1F;
    private static boolean textureRegistered;

    private PrisonRealmRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Register the mipmapped textures on first use.
        if (!textureRegistered) {
            Minecraft.m_91087_().m_91097_().m_118495_(TEXTURE, new MipTexture(TEXTURE));
            Minecraft.m_91087_().m_91097_().m_118495_(SEALED_TEXTURE, new MipTexture(SEALED_TEXTURE));
            textureRegistered = true;
        }
        // 0 = open, 1 = sealed, 2 = sealed and howling.
        int mode = stack.m_41782_() && stack.m_41783_().m_128403_("SealedUUID")
            ? (stack.m_41783_().m_128471_("Howling") ? 2 : 1) : 0;
        // A plain sealed item drops its howl start, so the next howl begins again with an empty
        // pool.
        if (mode == 1) {
            HOWL_START.remove(stack.m_41783_().m_128342_("SealedUUID"));
        }
        Mesh m = loadedMesh();
        if (m == null) {
            return;
        }
        // The clock is ticks into the loop. With loop 200, the period is 10000 ms, so at 12345 ms
        // t = 2345 / 50 = 46.9. loop * 50 must be at least 1 ms, or the long cast gives 0 and the
        // modulo divides by zero.
        float t = testTick >= 0F ? testTick
            : (float) (Util.m_137550_() % (long) (m.loop * TICK_MS)) / TICK_MS;
        // Dissolve: the open look first, then the sealed sheet over it.
        boolean fading = mode > 0 && sealFade >= 0F && sealFade < 1F;
        VertexConsumer out = buffers.m_6299_(mode != 0 && !fading ? Types.PRISON_SEALED : Types.PRISON_REALM);
        pose.m_85836_();
        pose.m_252880_(0.5F, 0.5F, 0.5F);
        m.moveBody(pose, t);
        Matrix4f pos = pose.m_85850_().m_252922_();
        Matrix3f nor = pose.m_85850_().m_252943_();
        // Body: white vertices over the texture.
        float[] b = m.body;
        for (int i = 0; i < b.length; i += 8) {
            put(out, pos, nor, b[i], b[i + 1], b[i + 2], b[i + 3], b[i + 4], b[i + 5],
                1F, 1F, 1F, 1F, b[i + 6], b[i + 7], overlay, light);
        }
        float iris = context == ItemDisplayContext.GUI
            && Minecraft.m_91087_().m_91268_().m_85449_() <= SLOT_MAX_GUI_SCALE ? SLOT_IRIS : 1F;
        boolean gui = context == ItemDisplayContext.GUI;
        for (Eye eye : m.eyes) {
            // In the GUI this pass gets no ball consumer, so only lids and body are drawn here.
            // The balls follow in the unlit pass.
            drawEye(m, eye, t, iris, gui ? null : out, out, pos, nor, overlay, light, mode);
        }
        // At sealFade exactly 0 only the open look is drawn.
        if (fading && sealFade > 0F) {
            // Second pass: the sealed sheet over body and eyes at sealFade alpha.
            VertexConsumer grey = buffers.m_6299_(RenderType.m_110473_(SEALED_TEXTURE));
            // passAlpha is static and multiplies every alpha in put, so it must go back to 1 after
            // this pass. Otherwise every later draw, tears included, would stay faded.
            passAlpha = sealFade;
            for (int i = 0; i < b.length; i += 8) {
                put(grey, pos, nor, b[i], b[i + 1], b[i + 2], b[i + 3], b[i + 4], b[i + 5],
                    1F, 1F, 1F, 1F, b[i + 6], b[i + 7], overlay, light);
            }
            for (Eye eye : m.eyes) {
                drawEye(m, eye, t, iris, grey, grey, pos, nor, overlay, light, mode);
            }
            passAlpha = 1F;
        }
        if (gui) {
            // In the GUI the eyeballs are drawn in their own unlit pass.
            VertexConsumer unlit = buffers.m_6299_(
                RenderType.m_110497_(mode == 0 ? TEXTURE : SEALED_TEXTURE));
            for (Eye eye : m.eyes) {
                drawEye(m, eye, t, iris, unlit, null, pos, nor, overlay, light, mode);
            }
        }
        // Tears: howling sealed items, outside the GUI only.
        if (mode == 2 && !gui) {
            // The tear clock wraps every hour (72000 ticks), which keeps float ticks precise.
            // Tears jump once at the wrap.
            float clock = testTick >= 0F ? testTick
                : (float) (Util.m_137550_() % 3_600_000L) / TICK_MS;
            // testTick replaces both the tear clock and the time since the howl started.
            float since = testTick >= 0F ? testTick : howlTicks(stack.m_41783_().m_128342_("SealedUUID"));
            VertexConsumer water = buffers.m_6299_(RenderType.m_110473_(SEALED_TEXTURE));
            for (Eye eye : m.eyes) {
                drawTears(m, eye, clock, since, water, pos, nor, overlay, light);
            }
        }
        pose.m_85849_();
    }

    private static void drawEye(Mesh m, Eye e, float t, float iris, VertexConsumer ballOut,
            VertexConsumer lidOut, Matrix4f pos, Matrix3f nor, int overlay, int light, int mode) {
        // Openness: sealed items use the lid override; otherwise a stare clip
        // or the blinks.
        float open = 1F;
        float sinceStare = t - e.stareStart;
        float stare = 0F;
        if (mode > 0) {
            if (sealLids >= 0F) {
                open = sealLids;
            }
        } else if (sinceStare >= e.stareLids[0]
                && sinceStare <= e.stareLids[e.stareLids.length - 2]) {
            // Stare clip: lid openness and how strongly the eye turns to the viewer.
            open = curve(e.stareLids, sinceStare);
            stare = curve(e.stareGaze, sinceStare);
        } else {
            // A blink near the end of the loop still reaches past the wrap. With loop 200, a blink
            // at 198 and t = 1, dt = -197 + 200 = 3. Overlapping blinks keep the most closed
            // value.
            float shapeEnd = m.blinkShape[m.blinkShape.length - 2];
            for (float blink : e.blinks) {
                float dt = t - blink;
                if (dt < 0F) {
                    dt += m.loop;
                }
                if (dt < shapeEnd) {
                    open = Math.min(open, curve(m.blinkShape, dt));
                }
            }
        }
        // Gaze: find the keyframe at t and ease from the previous one toward it.
        int key = 0;
        // Gaze keys are stride 4 (time, yaw in degrees, pitch in degrees, ease ticks) and must be
        // sorted by time with at least one key. key ends on the last key at or before t, or on the
        // first key if t precedes all keys.
        while (key + 4 < e.gaze.length && e.gaze[key + 4] <= t) {
            key += 4;
        }
        // The first key eases in from the last one, so the gaze loops without a jump.
        int prev = key == 0 ? e.gaze.length - 4 : key - 4;
        float rest = 1F - Math.min(1F, Math.max(0F, t - e.gaze[key]) / e.gaze[key + 3]);
        // This is an ease-out. With 10 ease ticks and 5 ticks in, rest = 0.5 and step = 0.75.
        float step = 1F - rest * rest;
        float yaw = (float) Math.toRadians(e.gaze[prev + 1]
            + (e.gaze[key + 1] - e.gaze[prev + 1]) * step);
        float pitch = (float) Math.toRadians(e.gaze[prev + 2]
            + (e.gaze[key + 2] - e.gaze[prev + 2]) * step);
        if (stare > 0F) {
            // Turn toward the viewer, clamped to the eye's range.
            float vx = nor.m02() * e.xx + nor.m12() * e.xy + nor.m22() * e.xz;
            float vy = nor.m02() * e.yx + nor.m12() * e.yy + nor.m22() * e.yz;
            float vz = nor.m02() * e.zx + nor.m12() * e.zy + nor.m22() * e.zz;
            float viewYaw = clamp((float) Math.atan2(vx, Math.max(vz, 0.01F)), -MAX_YAW, MAX_YAW);
            float viewPitch = clamp((float) Math.atan2(vy, Math.max(vz, 0.01F)), -MAX_PITCH, MAX_PITCH);
            yaw += (viewYaw - yaw) * stare;
            pitch += (viewPitch - pitch) * stare;
        }
        // Gaze target in eye space.
        float gx = Mth.m_14031_(yaw) * GAZE_REACH;
        float gy = Mth.m_14031_(pitch) * GAZE_REACH;
        // UVs follow the gaze; the howling look uses the shifted eye tile.
        float kx = m.ballScale / iris / Mth.m_14089_(yaw);
        float ky = m.ballScale / iris / Mth.m_14089_(pitch);
        // Ball: opening past 1 widens the eye and puts its vertices on the dome.
        float[] v = m.ball;
        // For example, opening 1.5 gives 1 + 0.5 * 1.2 = 1.6 times the height.
        float wide = 1F + Math.max(0F, open - 1F) * WIDE_STRETCH;
        // A null ball consumer skips the ball without leaving the method, so the lids are still
        // drawn.
        for (int i = 0; ballOut != null && i < v.length; i += 7) {
            float x = v[i];
            float y = v[i + 1] * wide;
            float q = 1F - x * x / (m.domeA * m.domeA) - y * y / (m.domeB * m.domeB);
            // Only a widened eye is pushed onto the dome ellipsoid. q is floored at 0, so points
            // outside its footprint sit at domeZ.
            float z = wide > 1F ? m.domeZ + m.domeC * Mth.m_14116_(Math.max(q, 0F)) : v[i + 2];
            float u = m.ballU + (x - gx) * kx + (mode == 2 ? SIX_EYES_DU : 0F);
            float w = m.ballV - (y - gy) * ky;
            putEye(ballOut, pos, nor, e, x, y, z, v[i + 3], v[i + 4], v[i + 5],
                v[i + 6], v[i + 6], v[i + 6], 1F, u, w, overlay,
                mode == 2 ? 15728880 : light);
        }
        // A null lid consumer means the GUI unlit pass, which draws eyeballs only.
        if (lidOut == null) {
            return;
        }
        // Lids: the upper lid closes further when looking down and less when
        // looking up.
        float closeUp = Math.min(1F, 1F - open
            + Math.max(0F, -pitch) / MAX_PITCH * 0.16F
            - Math.max(0F, pitch) / MAX_PITCH * 0.05F);
        // Past full opening the lower lid retracts. At open 1.5, closeLo = -0.5 * 0.35 = -0.175.
        float closeLo = open < 1F ? 1F - open : (1F - open) * 0.35F;
        drawLid(m, e, m.lidUp, closeUp, lidOut, pos, nor, overlay, light);
        drawLid(m, e, m.lidLo, closeLo, lidOut, pos, nor, overlay, light);
    }

    /** Draws one eye's tears: a pool on the lower lid, streams running off
     *  it and drops at the lid corners. */
    private static void drawTears(Mesh m, Eye e, float clock, float since, VertexConsumer out,
            Matrix4f pos, Matrix3f nor, int overlay, int light) {
        // Per-eye phase so the eyes do not weep in step.
        float phase = Math.abs(e.ox * 37F + e.oy * 53F + e.oz * 71F) * 10F;
        float time = clock + phase;
        float on = since - phase % 4F;
        float fill = smooth(on / ONSET_FILL);
        // Nothing is emitted until the howl has run past this eye's onset offset.
        if (fill <= 0F) {
            return;
        }
        float lift = fill * (1F + 0.15F * surge(time));
        // Flow direction: down the eye's tilt, or straight down when it is
        // nearly level.
        float gx = -e.xy;
        float gy = -e.yy;
        float gm = Mth.m_14116_(gx * gx + gy * gy);
        boolean flat = gm < 0.35F;
        float dx = flat ? 0F : gx / gm;
        float dy = flat ? -1F : gy / gm;
        // The side the flow runs toward.
        float low = dx < 0F ? -1F : 1F;
        // The pool along the lower lid.
        for (int i = 0; i < POOL_COLS; i++) {
            // The pool spans x from -0.96 to 0.96 in 20 columns of 0.096.
            float xa = -0.96F + 1.92F * i / POOL_COLS;
            float xb = -0.96F + 1.92F * (i + 1) / POOL_COLS;
            for (int j = 0; j < POOL_ROWS; j++) {
                float fa = j / (float) POOL_ROWS;
                float fb = (j + 1) / (float) POOL_ROWS;
                // Four points per cell in this order make one quad for the QUADS render types.
                poolPoint(m, e, xa, fa, lift, time, out, pos, nor, overlay, 0x00F000F0);
                poolPoint(m, e, xb, fa, lift, time, out, pos, nor, overlay, 0x00F000F0);
                poolPoint(m, e, xb, fb, lift, time, out, pos, nor, overlay, 0x00F000F0);
                poolPoint(m, e, xa, fb, lift, time, out, pos, nor, overlay, 0x00F000F0);
            }
        }
        // Highlights drifting across the pool surface.
        for (int k = 0; k < 3; k++) {
            // Each highlight crosses the pool every 100 ticks, a third of a cycle apart. The sine
            // alpha hides it at both ends.
            float a = Mth.m_14091_(time * 0.01F + k / 3F, 1F);
            float x = -0.70F + 1.4F * a;
            poolAt(m, x, 0.7F, lift, time);
            shine(e, x - 0.07F, POOL_P[0], POOL_P[1] + 0.004F, 0.020F,
                x + 0.07F, POOL_P[0] + 0.010F, POOL_P[1] + 0.004F, 0.012F,
                0.95F * Mth.m_14031_(a * 3.14159265F) * fill, out, pos, nor, overlay);
        }
        // The main stream, and a thinner side stream from the lid corner.
        float x0 = flat ? 0F : 0.1F * low;
        float y0 = lowerLid(x0) + LID_CLEAR;
        // The root's offset along the flow is taken from the distance to the item edge, and the
        // result is capped at 1. A flat eye uses a fixed 0.35.
        float reach = flat ? 0.35F : Math.min(1F, edgeReach(e, gm) - (x0 * dx + y0 * dy));
        // The main stream starts growing 5 ticks after onset and reaches full length at 17.
        float main = reach * smooth((on - ONSET_SPILL) / ONSET_RUN);
        stream(m, e, x0, y0, dx, dy, main, 0.070F, time, out, pos, nor, overlay, light);
        if (!flat) {
            float y1 = lowerLid(0.93F) + 0.010F;
            // The side stream starts 4 ticks later, over 16 ticks, to 60% of the reach.
            float side = reach * 0.60F
                * smooth((on - ONSET_SPILL - 4F) / (ONSET_RUN + 4F));
            stream(m, e, 0.93F * low, y1, dx, dy, side, 0.042000003F, time + 13F, out, pos, nor, overlay, light);
        }
        // Drops at both lid corners, larger on the low side.
        for (int c = -1; c <= 1; c += 2) {
            float x = 0.95F * c;
            float y = lowerLid(x) + LID_CLEAR;
            float r = (0.065F + 0.020F * Mth.m_14031_(time * 0.21F + c)) * fill
                * (!flat && c == low ? 1.25F : 1F);
            drop(e, x, y, surface(m, x, y), r, dx, dy, 1.3F, 1F,
                out, pos, nor, overlay, 0x00F000F0);
        }
    }

    /** The lower lid's edge height at x. */
    private static float lowerLid(float x) {
        // The edge is -0.56 at x = 0 and rises to 0 at |x| >= 1.
        return -0.56F * (float) Math.pow(Math.max(0F, 1F - x * x), 0.82F);
    }

    /** The dome's surface height at (x, y), lifted slightly above it. */
    private static float surface(Mesh m, float x, float y) {
        float q = 1F - x * x / (m.domeA * m.domeA) - y * y / (m.domeB * m.domeB);
        return Math.max(m.domeZ + m.domeC * Mth.m_14116_(Math.max(q, 0F)), 0F) + 0.012F;
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0F, 1F);
        // This is smoothstep over the clamped input. For example, 0.25 gives 0.15625.
        return x * x * (3F - 2F * x);
    }

    /** A sob every SOB_TICKS: fast swell and slow recede. */
    private static float surge(float time) {
        // The swell peaks 6 ticks in and eases back over the next 34. At time 3, k = 0.075, s =
        // 0.5 and the result is 0.25.
        float k = Mth.m_14091_(time, SOB_TICKS) / SOB_TICKS;
        float s = k < 0.15F ? k / 0.15F : (1F - k) / 0.85F;
        return s * s;
    }

    /** Distance along the flow where the stream leaves the item. */
    private static float edgeReach(Eye e, float gm) {
        float half = Math.abs(e.ox * e.zx + e.oy * e.zy + e.oz * e.zz);
        // This divides by scale * gm to turn item distance into eye-local units. It is only
        // reached when not flat, so gm >= 0.35.
        return (e.oy + half * 0.9F) / (e.scale * gm);
    }

    /** Pool height at x and time, with rippling bumps. */
    private static float poolHeight(float x, float lift, float time) {
        // The bump factor stays between 0.66 and 1.34.
        float bumps = 1F + 0.22F * Mth.m_14031_(x * 8F + time * 0.30F)
            + 0.12F * Mth.m_14031_(x * 15F - time * 0.45F);
        return lift * POOL_H * (float) Math.pow(Math.max(0F, 1F - x * x), 0.6F) * bumps;
    }

    /** One pool point at x and height fraction f, with a bulging surface.
     *  Writes to POOL_P: y, z, normal y, normal z. */
    private static void poolAt(Mesh m, float x, float f, float lift, float time) {
        // h is always at least POOL_UNDER, so the division by h below is safe. The pool starts
        // under the lid edge to leave no gap.
        float h = poolHeight(x, lift, time) + POOL_UNDER;
        float y = lowerLid(x) - POOL_UNDER + h * f;
        float bulge = POOL_BULGE * lift * Math.min(1F, h / 0.2F);
        float ny = -bulge * 3.14159265F * Mth.m_14089_(3.14159265F * f) / h;
        float len = Mth.m_14116_(ny * ny + 1F);
        // POOL_P is overwritten by every call, so callers read it before the next poolAt.
        POOL_P[0] = y;
        POOL_P[1] = surface(m, x, y) + LID_CLEAR * (1F - f)
            + bulge * Mth.m_14031_(3.14159265F * f);
        POOL_P[2] = ny / len;
        POOL_P[3] = 1F / len;
    }

    private static void poolPoint(Mesh m, Eye e, float x, float f, float lift, float time,
            VertexConsumer out, Matrix4f pos, Matrix3f nor, int overlay, int light) {
        poolAt(m, x, f, lift, time);
        // Lighter and more opaque toward the top of the pool.
        float g = Mth.m_14116_(f);
        tint(e, x, POOL_P[0], POOL_P[1], 0F, POOL_P[2], POOL_P[3],
            0.62F + 0.38F * g, 0.72F + 0.28F * g, 0.84F + 0.16F * g,
            (0.55F + 0.35F * f) * Math.min(1F, lift), out, pos, nor, overlay, light);
    }

    /** One stream: a wobbling ribbon along the flow with highlights on its
     *  bumps, and a drop at the tip that grows, breaks off and falls. */
    private static void stream(Mesh m, Eye e, float x0, float y0, float dx, float dy,
            float len, float width, float time, VertexConsumer out,
            Matrix4f pos, Matrix3f nor, int overlay, int light) {
        // A stream this short draws no ribbon and no tip drop.
        if (len < 0.03F) {
            return;
        }
        float px = -dy;
        float py = dx;
        for (int i = 0; i <= STREAM_SEGS; i++) {
            float d = len * i / STREAM_SEGS;
            // Centreline wobble, held still near the root.
            float wob = 0.02F * Mth.m_14031_(d * 9F - time * 0.4F)
                * Math.min(1F, d / 0.2F);
            float bump = 0.5F + 0.5F
                * Mth.m_14031_((d - time * 0.05F) * 6.2831855F / BUMP_GAP);
            // Each ring holds six floats: x, y, half width, height above the dome, alpha and bump.
            int o = i * 6;
            RING[o] = x0 + dx * d + px * wob;
            RING[o + 1] = y0 + dy * d + py * wob;
            // The width tapers by 30% over STREAM_LEN and swells up to 1.6 times within 0.12 of
            // the root.
            RING[o + 2] = width
                * (0.70F + 0.45F * bump * bump + 0.30F * surge(time - d * 8F))
                * (1F - 0.30F * d / STREAM_LEN)
                * (1F + 0.6F * Math.max(0F, 1F - d / 0.12F));
            // The height is 0.041 at the root and 0.006 from 0.30 on.
            RING[o + 3] = 0.035F * Math.max(0F, 1F - d / 0.30F) + 0.006F;
            // Alpha fades over the last 0.30 of the stream but never below 0.35.
            RING[o + 4] = Mth.m_14036_((len - d) / 0.30F, 0.35F, 1F);
            RING[o + 5] = bump;
        }
        // The ribbon, with a highlight above the larger bumps.
        for (int i = 0; i < STREAM_SEGS; i++) {
            for (int b = 0; b < STREAM_K.length - 1; b++) {
                streamPoint(m, e, i, STREAM_K[b], px, py, out, pos, nor, overlay, light);
                streamPoint(m, e, i + 1, STREAM_K[b], px, py, out, pos, nor, overlay, light);
                streamPoint(m, e, i + 1, STREAM_K[b + 1], px, py, out, pos, nor, overlay, light);
                streamPoint(m, e, i, STREAM_K[b + 1], px, py, out, pos, nor, overlay, light);
            }
            int o = i * 6;
            int q = o + 6;
            if (RING[o + 5] > 0.7F) {
                float ax = RING[o] - px * RING[o + 2] * 0.5F;
                float ay = RING[o + 1] - py * RING[o + 2] * 0.5F;
                float bx = RING[q] - px * RING[q + 2] * 0.5F;
                float by = RING[q + 1] - py * RING[q + 2] * 0.5F;
                shine(e, ax, ay, surface(m, ax, ay) + RING[o + 3] + 0.025F, 0.012F,
                    bx, by, surface(m, bx, by) + RING[q + 3] + 0.025F, 0.008F,
                    0.90F * RING[o + 4], out, pos, nor, overlay);
            }
        }
        // The tip drop: grows for most of the cycle, then breaks off and falls.
        int o = STREAM_SEGS * 6;
        // The 34-tick cycle: the drop grows for 23.8 ticks, then shrinks while a copy falls 0.3
        // along the flow and fades out.
        float c = Mth.m_14091_(time, TIP_TICKS) / TIP_TICKS;
        float grow = c < 0.7F ? c / 0.7F : 1F - (c - 0.7F) / 0.3F;
        float ex = RING[o];
        float ey = RING[o + 1];
        drop(e, ex, ey, surface(m, ex, ey) + RING[o + 3], width * (0.80F + 0.5F * grow),
            dx, dy, 1.5F, 1F, out, pos, nor, overlay, light);
        if (c > 0.7F) {
            float k = (c - 0.7F) / 0.3F;
            float fx = ex + dx * k * 0.3F;
            float fy = ey + dy * k * 0.3F;
            drop(e, fx, fy, surface(m, fx, fy), width * 0.90F,
                dx, dy, 1.8F, 1F - k, out, pos, nor, overlay, light);
        }
    }

    private static void streamPoint(Mesh m, Eye e, int i, float k, float px, float py,
            VertexConsumer out, Matrix4f pos, Matrix3f nor, int overlay, int light) {
        int o = i * 6;
        float w = RING[o + 2];
        float x = RING[o] + px * k * w;
        float y = RING[o + 1] + py * k * w;
        // The crown is 0.025 at the centre for a 0.07 width and scales with width.
        float z = surface(m, x, y) + RING[o + 3] + 0.025F * (1F - k * k) * w / 0.07F;
        // Normal tilts outward across the width so the stream reads round.
        float nl = Mth.m_14116_(0.49F * k * k + 1F);
        boolean rim = Math.abs(k) > 0.5F;
        tint(e, x, y, z, px * k * 0.7F / nl, py * k * 0.7F / nl, 1F / nl,
            rim ? 1F : 0.80F, rim ? 1F : 0.88F, rim ? 1F : 0.97F,
            (rim ? 0.85F : 0.32F) * RING[o + 4], out, pos, nor, overlay, light);
    }

    /** A drop: a half-sphere of quads stretched along the flow, with a
     *  highlight on top. */
    private static void drop(Eye e, float cx, float cy, float zb, float r,
            float sx, float sy, float stretch, float fade,
            VertexConsumer out, Matrix4f pos, Matrix3f nor, int overlay, int light) {
        if (fade <= 0.02F || r <= 0.005F) {
            return;
        }
        for (int j = 0; j < DROP_RINGS.length - 1; j++) {
            for (int k = 0; k < 8; k++) {
                // Eight 45-degree sectors over three latitude bands make 24 quads.
                float t0 = k * (float) Math.PI / 4F;
                float t1 = (k + 1) * (float) Math.PI / 4F;
                dropPoint(e, cx, cy, zb, r, sx, sy, stretch, t0, DROP_RINGS[j], fade, out, pos, nor, overlay, light);
                dropPoint(e, cx, cy, zb, r, sx, sy, stretch, t1, DROP_RINGS[j], fade, out, pos, nor, overlay, light);
                dropPoint(e, cx, cy, zb, r, sx, sy, stretch, t1, DROP_RINGS[j + 1], fade, out, pos, nor, overlay, light);
                dropPoint(e, cx, cy, zb, r, sx, sy, stretch, t0, DROP_RINGS[j + 1], fade, out, pos, nor, overlay, light);
            }
        }
        // A small highlight, offset against the flow.
        float hx = cx - sx * r * 0.35F;
        float hy = cy - sy * r * 0.35F;
        float hz = zb + r * 0.82F;
        float h = r * 0.25F;
        shine(e, hx - h, hy, hz, h, hx + h, hy, hz, h, 0.95F * fade, out, pos, nor, overlay);
    }

    private static void dropPoint(Eye e, float cx, float cy, float zb, float r,
            float sx, float sy, float stretch, float theta, float phi, float fade,
            VertexConsumer out, Matrix4f pos, Matrix3f nor, int overlay, int light) {
        float c = Mth.m_14089_(theta) * Mth.m_14089_(phi);
        float s = Mth.m_14031_(theta) * Mth.m_14089_(phi);
        float up = Mth.m_14031_(phi);
        // Only the side facing the flow is stretched.
        float along = Math.max(0F, c * sx + s * sy) * (stretch - 1F);
        tint(e, cx + (c + sx * along) * r, cy + (s + sy * along) * r, zb + up * r * 0.85F,
            c, s, up, 0.76F + 0.24F * up, 0.84F + 0.16F * up, 0.94F + 0.06F * up,
            (0.80F - 0.30F * up) * fade, out, pos, nor, overlay, light);
    }

    /** Emit one tinted point at the tear UV. */
    private static void tint(Eye e, float x, float y, float z, float nx, float ny, float nz,
            float r, float g, float b, float a, VertexConsumer out, Matrix4f pos, Matrix3f nor,
            int overlay, int light) {
        putEye(out, pos, nor, e, x, y, z, nx, ny, nz, r, g, b, a, TEAR_U, TEAR_V, overlay, light);
    }

    /** A full-bright white highlight strip from a to b. */
    private static void shine(Eye e, float ax, float ay, float az, float wa,
            float bx, float by, float bz, float wb, float alpha,
            VertexConsumer out, Matrix4f pos, Matrix3f nor, int overlay) {
        if (alpha <= 0.02F) {
            return;
        }
        float dx = bx - ax;
        float dy = by - ay;
        float len = Math.max(Mth.m_14116_(dx * dx + dy * dy), 1e-4F);
        float sx = -dy / len;
        float sy = dx / len;
        int full = 15728880;
        tint(e, ax - sx * wa, ay - sy * wa, az, 0F, 0F, 1F, 1F, 1F, 1F, alpha, out, pos, nor, overlay, full);
        tint(e, bx - sx * wb, by - sy * wb, bz, 0F, 0F, 1F, 1F, 1F, 1F, alpha, out, pos, nor, overlay, full);
        tint(e, bx + sx * wb, by + sy * wb, bz, 0F, 0F, 1F, 1F, 1F, 1F, alpha, out, pos, nor, overlay, full);
        tint(e, ax + sx * wa, ay + sy * wa, az, 0F, 0F, 1F, 1F, 1F, 1F, alpha, out, pos, nor, overlay, full);
    }

    /** Ticks since the sealed UUID started howling; the start times are
     *  dropped once more than 64 are tracked. */
    private static float howlTicks(UUID id) {
        // The map only grows here and shrinks on mode 1 items. Past 64 entries every timer is
        // cleared, so all howling items restart their tears from zero.
        if (HOWL_START.size() > 64) {
            HOWL_START.clear();
        }
        // The first call for an id stores now and returns 0 ticks.
        long start = HOWL_START.computeIfAbsent(id, k -> Util.m_137550_());
        return (Util.m_137550_() - start) / TICK_MS;
    }

    private static void drawLid(Mesh m, Eye e, float[] v, float close, VertexConsumer out,
            Matrix4f pos, Matrix3f nor, int overlay, int light) {
        // Each vertex moves from open to closed and is kept above the dome,
        // lifted a little more while the lid starts to move.
        float lift = LID_OVER_DOME + LID_MOVING_LIFT * Mth.m_14036_(close * 3F, 0F, 1F);
        for (int i = 0; i < v.length; i += 14) {
            float x = v[i] + (v[i + 6] - v[i]) * close;
            float y = v[i + 1] + (v[i + 7] - v[i + 1]) * close;
            float z = v[i + 2] + (v[i + 8] - v[i + 2]) * close;
            float q = 1F - x * x / (m.domeA * m.domeA) - y * y / (m.domeB * m.domeB);
            float over = m.domeZ + m.domeC * Mth.m_14116_(Math.max(q, 0F)) + lift;
            // The lid is kept above the dome so the ball never pokes through it.
            if (z < over) {
                z = over;
            }
            // Normals are interpolated the same way and renormalised.
            float nx = v[i + 3] + (v[i + 9] - v[i + 3]) * close;
            float ny = v[i + 4] + (v[i + 10] - v[i + 4]) * close;
            float nz = v[i + 5] + (v[i + 11] - v[i + 5]) * close;
            float len = Math.max(Mth.m_14116_(nx * nx + ny * ny + nz * nz), 1e-4F);
            putEye(out, pos, nor, e, x, y, z, nx / len, ny / len, nz / len,
                1F, 1F, 1F, 1F, v[i + 12], v[i + 13], overlay, light);
        }
    }

    /** Maps an eye-local point and normal through the eye's axes, scale and
     *  origin into item space. */
    private static void putEye(VertexConsumer out, Matrix4f pos, Matrix3f nor, Eye e,
            float x, float y, float z, float nx, float ny, float nz, float r, float g,
            float b, float a, float u, float v, int overlay, int light) {
        put(out, pos, nor,
            e.ox + (e.xx * x + e.yx * y + e.zx * z) * e.scale,
            e.oy + (e.xy * x + e.yy * y + e.zy * z) * e.scale,
            e.oz + (e.xz * x + e.yz * y + e.zz * z) * e.scale,
            e.xx * nx + e.yx * ny + e.zx * nz,
            e.xy * nx + e.yy * ny + e.zy * nz,
            e.xz * nx + e.yz * ny + e.zz * nz,
            r, g, b, a, u, v, overlay, light);
    }

    private static void put(VertexConsumer out, Matrix4f m, Matrix3f n,
            float x, float y, float z, float nx, float ny, float nz,
            float r, float g, float b, float a, float u, float v, int overlay, int light) {
        out.m_5954_(
            m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
            m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
            m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
            r, g, b, a * passAlpha, u, v, overlay, light,
            n.m00() * nx + n.m10() * ny + n.m20() * nz,
            n.m01() * nx + n.m11() * ny + n.m21() * nz,
            n.m02() * nx + n.m12() * ny + n.m22() * nz);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Cubic Hermite interpolation over (time, value) pairs, held at the ends. */
    private static float curve(float[] k, float t) {
        // Keys are (time, value) pairs, sorted by time, with at least one pair, since k[0] and
        // k[1] are always read. The loop below always stops because t is under the last key time
        // here.
        if (t <= k[0]) {
            return k[1];
        }
        if (t >= k[k.length - 2]) {
            return k[k.length - 1];
        }
        int i = 0;
        while (t > k[i + 2]) {
            i += 2;
        }
        float h = k[i + 2] - k[i];
        float f = (t - k[i]) / h;
        float f2 = f * f;
        float f3 = f2 * f;
        return (2F * f3 - 3F * f2 + 1F) * k[i + 1] + (f3 - 2F * f2 + f) * h * tangent(k, i)
            + (3F * f2 - 2F * f3) * k[i + 3] + (f3 - f2) * h * tangent(k, i + 2);
    }

    /** Monotone tangent at key i: harmonic mean of the neighbouring slopes,
     *  flat at the ends and at extremes. */
    private static float tangent(float[] k, int i) {
        if (i != 0 && i + 2 < k.length) {
            float a = (k[i + 1] - k[i - 1]) / (k[i] - k[i - 2]);
            float b = (k[i + 3] - k[i + 1]) / (k[i + 2] - k[i]);
            // Slopes of opposite sign give a flat tangent, so the curve never overshoots a peak.
            // With slopes 1 and 3 the tangent is 2*3/4 = 1.5.
            return a * b <= 0F ? 0F : 2F * a * b / (a + b);
        }
        return 0F;
    }

    /** Loads the mesh once; after a failure nothing is drawn until the next reload. */
    private static Mesh loadedMesh() {
        // The failure flag stops a retry and a log line on every frame until a reload clears it.
        if (mesh == null && !meshFailed) {
            try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(MESH);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
                mesh = new Mesh(in);
            } catch (IOException | RuntimeException ex) {
                meshFailed = true;
                LOGGER.error("Prison Realm mesh could not be loaded", ex);
            }
        }
        return mesh;
    }

    /** A texture loaded with a generated chain of MIP_LEVELS mipmap levels. */
    static final class MipTexture extends AbstractTexture {
        private final ResourceLocation location;

        MipTexture(ResourceLocation location) {
            this.location = location;
        }

        @Override
        public void m_6704_(ResourceManager manager) throws IOException {
            try (InputStream raw = manager.m_215595_(location);
                    NativeImage base = NativeImage.m_85058_(raw)) {
                NativeImage[] levels = MipmapGenerator.m_246246_(new NativeImage[]{base}, MIP_LEVELS);
                TextureUtil.prepareImage(m_117963_(), MIP_LEVELS, base.m_84982_(), base.m_85084_());
                for (int i = 0; i < levels.length; ++i) {
                    levels[i].m_85013_(i, 0, 0, 0, 0, levels[i].m_84982_(),
                        levels[i].m_85084_(), true, false, true, false);
                    // Level 0 is the base image, which the try block closes, so only generated
                    // levels are closed here.
                    if (levels[i] != base) {
                        levels[i].close();
                    }
                }
            }
        }

        @Override
        public void m_117960_(boolean blur, boolean mipmap) {
            // Always blurred and mipmapped.
            super.m_117960_(true, true);
        }
    }

    private static final class Types extends RenderType {
        static final RenderType PRISON_REALM = RenderType.m_173215_(
            "jjku_prison_realm", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            256, true, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(RenderType.f_173112_)
                .m_173290_(new RenderStateShard.TextureStateShard(TEXTURE, true, true))
                .m_110685_(RenderType.f_110134_)
                .m_110671_(RenderType.f_110152_)
                .m_110677_(RenderType.f_110154_)
                .m_110691_(true));
        /** The same state with the sealed texture. */
        static final RenderType PRISON_SEALED = RenderType.m_173215_(
            "jjku_prison_realm_sealed", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            256, true, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(RenderType.f_173112_)
                .m_173290_(new RenderStateShard.TextureStateShard(SEALED_TEXTURE, true, true))
                .m_110685_(RenderType.f_110134_)
                .m_110671_(RenderType.f_110152_)
                .m_110677_(RenderType.f_110154_)
                .m_110691_(true));

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                boolean crumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, crumbling, sortOnUpload, setup, clear);
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload {
        private Reload() {
        }

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                mesh = null;
                meshFailed = false;
                // A resource reload also drops the seal renderer's cached model.
                PrisonRealmSealRenderer.forgetModel();
            });
        }
    }
}
