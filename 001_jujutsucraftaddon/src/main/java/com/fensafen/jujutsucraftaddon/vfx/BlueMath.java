package com.fensafen.jujutsucraftaddon.vfx;

import java.util.function.IntToDoubleFunction;

/** Numeric model for the Blue orb effect. */
public final class BlueMath {

    private BlueMath() {}

    public static final double TICKS_PER_SECOND = 20.0;

    /** Orb centre distance in front of the caster. */
    public static final double PLACEMENT_DISTANCE = 3.0;

    /** Final outer radius in blocks. */
    public static final double RADIUS = 0.8;

    /** Continuous ease-back formation duration in ticks. */
    public static final int FORM_TICKS = 14;

    /** Continuous collapse duration in ticks. */
    public static final int COLLAPSE_TICKS = 6;

    /** Pulse amplitude after formation, +/-5 percent around normal scale. */
    public static final double PULSE_AMPLITUDE = 0.05;

    /** Pulse frequency in Hz. */
    public static final double PULSE_HZ = 1.6;

    private static final double EASE_BACK = 1.70158;

    public static final double HALO_SCALE = 5.0;
    public static final double BLOOM_SCALE = 1.7;

    /** Core opaque radius as a fraction of R. */
    public static final double CORE_OPAQUE_RADIUS = 0.14;

    /** Scales of the additive bloom layers around the opaque core. */
    public static final double[] CORE_BLOOM_SCALES = {0.3, 0.6, 1.1};

    /**
     * The qualified names are needed because these constants are declared further down. As
     * compile-time constants they already hold 16 and 24 here, which gives 720 triangles (6480
     * doubles).
     */
    public static final double[] SPHERE_TRIANGLES = buildSphere(BlueMath.SPHERE_STACKS, BlueMath.SPHERE_SLICES);

    /** Length and half width of the bright cross streak through the core. */
    public static final double CORE_CROSS_LENGTH = 1.25;
    public static final double CORE_CROSS_HALF_WIDTH = 0.02;

    /** White-blue Fresnel membrane at the globe radius. */
    public static final double SHELL_SCALE = 1.0;

    /** Outer aura around the shell, with a steeper Fresnel falloff. */
    public static final double AURA_SCALE = 1.8;

    /** UV sphere subdivision for the Fresnel layers. */
    public static final int SPHERE_STACKS = 16;
    public static final int SPHERE_SLICES = 24;

    /** Electric filaments: thin threads, not broad ribbons. */
    public static final int FILAMENT_COUNT = 150;

    /** Source arms; each filament is scattered by up to {@link #MAX_ARM_SCATTER} radians from its arm. */
    public static final int FILAMENT_ARMS = 5;
    public static final double MAX_ARM_SCATTER = 0.175;

    /** Long electrical threads measured from 3.0R toward 0.15R. */
    public static final int FILAMENT_SEGMENTS = 12;
    public static final double FILAMENT_OUTER = 3.0;
    public static final double FILAMENT_INNER = 0.15;
    public static final double FILAMENT_HALF_WIDTH = 0.035;

    /** Maximum filament tilt from the equator plane, in degrees. */
    public static final double FILAMENT_MAX_TILT_DEGREES = 75.0;

    /**
     * Inward motion accelerates sharply. The angular speed is therefore
     * omega = k / radius, with the same factor k used by the curved-path turn.
     */
    public static final double FILAMENT_OMEGA_FACTOR = 2.6;
    public static final double FILAMENT_OMEGA_MAX = 26.0;
    public static final double[] FILAMENT_LAYER_SPEEDS = {0.85, -0.55};

    public static final double[][] FILAMENT_AXES = fibonacciSphere(FILAMENT_COUNT);

    /**
     * Few wide arcs with fixed dark voids between them - never full rings.
     * Radius 2.5R -> 1.0R over one turn, rotating at 0.6 rev/s.
     */
    public static final int BAND_COUNT = 7;
    public static final int BAND_SEGMENTS = 24;
    public static final double BAND_OUTER = 2.5;
    public static final double BAND_INNER = 1.0;
    public static final double BAND_TURN = 2.0 * Math.PI;
    public static final double BAND_REVOLUTIONS_PER_SECOND = 0.6;
    public static final double BAND_HALF_WIDTH = 0.06;

    /** Planes must spread over the sphere, not share one orientation by accident. */
    public static final double[][] BAND_NORMALS = firstDirections(fibonacciSphere(14), BAND_COUNT);
    /**
     * This must stay below BAND_NORMALS. Static fields initialise in text order, so an earlier
     * position would hand bases() a null array. The same rule holds for WISP_BASES and
     * SPARK_BASES.
     */
    private static final double[][][] BAND_BASES = bases(BAND_NORMALS);

    /** Wisp tendrils: few and sparse. */
    public static final int WISP_COUNT = 40;
    public static final int WISP_SEGMENTS = 8;
    public static final int WISP_MIN_LIFETIME = 18;
    /** Particles live 18-26 ticks and are immediately reborn. */
    public static final int WISP_MAX_LIFETIME = 26;
    public static final double WISP_MIN_START = 3.0;
    public static final double WISP_MAX_START = 6.0;
    public static final double WISP_END_RADIUS = 0.55;
    /** Equiangular spiral pitch. */
    public static final double WISP_SPIRAL_B = 0.45;
    public static final double WISP_TRAIL = 0.28;

