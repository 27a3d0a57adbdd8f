/*
 * Draws each visible slash of a Dismantle cast as camera-relative ribbon quads into the buffer,
 * emitting only the elements whose DismantleMath pass equals the requested pass, so one cast
 * yields different geometry in each pass call. emit works out per-slash age, opacity, a
 * roll-rotated blade axis and a centre point, then hands them to slit (tapered seam and core),
 * glow (wide soft halo) or the inline rip diamond. The cast basis is read as three triples: 0–2 is
 * the travel direction, while 3–5 and 6–8 act as the right and up axes that offsets and roll are
 * built from.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.joml.Matrix4f;

/** Low-poly, texture-free Dismantle slit renderer. */
final class DismantleRenderer {
    private DismantleRenderer() {}

    /**
     * Age is measured from cast.startTick in frame time, and each slash is shifted by its own
     * start tick, so slashes with later starts stay hidden while their local age gives zero
     * opacity.
     */
    static void emit(BufferBuilder buffer, SukunaMath.Pass pass, SukunaClient.Cast cast, SukunaClient.Frame frame) {
        double age = frame.now() - cast.startTick;
        double[] basis = cast.basis;
        Matrix4f matrix = frame.matrix();
        for (int slash = 0; slash < DismantleMath.slashCount(cast.seed); slash++) {
            double local = age - DismantleMath.slashStart(slash);
            double opacity = DismantleMath.opacity(local);
            if (opacity <= 0.0) continue;
            double roll = DismantleMath.roll(cast.seed, slash);
            // The blade axis is the right axis rotated toward the up axis by roll: roll 0 gives a
            // blade along basis[3..5], and roll π/2 gives one along basis[6..8].
            double lx = basis[3] * Math.cos(roll) + basis[6] * Math.sin(roll);
            double ly = basis[4] * Math.cos(roll) + basis[7] * Math.sin(roll);
            double lz = basis[5] * Math.cos(roll) + basis[8] * Math.sin(roll);
            double right = DismantleMath.offsetRight(cast.seed, slash), up = DismantleMath.offsetUp(cast.seed, slash);
            // Subtracting the frame's camera coordinates makes every vertex position relative to
            // the camera.
            double baseX = cast.x + basis[3] * right + basis[6] * up - frame.cameraX();
            // Only the Y component is lowered by BELOW_EYES; the right/up spread is added along
            // the basis axes.
            double baseY = cast.y - DismantleMath.BELOW_EYES + basis[4] * right + basis[7] * up - frame.cameraY();
            double baseZ = cast.z + basis[5] * right + basis[8] * up - frame.cameraZ();
            // The centre starts SPAWN_DISTANCE ahead and moves SPEED per tick, so at local age 2
            // it is 1.5 + 6·2 = 13.5 blocks along the travel direction.
            double travel = DismantleMath.SPAWN_DISTANCE + DismantleMath.travel(local);
            double cx = baseX + basis[0] * travel, cy = baseY + basis[1] * travel, cz = baseZ + basis[2] * travel;

            if (DismantleMath.pass(DismantleMath.Element.GHOST) == pass) {
                for (int ghost = 0; ghost < DismantleMath.GHOSTS; ghost++) {
                    // Ghosts trail behind at 1.4, 2.8 and 4.2 blocks, and the loop stops at the
                    // first ghost the slash has not yet travelled past. At local age 0.3 travel is
                    // 1.8, so only ghost 0 is drawn, at alpha 0.45 × opacity.
                    double back = DismantleMath.GHOST_STEP * (ghost + 1);
                    if (DismantleMath.travel(local) < back) break;
                    slit(buffer, matrix, frame, cx - basis[0] * back, cy - basis[1] * back, cz - basis[2] * back,
                            lx, ly, lz, DismantleMath.CORE_COLOR, DismantleMath.ghostAlpha(ghost) * opacity, false, cast.scale);
                }
            }
            // Seam and core use the same slit geometry; the core flag selects the narrower width,
            // and because the core is in a different pass from the seam it is layered separately
            // over the white rim.
            if (DismantleMath.pass(DismantleMath.Element.SEAM) == pass) slit(buffer, matrix, frame, cx, cy, cz, lx, ly, lz,
                    DismantleMath.SEAM_COLOR, opacity, false, cast.scale);
            if (DismantleMath.pass(DismantleMath.Element.CORE) == pass) slit(buffer, matrix, frame, cx, cy, cz, lx, ly, lz,
                    DismantleMath.CORE_COLOR, opacity, true, cast.scale);
            if (DismantleMath.pass(DismantleMath.Element.GLOW) == pass) glow(buffer, matrix, cx, cy, cz, lx, ly, lz,
                    DismantleMath.GLOW_ALPHA * opacity, cast.scale);

            // The rip stays at the spawn point instead of travelling, and fades linearly: at local
            // age 1 it is 0.5, and from age 2 on it is 0.
            double rip = DismantleMath.ripOpacity(local);
            if (rip > 0.0 && DismantleMath.pass(DismantleMath.Element.RIP) == pass) {
                double sx = baseX + basis[0] * DismantleMath.SPAWN_DISTANCE;
                double sy = baseY + basis[1] * DismantleMath.SPAWN_DISTANCE;
                double sz = baseZ + basis[2] * DismantleMath.SPAWN_DISTANCE;
                // Half of RIP_LENGTH, so the rip spans 5 blocks at scale 1.
                double half = DismantleMath.RIP_LENGTH * 0.5 * cast.scale;
                // The rip is only ever as wide as the 2-pixel minimum at the spawn point, so its
                // on-screen thickness stays near constant with distance.
                double width = frame.minHalf(sx, sy, sz, DismantleMath.MIN_CORE_PIXELS);
                // The two ribbons meet at the spawn point at full width and alpha and taper to
                // zero width and zero alpha at each end, forming a thin diamond.
                SukunaDraw.ribbon(buffer, matrix, sx - lx * half, sy - ly * half, sz - lz * half, sx, sy, sz,
                        0, width, DismantleMath.RIP_COLOR, DismantleMath.RIP_COLOR, 0, rip);
                SukunaDraw.ribbon(buffer, matrix, sx, sy, sz, sx + lx * half, sy + ly * half, sz + lz * half,
                        width, 0, DismantleMath.RIP_COLOR, DismantleMath.RIP_COLOR, rip, 0);
            }
        }
    }

