/*
 * Draws Infinity effects on the client from block events given to blocked. Each event restarts an
 * entity's outline timer in ZEROS and, when the stop point is off-centre, adds a ripple to the
 * bounded HITS list. The client tick ages both stores against a counter that stops while paused,
 * and clears them when there is no level. At the after-particles stage, render snapshots both
 * stores into closures on BlueFx.QUEUE. Outlines are drawn without depth testing, and ripples are
 * drawn with it.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Infinity client side: ripples where something was stopped, and an outline around the blocking entity
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class InfinityClient {
    static final int COLOR = 0xD8F4FF;
    /**
     * Lifetimes in ticks of the counter below.
     */
    static final int RIPPLE_LIFE = 12;
    static final int ZERO_LIFE = 16;
    /**
     * When the list is full, the oldest hit is dropped.
     */
    static final int MAX_HITS = 16;
    /**
     * The angle step divides by POINTS-1, so the last point repeats the first and closes the ring.
     */
    static final int POINTS = 28;
    static final int ZERO_POINTS = 64;

    /**
     * c is the centre, n the unit direction to the stop point, r its distance, and born the tick
     * of the hit.
     */
    record Hit(Vec3 c, Vec3 n, double r, int born) {}

    static final List<Hit> HITS = new ArrayList<>();
    // entity id -> tick of the last block
    static final Map<Integer, Integer> ZEROS = new HashMap<>();
    static int ticks;

    private InfinityClient() {}

    static boolean on() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.INFINITY_VFX.get();
    }

    /**
     * The outline is registered even when the stop point equals the centre; only the ripple needs
     * a direction.
     */
    static void blocked(int id, Vec3 center, Vec3 stop) {
        ZEROS.put(id, ticks);
        Vec3 d = stop.m_82546_(center);
        // A squared length under 1e-6 means less than 0.001 blocks, too short to normalise.
        if (d.m_82556_() < 1e-06) return;
        if (HITS.size() >= MAX_HITS) HITS.remove(0);
        HITS.add(new Hit(center, d.m_82541_(), d.m_82553_(), ticks));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            HITS.clear();
            ZEROS.clear();
            return;
        }
        if (Minecraft.m_91087_().m_91104_()) return;
        ticks++;
        // Entries are removed once their age exceeds the lifetime; at age 12 a ripple stays, with
        // u=1.0, where both rings are already hidden.
        HITS.removeIf(h -> ticks - h.born() > RIPPLE_LIFE);
        ZEROS.values().removeIf(born -> ticks - born > ZERO_LIFE);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (HITS.isEmpty() && ZEROS.isEmpty())
                || !on()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(), event.getCamera().m_90583_());
        float pt = event.getPartialTick();
        float t = ticks + pt;
        // A fixed copy, so the queued drawing is not affected by later ticks changing HITS.
        List<Hit> now = List.copyOf(HITS);
        List<Runnable> zeros = new ArrayList<>();
        ZEROS.forEach((id, born) -> {
            Entity e = mc.f_91073_.m_6815_(id);
            // Entities missing from the client level are skipped, but their entry stays until it
            // expires.
            if (e == null) return;
            Vec3 c = e.m_20318_(pt).m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
            double tall = InfinityServer.zeroTall(e.m_20206_());
            // Alpha fades as (1-u)²; at age 8 of 16, u=0.5 and alpha is 0.25.
            float u = (t - born) / (float) ZERO_LIFE;
            zeros.add(() -> {
                BufferBuilder bz = BlueFx.begin(BlueFx.add, BlueFx.GLOW);
                zero(bz, f, c, 0.95, tall, (1.0F - u) * (1.0F - u));
                BlueFx.end(bz);
            });
        });
        // Drawing is deferred to BlueFx.QUEUE instead of done inside this event.
        BlueFx.QUEUE.add(() -> {
            // the outlines are drawn through terrain
            RenderSystem.disableDepthTest();
            zeros.forEach(Runnable::run);
            RenderSystem.enableDepthTest();
            BufferBuilder bb = BlueFx.begin(BlueFx.add, BlueFx.GLOW);
            for (Hit h : now) ripple(bb, f, h, (t - h.born()) / (float) RIPPLE_LIFE);
            BlueFx.end(bb);
        });
    }

    // silhouette of the ellipsoid around c as seen from the camera: in the scaled space it is
    // the tangent circle of the unit sphere
    static void zero(BufferBuilder bb, GojoFx.Frame f, Vec3 c, double wide, double tall, float a) {
        Vec3 d = f.cam().m_82546_(c);
        // Dividing by the radii turns the ellipsoid into a unit sphere, where the silhouette is a
        // circle.
        Vec3 eye = new Vec3(d.f_82479_ / wide, d.f_82480_ / tall, d.f_82481_ / wide);
        double len2 = eye.m_82556_();
        // camera inside (or right at) the ellipsoid, or fully faded
        if (len2 <= 1.02 || a <= 0.005F) return;
        // The tangent circle's centre is eye/len². For an eye at distance 2, len²=4, the centre is
        // 0.5 out and the radius is √0.75 ≈ 0.866.
        Vec3 mid = eye.m_82490_(1.0 / len2);
        double rad = Math.sqrt(1.0 - 1.0 / len2);
        Vec3[] bs = GojoFx.basis(eye.m_82541_());
        Vec3[] p = new Vec3[ZERO_POINTS];
        double[] thin = new double[ZERO_POINTS];
        double[] glow = new double[ZERO_POINTS];
        int[] col = new int[ZERO_POINTS];
        float[] hard = new float[ZERO_POINTS];
        float[] soft = new float[ZERO_POINTS];
        for (int j = 0; j < ZERO_POINTS; j++) {
            double an = j * Math.PI * 2.0 / (ZERO_POINTS - 1);
            Vec3 s = mid.m_82549_(bs[0].m_82490_(rad * Math.cos(an))).m_82549_(bs[1].m_82490_(rad * Math.sin(an)));
            // Scales the circle back from the unit sphere to the ellipsoid.
            p[j] = c.m_82520_(s.f_82479_ * wide, s.f_82480_ * tall, s.f_82481_ * wide);
            thin[j] = 0.012;
            glow[j] = 0.06;
            col[j] = COLOR;
            hard[j] = a * 0.9F;
            soft[j] = a * 0.22F;
        }
        // A wide, faint tube is drawn first and a thin, bright one on top.
        BlueFx.tube(bb, f, p, glow, col, soft, 6, 1.5);
        BlueFx.tube(bb, f, p, thin, col, hard, 6, 0.0);
    }

    // two rings spreading over the sphere of radius r around the hit direction
    static void ripple(BufferBuilder bb, GojoFx.Frame f, Hit h, float u) {
        Vec3[] bs = GojoFx.basis(h.n());
        for (int w = 0; w < 2; w++) {
            // The second ring lags 0.25: ring 0 shows for u in (0, 0.8), ring 1 for u in (0.2,
            // 1.0).
            float v = u * 1.25F - w * 0.25F;
            if (v <= 0.0F || v >= 1.0F) continue;
            // The angular radius eases from 0.03 toward 0.03+0.55/r radians; for r=2 it peaks at
            // about 0.305.
            double ang = 0.03 + 0.55 / h.r() * (1.0F - (1.0F - v) * (1.0F - v));
            // Starts at 0.45 and fades quadratically to 0 as v reaches 1.
            float al = 0.45F * (1.0F - v) * (1.0F - v);
            Vec3[] p = new Vec3[POINTS];
            double[] thin = new double[POINTS];
            int[] col = new int[POINTS];
            float[] a = new float[POINTS];
            for (int j = 0; j < POINTS; j++) {
                double an = j * Math.PI * 2.0 / (POINTS - 1);
                // Each point lies on the sphere of radius r around c, at angle ang from the hit
                // direction n.
                p[j] = h.c().m_82549_(h.n().m_82490_(Math.cos(ang))
                        .m_82549_(bs[0].m_82490_(Math.sin(ang) * Math.cos(an)))
                        .m_82549_(bs[1].m_82490_(Math.sin(ang) * Math.sin(an))).m_82490_(h.r()));
                thin[j] = 0.007;
                col[j] = COLOR;
                a[j] = al;
            }
            BlueFx.tube(bb, f, p, thin, col, a, 4, 0.0);
        }
    }
}