    public static final double[][] WISP_NORMALS = fibonacciSphere(WISP_COUNT);
    private static final double[][][] WISP_BASES = bases(WISP_NORMALS);

    /** Orbital sparks. */
    public static final int SPARK_COUNT = 200;
    public static final double SPARK_OUTER_HALF_SIZE = 0.05;
    public static final double SPARK_INNER_HALF_SIZE = 0.012;
    public static final double SPARK_START = 1.8;
    public static final double SPARK_END = 0.25;
    public static final double SPARK_SPIRAL_B = 0.35;
    public static final double[][] SPARK_NORMALS = fibonacciSphere(SPARK_COUNT);
    private static final double[][][] SPARK_BASES = bases(SPARK_NORMALS);

    /** Downward step search for the first solid floor below the orb. */
    public static final int FLOOR_SEARCH_BLOCKS = 3;

    /** Thin client-side visual glow on the floor (support effect, not terrain). */
    public static final double FLOOR_GLOW_RADIUS = 2.5;
    public static final double FLOOR_GLOW_ALPHA = 0.45;

    public static final int MAX_CLIENT_BLUES = 16;
    /** Maximum number of Blues rendered at once. */
    public static final int MAX_RENDERED_BLUES = 3;
    public static final double DETAIL_DISTANCE = 24.0;
    public static final double MAX_RENDER_DISTANCE = 64.0;
    public static final double MIN_WISP_HALF_PIXELS = 1.5;
    public static final double MIN_SPARK_HALF_PIXELS = 1.5;
    public static final double MIN_FILAMENT_HALF_PIXELS = 1.0;

    /**
     * Centre position from the eye and yaw (degrees): flat horizontal distance
     * only - pitch does not move the orb up or down.
     * Output: x, y, z (y equals the eye height).
     */
    public static double[] placement(double eyeX, double eyeY, double eyeZ, double yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        // Yaw 0 places the orb 3 blocks toward +Z, and yaw 90 places it toward -X.
        return new double[]{
                eyeX - Math.sin(yaw) * PLACEMENT_DISTANCE,
                eyeY,
                eyeZ + Math.cos(yaw) * PLACEMENT_DISTANCE
        };
    }

    /** Extra clearance kept between the orb and the floor. */
    public static final double MIN_GROUND_CLEARANCE = 0.4;

    /**
     * Lift the centre so the orb keeps its radius plus clearance above the
     * floor; a NaN floor leaves the centre unchanged.
     */
    public static double liftAboveFloor(double centerY, double radius, double floorY) {
        if (Double.isNaN(floorY)) return centerY;
        // This only ever raises the centre. For example, floor 64.0 and radius 0.8 give a centre
        // of at least 65.2.
        return Math.max(centerY, floorY + radius + MIN_GROUND_CLEARANCE);
    }

    /** Camera-relative centre. */
    public static double[] relativeCenter(double cx, double cy, double cz, double camX, double camY, double camZ) {
        return new double[]{cx - camX, cy - camY, cz - camZ};
    }

    // ---------------------------------------------------------------------
    // Envelope and motion curves
    // ---------------------------------------------------------------------

    /** Scale from 0 to 1 while the sphere springs out with slight overshoot. */
    public static double formScale(double ageTicks) {
        if (ageTicks <= 0.0) return 0.0;
        if (ageTicks >= FORM_TICKS) return 1.0;
        double t = ageTicks / FORM_TICKS - 1.0;
        // This is ease-out-back over t in [-1, 0]. It is 0 at t = -1 and 1 at t = 0, peaking at
        // about 1.10 near tick 8 (t ≈ -0.42) before settling.
        return 1.0 + (EASE_BACK + 1.0) * t * t * t + EASE_BACK * t * t;
    }

    /** Subtle pulse after formation (linear ramp-in during the first 4 ticks). */
    public static double pulse(double ageTicks) {
        // The pulse stays off until formation ends and reaches the full ±5 percent at tick 18, so
        // it never adds to the overshoot. Its phase uses the total age, and one period is 20 / 1.6
        // = 12.5 ticks.
        double ramp = clamp((ageTicks - FORM_TICKS) / 4.0, 0.0, 1.0);
        return 1.0 + PULSE_AMPLITUDE * ramp
                * Math.sin(2.0 * Math.PI * PULSE_HZ * ageTicks / TICKS_PER_SECOND);
    }

    /** Faint core breathing (+/-4 percent). */
    public static double coreFlicker(double ageTicks) {
        // The result is a product of two sines, so it stays in [0.96, 1.04].
        return 1.0 + 0.04 * Math.sin(ageTicks * 2.7) * Math.sin(ageTicks * 1.3 + 0.4);
    }

    /** 0 -> 1 while collapsing, saturated after {@link #COLLAPSE_TICKS}. */
    public static double collapseProgress(double collapseAgeTicks) {
        // A negative collapse age means collapse has not started, so radius() keeps its full size.
        if (collapseAgeTicks < 0.0) return 0.0;
        return clamp(collapseAgeTicks / COLLAPSE_TICKS, 0.0, 1.0);
    }

    /** Shrink factor of the globe while collapsing: remaining^1.5. */
    public static double collapseScale(double collapseAgeTicks) {
        double remaining = 1.0 - collapseProgress(collapseAgeTicks);
        // remaining^1.5 shrinks faster than linear. Halfway (3 ticks) gives 0.5^1.5 ≈ 0.35, and
        // the result is 0 once collapse is done.
        return remaining * Math.sqrt(remaining);
    }

