package com.fensafen.jujutsucraftaddon.client.physics;

/**
 * A pure-math spring-bone chain with no Minecraft dependencies, precise enough to
 * simulate a waist element: heavy cloth should swing behind the wearer's motion,
 * settle softly, and remain attached through large turns or unusual movement.
 *
 * <p>Call {@link #tick} once per client tick with the root's motion since the previous
 * tick, then read {@link #renderAngleX} and {@link #renderAngleZ} with the partial tick.
 * The solver clocks the simulation internally in fixed 1/20-second steps, so display
 * frame rate cannot accelerate the spring.</p>
 */
public final class SpringBoneChain {

    /** Simulation clock, the normal Minecraft client tick interval. */
    public static final float FIXED_TIME_STEP = 0.05f;

    /** Joint cone: every segment stays within this angle of its parent segment. */
    private static final float MAX_JOINT_ANGLE = 0.7f;

    /** Integration sub-steps per tick. */
    private static final int SUBSTEPS = 4;

    /** Largest angle a segment may bend away from the world vertical. */
    private static final float MAX_FROM_VERTICAL = 1.4f;

    /** Maximum spherical collision obstacles supplied for a single chain. */
    private static final int MAX_COLLIDERS = 8;

    /** Projection passes after spring integration and distance constraints. */
    private static final int COLLISION_PASSES = 3;

    private final int segments;
    private final float segmentLength;

    private float stiffness;
    private float drag;
    private float gravity;

    // Coordinates are local to an idle body frame: yaw-delta and pitch compensation keep the
    // tail in the world, so walking or turning the head does not pull the cloth around.
    private final float[] tailX;
    private final float[] tailY;
    private final float[] tailZ;
    /**
     * Tail positions one substep earlier, in the same frame as the tails. Velocity is tail minus
     * prev, so equal values mean the segment is at rest.
     */
    private final float[] prevTailX;
    private final float[] prevTailY;
    private final float[] prevTailZ;
    /**
     * The shift subtracted from each segment in the last substep: root movement plus all parent
     * corrections.
     */
    private final float[] prevShiftX;
    private final float[] prevShiftY;
    private final float[] prevShiftZ;

    /**
     * Per-segment bend relative to the parent segment, published for rendering. These aim the
     * hanging "down" axis: pitch (about X) dips or swings the skirt, roll (about Z) swings it
     * sideways.
     */
    private final float[] angleX;

    private final float[] angleZ;
    /**
     * Angles at the start of the current tick. renderAngleX/renderAngleZ interpolate from these
     * towards angleX/angleZ.
     */
    private final float[] renderPrevX;
    private final float[] renderPrevZ;

    private final float[] colliderX = new float[MAX_COLLIDERS];
    private final float[] colliderY = new float[MAX_COLLIDERS];
    private final float[] colliderZ = new float[MAX_COLLIDERS];
    private final float[] colliderRadius = new float[MAX_COLLIDERS];
    /**
     * Never exceeds MAX_COLLIDERS. Entries at or beyond it are never read.
     */
    private int colliderCount;

    private float previousPitch;
    private boolean pitchInitialised;

