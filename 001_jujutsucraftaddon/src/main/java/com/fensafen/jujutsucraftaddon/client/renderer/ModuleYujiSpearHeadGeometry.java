/*
 * Builds the vertex data for a blood spear head: a faceted, flattened cone with its tip at the
 * given point, pointing along the given direction. It can add raised scales and strips, branching
 * splatter trails behind the head, and falling drops. buildAnimated fills a local frame (right, up
 * and forward vectors plus an origin) and a breath factor in fields. Every helper then emits
 * vertices through point, which maps local coordinates into world space and appends them to the
 * shared vertices array. Each call starts writing from index zero, so earlier results are
 * overwritten, and the method returns the number of quads written.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;

public final class ModuleYujiSpearHeadGeometry {
    /**
     * Each vertex takes seven doubles: world x, y, z, then red, green and blue from 0 to 1, then
     * alpha.
     */
    public static final int STRIDE = 7;
    /**
     * The worst case at lod 0 is 20 head quads, 28 splatter quads and 6 drops of 2 quads each,
     * which adds up to exactly 60.
     */
    public static final int MAX_QUADS = 60;
    public final double[] vertices = new double[MAX_QUADS * 4 * STRIDE];

    private int size;
    private double length;
    private double width;
    private double alpha;
    private double dx;
    private double dy;
    private double dz;
    private double sx;
    private double sy;
    private double sz;
    private double ux;
    private double uy;
    private double uz;
    private double ox;
    private double oy;
    private double oz;
    /**
     * Multiplies the right and up offsets in point. It is only set away from 1 while the head
     * itself is being built.
     */
    private double breath = 1;

    /**
     * Predicts the quad count without building anything, and leaves out the drops. At lod 0 the
     * head is 8 facets, 9 scale quads and 3 strips, which makes 20. At lod 1 it is 6 facets and 2
     * scales, which makes 8. Lod 2 keeps only the 6 facets.
     */
    public static int quads(int lod, int count, double reach) {
        int base = lod == 0 ? 8 * 2 + 4 : lod == 1 ? 4 * 2 : 6;
        if (lod >= 2 || reach <= 0) return base;
        int max = lod == 0 ? 7 : 3;
        count = Math.max(0, Math.min(max, count));
        // Each splash is two crossed quads. At lod 0 a splatter can use up to 4 splashes, with the
        // whole capped at 14 splashes (28 quads). At lod 1 each splatter uses exactly 2 splashes.
        return base + (lod == 0 ? Math.min(7 * 4, count * 8) : count * 4);
    }

    public int build(int lod, int seed, int cast, double time, double length, double width, int count, double reach,
                     double thick, double gloss, double alpha, double x, double y, double z,
                     double dx, double dy, double dz, double vx, double vy, double vz) {
        // Same as buildAnimated with sway, drops and drop count all set to zero.
        return buildAnimated(lod, seed, cast, time, length, width, count, reach, thick, gloss, alpha,
                x, y, z, dx, dy, dz, vx, vy, vz, 0, 0, 0);
    }

    public int buildAnimated(int lod, int seed, int cast, double time, double length, double width, int count, double reach,
                    double thick, double gloss, double alpha, double x, double y, double z,
                    double dx, double dy, double dz, double vx, double vy, double vz,
                    double sway, double drops, int dropCount) {
        this.size = 0;
        this.alpha = alpha;
        this.length = length;
        this.width = width;
        this.ox = x;
        this.oy = y;
        this.oz = z;
        breath = lod < 2 ? breath(seed, cast, time, sway) : 1;

        double mag = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length or non-finite direction falls back to pointing along +z.
        if (!Double.isFinite(mag) || mag < 1.0E-9) { dx = 0; dy = 0; dz = 1; mag = 1; }
        this.dx = dx / mag;
        this.dy = dy / mag;
        this.dz = dz / mag;
        mag = Math.hypot(this.dx, this.dz);
        // The right vector is horizontal and perpendicular to the direction. A nearly vertical
        // direction has no horizontal part, so it uses +x instead.
        if (mag < 1.0E-8) { sx = 1; sy = 0; sz = 0; } else { sx = this.dz / mag; sy = 0; sz = -this.dx / mag; }
        // up is the direction crossed with right. For a direction of (0,0,1) this gives right
        // (1,0,0) and up (0,1,0).
        ux = this.dy * sz - this.dz * sy;
        uy = this.dz * sx - this.dx * sz;
        uz = this.dx * sy - this.dy * sx;

        int sides = lod == 0 ? 8 : 6;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides;
            double a1 = Math.PI * 2 * (i + 1) / sides;
            int edge = Math.sin((a0 + a1) * 0.5) > 0.25 ? 0xa31424 : Math.sin((a0 + a1) * 0.5) < -0.25 ? 0x2b0008 : 0x5a0a12;
            // Each facet is a kite from the shoulder ring at a0, to the tip at the origin, to the
            // ring at a1, to the back end one length behind the tip. Facets are colored in three
            // bands by the sine of their middle angle.
            ring(a0, i, edge); point(0, 0, 0, edge, 1);
            ring(a1, (i + 1) % sides, edge); point(0, 0, -1, edge, 1);
        }
        if (lod <= 1) { scale(0, lod); scale(1, lod); }
        if (lod == 0) {
            scale(2, lod);
            strip(0.72, 0.025, 0.06, 0.91, 0x2b0008, 1);
            strip(2.38, 0.025, 0.08, 0.86, 0x2b0008, 1);
            double comboY = vx * sx + vy * sy + vz * sz;
            double comboZ = vx * ux + vy * uy + vz * uz;
            // The viewer vector, projected into the right/up plane, sets where the glossy strip
            // sits. The angle is clamped to between 0.35 rad and pi minus 0.35. polish runs from
            // 0.4 to 1, growing as more of that projection points up, and it scales every color
            // channel.
            double lip = Math.max(0.35, Math.min(2.791592653589793, Math.atan2(Math.max(0, comboZ), comboY)));
            double polish = 0.4 + 0.6 * Math.max(0, comboZ) / Math.max(1.0E-9, Math.hypot(comboY, comboZ));
            int mirror = ((int) (0xF0 * polish) << 16) | ((int) (0x6A * polish) << 8) | (int) (0x72 * polish);
            strip(lip, 0.025, 0.13, 0.67, mirror, Math.max(0, Math.min(1, gloss)) * 0.8);
        }
        // Reset so that splatters and drops are not scaled by breath.
        breath = 1;

        if (lod < 2 && reach > 0) {
            int drawn = Math.max(0, Math.min(lod == 0 ? 7 : 3, count));
            // The budget counts splashes. Two are kept in reserve for each splatter still to come,
            // so the total stays within 14 at lod 0. For example, with 3 splatters the first one
            // leaves at least 4 in reserve.
            int budget = lod == 0 ? 7 * 2 : 3 * 2;
            for (int s = 0; s < drawn; s++) {
                int id = cast * 131 + s * 17;
                // Successive splatters are spaced around the head by about the golden angle, plus
                // random jitter.
                double shot = s * 2.399963 + ModuleYujiVisualMath.random(seed, id) * 0.8;
                double trail = reach * (0.67 + 0.66 * ModuleYujiVisualMath.random(seed, id + 1));
                double turn = Math.toRadians(20 + 25 * ModuleYujiVisualMath.random(seed, id + 2));
                double wet = 0.68 + 0.32 * Math.sin(time * 2 * Math.PI / (1.2 + 1.2 * ModuleYujiVisualMath.random(seed, id + 3)) + shot);
                // At lod 0 a third link is drawn only if at least 4 splashes are left after the
                // reserve. Otherwise every splatter gets 2.
                int links = lod == 0 && budget - (drawn - s - 1) * 2 >= 4 ? 3 : 2;
                double lx = Math.cos(shot) * 0.78, ly = Math.sin(shot) * 0.78, lz = -0.72 - 0.06 * (s % 3);
                double near = 0.175 * thick, far = 0.05 * thick;
                double slope = Math.toRadians(12 + 8 * ModuleYujiVisualMath.random(seed, id + 4));
                double sprF = wave(seed, id, time), sprD = Math.toRadians(12.5 * 1.0) * sway * sprF;
                trail *= 1 + 0.15 * sway * Math.sin(sway(seed, id, time) + 0.8);
                double lockX = lx, lockY = ly, lockZ = lz;
                for (int p = 1; p <= links; p++) {
                    double u = p / (double) links;
                    double a = slope + (p % 2 == 0 ? turn : 0);
                    if (sway != 0) a = Math.max(Math.toRadians(2), Math.min(Math.toRadians(78), a + sprD));
                    // point scales sideways offsets by width and forward offsets by length.
                    // Multiplying the sideways step by length/width makes both come out as m times
                    // length in world units, so the angle a holds in world space.
                    double m = trail / links, nx = lx + Math.cos(shot) * Math.sin(a) * m * length / width;
                    double ny = ly + Math.sin(shot) * Math.sin(a) * m * length / width, nz = lz - Math.cos(a) * m;
                    splash(lx, ly, lz, nx, ny, nz, near + (far - near) * (p - 1) / links, near + (far - near) * u, wet);
                    // The end of the first link is kept as the root of the side branch.
                    if (p == 1) { lockX = nx; lockY = ny; lockZ = nz; }
                    lx = nx; ly = ny; lz = nz; budget--;
                }
                // The branch is drawn only when the budget is above the reserve. It leaves at shot
                // minus 0.65 rad and is 0.32 of the trail long.
                if (lod == 0 && budget > (drawn - s - 1) * 2) {
                    double m = trail * 0.32, a = slope + turn;
                    if (sway != 0) { a = Math.max(Math.toRadians(2), Math.min(Math.toRadians(78), a - sprD)); }
                    splash(lockX, lockY, lockZ, lockX + Math.cos(shot - 0.65) * Math.sin(a) * m * length / width, lockY + Math.sin(shot - 0.65) * Math.sin(a) * m * length / width, lockZ - Math.cos(a) * m, near * 0.65, far, wet);
                    budget--;
                }
            }
        }
        // Drops are capped at 6 at lod 0 and at 2 at lod 1, and each drop is one splash of 2
        // quads.
        if (lod < 2 && drops > 0 && dropCount > 0) drawDrops(seed, cast, time, sway, drops, Math.min(lod == 0 ? 6 : 2, dropCount));
        // Four vertices of STRIDE values each make one quad.
        return size / (4 * STRIDE);
    }

    private static double sway(int seed, int cast, double time) {
        // The phase has a period of 6 to 10 time units and a random start offset, both fixed per
        // seed and id.
        return time * 2 * Math.PI / (6.0 + 4.0 * ModuleYujiVisualMath.random(seed, cast + 5)) + Math.PI * 2 * ModuleYujiVisualMath.random(seed, cast + 6);
    }

    private static double wave(int seed, int cast, double time) { return Math.sin(sway(seed, cast, time)); }

    private static double breath(int seed, int cast, double time, double sway) {
        // The amplitude is 0.015 times sway, capped at 0.02. With sway 1 the width pulses by
        // ±1.5%.
        return 1 + Math.min(0.02, 0.015 * sway) * wave(seed, cast * 131, time);
    }

    private void drawDrops(int seed, int cast, double time, double sway, double amount, int max) {
        int id0 = cast * 131 + 91;
        double gap = 3 + 2 * ModuleYujiVisualMath.random(seed, id0);
        double start = gap * ModuleYujiVisualMath.random(seed, id0 + 1);
        // Strikes happen every gap time units, from 3 to 5, starting at start. The loop walks back
        // from the newest strike over at most 4 strikes, and stops once max drops have been
        // emitted.
        int newest = (int) Math.floor((time - start) / gap), emitted = 0;
        for (int strike = newest; strike >= 0 && strike > newest - 4 && emitted < max; strike--) {
            double age = time - (start + strike * gap);
            for (int lane = 0; lane < 2 && emitted < max; lane++) {
                int id = cast * 131 + strike * 73 + lane * 29 + 101;
                // Lane 0 fires with probability min(1, amount) and lane 1 with amount minus 1. For
                // example, amount 1.5 always fires lane 0 and fires lane 1 half the time.
                if (ModuleYujiVisualMath.random(seed, id) >= Math.min(1, amount - lane)) continue;
                double life = 6 + 4 * ModuleYujiVisualMath.random(seed, id + 1);
                if (age < 0 || age >= life) continue;
                double mix = 1 - age / life;
                double point = Math.PI * 2 * ModuleYujiVisualMath.random(seed, id + 2);
                // The ring radius uses the breath from the moment the drop was spawned, so the
                // drop starts on the surface as it was then.
                double m = 0.82 * breath(seed, cast, time - age, sway);
                double x = Math.cos(point) * m, y = Math.sin(point) * 0.8 * m, z = -0.76 - (0.3 + 0.2 * ModuleYujiVisualMath.random(seed, id + 3)) * age;
                double drop = (0.08 + 0.06 * ModuleYujiVisualMath.random(seed, id + 4)) * mix;
                double base = oy;
                // Lowering the shared origin gives a fall that grows with the square of age. For
                // example, length 0.9 at age 2 falls 0.0324. The origin has to be restored,
                // because point reads oy for every later vertex.
                oy -= 0.009 * length * age * age;
                // The widths are multiplied by length/width to undo the width scaling applied in
                // point.
                splash(x, y, z, x, y, z - drop, 0.003 * length / width * mix, 0.018 * length / width * mix, 0.8 * mix);
                oy = base;
                emitted++;
            }
        }
    }

    /**
     * A shoulder vertex sits at radius 0.82, squashed to 0.8 vertically, at a depth of 0.72 to
     * 0.79 behind the tip that varies with i%3.
     */
    private void ring(double a, int i, int edge) { point(Math.cos(a) * 0.82, Math.sin(a) * 0.8 * 0.82, -(0.72 + 0.035 * (i % 3)), edge, 1); }

    private void scale(int c, int lod) {
        // Each scale layer c is rotated 12° further and sits 0.12 deeper. Its segments each span a
        // third of a turn.
        double start = Math.PI / 6 + Math.toRadians(12.0) * c, z = 0.66 + c * 0.12;
        int segs = lod == 0 ? 3 : 1;
        for (int s = 0; s < segs; s++) {
            double a0 = start + s * Math.PI * 2 / 3, a1 = a0 + Math.PI * 2 / 3;
            int color = s == 0 ? 0x510810 : 0x39050C;
            point(Math.cos(a0) * 1.02, Math.sin(a0) * 1.02, -z, color, 1); point(0, 0, -(z - 0.19), color, 1); point(Math.cos(a1) * 1.02, Math.sin(a1) * 1.02, -z, color, 1); point(0, 0, -(z + 0.1), 0x2b0008, 1);
        }
    }

    /**
     * Lays a thin quad on the surface of the 8-sided head. front and tip are depths given as
     * fractions of the length, and center±half are the angles of its edges. It assumes eight
     * facets, so it is only used at lod 0.
     */
    private void strip(double center, double half, double front, double tip, int color, double alpha) {
        for (int c = 0; c < 4; c++) {
            double z = c == 0 || c == 3 ? front : tip, a = center + (c < 2 ? -half : half);
            double step = Math.PI * 2 / 8, mid = (Math.floor(a / step) + 0.5) * step;
            int lower = (int) Math.floor(a / step); double mid1 = Math.sin((lower + 1) * step - a), mid2 = Math.sin(a - lower * step);
            // The shoulder depth at angle a is blended between the two neighbouring ring vertices,
            // in the same i%3 pattern that ring uses.
            double blend = mid2 / (mid1 + mid2), shoulder = 0.72 + 0.035 * ((lower % 3) * (1 - blend) + ((lower + 1) % 3) * blend);
            double profile = z < shoulder ? z / shoulder : (1 - z) / (1 - shoulder);
            // cos(step/2)/cos(a-mid) is the distance out to the flat facet at angle a. The profile
            // tapers that distance to zero at the tip and at the back, and the 0.009 lifts the
            // strip just outside the facet.
            double r = Math.cos(step / 2) / Math.cos(a - mid) * profile * 0.82 + 0.009;
            point(Math.cos(a) * r, Math.sin(a) * r * 0.8, -z, color, alpha);
        }
    }

    /**
     * Emits two crossed quads along the segment from a to b, with half-width af at a and bf at b,
     * so the streak shows from any side. The segment is measured in world proportions (width
     * sideways, length forward).
     */
    private void splash(double ax, double ay, double az, double bx, double by, double bz, double af, double bf, double fade) {
        double px = (bx - ax) * width, py = (by - ay) * width, pz = (bz - az) * length, mag = Math.sqrt(px * px + py * py + pz * pz);
        px /= mag; py /= mag; pz /= mag; mag = Math.hypot(px, py); double wx = mag < 1.0E-9 ? 1 : -py / mag, wy = mag < 1.0E-9 ? 0 : px / mag;
        for (int s = 0; s < 2; s++) {
            // The first offset lies in the right/up plane. The second is the cross product of the
            // segment with the first. Its forward part is multiplied by width/length so that,
            // after point scales it, it is as wide as the sideways parts.
            double ox = s == 0 ? wx : -pz * wy, oy = s == 0 ? wy : pz * wx, oz = s == 0 ? 0 : (px * wy - py * wx) * width / length;
            point(ax - ox * af, ay - oy * af, az - oz * af, 0x2b0008, fade);
            point(bx - ox * bf, by - oy * bf, bz - oz * bf, 0x2b0008, fade);
            point(bx + ox * bf, by + oy * bf, bz + oz * bf, 0x5a0a12, fade);
            point(ax + ox * af, ay + oy * af, az + oz * af, 0x5a0a12, fade);
        }
    }

    /**
     * Converts local right/up/forward, given in units of width and length, into world coordinates
     * using the frame and origin. Color channels are stored from 0 to 1, and alpha is the build
     * alpha times fade.
     */
    private void point(double right, double up, double forward, int color, double fade) {
        right *= width; up *= width; forward *= length;
        if (breath != 1) { right *= breath; up *= breath; }
        vertices[size++] = ox + sx * right + ux * up + dx * forward;
        vertices[size++] = oy + sy * right + uy * up + dy * forward;
        vertices[size++] = oz + sz * right + uz * up + dz * forward;
        vertices[size++] = ((color >> 16) & 255) / 255.0;
        vertices[size++] = ((color >> 8) & 255) / 255.0;
        vertices[size++] = (color & 255) / 255.0;
        vertices[size++] = alpha * fade;
    }
}