    /**
     * Visible globe radius: ease-back formation, faint pulse, and a continuous
     * inward collapse.
     */
    public static double radius(double ageTicks, double collapseAgeTicks) {
        // The radius is zero before spawn (formScale 0) and after collapse (collapseScale 0).
        return RADIUS * formScale(ageTicks) * pulse(ageTicks) * collapseScale(collapseAgeTicks);
    }

    /** Core scale: grows from the opaque core radius to 1 while collapsing. */
    public static double coreScale(double collapseAgeTicks) {
        // The core scale rises from 0.14 to 1 as the globe shrinks.
        return lerp(CORE_OPAQUE_RADIUS, 1.0, collapseProgress(collapseAgeTicks));
    }

    // ---------------------------------------------------------------------
    // Sphere geometry (triangle set of a UV sphere)
    // ---------------------------------------------------------------------

    public static int sphereTriangleCount() {
        // Each triangle takes nine doubles: three vertices of x, y, z.
        return SPHERE_TRIANGLES.length / 9;
    }

    /** Triangle positions (x, y, z) of a unit sphere with outward-facing winding. */
    private static double[] buildSphere(int stacks, int slices) {
        // For example, 16 stacks and 24 slices give 48 + 48 · 14 = 720 triangles. The array is
        // sized to exactly what the loop writes.
        int triangles = 2 * slices + 2 * slices * (stacks - 2);
        double[] out = new double[triangles * 9];
        int cursor = 0;
        for (int stack = 0; stack < stacks; stack++) {
            double stackZero = Math.PI * stack / stacks;
            double stackOne = Math.PI * (stack + 1) / stacks;
            for (int slice = 0; slice < slices; slice++) {
                double sliceZero = 2.0 * Math.PI * slice / slices;
                double sliceOne = 2.0 * Math.PI * (slice + 1) / slices;
                double[] a = spherePoint(stackZero, sliceZero);
                double[] b = spherePoint(stackOne, sliceZero);
                double[] c = spherePoint(stackOne, sliceOne);
                double[] d = spherePoint(stackZero, sliceOne);
                // At the top pole a and d coincide (sin 0 = 0), so a-b-d would be degenerate; the
                // first stack emits only b-c-d.
                if (stack != 0) {
                    cursor = putTriangle(out, cursor, a, b, d);
                }
                // Likewise b and c meet at the bottom pole, so the last stack emits only a-b-d.
                // This is why the count is 2·slices for the two caps plus 2·slices for each inner
                // stack.
                if (stack != stacks - 1) {
                    cursor = putTriangle(out, cursor, b, c, d);
                }
            }
        }
        return out;
    }

    private static double[] spherePoint(double stackAngle, double sliceAngle) {
        // Y is the polar axis, so stack angle 0 is the top pole (0, 1, 0).
        return new double[]{
                Math.sin(stackAngle) * Math.cos(sliceAngle),
                Math.cos(stackAngle),
                Math.sin(stackAngle) * Math.sin(sliceAngle)
        };
    }

    /** Orders the vertices so that each triangle's winding faces outward. */
    private static int putTriangle(double[] out, int cursor, double[] a, double[] b, double[] c) {
        double[] normal = cross(sub(b, a), sub(c, a));
        double[] mid = {a[0] + b[0] + c[0], a[1] + b[1] + c[1], a[2] + b[2] + c[2]};
        // mid is three times the centroid; only its sign against the normal matters. On a sphere
        // centred at the origin the centroid points outward, so a negative dot product means the
        // winding is reversed, and b and c are swapped.
        double[][] vertices = dot(normal, mid) >= 0.0 ? new double[][]{a, b, c} : new double[][]{a, c, b};
        for (double[] vertex : vertices) {
            out[cursor++] = vertex[0];
            out[cursor++] = vertex[1];
            out[cursor++] = vertex[2];
        }
        return cursor;
    }

    // ---------------------------------------------------------------------
    // Fresnel shell palette
    // ---------------------------------------------------------------------

    /**
     * 0 where the shell faces the camera, 1 at the silhouette where the shell
     * is seen edge-on. Vectors point from the shell point to the camera.
     */
    public static double fresnel(double[] normal, double[] toCamera) {
        return fresnel(normal[0], normal[1], normal[2], toCamera[0], toCamera[1], toCamera[2]);
    }

    public static double fresnel(double nx, double ny, double nz, double tx, double ty, double tz) {
        double length = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (length < 1e-12) return 0.0;
        // abs makes the back side read the same as the front. The normal must be unit length;
        // toCamera is normalised here, and a zero vector counts as facing (0). For example, 60
        // degrees between them gives 1 - 0.5 = 0.5.
        return clamp(1.0 - Math.abs(nx * tx + ny * ty + nz * tz) / length, 0.0, 1.0);
    }

    /** Fresnel shell alpha: faint facing the camera, strongest at the silhouette. */
    public static double shellAlpha(double fresnel) {
        // The range is 0.03 facing to 0.58 edge-on; fresnel 0.5 gives 0.03 + 0.55 · 0.125 ≈ 0.10.
        return 0.03 + 0.55 * Math.pow(clamp(fresnel, 0.0, 1.0), 3.0);
    }

    /** Fresnel shell colour: facing 0x1E90FF -> silhouette 0x1450C8. */
    public static int shellColor(double fresnel) {
        return mixRgb(0x1E90FF, 0x1450C8, clamp(fresnel, 0.0, 1.0));
    }