    /**
     * @param segments number of skeleton bones the chain drives
     * @param segmentLength world length of each segment in blocks
     * @param stiffness spring pull towards the parent direction, per second²
     * @param drag velocity lost per tick (0 = none, 1 = all), clamped to [0, 1]
     * @param gravity pull in blocks per second², tilted by the head pitch
     */
    public SpringBoneChain(int segments, float segmentLength, float stiffness, float drag, float gravity) {
        if (segments < 1) {
            throw new IllegalArgumentException("segments must be >= 1, got " + segments);
        }
        if (!isFinite(segmentLength) || segmentLength <= 0f) {
            throw new IllegalArgumentException("segmentLength must be > 0, got " + segmentLength);
        }
        requireFinite(stiffness, "stiffness");
        requireFinite(drag, "drag");
        requireFinite(gravity, "gravity");
        this.segments = segments;
        this.segmentLength = segmentLength;
        this.stiffness = stiffness;
        // Only drag is clamped. Stiffness and gravity keep any finite sign and size.
        this.drag = clamp(drag, 0f, 1f);
        this.gravity = gravity;
        this.tailX = new float[segments];
        this.tailY = new float[segments];
        this.tailZ = new float[segments];
        this.prevTailX = new float[segments];
        this.prevTailY = new float[segments];
        this.prevTailZ = new float[segments];
        this.prevShiftX = new float[segments];
        this.prevShiftY = new float[segments];
        this.prevShiftZ = new float[segments];
        this.angleX = new float[segments];
        this.angleZ = new float[segments];
        this.renderPrevX = new float[segments];
        this.renderPrevZ = new float[segments];
        reset();
    }

    public int segments() {
        return segments;
    }

    /** Updates the spring tunables live. Existing motion keeps its velocity. */
    public void setSpring(float stiffness, float drag, float gravity) {
        requireFinite(stiffness, "stiffness");
        requireFinite(drag, "drag");
        requireFinite(gravity, "gravity");
        this.stiffness = stiffness;
        this.drag = clamp(drag, 0f, 1f);
        this.gravity = gravity;
    }

    /**
     * Adds a spherical obstacle in the chain's root-relative frame; at most eight are retained
     * per chain and invalid spheres are ignored.
     */
    public void addCollider(float centerX, float centerY, float centerZ, float radius) {
        // A sphere is dropped without notice when the table is full or any value is invalid.
        if (colliderCount >= MAX_COLLIDERS || !isFinite(centerX) || !isFinite(centerY)
                || !isFinite(centerZ) || !isFinite(radius) || radius <= 0f) {
            return;
        }
        int index = colliderCount++;
        colliderX[index] = centerX;
        colliderY[index] = centerY;
        colliderZ[index] = centerZ;
        colliderRadius[index] = radius;
    }

    public void clearColliders() {
        colliderCount = 0;
    }

    /** Snaps the chain to the idle pose, discarding all inertia, and republishes it. */
    public void reset() {
        // Idle pose: each tail hangs one segment straight down, and prev equals current so the
        // velocity is zero.
        for (int i = 0; i < segments; i++) {
            tailX[i] = 0f;
            tailY[i] = -segmentLength;
            tailZ[i] = 0f;
            prevTailX[i] = 0f;
            prevTailY[i] = -segmentLength;
            prevTailZ[i] = 0f;
            prevShiftX[i] = 0f;
            prevShiftY[i] = 0f;
            prevShiftZ[i] = 0f;
            angleX[i] = 0f;
            angleZ[i] = 0f;
            renderPrevX[i] = 0f;
            renderPrevZ[i] = 0f;
        }
        pitchInitialised = false;
    }

    /**
     * Advances one 1/20-second tick in {@link #SUBSTEPS} sub-steps and publishes the resulting
     * render angles. Higher render frame rates therefore only interpolate the physics instead
     * of changing its stiffness, damping, or gravity integration.
     *
     * @param rootDx root movement since the last tick along the render frame's X axis, blocks
     * @param rootDy root movement since the last tick along Y, blocks
     * @param rootDz root movement since the last tick along the render frame's Z axis, blocks
     * @param yawDelta body yaw change since the last tick, radians
     * @param headPitch head pitch this tick, radians
     */
    public void tick(float rootDx, float rootDy, float rootDz, float yawDelta, float headPitch) {
        // Root movement and yaw are split evenly over the substeps, so a 0.28-block step moves
        // 0.07 blocks per substep. headPitch is an absolute value and is passed whole.
        float invSubSteps = 1f / SUBSTEPS;
        for (int i = 0; i < SUBSTEPS; i++) {
            substep(rootDx * invSubSteps, rootDy * invSubSteps, rootDz * invSubSteps,
                    yawDelta * invSubSteps, headPitch, i == 0);
        }
    }

