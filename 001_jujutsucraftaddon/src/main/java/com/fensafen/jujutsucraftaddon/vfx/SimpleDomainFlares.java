/*
 * Draws the ground effect of a domain: a textured square pool, then two scrolling wave rings
 * around centre c. Both grow and fade in together. draw derives the radius, alpha and phase from
 * age and passes them to pool and to ring twice. The second ring uses 0.62 of the phase and half
 * the alpha, so the two rings drift apart. lapTicks supplies the lap length that draw expects as
 * lap.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Die Radialschichten der einfachen Domäne: ein Bodenpool und zwei um den
 * Mittelpunkt kreisende Wellenringe.
 */
final class SimpleDomainFlares {
    private static final ResourceLocation FLOW = tex("flow"), POOL = tex("pool");
    private static final int SEGMENTS = 120, ROWS = 5;
    private static final double LAP_TICKS = 60, WAVE = 0.42, GROW_TICKS = 14, WHIRL_TICKS = 30, REF_RADIUS = 4;

    private SimpleDomainFlares() {
    }

    private static ResourceLocation tex(String n) {
        return new ResourceLocation("jujutsucraftaddon", "textures/vfx/sd/" + n + ".png");
    }

    /**
     * Ticks für EINE volle Runde; wächst mit der Wurzel des Radius.
     */
    static double lapTicks(double radius) {
        // Example: radius 16 gives 60*sqrt(4)=120 ticks. Any radius up to 4 stays at 60.
        return LAP_TICKS * Math.sqrt(Math.max(1.0, radius / REF_RADIUS));
    }

    /**
     * Zeichnet den Pool und zwei gegeneinander versetzte Wellenringe, die
     * beim Start einblenden und auf den vollen Radius wachsen.
     */
    static void draw(GojoFx.Frame f, Vec3 c, double radius, double age, int seed, double lap, float k) {
        // Fades in over the first 8 ticks, and k scales the result.
        float in = smooth(age / 8.0) * k;
        // Ease-out cubic over 14 ticks. At age 7 the value is 1-0.5^3=0.875.
        double grow = 1.0 - Math.pow(1.0 - Math.min(1.0, age / GROW_TICKS), 3);
        // As k falls to 0, the radius is widened by up to 12%.
        double r = radius * grow * (1.0 + 0.12 * (1.0f - k));
        pool(f, c, r, in * 0.30f);
        // The exp term adds up to 30 ticks of extra lead, most of it early, so the rings spin
        // faster at the start. seed%628/100 gives a fixed angular offset for each seed.
        double phase = ((age + 30.0 * (1.0 - Math.exp(-age / 7.0))) / lap) * Math.PI * 2 + seed % 628 / 100.0;
        // Height scales with radius. At radius 4 it is 0.42.
        double width = r * 0.22, height = WAVE * r / REF_RADIUS;
        // The inner ring sits mostly inside r, from 0.95 to 0.20 widths around it.
        ring(f, c, r - width * 0.95, r + width * 0.20, height, phase * 0.62, in * 0.50f);
        ring(f, c, r - width * 0.50, r + width * 0.50, height, phase, in);
    }

    private static float smooth(double x) {
        // Smoothstep 3t²-2t³ on x limited to [0,1]. Example: x=0.5 gives 0.5.
        float t = Mth.m_14036_((float) x, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static void pool(GojoFx.Frame f, Vec3 c, double radius, float a) {
        var b = BlueFx.begin(BlueFx.alpha, POOL);
        Matrix4f m = f.ps().m_85850_().m_252922_();
        Vec3 cam = f.cam();
        // A square of side 2(r+0.2), lifted 0.03 above c. All vertices are offset by the camera
        // position.
        double r = radius + 0.2;
        BlueFx.vert(b, m, c.f_82479_ - r - cam.f_82479_, c.f_82480_ + 0.03 - cam.f_82480_, c.f_82481_ - r - cam.f_82481_, 0, 0, 0xFFFFFF, a);
        BlueFx.vert(b, m, c.f_82479_ - r - cam.f_82479_, c.f_82480_ + 0.03 - cam.f_82480_, c.f_82481_ + r - cam.f_82481_, 0, 1, 0xFFFFFF, a);
        BlueFx.vert(b, m, c.f_82479_ + r - cam.f_82479_, c.f_82480_ + 0.03 - cam.f_82480_, c.f_82481_ + r - cam.f_82481_, 1, 1, 0xFFFFFF, a);
        BlueFx.vert(b, m, c.f_82479_ + r - cam.f_82479_, c.f_82480_ + 0.03 - cam.f_82480_, c.f_82481_ - r - cam.f_82481_, 1, 0, 0xFFFFFF, a);
        BlueFx.end(b);
    }

    // Wellenform mit scharfen Spitzen durch die dritte Potenz
    private static double wave(double x) {
        // sin(3x+...) gives three peaks per full turn. It is mapped to [0,1] and then cubed, which
        // sharpens the peaks: 0.5 becomes 0.125.
        double s = 0.5 + 0.5 * Math.sin(3.0 * x + 0.9 * Math.sin(2.0 * x));
        return s * s * s;
    }

    private static void ring(GojoFx.Frame f, Vec3 c, double r0, double r1, double height, double phase, float a) {
        var b = BlueFx.begin(BlueFx.alpha, FLOW);
        Matrix4f m = f.ps().m_85850_().m_252922_();
        Vec3 cam = f.cam();
        int col = 0xFFFFFF;
        // Textur mit der Phase verschieben
        double scroll = (phase * 1.35 / (Math.PI * 2)) % 1.0;
        for (int i = 0; i < SEGMENTS; i++) {
            for (int j = 0; j < ROWS; j++) {
                // One quad per segment and row. Segment i+1=120 reaches angle 2π, which closes the
                // loop.
                for (double[] s : new double[][]{{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}}) {
                    double an = s[0] / SEGMENTS * Math.PI * 2, v = s[1] / ROWS;
                    double w = wave(an - phase) * (0.72 + 0.28 * Math.sin(2.0 * an + phase * 1.7));
                    double bulge = Math.sin(Math.PI * v);
                    // v runs from r0 to an outer edge that the wave pushes out by up to 55% of the
                    // width. A negative radius is clamped to 0.
                    double r = Math.max(0.0, Mth.m_14139_(v, r0, r1 + (r1 - r0) * 0.55 * w));
                    BlueFx.vert(b, m, c.f_82479_ + Math.cos(an) * r - cam.f_82479_,
                            c.f_82480_ + 0.05 + height * w * bulge - cam.f_82480_,
                            c.f_82481_ + Math.sin(an) * r - cam.f_82481_,
                            (float) (s[0] / SEGMENTS - scroll), (float) v, col, a);
                }
            }
        }
        BlueFx.end(b);
    }
}
