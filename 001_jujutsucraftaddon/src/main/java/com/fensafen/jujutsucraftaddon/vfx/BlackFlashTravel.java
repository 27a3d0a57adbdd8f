/*
 * Builds and grows a seeded set of polyline paths for a burst effect, so the same inputs always
 * give the same shape. A Field makes nine main runners, launched from one origin in three waves,
 * plus six first-generation and three second-generation branches. Each call to Field.advance with
 * the current age lets each runner grow toward an eased, time-based distance in segments of up to
 * 2 blocks. A SurfaceResolver may clamp or slide each segment end along a surface. Branches stay
 * dormant until their parent passes a fixed fraction of its target, then start from a point
 * sampled on it, and callers read points, normals, widths and one-shot end and spike events back
 * from each Runner.
 */
package com.fensafen.jujutsucraftaddon.vfx;

/** Deterministic travel model for the Black Flash effect's runners. */
public final class BlackFlashTravel {
    /**
     * Waves start 3 ticks apart (start ages 0, 3 and 6) and each adds three main runners, so
     * MAX_MAIN_RUNNERS is 9 and MAX_RUNNERS is 18.
     */
    public static final int WAVE_COUNT = 3;
    public static final int WAVE_INTERVAL_TICKS = 3;
    public static final int MAIN_RUNNERS_PER_WAVE = 3;
    public static final int MAX_MAIN_RUNNERS = WAVE_COUNT * MAIN_RUNNERS_PER_WAVE;
    public static final int MAX_FIRST_BRANCHES = 6;
    public static final int MAX_SECOND_BRANCHES = 3;
    public static final int MAX_RUNNERS = MAX_MAIN_RUNNERS + MAX_FIRST_BRANCHES + MAX_SECOND_BRANCHES;
    /**
     * Sizes the per-point arrays and the spike bitmask; 18 points give 17 segments, up to 34
     * blocks at full segment length, and a runner that fills its arrays ends where it is.
     */
    public static final int MAX_POINTS_PER_RUNNER = 18;
    public static final int MAX_SPIKE_NODES_PER_RUNNER = 2;
    /**
     * Upper bound on resolver calls per Field.advance call, whatever budget the caller passes.
     */
    public static final int MAX_SURFACE_STEPS_PER_EFFECT_TICK = 12;
    public static final int MAX_SURFACE_STEPS_PER_CLIENT_TICK = 128;
    /**
     * Ticks, counted from endAge, during which burstVisible reports true.
     */
    public static final int END_BURST_TICKS = 8;
    /**
     * Used only for the third runner of each wave; the first two draw from 22..30 and 18..26
     * instead.
     */
    public static final double MIN_MAIN_DISTANCE = 16.0;
    public static final double MAX_MAIN_DISTANCE = 30.0;
    public static final double MIN_TRAIL_LENGTH = 6.0;
    public static final double MAX_TRAIL_LENGTH = 10.0;

    /**
     * Full segment length; only a runner's final segment may be shorter.
     */
    private static final double SEGMENT_LENGTH = 2.0;
    /**
     * Distance a proposed end is pushed against the current surface normal so the resolver still
     * meets the surface being crawled.
     */
    private static final double SURFACE_PROBE_DEPTH = 0.09;
    /**
     * Tolerance for distance comparisons and the length below which a vector counts as zero.
     */
    private static final double EPSILON = 1.0e-7;

    private BlackFlashTravel() {
    }

    /**
     * The runner passes the segment start, the proposed end, the unit travel direction and its
     * current normal, then takes output[0..2] as the new point, output[3..5] as the next direction
     * (renormalized) and output[6..8] as that point's normal, where a length above 0.5 means on a
     * surface; the output array is the runner's own scratch buffer, reused on every call.
     */
    @FunctionalInterface
    public interface SurfaceResolver {
        /**
         * Fills {@code output[0..8]} with position, travel direction, and surface normal (zero when off any surface).
         */
        void resolve(double fromX, double fromY, double fromZ,
                     double proposedX, double proposedY, double proposedZ,
                     double directionX, double directionY, double directionZ,
                     double normalX, double normalY, double normalZ,
                     double[] output);
    }