    private void substep(float rootDx, float rootDy, float rootDz, float yawDelta, float headPitch,
            boolean firstTickSubstep) {
        // Non-finite inputs count as no motion for this substep, so one bad frame cannot spread
        // NaN through the chain.
        rootDx = sanitize(rootDx);
        rootDy = sanitize(rootDy);
        rootDz = sanitize(rootDz);
        yawDelta = sanitize(yawDelta);
        headPitch = sanitize(headPitch);
        // After reset the first call sees zero pitch delta instead of a jump from a stale pitch.
        if (!pitchInitialised) {
            previousPitch = headPitch;
            pitchInitialised = true;
        }
        // headPitch is passed unchanged to every substep, so the whole pitch change appears on the
        // first substep and the other three see zero delta.
        float pitchDelta = headPitch - previousPitch;
        previousPitch = headPitch;
        if (firstTickSubstep) {
            // The snapshot is taken only on the first of the four substeps. renderPrev therefore
            // holds the angles from the end of the previous tick, and interpolation spans the
            // whole tick.
            System.arraycopy(angleX, 0, renderPrevX, 0, segments);
            System.arraycopy(angleZ, 0, renderPrevZ, 0, segments);
        }

        // Each substep covers a fraction of the tick; drag is spread over the substeps.
        float dt = FIXED_TIME_STEP / SUBSTEPS;
        // With dt = 0.0125 s, dt2 = 0.00015625. Stiffness 60 gives a spring factor of about 0.0094
        // per substep, and gravity 9.8 an offset of about 0.0015 blocks.
        float dt2 = dt * dt;
        float yawCos = (float) Math.cos(-yawDelta);
        float yawSin = (float) Math.sin(-yawDelta);
        float pitchCos = (float) Math.cos(-pitchDelta);
        float pitchSin = (float) Math.sin(-pitchDelta);
        // Gravity is tilted into the body frame by the head pitch.
        float inertiaY = -gravity * (float) Math.cos(headPitch) * dt2;
        float inertiaZ = gravity * (float) Math.sin(headPitch) * dt2;
        float totalShiftX = rootDx;
        float totalShiftY = rootDy;
        float totalShiftZ = rootDz;
        float parentX = 0f;
        // The root segment's rest direction and cone axis is straight down.
        float parentY = -1f;
        float parentZ = 0f;
        float parentAngleX = 0f;
        float parentAngleZ = 0f;
        float anchorX = 0f;
        float anchorY = 0f;
        float anchorZ = 0f;
        // Per-substep retention that compounds to the per-tick value. With drag 0.12, 0.88^(1/4) ≈
        // 0.9686, and four substeps multiply back to 0.88. Drag 1 gives 0 and discards all carried
        // velocity.
        float stepDrag = (float) Math.pow(1f - drag, 1.0 / SUBSTEPS);

        for (int i = 0; i < segments; i++) {
            // The current and previous tails are rotated by the same -yawDelta. A turn therefore
            // moves both stored positions against the body, and their difference is rotated with
            // them rather than gaining a spurious velocity.
            float carryX = tailX[i] * yawCos - tailZ[i] * yawSin;
            float carryZ = tailX[i] * yawSin + tailZ[i] * yawCos;
            float carryY = tailY[i];
            float prevCarryX = prevTailX[i] * yawCos - prevTailZ[i] * yawSin;
            float prevCarryZ = prevTailX[i] * yawSin + prevTailZ[i] * yawCos;
            float prevCarryY = prevTailY[i];

            float rotatedY = carryY * pitchCos - carryZ * pitchSin;
            carryZ = carryY * pitchSin + carryZ * pitchCos;
            carryY = rotatedY;
            rotatedY = prevCarryY * pitchCos - prevCarryZ * pitchSin;
            prevCarryZ = prevCarryY * pitchSin + prevCarryZ * pitchCos;
            prevCarryY = rotatedY;

            // Verlet velocity. The last substep subtracted prevShift from this tail to hold it
            // still in the world, so adding it back keeps body movement from turning into lasting
            // momentum. Each substep of movement displaces the tail once, and the spring then
            // pulls it back.
            float velocityX = (carryX - prevCarryX) + prevShiftX[i];
            float velocityY = (carryY - prevCarryY) + prevShiftY[i];
            float velocityZ = (carryZ - prevCarryZ) + prevShiftZ[i];

            float nextX = carryX + velocityX * stepDrag - totalShiftX;
            float nextY = carryY + velocityY * stepDrag - totalShiftY + inertiaY;
            float nextZ = carryZ + velocityZ * stepDrag - totalShiftZ + inertiaZ;

            float spring = stiffness * dt2;
            nextX += spring * (parentX * segmentLength - carryX);
            nextY += spring * (parentY * segmentLength - carryY);
            nextZ += spring * (parentZ * segmentLength - carryZ);

            // Project onto the fixed-length boundary before collision and angle work.
            float distance = length(nextX, nextY, nextZ);
            // A non-finite or near-zero length has no direction to normalise, so the segment falls
            // back to its parent's direction.
            if (!isFinite(distance) || distance < 1e-6f) {
                nextX = parentX * segmentLength;
                nextY = parentY * segmentLength;
                nextZ = parentZ * segmentLength;
            } else {
                float scale = segmentLength / distance;
                nextX *= scale;
                nextY *= scale;
                nextZ *= scale;
            }

            // parent is a unit vector and next has length segmentLength here, so this is the
            // cosine of the bend from the parent.
            float alignment = (nextX * parentX + nextY * parentY + nextZ * parentZ) / segmentLength;
            float bend = (float) Math.acos(clamp(alignment, -1f, 1f));
            if (bend > MAX_JOINT_ANGLE) {
                float parallel = nextX * parentX + nextY * parentY + nextZ * parentZ;
                float perpendicularX = nextX - parentX * parallel;
                float perpendicularY = nextY - parentY * parallel;
                float perpendicularZ = nextZ - parentZ * parallel;
                float sideLength = length(perpendicularX, perpendicularY, perpendicularZ);
                // When next points exactly opposite the parent there is no sideways direction to
                // bend towards, and next is left unchanged.
                if (isFinite(sideLength) && sideLength > 1e-6f) {
                    float inverse = 1f / sideLength;
                    perpendicularX *= inverse;
                    perpendicularY *= inverse;
                    perpendicularZ *= inverse;
                    // Rebuilds the tip on the cone edge, in the plane of the parent and the
                    // original tip. The result still has length segmentLength.
                    float alongParent = (float) Math.cos(MAX_JOINT_ANGLE) * segmentLength;
                    float alongSide = (float) Math.sin(MAX_JOINT_ANGLE) * segmentLength;
                    nextX = parentX * alongParent + perpendicularX * alongSide;
                    nextY = parentY * alongParent + perpendicularY * alongSide;
                    nextZ = parentZ * alongParent + perpendicularZ * alongSide;
                }
            }

            // Cap only the world vertical bend; front/back/side swing and segment-to-segment
            // coupling are still produced by the spring motion.
            float verticalBend = (float) Math.acos(clamp(-nextY / segmentLength, -1f, 1f));
            if (verticalBend > MAX_FROM_VERTICAL) {
                float horizontal = length(nextX, 0f, nextZ);
                // A tip pointing straight up has no horizontal direction to scale and is left as
                // it is.
                if (isFinite(horizontal) && horizontal > 1e-6f) {
                    float cappedHorizontal = (float) Math.sin(MAX_FROM_VERTICAL) * segmentLength;
                    float horizontalScale = cappedHorizontal / horizontal;
                    nextX *= horizontalScale;
                    nextZ *= horizontalScale;
                    // Y is chosen so the vector keeps length segmentLength. The tip stays at least
                    // cos(1.4)·L ≈ 0.17·L below its anchor; with L = 0.1875 that is about 0.032
                    // blocks.
                    nextY = -(float) Math.cos(MAX_FROM_VERTICAL) * segmentLength;
                }
            }

            for (int pass = 0; pass < COLLISION_PASSES; pass++) {
                for (int collider = 0; collider < colliderCount; collider++) {
                    float radius = colliderRadius[collider];
                    // Colliders live in the root frame. The tip position is the anchor, which is
                    // the sum of the earlier tips, plus this segment's vector.
                    float offsetX = anchorX + nextX - colliderX[collider];
                    float offsetY = anchorY + nextY - colliderY[collider];
                    float offsetZ = anchorZ + nextZ - colliderZ[collider];
                    // Despite its name, this is the distance from the sphere centre; the tip is
                    // inside when it is below the radius. A tip exactly at the centre has no push
                    // direction and is skipped.
                    float penetration = length(offsetX, offsetY, offsetZ);
                    if (!isFinite(penetration) || penetration >= radius || penetration <= 1e-6f) {
                        continue;
                    }
                    float push = radius / penetration;
                    nextX = colliderX[collider] + offsetX * push - anchorX;
                    nextY = colliderY[collider] + offsetY * push - anchorY;
                    nextZ = colliderZ[collider] + offsetZ * push - anchorZ;

                    // Preserve the invariant of each segment even if several pushes interact.
                    float pushLength = length(nextX, nextY, nextZ);
                    if (isFinite(pushLength) && pushLength > 1e-6f) {
                        // Renormalising after the push can pull the tip slightly back into the
                        // sphere. Every pass revisits all spheres, so one sphere's push is
                        // rechecked against the others.
                        float correction = segmentLength / pushLength;
                        nextX *= correction;
                        nextY *= correction;
                        nextZ *= correction;
                    }
                }
            }

            // Saved so the next substep can remove this shift from the velocity.
            prevShiftX[i] = totalShiftX;
            prevShiftY[i] = totalShiftY;
            prevShiftZ[i] = totalShiftZ;
            // The position after yaw and pitch carry, before integration, becomes the previous
            // position for the next Verlet step.
            prevTailX[i] = carryX;
            prevTailY[i] = carryY;
            prevTailZ[i] = carryZ;

            tailX[i] = nextX;
            tailY[i] = nextY;
            tailZ[i] = nextZ;

            // Absolute angles measured from hanging straight down: pitch comes from the Z offset
            // and roll from the X offset, both taken against -Y. The stored values are relative to
            // the parent segment and wrapped into [-π, π].
            float nominalAngleX = (float) Math.atan2(nextZ, -nextY);
            float nominalAngleZ = (float) Math.atan2(nextX, -nextY);
            angleX[i] = wrapAngle(nominalAngleX - parentAngleX);
            angleZ[i] = wrapAngle(nominalAngleZ - parentAngleZ);
            parentAngleX = nominalAngleX;
            parentAngleZ = nominalAngleZ;

            // The next segment inherits both the projection correction and this frame's body
            // movement.
            totalShiftX += nextX - carryX;
            totalShiftY += nextY - carryY;
            totalShiftZ += nextZ - carryZ;
            // Unit direction of this segment. It serves as the next segment's rest direction and
            // cone axis.
            parentX = nextX / segmentLength;
            parentY = nextY / segmentLength;
            parentZ = nextZ / segmentLength;
            anchorX += nextX;
            anchorY += nextY;
            anchorZ += nextZ;
        }
    }