    /**
     * Splits the blade into SEGMENTS ribbons over u from 0 to 1. The previous end point and width
     * are carried forward, so neighbouring ribbons share edges; width0 starts at 0 because the tip
     * at u = 0 has zero profile. With 20 segments u steps by 0.05.
     */
    private static void slit(BufferBuilder buffer, Matrix4f matrix, SukunaClient.Frame frame,
            double cx, double cy, double cz, double lx, double ly, double lz, int color, double alpha,
            boolean core, double scale) {
        double length = DismantleMath.LENGTH * scale;
        double x0 = cx - lx * length * 0.5;
        double y0 = cy - ly * length * 0.5, z0 = cz - lz * length * 0.5;
        double width0 = 0.0;
        for (int segment = 1; segment <= DismantleMath.SEGMENTS; segment++) {
            double u = (double) segment / DismantleMath.SEGMENTS;
            double x = cx + lx * (u - 0.5) * length;
            double y = cy + ly * (u - 0.5) * length;
            double z = cz + lz * (u - 0.5) * length;
            double width1 = width(frame, u, x, y, z, core, scale);
            SukunaDraw.ribbon(buffer, matrix, x0, y0, z0, x, y, z, width0, width1, color, color, alpha, alpha);
            x0 = x; y0 = y; z0 = z; width0 = width1;
        }
    }

    /**
     * Returns 0 where the profile is 0, which covers both tips. Otherwise the core is the larger
     * of its geometric half-width and a 2-pixel minimum, and the seam is at least core plus one
     * more pixel, so a seam rim still shows around the core at a distance. At u = 0.5 and scale 1
     * the geometric widths are 0.18 for the seam and 0.1116 for the core.
     */
    private static double width(SukunaClient.Frame frame, double u, double x, double y, double z, boolean core, double scale) {
        if (DismantleMath.profile(u) <= 0) return 0;
        double coreHalf = Math.max(DismantleMath.coreHalfWidth(u) * scale, frame.minHalf(x, y, z, DismantleMath.MIN_CORE_PIXELS));
        if (core) return coreHalf;
        return Math.max(DismantleMath.halfWidth(u) * scale, coreHalf + frame.minHalf(x, y, z, DismantleMath.MIN_SEAM_PIXELS));
    }

    /**
     * Uses a coarser 8-segment split with 2.5 times the blade half-width and no pixel minimum, so
     * the halo is zero at both tips and can become sub-pixel far away.
     */
    private static void glow(BufferBuilder buffer, Matrix4f matrix, double cx, double cy, double cz,
            double lx, double ly, double lz, double alpha, double scale) {
        int segments = 8;
        double length = DismantleMath.LENGTH * scale;
        for (int segment = 0; segment < segments; segment++) {
            double u0 = (double) segment / segments, u1 = (double) (segment + 1) / segments;
            SukunaDraw.softRibbon(buffer, matrix,
                    cx + lx * (u0 - 0.5) * length, cy + ly * (u0 - 0.5) * length,
                    cz + lz * (u0 - 0.5) * length,
                    cx + lx * (u1 - 0.5) * length, cy + ly * (u1 - 0.5) * length,
                    cz + lz * (u1 - 0.5) * length,
                    DismantleMath.halfWidth(u0) * 2.5 * scale, DismantleMath.halfWidth(u1) * 2.5 * scale,
                    DismantleMath.GLOW_COLOR, alpha, alpha);
        }
    }
}