    /**
     * Accepts every proposal as is with a zero normal, so runners never crawl: no tangent
     * projection, no probe offset, and surfaceSegment stays false.
     */
    public static final SurfaceResolver FREE_SURFACE =
            (fromX, fromY, fromZ, proposedX, proposedY, proposedZ,
             directionX, directionY, directionZ, normalX, normalY, normalZ, output) -> {
                output[0] = proposedX;
                output[1] = proposedY;
                output[2] = proposedZ;
                output[3] = directionX;
                output[4] = directionY;
                output[5] = directionZ;
                output[6] = 0.0;
                output[7] = 0.0;
                output[8] = 0.0;
            };

    /** Fixed set of main runners and their first- and second-generation branches. */
    public static final class Field {
        /**
         * Slots 0..8 hold main runners in wave order, 9..14 first branches and 15..17 second
         * branches; each parent index is lower than its child's, which advance relies on.
         */
        private final Runner[] runners = new Runner[MAX_RUNNERS];
        private final long seed;

        public Field(double originX, double originY, double originZ,
                     double strikeX, double strikeY, double strikeZ, long seed) {
            this.seed = seed;
            // The strike direction only biases main directions; a zero vector becomes (0,0,1).
            double[] strike = normalized(strikeX, strikeY, strikeZ);
            int index = 0;
            for (int wave = 0; wave < WAVE_COUNT; wave++) {
                for (int slot = 0; slot < MAIN_RUNNERS_PER_WAVE; slot++, index++) {
                    double[] direction = mainDirection(seed, index, strike);
                    // Slot 0 travels 22..30 blocks, slot 1 18..26 and slot 2 16..30; a unit value
                    // of 0.5 gives 26, 22 and 23.
                    double traversal = slot == 0
                            ? 22.0 + unit(seed + index * 0x632BE59BD9B4E019L) * 8.0
                            : slot == 1
                            ? 18.0 + unit(seed + index * 0x632BE59BD9B4E019L) * 8.0
                            : MIN_MAIN_DISTANCE + unit(seed + index * 0x632BE59BD9B4E019L) * (MAX_MAIN_DISTANCE - MIN_MAIN_DISTANCE);
                    // Trail length drawn from 6..10 blocks with its own hash input so it does not
                    // track traversal.
                    double trail = MIN_TRAIL_LENGTH
                            + unit(seed ^ index * 0x94D049BB133111EBL) * (MAX_TRAIL_LENGTH - MIN_TRAIL_LENGTH);
                    // Main runners are active from construction, but Runner.advance does nothing
                    // until age reaches wave * 3.
                    runners[index] = Runner.main(originX, originY, originZ,
                            direction[0], direction[1], direction[2], traversal, trail,
                            wave * WAVE_INTERVAL_TICKS, seed ^ index * 0x9E3779B97F4A7C15L);
                }
            }
            for (int branch = 0; branch < MAX_FIRST_BRANCHES; branch++, index++) {
                // Branches 0..5 map to parents 0, 4, 0, 4, 0, 4 (for branch 3: (12 + 1) % 9 = 4),
                // so only main runners 0 and 4 sprout first branches.
                int parent = (branch * 4 + (branch / 2)) % MAX_MAIN_RUNNERS;
                // Fractions cycle 0.32, 0.45, 0.58, so each of the two parents gets one branch at
                // each fraction.
                double split = 0.32 + 0.13 * (branch % 3);
                // First branches travel 8..14 blocks and keep a 6..8 block trail.
                double traversal = 8.0 + unit(seed + branch * 101L)
                        * 6.0;
                runners[index] = Runner.branch(parent, split, 1, traversal,
                        MIN_TRAIL_LENGTH + unit(seed + branch * 103L) * 2.0,
                        seed ^ 0xD1B54A32D192ED03L ^ branch * 0x9E3779B97F4A7C15L);
            }
            for (int branch = 0; branch < MAX_SECOND_BRANCHES; branch++, index++) {
                // Parents are runners 9, 11 and 13, i.e. first branches 0, 2 and 4, all children
                // of main runner 0; each splits at 52 percent of that parent's target, travels
                // 6..10 blocks and keeps the minimum 6-block trail.
                int parent = MAX_MAIN_RUNNERS + branch * 2;
                double traversal = 6.0 + unit(seed + branch * 107L)
                        * 4.0;
                runners[index] = Runner.branch(parent, 0.52, 2, traversal,
                        MIN_TRAIL_LENGTH,
                        seed ^ 0xDB4F0B9175AE2165L ^ branch * 0x94D049BB133111EBL);
            }
        }