    /** Interpolated X bend of a segment; {@code partialTick} is clamped to [0, 1]. */
    public float renderAngleX(int segment, float partialTick) {
        // A non-finite partialTick shows the latest angles. A segment outside [0, segments) throws
        // ArrayIndexOutOfBoundsException.
        float t = sanitizePartialTick(partialTick);
        return renderPrevX[segment] + t * (angleX[segment] - renderPrevX[segment]);
    }

    /** Interpolated Z bend of a segment; {@code partialTick} is clamped to [0, 1]. */
    public float renderAngleZ(int segment, float partialTick) {
        float t = sanitizePartialTick(partialTick);
        return renderPrevZ[segment] + t * (angleZ[segment] - renderPrevZ[segment]);
    }

    /** Angle between one segment and its parent's outward direction. */
    private float bendAgainstParent(int segment) {
        // Used by the self-check. The root is compared against straight down and every other
        // segment against its parent's tail. Both vectors have length segmentLength, so dot / L²
        // is the cosine.
        float parentX = segment == 0 ? 0f : tailX[segment - 1];
        float parentY = segment == 0 ? -segmentLength : tailY[segment - 1];
        float parentZ = segment == 0 ? 0f : tailZ[segment - 1];
        float dot = tailX[segment] * parentX + tailY[segment] * parentY
                + tailZ[segment] * parentZ;
        return (float) Math.acos(clamp(dot / (segmentLength * segmentLength), -1f, 1f));
    }

