package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Hollow Purple effects: a blue and a red ball close together and merge into a purple
 *  ball while charging, then the released purple orb. */
final class PurpleFx {

    private PurpleFx() {}

    // Ball modes for BlueFx.sphere.
    private static final int BLUE = 0, RED = 1, PURPLE = 2;
    /** Body radius scale of the charging balls. */
    private static final double BODY = 0.34;

    /** Charging effect in front of the caster; {@code t} is the charge time in ticks and
     *  {@code k} scales the ball size. */
    static void charge(GojoFx.Frame f, LivingEntity p, float pt, float t, double k) {
        Vec3 look = p.m_20252_(pt);
        // right is perpendicular to both look and world up. The two balls sit on either side of
        // the centre along it.
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 c = p.m_20299_(pt).m_82549_(look.m_82490_(2.2)).m_82520_(0, -0.2, 0);
        // Phases: the balls grow (0-8), close together (8-35), then merge into one
        // purple ball (35 on).
        float g = Mth.m_14036_(t / 8f, 0f, 1f);
        // u runs from 0 to 1 between ticks 8 and 35, so t = 21.5 gives 0.5.
        float u = Mth.m_14036_((t - 8f) / 27f, 0f, 1f);
        double time = t / 20.0;
        double R = BODY * k * g;
        // With k = 1, sep falls from 0.82 (u = 0) to 0.42 (u = 1). The cubic keeps them apart
        // longer: at u = 0.5, sep is 0.77.
        double sep = 0.42 * k + 0.40 * (1f - u * u * u);
        long id = p.m_19879_();
        Vec3 blue = c.m_82546_(right.m_82490_(sep)), red = c.m_82549_(right.m_82490_(sep));
        // Drawing is queued, and everything computed above is captured at this call.
        BlueFx.QUEUE.add(() -> {
            BlueFx.grade(f, 0.7f * g * BlueFx.sight(f.cam().m_82554_(c)), 0.12f, 0.05f, 0.25f);
            // Depth testing stays off so the balls draw over terrain. It must be turned back on at
            // the end of this block.
            RenderSystem.disableDepthTest();
            if (t < 35) {
                // Separate blue and red balls, linked by bolts, inside a growing shell.
                ball(f, blue, R, time, id, 0, 0x0A3CF0, 0x3CB4FF, 0xBFE8FF);
                // id + 1 gives the red ball's rings their own seed, apart from the blue ball's.
                ball(f, red, R, time, id + 1, 1, 0xE01020, 0xFF4048, 0xFFB4B4);
                bolts(f, blue, red, R, time, id, g);
                BlueFx.shell(f, c, R * (0.5 + 1.3 * u), 0xFF30E0, u, 1.3, GojoFx.FINE);
            } else {
                // v runs from 0 to 1 over ticks 35 to 45, growing the merged ball from 0.26k to
                // 0.36k.
                float v = Mth.m_14036_((t - 35) / 10f, 0f, 1f);
                ball(f, c, (0.26 + 0.10 * v) * k, time, id, 2, 0x7A18FF, 0xE050FF, 0xF0D8FF);
                if (t < 40) {
                    // w runs from 0 to 1 over ticks 35 to 40. The flash shell grows from 0.6k to
                    // 2.2k while fading out.
                    float w = (t - 35) / 5f;
                    BlueFx.shell(f, c, k * (0.6 + 1.6 * w), 0xFFFFFF, 1f - w, 1.2, GojoFx.FINE);
                }
            }
            RenderSystem.enableDepthTest();
        });
    }