    public static double auraAlpha(double fresnel) {
        // The sixth power keeps the aura near zero except close to the silhouette: fresnel 0.5
        // gives 0.42 / 64 ≈ 0.007.
        return 0.42 * Math.pow(clamp(fresnel, 0.0, 1.0), 6.0);
    }

    public static int auraColor(double fresnel) {
        return mixRgb(0x1450C8, 0x0B2A6B, clamp(fresnel, 0.0, 1.0));
    }

    // ---------------------------------------------------------------------
    // Inner filament curves
    // ---------------------------------------------------------------------

    /** Deterministic uniform directions on the sphere (Fibonacci spiral). */
    public static double[][] fibonacciSphere(int count) {
        double[][] out = new double[count][];
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < count; i++) {
            // Heights step evenly through (-1, 1), offset by half a step so no point lands exactly
            // on a pole. A count of 0 returns an empty array.
            double y = 1.0 - 2.0 * (i + 0.5) / count;
            // max guards against a tiny negative from rounding.
            double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = golden * i;
            out[i] = new double[]{Math.cos(angle) * ring, y, Math.sin(angle) * ring};
        }
        return out;
    }

    private static double[][] firstDirections(double[][] directions, int count) {
        double[][] out = new double[count][];
        // Only references are copied, so entries stay shared with the source array. A count above
        // its length throws.
        System.arraycopy(directions, 0, out, 0, count);
        return out;
    }

    public static int filamentArm(int filament) {
        return Math.floorMod(filament, FILAMENT_ARMS);
    }

    public static int filamentLayer(int filament) {
        // Filaments 0-4 get layer 0, 5-9 layer 1, 10-14 layer 0 again, and so on.
        return Math.floorMod(filament / FILAMENT_ARMS, FILAMENT_LAYER_SPEEDS.length);
    }

    /** Source arms are offset around a full turn, then scattered deterministically. */
    public static double filamentStartAngle(int filament) {
        double arm = 2.0 * Math.PI * filamentArm(filament) / FILAMENT_ARMS;
        // Scatter lies in [-0.175, 0.175) rad. For example, filament 1 has arm 2π/5 ≈ 1.257 and
        // scatter 0.35 · (0.618 - 0.5) ≈ 0.041.
        double scatter = 2.0 * MAX_ARM_SCATTER * (fraction(filament * 0.618034) - 0.5);
        return arm + scatter;
    }

    public static double filamentScatter(int filament) {
        double arm = 2.0 * Math.PI * filamentArm(filament) / FILAMENT_ARMS;
        return Math.abs(filamentStartAngle(filament) - arm);
    }

    /** Signed tilt within +/-{@link #FILAMENT_MAX_TILT_DEGREES}, in radians. */
    public static double filamentTilt(int filament) {
        // signed is in [-1, 1), so the tilt spans about ±1.309 rad.
        double signed = 2.0 * fraction(filament * 0.754877 + 0.13) - 1.0;
        return Math.toRadians(FILAMENT_MAX_TILT_DEGREES) * signed;
    }

    /** Radial law for observable 3.0R -> 0.15R contraction between 0 and 1. */
    public static double filamentRadius(double turnAlpha) {
        double alpha = clamp(turnAlpha, 0.0, 1.0);
        // This is geometric interpolation: 3.0 at alpha 0, 0.15 at alpha 1, and the geometric mean
        // √0.45 ≈ 0.67 at alpha 0.5.
        return FILAMENT_OUTER * Math.exp(-Math.log(FILAMENT_OUTER / FILAMENT_INNER) * alpha);
    }

    /** Angular speed omega=k/radius, capped before contact with the core. */
    public static double filamentAngularSpeed(double turnAlpha) {
        // The speed is 2.6 / 3.0 ≈ 0.87 at the outer end and 2.6 / 0.15 ≈ 17.3 at the inner end.
        return Math.min(FILAMENT_OMEGA_MAX, FILAMENT_OMEGA_FACTOR / filamentRadius(turnAlpha));
    }

    /** Integral of {@link #filamentAngularSpeed} from the outer radius to alpha. */
    public static double filamentTurn(double turnAlpha) {
        double alpha = clamp(turnAlpha, 0.0, 1.0);
        double logRatio = Math.log(FILAMENT_OUTER / FILAMENT_INNER);
        double inwardTurn = FILAMENT_OMEGA_FACTOR / (FILAMENT_OUTER * logRatio);
        // 30 = FILAMENT_OMEGA_MAX / (FILAMENT_OMEGA_FACTOR / FILAMENT_OUTER): where the speed reaches its cap
        double cap = Math.log(30.0) / logRatio;
        // This branch is the closed-form integral of k / r over alpha: its derivative is (k /
        // OUTER) · e^(L·alpha) = k / r(alpha), with L = ln 20. At alpha 1 it gives about 0.2893 ·
        // 19 ≈ 5.50 rad.
        if (alpha <= cap) return inwardTurn * (Math.exp(logRatio * alpha) - 1.0);
        double capTurn = inwardTurn * (Math.exp(logRatio * cap) - 1.0);
        // Past the cap the speed is constant, so the turn grows linearly from the value reached
        // there. The hard-coded 30 has to track FILAMENT_OMEGA_MAX, FILAMENT_OMEGA_FACTOR and
        // FILAMENT_OUTER, or the two pieces no longer join.
        return capTurn + FILAMENT_OMEGA_MAX * (alpha - cap);
    }

    /** Three-dimensional point on a filament. */
    public static double[] filamentPoint(int filament, double turnAlpha, double ageTicks) {
        double[] out = new double[3];
        filamentPointInto(filament, turnAlpha, ageTicks, out);
        return out;
    }

    /** Allocation-free variant of {@link #filamentPoint}. */
    public static void filamentPointInto(int filament, double turnAlpha, double ageTicks, double[] out) {
        double radius = filamentRadius(turnAlpha);
        double layerSpeed = FILAMENT_LAYER_SPEEDS[filamentLayer(filament)];
        // This spins the whole layer at 0.85 rev/s forward or 0.55 rev/s backward; 0.85 rev/s is
        // about 0.267 rad per tick.
        double layerAngle = layerSpeed * Math.PI * 2.0 * ageTicks / TICKS_PER_SECOND;
        double angle = filamentStartAngle(filament) + filamentTurn(turnAlpha) + layerAngle;
        double x = Math.cos(angle) * radius;
        double z = Math.sin(angle) * radius;
        double startAngle = filamentStartAngle(filament);
        double rotationX = Math.cos(startAngle);
        double rotationZ = Math.sin(startAngle);
        // The point starts on a flat circle in the XZ plane and is then tilted about the
        // horizontal unit axis through its start angle. Each filament therefore keeps one fixed
        // plane while it spins. out needs at least three entries.
        rotateAroundInto(x, 0.0, z, rotationX, 0.0, rotationZ, filamentTilt(filament), out);
    }

    /** Rodrigues rotation around a unit axis. */
    public static double[] rotateAround(double[] vec, double[] axis, double angle) {
        double[] out = new double[3];
        rotateAroundInto(vec[0], vec[1], vec[2], axis[0], axis[1], axis[2], angle, out);
        return out;
    }

    public static void rotateAroundInto(
            double vecX,
            double vecY,
            double vecZ,
            double axisX,
            double axisY,
            double axisZ,
            double angle,
            double[] out) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double crossX = axisY * vecZ - axisZ * vecY;
        double crossY = axisZ * vecX - axisX * vecZ;
        double crossZ = axisX * vecY - axisY * vecX;
        double axisDot = axisX * vecX + axisY * vecY + axisZ * vecZ;
        // The axis must be unit length or the result is scaled. All inputs are scalars read before
        // any write, so out may be the array the caller took the input from.
        double scale = axisDot * (1.0 - cos);
        out[0] = vecX * cos + crossX * sin + axisX * scale;
        out[1] = vecY * cos + crossY * sin + axisY * scale;
        out[2] = vecZ * cos + crossZ * sin + axisZ * scale;
    }

    /** Filament colour: dark blue through bright blue to near-white at the inner end. */
    public static int filamentColor(double turnAlpha) {
        double alpha = clamp(turnAlpha, 0.0, 1.0);
        // There are three smoothstep segments, and each ends on the colour the next one starts
        // with, so the gradient has no jumps at 0.35 and 0.70.
        if (alpha <= 0.35) {
            return mixRgb(0x0B2A6B, 0x1450C8, smoothstep(0.0, 0.35, alpha));
        }
        if (alpha <= 0.70) {
            return mixRgb(0x1450C8, 0x29B6FF, smoothstep(0.35, 0.70, alpha));
        }
        return mixRgb(0x29B6FF, 0xDFFBFF, smoothstep(0.70, 1.0, alpha));
    }

    /** Bright, thin, separated threads: never fill the spherical volume. */
    public static double filamentAlpha(double turnAlpha) {
        double alpha = clamp(turnAlpha, 0.0, 1.0);
        double body = 0.25 + 0.75 * alpha * alpha;
        // Alpha is zero at the outer end, fades in over the first 12 percent, then rises to 1 at
        // contact; turnAlpha 0.5 gives 0.4375.
        return body * smoothstep(0.0, 0.12, alpha);
    }

    /** Slightly tapering ribbon from the initial width toward contact. */
    public static double filamentWidthFactor(double turnAlpha) {
        return lerp(1.0, 0.35, clamp(turnAlpha, 0.0, 1.0));
    }

    // ---------------------------------------------------------------------
    // Diagonal energy bands
    // ---------------------------------------------------------------------

    /** Orthonormal in-plane basis for a plane with the given normal. */
    public static double[][] planeBasis(double[] normal) {
        // When the normal lies within about 26 degrees of ±Y (|y| ≥ 0.9), X is used instead of Y
        // so the cross product does not collapse toward zero.
        double[] reference = Math.abs(normal[1]) < 0.9
                ? new double[]{0.0, 1.0, 0.0}
                : new double[]{1.0, 0.0, 0.0};
        double[] u = normalize(cross(reference, normal));
        // v is unit length only if normal is; u × v then equals normal.
        double[] v = cross(normal, u);
        return new double[][]{u, v};
    }

    /**
     * Point on a band's logarithmic spiral arc (2.5R -> 1.0R over one turn),
     * rotating at {@link #BAND_REVOLUTIONS_PER_SECOND}.
     */
    public static double[] bandPoint(int band, double turnAlpha, double ageTicks) {
        double[] out = new double[3];
        bandPointInto(band, turnAlpha, ageTicks, out);
        return out;
    }

    /** Allocation-free variant of {@link #bandPoint}. */
    public static void bandPointInto(int band, double turnAlpha, double ageTicks, double[] out) {
        double alpha = clamp(turnAlpha, 0.0, 1.0);
        double growth = Math.log(BAND_OUTER / BAND_INNER) / BAND_TURN;
        // growth · BAND_TURN is just ln 2.5, so the radius always runs from 2.5 to 1.0. Alpha 0.5
        // gives 2.5 / √2.5 ≈ 1.58.
        double radius = BAND_OUTER * Math.exp(-growth * BAND_TURN * alpha);
        double spin = 2.0 * Math.PI * BAND_REVOLUTIONS_PER_SECOND * ageTicks / TICKS_PER_SECOND;
        // band · 2.1 rad staggers the start of each arc. band must be 0-6 to index BAND_BASES.
        double angle = band * 2.1 + BAND_TURN * alpha - spin;
        toPlaneInto(BAND_BASES[band], Math.cos(angle) * radius, Math.sin(angle) * radius, out);
    }

    /** Repeated local brightening along a band (the product is clamped). */
    public static double bandAlpha(int band, double turnAlpha, double ageTicks) {
        double moving = fraction(ageTicks / 22.0 + band * 0.37);
        double distance = turnAlpha - moving;
        // rint wraps the distance into [-0.5, 0.5], so a highlight leaving one end of the arc
        // reappears at the other.
        distance -= Math.rint(distance);
        // At a distance of 0.1 from its centre the highlight is exp(-0.83) ≈ 0.43.
        double highlight = Math.exp(-(distance * distance) / 0.012);
        // This is zero at both ends, which leaves the dark gaps that stop a band closing into a
        // ring. Alpha outside [0, 1] also gives 0.
        double visibleArc = smoothstep(0.0, 0.15, turnAlpha) * (1.0 - smoothstep(0.85, 1.0, turnAlpha));
        return clamp((0.30 + 0.70 * highlight) * visibleArc, 0.0, 1.0);
    }

    // ---------------------------------------------------------------------
    // Wisp tendrils and orbital sparks
    // ---------------------------------------------------------------------

    /** Deterministic per-particle lifetime: 18-26 ticks, immediate rebirth. */
    public static int wispLifetime(int wisp) {
        // floorMod(wisp · 5, 9) yields 0-8, hence 18-26 ticks inclusive; wisp 3 gets 18 + 6 = 24.
        return WISP_MIN_LIFETIME + Math.floorMod(wisp * 5, WISP_MAX_LIFETIME - WISP_MIN_LIFETIME + 1);
    }

    /** Particle age (0-1) at the given orb age - pure modular rebirth. */
    public static double wispProgress(int wisp, double ageTicks) {
        int lifetime = wispLifetime(wisp);
        double phase = fraction(wisp * 0.618034) * lifetime;
        // The per-wisp phase keeps wisps out of step. fraction wraps to [0, 1) even for negative
        // ages, so rebirth is instant.
        return fraction((ageTicks + phase) / lifetime);
    }

    public static double wispStartRadius(int wisp) {
        return WISP_MIN_START
                + (WISP_MAX_START - WISP_MIN_START) * fraction(wisp * 0.754877 + 0.1);
    }

    public static double wispStartAngle(int wisp) {
        return 2.0 * Math.PI * fraction(wisp * 0.381966);
    }

    /** Angle of the logarithmic spiral from the start radius to the end radius. */
    public static double wispTotalTurn(int wisp) {
        // The turn is chosen so the spiral ends exactly at WISP_END_RADIUS. A start of 3.0 gives
        // ln(3 / 0.55) / 0.45 ≈ 3.77 rad; a start of 6.0 gives about 5.31 rad.
        return Math.log(wispStartRadius(wisp) / WISP_END_RADIUS) / WISP_SPIRAL_B;
    }

    /**
     * Vortex spiral with collapsing speed: the angle integrates faster rotation
     * on the inside.
     */
    public static double[] wispPoint(int wisp, double progress) {
        double p = clamp(progress, 0.0, 1.0);
        // p^1.6 makes the turn slow at first and faster later.
        double turn = wispTotalTurn(wisp) * Math.pow(p, 1.6);
        double radius = wispStartRadius(wisp) * Math.exp(-WISP_SPIRAL_B * turn);
        double angle = wispStartAngle(wisp) + turn;
        return new double[]{Math.cos(angle) * radius, Math.sin(angle) * radius};
    }

    /** World-space wisp point in WISP_COUNT-sized cached normal planes. */
    public static double[] wispPoint3d(int wisp, double progress) {
        double[] out = new double[3];
        wispPoint3dInto(wisp, progress, out);
        return out;
    }

    /** Allocation-free variant of {@link #wispPoint3d}. */
    public static void wispPoint3dInto(int wisp, double progress, double[] out) {
        double p = clamp(progress, 0.0, 1.0);
        // This repeats the math of wispPoint rather than calling it, so both must be changed
        // together.
        double turn = wispTotalTurn(wisp) * Math.pow(p, 1.6);
        double radius = wispStartRadius(wisp) * Math.exp(-WISP_SPIRAL_B * turn);
        double angle = wispStartAngle(wisp) + turn;
        toPlaneInto(WISP_BASES[wisp], Math.cos(angle) * radius, Math.sin(angle) * radius, out);
    }

    /** Alpha: fast 15% fade-in, fade-out starting right at the globe rim. */
    public static double wispAlpha(double progress, double radiusInR) {
        double fadeIn = smoothstep(0.0, 0.15, progress);
        // fadeOut is 0 inside 0.95 and full beyond 1.5. A wisp therefore disappears while crossing
        // the rim, well before its end radius of 0.55.
        double fadeOut = smoothstep(0.95, 1.5, radiusInR);
        return fadeIn * fadeOut;
    }

    /**
     * Fraction of the velocity that runs tangentially to the orbital circle -
     * 0 -> radial, 1 -> tangential.
     */
    public static double tangentialShare(double[] position, double[] velocity) {
        double radius = Math.hypot(position[0], position[1]);
        double speed = Math.hypot(velocity[0], velocity[1]);
        if (radius < 1e-12 || speed < 1e-12) return 0.0;
        // The cross product divided by the radius gives the tangential speed. The ratio lies in
        // [0, 1], and a zero position or velocity returns 0.
        double tangential = (-position[1] * velocity[0] + position[0] * velocity[1]) / radius;
        return Math.abs(tangential) / speed;
    }

    public static int sparkLifetime(int spark) {
        // Lifetimes run from 22 to 32 ticks.
        return 22 + Math.floorMod(spark * 7, 11);
    }

    /**
     * Orbital spark: logarithmic spiral toward the globe surface with smoothstep
     * fade-in/out. Output: x, y, fade alpha.
     */
    public static double[] sparkPoint(int spark, double ageTicks) {
        int lifetime = sparkLifetime(spark);
        double phase = fraction(spark * 0.414214) * lifetime;
        double p = fraction((ageTicks + phase) / lifetime);
        // ln(1.8 / 0.25) / 0.35 ≈ 5.64 rad, so the spiral ends exactly at SPARK_END.
        double totalTurn = Math.log(SPARK_START / SPARK_END) / SPARK_SPIRAL_B;
        double turn = totalTurn * Math.pow(p, 1.4);
        double radius = SPARK_START * Math.exp(-SPARK_SPIRAL_B * turn);
        double angle = fraction(spark * 0.2360679) * 2.0 * Math.PI + turn;
        // The fade is zero at p = 0 and p = 1, which hides the jump when a spark is reborn.
        double alpha = smoothstep(0.0, 0.2, p) * (1.0 - smoothstep(0.8, 1.0, p));
        return new double[]{Math.cos(angle) * radius, Math.sin(angle) * radius, alpha};
    }

    /** Half-size: 0.012 near the core -> 0.05 further out. */
    public static double sparkHalfSize(double radiusInR) {
        double t = smoothstep(SPARK_END, SPARK_START, radiusInR);
        return SPARK_INNER_HALF_SIZE + (SPARK_OUTER_HALF_SIZE - SPARK_INNER_HALF_SIZE) * t;
    }

    public static double sparkBrightness(double radiusInR) {
        double t = smoothstep(SPARK_END, SPARK_START, radiusInR);
        // Brightness falls from 1.0 near the core to 0.28 outside.
        return 1.0 + (0.28 - 1.0) * t;
    }

    /** LOD: beyond the detail distance only every second spark is drawn. */
    public static int detailDivisor(double cameraDistance) {
        // A distance of exactly 24 still counts as near.
        return cameraDistance > DETAIL_DISTANCE ? 2 : 1;
    }

    /** World-space spark point in cached spherical planes. x, y, z, fade alpha. */
    public static double[] sparkPoint3d(int spark, double ageTicks) {
        double[] out = new double[4];
        sparkPoint3dInto(spark, ageTicks, out);
        return out;
    }

    /** Allocation-free variant of {@link #sparkPoint3d}. */
    public static void sparkPoint3dInto(int spark, double ageTicks, double[] out) {
        // This is the same math as sparkPoint, so keep both in step. out needs four entries, and
        // index 3 receives the fade.
        int lifetime = sparkLifetime(spark);
        double phase = fraction(spark * 0.414214) * lifetime;
        double p = fraction((ageTicks + phase) / lifetime);
        double totalTurn = Math.log(SPARK_START / SPARK_END) / SPARK_SPIRAL_B;
        double turn = totalTurn * Math.pow(p, 1.4);
        double radius = SPARK_START * Math.exp(-SPARK_SPIRAL_B * turn);
        double angle = fraction(spark * 0.2360679) * 2.0 * Math.PI + turn;
        toPlaneInto(SPARK_BASES[spark], Math.cos(angle) * radius, Math.sin(angle) * radius, out);
        out[3] = smoothstep(0.0, 0.2, p) * (1.0 - smoothstep(0.8, 1.0, p));
    }

    // ---------------------------------------------------------------------
    // Plane bases (planes around the globe)
    // ---------------------------------------------------------------------

    private static double[][][] bases(double[][] normals) {
        double[][][] out = new double[normals.length][][];
        for (int i = 0; i < normals.length; i++) {
            out[i] = planeBasis(normals[i]);
        }
        return out;
    }

    private static double[] toPlane(double[][] basis, double[] flat) {
        double[] out = new double[3];
        toPlaneInto(basis, flat[0], flat[1], out);
        return out;
    }

    public static void toPlaneInto(double[][] basis, double flatX, double flatY, double[] out) {
        // This maps flat (x, y) onto the plane spanned by u and v; only out[0..2] are written.
        out[0] = basis[0][0] * flatX + basis[1][0] * flatY;
        out[1] = basis[0][1] * flatX + basis[1][1] * flatY;
        out[2] = basis[0][2] * flatX + basis[1][2] * flatY;
    }

    // ---------------------------------------------------------------------
    // Floor probe and floor glow
    // ---------------------------------------------------------------------

    /**
     * Surface Y of the first solid floor at or below the orb (step search of at
     * most {@link #FLOOR_SEARCH_BLOCKS}); NaN when absent.
     */
    public static double findFloor(double centerY, IntToDoubleFunction surfaceYAtBlockY) {
        int start = (int) Math.floor(centerY);
        // The loop checks FLOOR_SEARCH_BLOCKS + 1 blocks, from the one holding the centre
        // downward. The callback returns NaN where a block has no solid surface.
        for (int block = start; block >= start - BlueMath.FLOOR_SEARCH_BLOCKS; block--) {
            double top = surfaceYAtBlockY.applyAsDouble(block);
            // A top above the centre is skipped. For example, a centre at 65.2 checks blocks 65
            // down to 62; a top at 62.0 lies 3.2 below and is rejected.
            if (!Double.isNaN(top) && top <= centerY && centerY - top <= BlueMath.FLOOR_SEARCH_BLOCKS) {
                return top;
            }
        }
        return Double.NaN;
    }

    /** Normalised floor glow falloff over the radius fraction: 1 at the centre, zero at the edge. */
    public static double glowAlpha(double radiusInR) {
        if (radiusInR >= 1.0) return 0.0;
        double gaussian = Math.exp(-5.0 * radiusInR * radiusInR);
        // Subtracting exp(-5) ≈ 0.0067 and rescaling makes the falloff exactly 1 at 0 and 0 at 1;
        // radius 0.5 gives about 0.28.
        double edge = Math.exp(-5.0);
        return clamp((gaussian - edge) / (1.0 - edge), 0.0, 1.0);
    }

    // ---------------------------------------------------------------------
    // Rim colour
    // ---------------------------------------------------------------------

    /**
     * Colour along the gradient 0xFFFFFF -> 0xBFF4FF -> 0x29B6FF -> 0x1E90FF
     * over the normalised radius.
     */
    public static int rimColor(double radiusInR) {
        double t = clamp(radiusInR, 0.0, 1.0);
        if (t <= 0.55) return 0xFFFFFF;
        if (t <= 0.80) return mixRgb(0xFFFFFF, 0xBFF4FF, smoothstep(0.55, 0.80, t));
        if (t <= 0.88) return mixRgb(0xBFF4FF, 0x29B6FF, smoothstep(0.80, 0.88, t));
        return mixRgb(0x29B6FF, 0x1E90FF, smoothstep(0.88, 1.0, t));
    }

    public static int mixRgb(int a, int b, double t) {
        t = clamp(t, 0.0, 1.0);
        // Only the low 24 bits are read, and the result has no alpha byte.
        int red = (int) Math.round(lerp((a >> 16) & 0xFF, (b >> 16) & 0xFF, t));
        int green = (int) Math.round(lerp((a >> 8) & 0xFF, (b >> 8) & 0xFF, t));
        int blue = (int) Math.round(lerp(a & 0xFF, b & 0xFF, t));
        return red << 16 | green << 8 | blue;
    }

    // ---------------------------------------------------------------------
    // Vector helpers
    // ---------------------------------------------------------------------

    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static double[] cross(double[] a, double[] b) {
        return new double[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]
        };
    }

    public static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static double[] normalize(double[] v) {
        double length = Math.sqrt(dot(v, v));
        if (length < 1e-12) return new double[]{0.0, 0.0, 0.0};
        return new double[]{v[0] / length, v[1] / length, v[2] / length};
    }

    /**
     * Fills output with the indices of the nearest {@code limit} entries
     * (stable, deterministic) and returns the count.
     */
    public static int selectNearest(double[] distanceSq, int count, int limit, double maxDistanceSq, int[] output) {
        int selected = 0;
        for (int index = 0; index < count; index++) {
            double distance = distanceSq[index];
            // NaN entries and entries beyond maxDistanceSq are skipped.
            if (Double.isNaN(distance) || distance > maxDistanceSq) continue;
            int insert = selected;
            // Strict > places an equal distance after the earlier index, which keeps the order
            // stable.
            while (insert > 0 && distanceSq[output[insert - 1]] > distance) {
                insert--;
            }
            // Reaching the limit means the candidate is farther than every kept entry. A limit of
            // 0 therefore returns 0.
            if (insert >= limit) continue;
            // Kept entries shift right, and when the list is full the farthest one falls off.
            // output needs at least limit slots.
            for (int move = Math.min(selected, limit - 1); move > insert; move--) {
                output[move] = output[move - 1];
            }
            output[insert] = index;
            selected = Math.min(selected + 1, limit);
        }
        return selected;
    }

    public static int evictionCount(int currentCount, int limit) {
        // This leaves room for one more: 16 current with a limit of 16 gives 1, and 10 gives 0.
        return Math.max(0, currentCount - limit + 1);
    }

    /** Alpha is clamped into [0, 1] and NaN input is transparent. */
    public static double safeAlpha(double value) {
        // This check is needed because clamp passes NaN through: Math.max and Math.min return NaN
        // for a NaN argument.
        if (Double.isNaN(value)) return 0.0;
        return clamp(value, 0.0, 1.0);
    }

    public static double smoothstep(double edge0, double edge1, double value) {
        // edge0 and edge1 must differ.
        double t = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    public static double clamp(double value, double min, double max) {
        // A NaN value comes back as NaN.
        return Math.max(min, Math.min(max, value));
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double fraction(double value) {
        // The result is in [0, 1) for finite input, including negatives: -0.25 gives 0.75.
        return value - Math.floor(value);
    }
}