        /** Advances all runners within one shared step budget, capped at 12; returns the steps used. */
        public int advance(int age, SurfaceResolver resolver, int maxSurfaceSteps) {
            // Clamps to 0..12; a negative argument gives zero budget and the method returns 0
            // without visiting any runner.
            int budget = Math.max(0, Math.min(maxSurfaceSteps,
                    MAX_SURFACE_STEPS_PER_EFFECT_TICK));
            int consumed = 0;
            // Runners are visited in array order, so early main runners spend the budget first;
            // once it reaches zero, later runners and their activation checks wait for the next
            // call.
            for (int i = 0; i < runners.length && budget > 0; i++) {
                Runner runner = runners[i];
                if (!runner.active && runner.parentIndex >= 0) {
                    Runner parent = runners[runner.parentIndex];
                    // Split point is measured on the parent's planned target, not its actual
                    // reach: target 24 at fraction 0.45 gives 10.8 blocks, and a parent that
                    // finishes before its head gets there leaves the branch inactive.
                    double parentTarget = parent.targetDistance * runner.parentFraction;
                    // Two points guarantee a segment to sample from and a tangent to turn.
                    if (parent.pointCount >= 2 && parent.headDistance() + EPSILON >= parentTarget) {
                        activateBranch(runner, parent, parentTarget, age, i);
                    }
                }
                // The parent was advanced earlier in this same pass, so a branch activated here
                // can grow in the same call with this age as its start; inactive runners return 0.
                int used = runner.advance(age, resolver, budget);
                consumed += used;
                budget -= used;
            }
            return consumed;
        }

        /**
         * Starts the branch at the parent's interpolated point and turns the parent's local
         * segment direction about the vertical axis by a signed yaw.
         */
        private void activateBranch(Runner branch, Runner parent, double parentDistance, int age, int index) {
            // The branch's own sampleScratch serves as the buffer, read back right below by
            // activate.
            parent.sample(parentDistance, branch.sampleScratch);
            int sample = parent.segmentAt(parentDistance);
            // segmentAt never returns past pointCount - 2, so with at least two points neighbor is
            // sample + 1.
            int neighbor = Math.min(parent.pointCount - 1, sample + 1);
            double tangentX = parent.x[neighbor] - parent.x[sample];
            double tangentY = parent.y[neighbor] - parent.y[sample];
            double tangentZ = parent.z[neighbor] - parent.z[sample];
            // Side follows array index parity: odd indices (9, 11, 13, 15, 17) turn negative, even
            // ones positive.
            double side = (index & 1) == 0 ? 1.0 : -1.0;
            // Generation 1 turns 0.62 rad and generation 2 turns 0.78 rad, each plus up to ±0.18;
            // an even-index first branch with jitter 0.1 gets 0.72 rad, about 41 degrees.
            double yaw = side * (branch.generation == 1 ? 0.62 : 0.78)
                    + signedUnit(branch.seed + 17L) * 0.18;
            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);
            // Rotation of the tangent's (x, z) part by yaw; the tangent is not unit length, and
            // activate normalizes the result.
            double directionX = tangentX * cos - tangentZ * sin;
            double directionZ = tangentX * sin + tangentZ * cos;
            // Keeps most of the parent's climb (times 0.9) and adds up to ±0.28 of vertical tilt.
            double directionY = tangentY * 0.90 + signedUnit(branch.seed + 31L) * 0.28;
            branch.activate(branch.sampleScratch[0], branch.sampleScratch[1], branch.sampleScratch[2],
                    directionX, directionY, directionZ, age);
        }

        public int runnerCount() {
            return runners.length;
        }

