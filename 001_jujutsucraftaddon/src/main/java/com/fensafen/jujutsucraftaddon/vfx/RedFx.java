/*
 * Draws the red orb, both while it charges in front of the caster and in flight. Neither entry
 * point draws at once. Each queues a draw call on BlueFx.QUEUE with the centre, radius and time it
 * has computed. Each draw stacks glow shells, rings and a core sphere with the depth test off.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class RedFx {
    private RedFx() {
    }

    static final double SPEED = 3;

    /**
     * A red ball growing in front of the caster over the first 15 ticks of the charge.
     */
    static void charge(GojoFx.Frame f, LivingEntity p, float pt, float t, double k) {
        float g0 = Mth.m_14036_(t / 15, 0, 1);
        // Eases out: t = 7.5 gives g0 = 0.5 and g = 0.75, so most of the growth comes early.
        float g = 1 - (1 - g0) * (1 - g0);             // ease-out growth
        Vec3 look = p.m_20252_(pt), side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        // Centre sits 1.3 ahead of the eyes along the look, 0.2 to the side and 0.16 lower.
        Vec3 c = p.m_20299_(pt).m_82549_(look.m_82490_(1.3)).m_82549_(side.m_82490_(0.2)).m_82520_(0, -0.16, 0);
        double time = t / 20.0, R = (0.07 + 0.15 * g) * k;
        long id = p.m_19879_();
        BlueFx.QUEUE.add(() -> draw(f, c, R, time, id, g));
    }

    /** The flying orb; after {@code boom} (when not negative) it shrinks away over 5 ticks. */
    static void orb(GojoFx.Frame f, Vec3 c, float age, float boom, int id, double k) {
        // Example: boom = 10 and age = 12.5 give factor 0.5. At age 15 the radius is 0 and the
        // check below stops drawing.
        double R = 1.6 * k * (boom < 0 ? 1 : Math.max(0f, 1 - (age - boom) / 5));
        if (R > 0.01) BlueFx.QUEUE.add(() -> draw(f, c, R, age / 20.0, id, 1));
    }

    private static void draw(GojoFx.Frame f, Vec3 c, double R, double time, long id, float glow) {
        // With depth off, draw order sets the layering: outer shell, back rings, inner shell,
        // sphere, front rings. Depth is turned on again for later drawing.
        RenderSystem.disableDepthTest();
        BlueFx.shell(f, c, R * 2.1, 0xE01020, 0.7f * glow, 1.5, GojoFx.FINE);
        BlueFx.rings(f, c, R, time, id, true, 0xFFB4B4);
        BlueFx.shell(f, c, R * 1.3, 0xFF4048, 0.75f, 1.1, GojoFx.FINE);
        BlueFx.sphere(f, c, R, time, true);
        BlueFx.rings(f, c, R, time, id, false, 0xFFB4B4);
        RenderSystem.enableDepthTest();
    }
}