    /**
     * Used by the self-check to measure drift away from segmentLength.
     */
    private float currentLength(int segment) {
        return length(tailX[segment], tailY[segment], tailZ[segment]);
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static float sanitizePartialTick(float partialTick) {
        return isFinite(partialTick) ? clamp(partialTick, 0f, 1f) : 1f;
    }

    private static float sanitize(float value) {
        return isFinite(value) ? value : 0f;
    }

    private static float wrapAngle(float angle) {
        // IEEEremainder maps the angle into [-π, π]; a non-finite result becomes 0.
        float wrapped = (float) Math.IEEEremainder(angle, Math.PI * 2.0);
        return isFinite(wrapped) ? wrapped : 0f;
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    private static void requireFinite(float value, String name) {
        if (!isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite, got " + value);
        }
    }

    /** Deterministic self-check. */
    public static void main(String[] args) {
        float length = 0.1875f;
        float stiffness = 60f;
        float drag = 0.12f;
        float gravity = 9.8f;

        // 1. Walking forward drags the tail BACK, and a backward-walking body drags it
        //    forward: the tail trails whatever the body is doing.
        SpringBoneChain forward = new SpringBoneChain(4, length, stiffness, drag, gravity);
        for (int tick = 0; tick < 40; tick++) {
            forward.tick(0f, 0f, 0.2f, 0f, 0f);
        }
        float xForward = forward.renderAngleX(0, 1f);
        require(xForward < -0.01f, "Forward inertia");

        SpringBoneChain backward = new SpringBoneChain(4, length, stiffness, drag, gravity);
        for (int tick = 0; tick < 40; tick++) {
            backward.tick(0f, 0f, -0.2f, 0f, 0f);
        }
        require(backward.renderAngleX(0, 1f) > 0.01f, "Backward inertia");

        // 2. Standing still with a level head leaves every segment hanging straight down.
        SpringBoneChain calm = new SpringBoneChain(4, length, stiffness, drag, gravity);
        for (int tick = 0; tick < 400; tick++) {
            calm.tick(0f, 0f, 0f, 0f, 0f);
        }
        for (int i = 0; i < calm.segments(); i++) {
            require(Math.abs(calm.renderAngleX(i, 1f)) <= 0.002f
                    && Math.abs(calm.renderAngleZ(i, 1f)) <= 0.002f, "Rest pose");
        }

        // 3. A sideways push swings the tail to one side, and with little drag the released
        //    spring overshoots past the rest direction before settling.
        SpringBoneChain sideways = new SpringBoneChain(4, length, stiffness, drag, gravity);
        for (int tick = 0; tick < 10; tick++) {
            sideways.tick(0.25f, 0f, 0f, 0f, 0f);
        }
        float popAngle = sideways.renderAngleZ(0, 1f);
        boolean overshot = false;
        float minimumPop = 0.005f;
        for (int tick = 0; tick < 120; tick++) {
            sideways.tick(0f, 0f, 0f, 0f, 0f);
            float angle = sideways.renderAngleZ(0, 1f);
            // signum(0) is 0, so without the popAngle guard any later non-zero angle would count
            // as overshoot. minimumPop ignores jitter around zero.
            if (popAngle != 0f && Math.signum(angle) != Math.signum(popAngle)
                    && Math.abs(angle) > minimumPop) {
                overshot = true;
                break;
            }
        }
        require(overshot, "Spring overshoot");

        // 4. Hard shaking never stretches the chain, never exceeds the cone, and keeps
        //    every angle finite.
        SpringBoneChain stress = new SpringBoneChain(4, length, stiffness, drag, gravity);
        float worstLengthError = 0f;
        float worstCone = 0f;
        for (int tick = 0; tick < 600; tick++) {
            float flipX = tick % 6 < 3 ? 0.45f : -0.45f;
            float flipZ = tick % 20 < 10 ? -0.6f : 0.3f;
            stress.tick(flipX, flipZ, flipX, 0.3f, tick % 50 < 25 ? 1.2f : -1.2f);
            for (int i = 0; i < stress.segments(); i++) {
                worstLengthError = Math.max(worstLengthError, Math.abs(stress.currentLength(i) - length));
                worstCone = Math.max(worstCone, stress.bendAgainstParent(i));
                require(isFinite(stress.renderAngleX(i, 1f)) && isFinite(stress.renderAngleZ(i, 1f)),
                        "Finite angles");
            }
        }
        require(worstLengthError <= 1e-4f, "Length constraint");
        // 0.71 leaves a little room above the 0.7 rad cone for float rounding in acos.
        require(worstCone <= 0.71f, "Joint cone");

        // 5. A sustained sprint leans the root segment back by 20 to 60 degrees, and no
        //    segment further down bends more than the one above it.
        SpringBoneChain sprint = new SpringBoneChain(4, length, stiffness, drag, gravity);
        for (int tick = 0; tick < 200; tick++) {
            sprint.tick(0f, 0f, 0.28f, 0f, 0f);
        }
        float lean = (float) Math.toDegrees(sprint.renderAngleX(0, 1f));
        require(lean <= -20f && lean >= -60f, "Sprint band");
        for (int i = 1; i < sprint.segments(); i++) {
            require(Math.abs(sprint.angleX[i]) <= Math.abs(sprint.angleX[i - 1]) + 1e-3f, "Tip lag");
        }

        // 6. Running while turning back and forth with a raised head keeps every segment's
        //    bend within about 120 degrees once the chain has warmed up.
        SpringBoneChain twisted = new SpringBoneChain(4, length, stiffness, drag, gravity);
        // 2.1 rad is about 120 degrees.
        float bounded = 2.1f;
        float maximumAxial = 0f;
        for (int tick = 0; tick < 400; tick++) {
            float yaw = tick % 60 < 30 ? 0.05f : -0.05f;
            twisted.tick(0f, 0f, 0.28f, yaw, 0.2f);
            if (tick < 40) {
                continue;
            }
            for (int i = 0; i < twisted.segments(); i++) {
                maximumAxial = Math.max(maximumAxial,
                        Math.max(Math.abs(twisted.angleX[i]), Math.abs(twisted.angleZ[i])));
            }
        }
        require(maximumAxial <= bounded, "Turning constraint");

        // 7. A sphere placed in the tail's path blocks the projected geometry instead of
        //    merely biasing the spring target.
        SpringBoneChain collided = new SpringBoneChain(4, length, stiffness, drag, gravity);
        collided.addCollider(0f, -0.125f, 0.25f, 0.25f);
        float worstPenetration = 0f;
        for (int tick = 0; tick < 300; tick++) {
            collided.tick(0f, 0f, 0.28f, 0f, 0f);
            float posX = 0f;
            float posY = 0f;
            float posZ = 0f;
            for (int i = 0; i < collided.segments(); i++) {
                // Positions accumulate tips, so each segment's end is tested against the sphere in
                // the root frame.
                posX += collided.tailX[i];
                posY += collided.tailY[i];
                posZ += collided.tailZ[i];
                float centerX = 0f;
                float centerY = -0.125f;
                float centerZ = 0.25f;
                float penetration = length(posX - centerX, posY - centerY, posZ - centerZ);
                worstPenetration = Math.max(worstPenetration, 0.25f - penetration);
            }
        }
        // The 0.02-block tolerance covers what renormalisation leaves after a push.
        require(worstPenetration <= 0.02f, "Collider");

        float[][] cloakBody = new float[][]{{0f, -0.125f, 0.25f, 0.25f},
                {0f, -0.5625f, 0.3125f, 0.1875f},
                {0f, -0.9375f, 0.3125f, 0.1875f}};
        SpringBoneChain flared = new SpringBoneChain(4, length, stiffness, drag, gravity);
        for (float[] sphere : cloakBody) {
            flared.addCollider(sphere[0], sphere[1], sphere[2], sphere[3]);
        }
        float worstBodyPenetration = 0f;
        for (int tick = 0; tick < 400; tick++) {
            flared.tick(0f, tick % 40 < 20 ? -0.3f : 0.1f, 0.28f, 0f, 0f);
            float posX = 0f;
            float posY = 0f;
            float posZ = 0f;
            for (int i = 0; i < flared.segments(); i++) {
                posX += flared.tailX[i];
                posY += flared.tailY[i];
                posZ += flared.tailZ[i];
                for (float[] sphere : cloakBody) {
                    worstBodyPenetration = Math.max(worstBodyPenetration,
                            sphere[3] - length(posX - sphere[0], posY - sphere[1], posZ - sphere[2]));
                }
            }
        }
        require(worstBodyPenetration <= 0.02f, "Body colliders");

        // 8. In the first ticks of motion the tip never bends more than the root.
        SpringBoneChain start = new SpringBoneChain(4, length, stiffness, drag, gravity);
        for (int tick = 0; tick < 3; tick++) {
            start.tick(0f, 0f, 0.25f, 0f, 0f);
        }
        require(Math.abs(start.renderAngleX(3, 1f)) <= Math.abs(start.renderAngleX(0, 1f)),
                "Tip does not lead root");

        // 9. Invalid one-off frame inputs are treated as no motion instead of making the
        //    full recursive chain non-finite.
        SpringBoneChain invalid = new SpringBoneChain(4, length, stiffness, drag, gravity);
        // Every input is non-finite at once.
        invalid.tick(Float.NaN, Float.POSITIVE_INFINITY, Float.NaN, Float.NaN, Float.NaN);
        invalid.tick(0f, 0f, 0.1f, 0f, 0f);
        for (int i = 0; i < invalid.segments(); i++) {
            require(isFinite(invalid.renderAngleX(i, 1f)) && isFinite(invalid.renderAngleZ(i, 1f)),
                    "Invalid input containment");
        }

        System.out.printf("SpringBoneChain self-check passed.%n"
                + "  forward root angle %.4f rad (%.1f degrees)%n"
                + "  spring overshoot yes, sprint %.1f degrees%n"
                + "  worst length error %.2e, bend %.1f degrees%n"
                + "  penetration head %.4f, body %.4f blocks%n",
                xForward, Math.toDegrees(xForward), lean,
                worstLengthError, Math.toDegrees(worstCone),
                worstPenetration, worstBodyPenetration);
    }

    private static void require(boolean condition, String check) {
        if (!condition) {
            throw new AssertionError("SpringBoneChain self-check failed: " + check);
        }
    }
}