        public Runner runner(int index) {
            return runners[index];
        }

        public long seed() {
            return seed;
        }
    }

    /** A single path built from segments of up to 2 blocks, holding at most 18 points. */
    public static final class Runner {
        /**
         * Parallel per-point arrays valid for 0..pointCount-1; point 0 is the origin at distance
         * 0, and distance holds cumulative actual travelled length, so it never decreases.
         */
        private final double[] x = new double[MAX_POINTS_PER_RUNNER];
        private final double[] y = new double[MAX_POINTS_PER_RUNNER];
        private final double[] z = new double[MAX_POINTS_PER_RUNNER];
        private final double[] distance = new double[MAX_POINTS_PER_RUNNER];
        /**
         * Normal recorded at each point; all zero means that point is off any surface.
         */
        private final double[] surfaceNormalX = new double[MAX_POINTS_PER_RUNNER];
        private final double[] surfaceNormalY = new double[MAX_POINTS_PER_RUNNER];
        private final double[] surfaceNormalZ = new double[MAX_POINTS_PER_RUNNER];
        /**
         * Scratch buffers reused on every step so growth allocates nothing.
         */
        private final double[] resolveScratch = new double[9];
        private final double[] sampleScratch = new double[3];
        private final double[] directionScratch = new double[3];

        /**
         * -1 for main runners, otherwise an index into the Field's runner array.
         */
        private final int parentIndex;
        private final double parentFraction;
        private final int generation;
        private final double targetDistance;
        private final double trailLength;
        private final long seed;
        /**
         * Integer.MAX_VALUE for dormant branches until activate sets it.
         */
        private int startAge;
        private int durationTicks;
        private int pointCount;
        private double directionX;
        private double directionY;
        private double directionZ;
        /**
         * Normal at the current head; drives tangent projection and the surface probe for the next
         * segment.
         */
        private double normalX;
        private double normalY;
        private double normalZ;
        /**
         * Set once on activation and not changed by later steering.
         */
        private double initialDirectionX;
        private double initialDirectionY;
        private double initialDirectionZ;
        private boolean active;
        private boolean ended;
        private boolean endEventPending;
        /**
         * Bit n is set while point n is an unconsumed spike node; points stay below 18, so an int
         * holds them all.
         */
        private int pendingSpikeNodes;
        /**
         * Stays Integer.MAX_VALUE until finish, which keeps burstVisible false.
         */
        private int endAge = Integer.MAX_VALUE;

        private Runner(int parentIndex, double parentFraction, int generation, double targetDistance,
                       double trailLength, int startAge, long seed) {
            this.parentIndex = parentIndex;
            this.parentFraction = parentFraction;
            this.generation = generation;
            this.targetDistance = targetDistance;
            this.trailLength = trailLength;
            this.startAge = startAge;
            this.seed = seed;
            // About 1.9 blocks of target per tick: 22 blocks gives ceil(11.58) = 12 ticks, and
            // very short targets still get 2.
            this.durationTicks = Math.max(2, (int) Math.ceil(targetDistance / 1.9));
        }

        private static Runner main(double originX, double originY, double originZ,
                                   double directionX, double directionY, double directionZ,
                                   double targetDistance, double trailLength, int startAge, long seed) {
            Runner runner = new Runner(-1, 0.0, 0, targetDistance, trailLength, startAge, seed);
            runner.activate(originX, originY, originZ, directionX, directionY, directionZ, startAge);
            return runner;
        }

        private static Runner branch(int parentIndex, double parentFraction, int generation,
                                     double targetDistance, double trailLength, long seed) {
            // Left inactive with start age Integer.MAX_VALUE, so advance and desiredDistance yield
            // nothing until Field activates it.
            return new Runner(parentIndex, parentFraction, generation, targetDistance,
                    trailLength, Integer.MAX_VALUE, seed);
        }

        /**
         * Resets the path to a single point at the origin; a zero direction becomes +Z.
         */
        private void activate(double originX, double originY, double originZ,
                              double directionX, double directionY, double directionZ, int startAge) {
            normalizeInto(directionX, directionY, directionZ, directionScratch);
            x[0] = originX;
            y[0] = originY;
            z[0] = originZ;
            distance[0] = 0.0;
            pointCount = 1;
            this.directionX = directionScratch[0];
            this.directionY = directionScratch[1];
            this.directionZ = directionScratch[2];
            initialDirectionX = this.directionX;
            initialDirectionY = this.directionY;
            initialDirectionZ = this.directionZ;
            this.startAge = startAge;
            active = true;
        }

        /**
         * Makes at most stepBudget resolver calls toward desiredDistance(age) and returns how many
         * it made; it may stop early to wait for a later age.
         */
        private int advance(int age, SurfaceResolver resolver, int stepBudget) {
            if (!active || ended || age < startAge || stepBudget <= 0) {
                return 0;
            }
            double desired = desiredDistance(age);
            int used = 0;
            while (!ended && used < stepBudget && headDistance() + EPSILON < desired) {
                // With the arrays full, the runner ends where it is, even short of its target.
                if (pointCount >= MAX_POINTS_PER_RUNNER) {
                    finish(age);
                    break;
                }
                double remainingTarget = targetDistance - headDistance();
                double availableByTime = desired - headDistance();
                double segmentLength;
                // Only the last stretch may be under 2 blocks, and only once the schedule has
                // reached the full target: head 28 and target 29.3 give a final 1.3-block segment.
                if (remainingTarget <= SEGMENT_LENGTH && desired + EPSILON >= targetDistance) {
                    segmentLength = remainingTarget;
                } else if (availableByTime + EPSILON >= SEGMENT_LENGTH) {
                    segmentLength = SEGMENT_LENGTH;
                } else {
                    // Less than a full segment is allowed by time, e.g. head 10 and desired 11.5,
                    // so the runner waits instead of emitting a short segment.
                    break;
                }
                int from = pointCount - 1;
                // The reference axis is world up unless the direction is within about 35 degrees
                // of vertical (|y| >= 0.82), where world X keeps the cross product well away from
                // zero.
                double reference0 = Math.abs(directionY) < 0.82 ? 0.0 : 1.0;
                double reference1 = Math.abs(directionY) < 0.82 ? 1.0 : 0.0;
                // side0 = direction x reference, which is the horizontal (-dz, 0, dx) in the usual
                // case.
                double side0X = directionY * 0.0 - directionZ * reference1;
                double side0Y = directionZ * reference0 - directionX * 0.0;
                double side0Z = directionX * reference1 - directionY * reference0;
                double side0Length = Math.sqrt(side0X * side0X + side0Y * side0Y + side0Z * side0Z);
                if (side0Length < EPSILON) {
                    side0X = 1.0;
                    side0Y = 0.0;
                    side0Z = 0.0;
                    side0Length = 1.0;
                }
                side0X /= side0Length;
                side0Y /= side0Length;
                side0Z /= side0Length;
                // side1 = direction x side0, completing a frame perpendicular to travel.
                double side1X = directionY * side0Z - directionZ * side0Y;
                double side1Y = directionZ * side0X - directionX * side0Z;
                double side1Z = directionX * side0Y - directionY * side0X;
                // Deterministic drift along the two side axes, each with its own frequency and phase.
                double drift0 = Math.sin(from * 0.76
                        + signedUnit(seed + 0x632BE59BD9B4E019L) * Math.PI) * 0.19
                        + signedUnit(seed ^ from * 0x9E3779B97F4A7C15L) * 0.055;
                // Both drifts depend only on seed and the start point index, so the same seed
                // retraces the same path; before any extra bend, drift0 stays within about ±0.245
                // and drift1 within ±0.175.
                double drift1 = Math.cos(from * 0.47
                        + signedUnit(seed + 0x94D049BB133111EBL) * Math.PI) * 0.13
                        + signedUnit(seed ^ 0xD6E8FEB86659FD93L ^ from * 0x94D049BB133111EBL) * 0.045;
                // Every sixth segment gets an extra, larger bend.
                if (Math.floorMod(from + (int) seed, 6) == 3) {
                    // (int) seed takes the low 32 bits, so which start indices bend differs per
                    // runner, and floorMod keeps the result in 0..5 for negative sums; the extra
                    // bend adds up to ±0.31 and ±0.22.
                    drift0 += signedUnit(seed + from * -3335678366873096957L) * 0.31;
                    drift1 += signedUnit(seed - from * 0x632BE59BD9B4E019L) * 0.22;
                }
                double proposalX = directionX + side0X * drift0 + side1X * drift1;
                double proposalY = directionY + side0Y * drift0 + side1Y * drift1;
                double proposalZ = directionZ + side0Z * drift0 + side1Z * drift1;
                double previousNormalLength = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
                // While on a surface, the normal component is removed so the proposal runs along
                // the surface.
                if (previousNormalLength > 0.5) {
                    double intoSurface = proposalX * normalX + proposalY * normalY + proposalZ * normalZ;
                    proposalX -= normalX * intoSurface;
                    proposalY -= normalY * intoSurface;
                    proposalZ -= normalZ * intoSurface;
                }
                // If drift cancels the direction to zero, the step heads toward +Z.
                normalizeInto(proposalX, proposalY, proposalZ, directionScratch);
                double fromX = x[from];
                double fromY = y[from];
                double fromZ = z[from];
                double proposedX = fromX + directionScratch[0] * segmentLength;
                double proposedY = fromY + directionScratch[1] * segmentLength;
                double proposedZ = fromZ + directionScratch[2] * segmentLength;
                // The probe depth presses the proposed end into the current surface so the
                // resolver keeps it attached.
                if (previousNormalLength > 0.5) {
                    proposedX -= normalX * SURFACE_PROBE_DEPTH;
                    proposedY -= normalY * SURFACE_PROBE_DEPTH;
                    proposedZ -= normalZ * SURFACE_PROBE_DEPTH;
                }
                resolver.resolve(fromX, fromY, fromZ, proposedX, proposedY, proposedZ,
                        directionScratch[0], directionScratch[1], directionScratch[2],
                        normalX, normalY, normalZ, resolveScratch);
                // Each resolver call costs one step, even one that ends the runner.
                used++;
                double deltaX = resolveScratch[0] - fromX;
                double deltaY = resolveScratch[1] - fromY;
                double deltaZ = resolveScratch[2] - fromZ;
                double actual = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                // Movement below min(0.08, a quarter of the segment) counts as blocked: 0.08 for a
                // full 2-block step, 0.05 for a 0.2-block final one; the runner ends without
                // adding the point.
                if (actual < Math.min(0.08, segmentLength * 0.25)) {
                    finish(age);
                    break;
                }
                x[pointCount] = resolveScratch[0];
                y[pointCount] = resolveScratch[1];
                z[pointCount] = resolveScratch[2];
                // Adds the length actually moved, so head distance can drift from the planned
                // 2-block steps.
                distance[pointCount] = distance[pointCount - 1] + actual;
                surfaceNormalX[pointCount] = resolveScratch[6];
                surfaceNormalY[pointCount] = resolveScratch[7];
                surfaceNormalZ[pointCount] = resolveScratch[8];
                int createdPoint = pointCount;
                pointCount++;
                // Spike points are queued in the bitmask for consumeSpikeNode.
                if (spikeNode(createdPoint)) {
                    pendingSpikeNodes |= 1 << createdPoint;
                }
                // The resolver's direction and normal become the base for the next segment.
                normalizeInto(resolveScratch[3], resolveScratch[4], resolveScratch[5], directionScratch);
                directionX = directionScratch[0];
                directionY = directionScratch[1];
                directionZ = directionScratch[2];
                normalX = resolveScratch[6];
                normalY = resolveScratch[7];
                normalZ = resolveScratch[8];
                // Ends as soon as accumulated length reaches the target, including overshoot from
                // the resolver.
                if (headDistance() + EPSILON >= targetDistance) {
                    finish(age);
                }
            }
            // Also ends a runner whose schedule has reached the full target and whose head has
            // caught up within tolerance; a runner stopped by budget while still short of desired
            // stays open.
            if (!ended && desired + EPSILON >= targetDistance
                    && headDistance() + EPSILON >= desired) {
                finish(age);
            }
            return used;
        }

        /**
         * Only the first call records endAge and raises the end event; later calls change nothing.
         */
        private void finish(int age) {
            if (!ended) {
                ended = true;
                endEventPending = true;
                endAge = age;
            }
        }

        /**
         * Zero before the start or while inactive; the +1 lets the first tick move already: for 12
         * ticks at the start age, t = 1/12 gives eased 0.160, so a 22-block target yields 3.51
         * blocks, and t reaches 1 at start + 11.
         */
        public double desiredDistance(int age) {
            if (!active || age < startAge) {
                return 0.0;
            }
            double time = Math.min(1.0, (age - startAge + 1.0) / durationTicks);
            // Quadratic ease-out toward the target distance.
            double eased = 1.0 - (1.0 - time) * (1.0 - time);
            return targetDistance * eased;
        }

        /**
         * Returns the first segment whose end reaches target within tolerance, or the last segment
         * when target lies past the head; with one point it returns 0.
         */
        private int segmentAt(double target) {
            for (int i = 0; i < pointCount - 1; i++) {
                if (distance[i + 1] + EPSILON >= target) {
                    return i;
                }
            }
            return Math.max(0, pointCount - 2);
        }

        /**
         * Interpolates linearly with alpha clamped, so targets outside the path snap to its ends;
         * with one point the span falls to EPSILON and the output is point 0.
         */
        private void sample(double target, double[] output) {
            int segment = segmentAt(target);
            double a = distance[segment];
            double b = distance[Math.min(pointCount - 1, segment + 1)];
            double span = Math.max(EPSILON, b - a);
            double alpha = Math.max(0.0, Math.min(1.0, (target - a) / span));
            int last = Math.min(pointCount - 1, segment + 1);
            output[0] = x[segment] + (x[last] - x[segment]) * alpha;
            output[1] = y[segment] + (y[last] - y[segment]) * alpha;
            output[2] = z[segment] + (z[last] - z[segment]) * alpha;
        }

        /**
         * Segment where the visible trail begins: head 14 and trail 8 give back distance 6, and
         * with points at 0, 2, 4, 6 and 8 the result is 2.
         */
        public int trailStartIndex() {
            double backDistance = Math.max(0.0, headDistance() - trailLength);
            for (int i = 0; i < pointCount - 1; i++) {
                if (distance[i + 1] + EPSILON >= backDistance) {
                    return i;
                }
            }
            return Math.max(0, pointCount - 2);
        }

        /**
         * Reports true exactly once per finished runner, then clears the flag.
         */
        public boolean consumeEndEvent() {
            if (!endEventPending) {
                return false;
            }
            endEventPending = false;
            return true;
        }

        /**
         * Returns the lowest pending point index and clears its bit, so each spike point is
         * reported once; -1 means none are queued.
         */
        public int consumeSpikeNode() {
            if (pendingSpikeNodes == 0) {
                return -1;
            }
            int index = Integer.numberOfTrailingZeros(pendingSpikeNodes);
            pendingSpikeNodes &= ~(1 << index);
            return index;
        }

        /**
         * The first spike falls on point 3..6 and the second on 10..13, from the seed's low four
         * bits: low bits 0110 give points 5 and 11; points the runner never reaches never fire.
         */
        public boolean spikeNode(int point) {
            int first = 3 + (int) (seed & 0x3L);
            int second = 10 + (int) ((seed >>> 2) & 0x3L);
            return point == first || point == second;
        }

        /**
         * Width ripples around 0.91 with a per-runner phase, plus up to ±0.12 noise per point; a
         * sine of 1 with zero noise gives 1.11, and the result is clamped to 0.56..1.28.
         */
        public double widthScale(int point) {
            double base = 0.91 + Math.sin(point * 0.83
                    + signedUnit(seed + -6752110988234923001L) * Math.PI) * 0.20;
            double noise = signedUnit(seed ^ point * 0x9E3779B97F4A7C15L) * 0.12;
            return Math.max(0.56, Math.min(1.28, base + noise));
        }

        /**
         * True only when both ends carry a normal longer than 0.5; out-of-range indices give
         * false.
         */
        public boolean surfaceSegment(int from) {
            int to = from + 1;
            if (from < 0 || to >= pointCount) {
                return false;
            }
            return normalLength(from) > 0.5 && normalLength(to) > 0.5;
        }

        private double normalLength(int point) {
            return Math.sqrt(surfaceNormalX[point] * surfaceNormalX[point]
                    + surfaceNormalY[point] * surfaceNormalY[point]
                    + surfaceNormalZ[point] * surfaceNormalZ[point]);
        }

        /**
         * True from endAge through endAge + 7 inclusive.
         */
        public boolean burstVisible(int age) {
            return ended && age >= endAge && age < endAge + END_BURST_TICKS;
        }

        public boolean active() {
            return active;
        }

        public boolean ended() {
            return ended;
        }

        public int generation() {
            return generation;
        }

        public int pointCount() {
            return pointCount;
        }

        public double x(int point) {
            return x[point];
        }

        public double y(int point) {
            return y[point];
        }

        public double z(int point) {
            return z[point];
        }
        public double surfaceNormalX(int point) {
            return surfaceNormalX[point];
        }

        public double surfaceNormalY(int point) {
            return surfaceNormalY[point];
        }

        public double surfaceNormalZ(int point) {
            return surfaceNormalZ[point];
        }

        public double initialDirectionX() {
            return initialDirectionX;
        }

        public double initialDirectionY() {
            return initialDirectionY;
        }

        public double initialDirectionZ() {
            return initialDirectionZ;
        }

        public double distance(int point) {
            return distance[point];
        }

        /**
         * Accumulated length at the newest point; 0 before any point exists.
         */
        public double headDistance() {
            return pointCount == 0 ? 0.0 : distance[pointCount - 1];
        }

        public double targetDistance() {
            return targetDistance;
        }

        public double trailLength() {
            return trailLength;
        }

        public int startAge() {
            return startAge;
        }

        public int endAge() {
            return endAge;
        }
    }

    private static double[] mainDirection(long seed, int index, double[] strike) {
        int fixed = index % MAIN_RUNNERS_PER_WAVE;
        // Consecutive indices step about 137.5 degrees around the horizontal circle with up to
        // ±0.28 rad jitter, so the nine runners spread without lining up.
        double angle = index * 2.399963229728653 + signedUnit(seed + index * 43L) * 0.28;
        double strikeBias = fixed == 2 ? 0.30 : 0.18;
        // Before normalization, slot 0 gets +1.32 vertical (roughly 53 degrees up), slot 1 dives
        // just as steeply, and slot 2 stays near level with ±0.34 while leaning harder toward the
        // strike (bias 0.30 vs 0.18).
        double upward = fixed == 0 ? 1.32 : fixed == 1 ? -1.32 : signedUnit(seed + index * 0x2FL) * 0.34;
        return normalized(Math.cos(angle) + strike[0] * strikeBias,
                upward + strike[1] * strikeBias,
                Math.sin(angle) + strike[2] * strikeBias);
    }

    private static double[] normalized(double x, double y, double z) {
        double[] output = new double[3];
        normalizeInto(x, y, z, output);
        return output;
    }

    /**
     * A zero vector becomes +Z, so the output is always a unit vector.
     */
    private static void normalizeInto(double x, double y, double z, double[] output) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < EPSILON) {
            output[0] = 0.0;
            output[1] = 0.0;
            output[2] = 1.0;
            return;
        }
        output[0] = x / length;
        output[1] = y / length;
        output[2] = z / length;
    }

    /**
     * Scales the top 53 bits of the mixed value by 2^-53, giving evenly spaced doubles in [0, 1).
     */
    private static double unit(long value) {
        long mixed = mix64(value);
        return (mixed >>> 11) * 0x1.0p-53;
    }

    /**
     * Maps the unit value to [-1, 1).
     */
    private static double signedUnit(long value) {
        return unit(value) * 2.0 - 1.0;
    }

    /**
     * Xor-shift and multiply rounds make each output bit depend on every input bit, so nearby
     * inputs such as seed + index give unrelated values.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