    /** Released purple orb: grows in, eases toward {@code radius}, and fades out from
     *  age 62. */
    static void orb(GojoFx.Frame f, Vec3 c, float age, double time, int id, double radius) {
        float grow = Mth.m_14036_(age / 6f, 0f, 1f);
        // fade holds at 1 until age 62 and reaches 0 at age 70.
        float fade = age < 62 ? 1f : Math.max(0f, 1f - (age - 62f) / 8f);
        double dist = f.cam().m_82554_(c);
        // Eases from the base size to the given radius, shrinking as it fades.
        double R = (0.55 + (radius - 0.55) * BlueFx.smooth(age / 14f)) * (0.3 + 0.7 * fade);
        if (R < 0.02) return;
        float world = BlueFx.sight(dist) * grow * fade;
        BlueFx.QUEUE.add(() -> {
            BlueFx.grade(f, 0.5f * world, 0.30f, 0.08f, 0.42f);
            RenderSystem.disableDepthTest();
            // Dark halo.
            BlueFx.shell(BlueFx.alpha, f, c, R * 2.5, 0x0A0418, 0.75f * fade, 1.4, GojoFx.FINE);
            // Outer sheath.
            BlueFx.shell(f, c, R * 1.9, 0x7A18FF, 0.8f * fade, 1.5, GojoFx.FINE);
            // Depth is back on before the core ball, so only the halo and sheath draw through
            // terrain.
            RenderSystem.enableDepthTest();
            ball(f, c, R, time, id, 2, 0x7A18FF, 0xE050FF, 0xF0D8FF);
            // Opening flash.
            if (age < 4) { float w = age / 4f;
                BlueFx.shell(f, c, R * (1f + 1.5 * w), 0xFFFFFF, 1f - w, 1.2, GojoFx.FINE); }
            // Closing flash while the orb fades.
            if (age >= 62) { float w = (age - 62f) / 8f;
                BlueFx.shell(f, c, R * (1f + 2f * w) + 1.0, 0xFFFFFF, 1f - w, 1.2, GojoFx.FINE); }
        });
    }

    /** One ball: glow shell, back rings, inner shell, sphere, front rings. */
    private static void ball(GojoFx.Frame f, Vec3 c, double R, double time, long id, int mode,
                             int glow, int inner, int ring) {
        // At t = 0, g is 0 so R is 0, and nothing is drawn.
        if (R < 0.005) return;
        BlueFx.shell(f, c, R * 2.1, glow, 0.7f, 1.5, GojoFx.FINE);
        BlueFx.rings(f, c, R, time, id, true, ring);
        BlueFx.shell(f, c, R * 1.3, inner, 0.75f, 1.1, GojoFx.FINE);
        BlueFx.sphere(f, c, R, time, mode);
        BlueFx.rings(f, c, R, time, id, false, ring);
    }

    /** Jagged bolts between the two balls, re-rolled 12 times a second. */
    private static void bolts(GojoFx.Frame f, Vec3 a, Vec3 b, double R, double time, long seed, float g) {
        Vec3 d = b.m_82546_(a);
        // Nothing is drawn when the balls coincide, since the direction between them cannot be
        // normalised.
        if (d.m_82556_() < 1e-6 || R < 0.01) return;
        Vec3[] bs = GojoFx.basis(d);
        int n = 11;
        // Endpoints sit just inside each ball's surface.
        int step = (int) (time * 12);
        BufferBuilder bb = BlueFx.begin(BlueFx.add, BlueFx.GLOW);
        for (int k = 0; k < 2; k++) { // two bolts
            // Each bolt gets its own hash base within the same step.
            int h = step * 31 + k * 97;
            // Random side offset shared by both endpoints.
            Vec3 side = bs[0].m_82490_(Math.cos(BlueFx.hash(seed, h) * 6.28))
                    .m_82549_(bs[1].m_82490_(Math.sin(BlueFx.hash(seed, h) * 6.28)));
            Vec3 from = a.m_82549_(d.m_82541_().m_82490_(R * 0.8)).m_82549_(side.m_82490_(R * 0.5));
            Vec3 to = b.m_82546_(d.m_82541_().m_82490_(R * 0.8)).m_82549_(side.m_82490_(R * 0.5));
            Vec3[] p = new Vec3[n];
            double[] thin = new double[n], wide = new double[n];
            float[] al = new float[n], soft = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                double s = i / (double) (n - 1);
                double env = Math.sin(Math.PI * s); // 0 at the two endpoints
                p[i] = from.m_82549_(to.m_82546_(from).m_82490_(s))
                        .m_82549_(side.m_82490_(R * env * (0.15 + 0.5 * BlueFx.hash(seed, h + 1))))
                        .m_82549_(bs[0].m_82490_((BlueFx.hash(seed, h + i * 3) - 0.5) * R * 0.7 * env))
                        .m_82549_(bs[1].m_82490_((BlueFx.hash(seed, h + i * 5) - 0.5) * R * 0.7 * env));
                thin[i] = R * 0.035; // fine core arc
                wide[i] = R * 0.14; // soft outer glow
                al[i] = g;
                soft[i] = 0.4f * g;
                col[i] = 0xFF70F0;
            }
            // The wide glow goes first so the thin core draws on top of it.
            BlueFx.tube(bb, f, p, wide, col, soft, 6, 1.5);
            BlueFx.tube(bb, f, p, thin, col, al, 6, 0.0);
        }
        BlueFx.end(bb);
    }
}
