/*
 * Defines the title-screen cutscenes as tables of shots and evaluates them at a given time. Each
 * shot holds a camera path and keyframe lists for the two fighters. eval and evalEye pick the shot
 * for the time and write the result into the shared CAM, view and silhouette statics and into the
 * TitleFigures fighters. drawHits sends impact effects to TitleWorld on the same time axis.
 * Fighter keys use the sequence's absolute time, while the camera blends by progress within the
 * shot. Fight time wraps after its opener, so the exchange repeats.
 */
package com.fensafen.jujutsucraftaddon.client.title;

import net.minecraft.util.Mth;

/**
 * The title cutscenes: the idle tableau, the eye-start, the fight and the win
 * sequence. Each shot names its own camera and both fighters' keyframes,
 * {@link #play} blends them with smooth easing, and the renderer draws the
 * result.
 */
final class TitleAction {

    /**
     * View ids copied from the current shot into view for the renderer; every world() shot uses
     * VIEW_WORLD, and only WIN uses the other two.
     */
    static final int VIEW_WORLD = 0;
    static final int VIEW_CUTS = 1;
    static final int VIEW_OUTSIDE = 2;

    /** Converts keyframe degrees to radians in place. */
    private static float[] radians(float... degrees) {
        // Scales each value by pi/180 and returns the varargs array, which each call builds fresh
        // for its own constant.
        for (int i = 0; i < degrees.length; i++) degrees[i] *= 0.017453292F;
        return degrees;
    }

    // --- poses (degrees) ---
    private static final float[] SUKUNA_TOP = radians(
            0, 0, 0, -14, 0, 0, 6, 0, 8, 6, 0, -8, 0, 0, 0, 0);
    /**
     * Every pose holds exactly 16 values, matching the 16 entries apply blends into a fighter's
     * pose; breathe relies on the same index order.
     */
    private static final float[] GOJO_BEHIND = radians(
            -24, 10, 0, 22, -10, 0, 122, 10, 0, 8, 0, -30, -8, 24, 16, -24);
    private static final float[] GOJO_SIGN = radians(
            0, 8, 0, 0, -6, 0, 86, 20, 0, 58, -44, 0, 4, 4, -2, -4);
    private static final float[] SUKUNA_SIGN = radians(
            -3, 0, 0, 2, 0, 0, 96, 34, 0, 96, -34, 0, 6, 4, -4, -4);
    private static final float[] GOJO_NECK = radians(
            10, 0, 8, 18, -14, 12, 40, 8, 30, 20, -8, -30, 6, 4, -6, -4);
    private static final float[] GOJO_CUT = radians(
            -18, 0, 0, 10, 0, 0, 20, 0, 75, 20, 0, -75, -4, 30, 14, -30);
    private static final float[] GOJO_STARE = radians(
            -2, 0, 0, -6, 0, 0, 52, 34, 0, 8, 0, -24, 10, 8, -10, -10);
    private static final float[] SUKUNA_STAND = radians(
            -4, -14, 0, 4, 10, 0, 118, 22, 0, 18, 0, -8, 14, 8, -16, -8);
    /**
     * RUN_A and RUN_B swap the arm and leg swings, and run alternates them to make a stride.
     */
    private static final float[] RUN_A = radians(
            -30, 0, 0, 26, 0, 0, -50, 0, 8, 60, 0, -8, -60, 0, 60, 0);
    private static final float[] RUN_B = radians(
            -30, 0, 0, 26, 0, 0, 60, 0, 8, -50, 0, -8, 60, 0, -60, 0);
    private static final float[] SUKUNA_CROUCH = radians(
            -50, 0, 0, 34, 0, 0, 30, 14, 26, 40, -14, -30, -60, 6, 58, -6);
    private static final float[] GOJO_KNEE = radians(
            -14, 0, 0, 6, 0, 0, -30, 0, 30, 30, 0, -22, 100, 2, -30, -2);
    private static final float[] FLY_BACK = radians(
            24, 8, 10, 22, -6, 8, 60, 8, 50, 50, -8, -48, 30, 8, -14, -8);
    private static final float[] FLUNG = radians(
            30, 0, 10, 10, 0, 0, 96, 0, 30, -10, 0, -50, 20, 6, -26, -8);
    private static final float[] GOJO_FALL = radians(
            -26, 0, 0, 24, 0, 0, 20, 0, 40, -10, 0, -40, 40, 4, -30, -4);
    private static final float[] GOJO_SKID = radians(
            -30, 0, 0, 30, 0, 0, -20, 0, 50, 40, 0, -30, -62, 8, 58, -8);
    private static final float[] SUKUNA_PUNCH = radians(
            -24, -26, 0, 18, 20, 0, 96, 4, 0, -36, 0, -16, -38, 4, 46, -4);
    private static final float[] GOJO_KNEE_UP = radians(
            -10, 20, 0, 6, -14, 0, 30, 0, 24, 30, 0, -24, 100, 0, -6, 0);
    private static final float[] GOJO_KICK = radians(
            14, 0, 0, -6, 0, 0, 20, 0, 34, 30, 0, -30, -6, 2, 100, -2);
    private static final float[] SUKUNA_GUARD = radians(
            -12, 0, 0, 10, 0, 0, 80, 24, 0, 64, -24, 0, -20, 3, 24, -3);
    private static final float[] SUKUNA_HIT = radians(
            26, 0, -14, 20, -10, -16, 30, 0, 30, 50, 0, -30, 8, 3, -14, -3);

    /**
     * t is the sequence's absolute time, not time since the shot began; yaw is in degrees; apply
     * only reads pose.
     */
    private record Key(float t, float x, float y, float z, float yaw, float[] pose) {}

    /**
     * A shot runs from start until the next shot's start; camFrom and camTo are six-value arrays
     * from cam, blended linearly across the shot.
     */
    private record Shot(float start, int view, float[] camFrom, float[] camTo,
                        Key[] gojo, Key[] sukuna) {}

    /** One impact moment on a sequence's time axis. */
    private record Hit(float t, float x, float y, float z, int power) {}

    /**
     * Short builder so the shot tables stay compact.
     */
    private static Key k(float t, float x, float y, float z, float yaw, float[] pose) {
        return new Key(t, x, y, z, yaw, pose);
    }

    /**
     * Returns the varargs array itself as a key list.
     */
    private static Key[] keys(Key... a) {
        return a;
    }

    /**
     * Packs camera position then look-at point, the order play copies into CAM.
     */
    private static float[] cam(float px, float py, float pz, float tx, float ty, float tz) {
        return new float[] {px, py, pz, tx, ty, tz};
    }

    /**
     * Builds a shot in the world view; every shot but the first two of WIN uses it.
     */
    private static Shot world(float start, float[] cf, float[] ct, Key[] gojo, Key[] sukuna) {
        return new Shot(start, VIEW_WORLD, cf, ct, gojo, sukuna);
    }

    /** Parks a fighter far outside the shot. */
    private static Key[] away(float[] pose) {
        // A single key at time 0 is held for the whole shot, so the fighter stays parked at (40,
        // 0, 40).
        return keys(k(0, 40, 0, 40, 0, pose));
    }

    /** A run from {@code x0} to {@code x1} between {@code t0} and {@code t1},
     * alternating run poses with a slight vertical bob. */
    private static Key[] run(float t0, float t1, float x0, float x1, float yaw) {
        // About one key per 0.17 s, never fewer than 2 steps; run(2.2, 3.6, ...) gives 1.4 / 0.17
        // ≈ 8.24, so n = 8 and 9 keys about 0.175 s apart.
        int n = Math.max(2, Math.round((t1 - t0) / 0.17F));
        Key[] k = new Key[n + 1];
        for (int i = 0; i <= n; i++) {
            float s = (float) i / n;
            // Even steps sit at y 0 in RUN_A and odd steps at y 0.1 in RUN_B; the last step is
            // even when n is even, ending in RUN_A on the ground at x1.
            k[i] = k(t0 + (t1 - t0) * s, x0 + (x1 - x0) * s,
                    i % 2 == 0 ? 0 : 0.1F, 0, yaw, i % 2 == 0 ? RUN_A : RUN_B);
        }
        return k;
    }

    // --- idle ---
    private static final Shot[] IDLE = {
            world(0.0F, cam(-2.6F, 0.3F, -0.3F, 3.2F, 4.0F, -12.0F),
                    cam(-2.75F, 0.28F, -0.1F, 3.2F, 4.0F, -12.0F),
                    keys(k(0.0F, -2.5F, -0.13F, -3.6F, 148.0F, GOJO_BEHIND)),
                    keys(k(0.0F, 6.47F, 8.81F, -13.0F, -44.0F, SUKUNA_TOP))),
    };

    // --- win sequence ---
    /** Time of the neck hit in the win sequence. */
    static final float NECK_HIT = 1.9F;
    /**
     * Equals the start of the final WIN shot; eval turns silhouette on from this time.
     */
    static final float WIN_WIDE = 2.5F;
    static final float CRACK_END = 1.6F;
    /**
     * Camera for the cut and outside shots, where both fighters are parked away.
     */
    private static final float[] NO_CAM = cam(0, 0, 5, 0, 0, 0);
    /**
     * Hits at 0.9, 1.7 and 2.5 switch shots; Gojo holds his sign pose until 1.9, then blends into
     * GOJO_NECK by 2.05.
     */
    private static final Shot[] WIN = {
            new Shot(0.0F, VIEW_CUTS, NO_CAM, NO_CAM, away(GOJO_SIGN), away(SUKUNA_SIGN)),
            new Shot(0.9F, VIEW_OUTSIDE, cam(0, 92, 8, 0, 6, 0), cam(0, 84, 8, 0, 6, 0),
                    away(GOJO_SIGN), away(SUKUNA_SIGN)),
            world(1.7F, cam(-2.0F, 1.45F, 2, -2.45F, 1.4F, 0),
                    cam(-2.0F, 1.45F, 1.9F, -2.45F, 1.4F, 0),
                    keys(k(1.7F, -2.45F, 0, 0, 70, GOJO_SIGN),
                            k(1.9F, -2.45F, 0, 0, 70, GOJO_SIGN),
                            k(2.05F, -2.6F, 0, 0, 70, GOJO_NECK)),
                    away(SUKUNA_SIGN)),
            world(2.5F, cam(0.2F, 0.9F, -1, 4.7F, 2.2F, -12),
                    cam(0.1F, 0.88F, -0.8F, 4.7F, 2.2F, -12),
                    keys(k(0.0F, 0.35F, -0.25F, -5.15F, 25, GOJO_CUT)),
                    away(SUKUNA_SIGN)),
    };
    /**
     * Falls at NECK_HIT, the same time Gojo starts moving from GOJO_SIGN into GOJO_NECK.
     */
    private static final Hit[] WIN_HITS = {
            new Hit(1.9F, -2.4F, 1.55F, 0.3F, 0),
    };

    // --- fight ---
    private static final float FIGHT_LOOP_START = 3.6F; // post-intro loop point
    /** Length of the repeating part of the fight. */
    private static final float FIGHT_LOOP = 3.3F;

    /**
     * Matches the first FIGHT_HITS entry and the 3.83 knee keyframe, where Gojo's knee meets
     * Sukuna and he switches to FLY_BACK.
     */
    static final float BIG_HIT = 3.83F; // time of the strongest fight hit

    /**
     * Shots before 3.6 play once per fight; from 3.6 up to 6.9, which is 3.6 plus FIGHT_LOOP,
     * fightTime replays them and the last keys end at 6.9.
     */
    private static final Shot[] FIGHT = {
            world(0.0F, cam(6.15F, 0.95F, 3.2F, 6.0F, 1.2F, 0.0F),
                    cam(6.15F, 0.95F, 2.9F, 6.0F, 1.2F, 0.0F),
                    keys(k(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, GOJO_STARE)),
                    away(SUKUNA_STAND)),
            world(1.0F, cam(7.4F, 2.5F, 3.1F, 5.2F, 0.5F, -5.0F),
                    cam(7.4F, 2.45F, 3.0F, 5.2F, 0.5F, -5.0F),
                    keys(k(0.0F, 3.9F, 0.0F, -9.0F, 10.0F, GOJO_STARE)),
                    keys(k(0.0F, 6.3F, 0.0F, 0.0F, 195.0F, SUKUNA_STAND))),
            // both fighters run toward each other
            world(2.2F, cam(2.0F, 1.2F, 5.6F, 2.0F, 1.2F, 0), cam(0.5F, 1.2F, 5.6F, 0.5F, 1.2F, 0),
                    run(2.2F, 3.6F, 6.0F, -0.9F, -90.0F), run(2.2F, 3.6F, 9.0F, 1.1F, -90.0F)),
            world(3.6F, cam(0.0F, 2.0F, 3.4F, 0.0F, 2.0F, 0), cam(0.0F, 2.0F, 3.4F, 0.0F, 2.0F, 0),
                    keys(k(3.6F, -2.2F, 2.6F, 0.0F, 90.0F, GOJO_KNEE),
                            k(3.83F, -0.55F, 1.7F, 0.0F, 90.0F, GOJO_KNEE),
                            k(3.93F, -0.5F, 1.72F, 0.0F, 90.0F, GOJO_KNEE)),
                    keys(k(3.6F, 1.2F, 0.6F, 0.0F, -90.0F, SUKUNA_CROUCH),
                            k(3.83F, 0.5F, 1.7F, 0.0F, -90.0F, FLY_BACK),
                            k(3.93F, 0.75F, 1.85F, 0.0F, -90.0F, FLY_BACK))),
            world(3.93F, cam(-0.4F, 0.45F, 6.5F, 0.6F, 1.1F, -2.0F),
                    cam(-0.4F, 0.45F, 6.5F, 0.6F, 1.1F, -2.0F),
                    keys(k(3.93F, 0.8F, 3.2F, -6.0F, -20.0F, GOJO_FALL),
                            k(4.5F, 0.0F, 0.0F, -6.0F, 20.0F, GOJO_SKID),
                            k(5.1F, 4.5F, -0.3F, -6.0F, 60.0F, GOJO_SKID)),
                    keys(k(3.93F, 0.5F, 2.0F, 0.0F, 180.0F, FLUNG),
                            k(4.45F, -2.2F, 1.2F, 3.6F, 180.0F, FLUNG),
                            k(4.75F, -6.0F, 0.6F, 5.0F, 180.0F, FLUNG))),
            world(5.1F, cam(1.0F, 1.2F, 3.4F, 0.4F, 1.2F, 0), cam(2.6F, 1.2F, 3.4F, 2.0F, 1.2F, 0),
                    away(GOJO_KNEE_UP),
                    keys(k(5.1F, -1.0F, 0.0F, 0.0F, 75.0F, SUKUNA_PUNCH),
                            k(5.67F, 1.6F, 0.0F, 0.0F, 75.0F, SUKUNA_PUNCH))),
            world(5.67F, cam(1.95F, 1.55F, 1.05F, 1.6F, 1.55F, 0),
                    cam(1.95F, 1.55F, 1.05F, 1.6F, 1.55F, 0),
                    away(GOJO_KNEE_UP),
                    keys(k(0.0F, 1.6F, 0.0F, 0.0F, 30.0F, SUKUNA_PUNCH))),
            world(5.75F, cam(0.9F, 0.5F, 1.7F, 0.0F, 1.0F, 0), cam(0.9F, 0.5F, 1.7F, 0.0F, 1.0F, 0),
                    keys(k(5.75F, 0.0F, 0.0F, 0.0F, -60.0F, GOJO_STARE),
                            k(5.95F, 0.0F, 0.0F, 0.0F, -60.0F, GOJO_KNEE_UP)),
                    keys(k(0.0F, 2.2F, 0.0F, -1.0F, -90.0F, SUKUNA_GUARD))),
            world(6.0F, cam(-1.0F, 1.2F, 3.4F, 0.4F, 1.2F, 0), cam(-1.0F, 1.2F, 3.4F, 0.4F, 1.2F, 0),
                    keys(k(6.0F, 0.0F, 0.0F, 0.0F, 120.0F, GOJO_KNEE_UP),
                            k(6.25F, 0.0F, 0.0F, 0.0F, -80.0F, GOJO_KICK)),
                    keys(k(6.0F, 1.4F, 0.0F, -0.2F, -90.0F, SUKUNA_GUARD),
                            k(6.25F, 1.4F, 0.0F, -0.2F, -90.0F, SUKUNA_GUARD),
                            k(6.4F, 1.7F, 0.0F, -0.2F, -90.0F, SUKUNA_HIT))),
            world(6.4F, cam(0.0F, 1.15F, 3.0F, 0.0F, 1.2F, 0), cam(0.0F, 1.15F, 3.0F, 0.0F, 1.2F, 0),
                    keys(k(6.4F, 0.75F, 0.0F, 0.0F, -90.0F, GOJO_KNEE_UP),
                            k(6.6F, 0.75F, 0.0F, 0.0F, -90.0F, GOJO_KICK)),
                    keys(k(6.4F, -0.55F, 0.0F, 0.0F, 90.0F, SUKUNA_GUARD),
                            k(6.6F, -0.55F, 0.0F, 0.0F, 90.0F, SUKUNA_GUARD),
                            k(6.9F, -0.95F, 0.0F, 0.0F, 90.0F, SUKUNA_HIT))),
    };
    /**
     * Times all fall inside the looping part, so each pass replays every hit.
     */
    private static final Hit[] FIGHT_HITS = {
            new Hit(3.83F, 0.0F, 2.3F, 0.3F, 2),
            new Hit(4.5F, 0.0F, 0.2F, -5.8F, 1),
            new Hit(6.25F, 1.0F, 1.35F, 0.2F, 1),
            new Hit(6.6F, -0.2F, 1.5F, 0.3F, 1),
    };

    // --- eye-start: a static wide shot of both fighters ---
    private static final float[] WIDE_CAM = cam(0.0F, 1.14F, 5.5F, 0.0F, 1.16F, 0.0F);
    /**
     * Played only at time 0, so its one camera and key per fighter stay fixed; evalEye animates
     * Gojo itself.
     */
    private static final Shot[] EYE_START = {
            world(0.0F, WIDE_CAM, WIDE_CAM,
                    keys(k(0.0F, -2.45F, 0.0F, 0.0F, 46.0F, GOJO_SIGN)),
                    keys(k(0.0F, 2.45F, 0.0F, 0.0F, -46.0F, SUKUNA_SIGN))),
    };

    // --- evaluator output read by the renderer ---
    /** The current camera: position x y z, look-at x y z. */
    static final float[] CAM = new float[6];
    /**
     * One of the VIEW_ constants, overwritten by every play call.
     */
    static int view;
    /** Set during the late part of the win sequence. */
    static boolean silhouette;

    private TitleAction() {}

    /**
     * Finds the last key at or before t as a and the next later key as b.
     */
    private static void apply(TitleFigures.Fighter f, Key[] ks, float t) {
        Key a = ks[0];
        Key b = ks[0];
        // Before the first key, a and b both stay ks[0]; after the last key both end on it, so the
        // pose holds at either end.
        for (Key key : ks) {
            if (key.t > t) {
                b = key;
                break;
            }
            a = key;
            b = key;
        }
        // Eases the fraction between keys, e.g. Gojo's knee keys at 3.6 and 3.83 give (3.715 -
        // 3.6) / 0.23 = 0.5 at t = 3.715; equal or out-of-order times fall back to 0 and avoid
        // division by zero.
        float s = b == a || b.t <= a.t ? 0 : TitleGfx.smooth((t - a.t) / (b.t - a.t));
        f.x = TitleGfx.lerp(a.x, b.x, s);
        f.y = TitleGfx.lerp(a.y, b.y, s);
        f.z = TitleGfx.lerp(a.z, b.z, s);
        // Yaw is blended in degrees and only then converted to radians for the two direction
        // components.
        float radians = TitleGfx.lerp(a.yaw, b.yaw, s) * 0.017453292F;
        f.dirX = Mth.m_14031_(radians);
        f.dirZ = Mth.m_14089_(radians);
        // Cleared on every evaluation, so no tilt carries over from elsewhere.
        f.tilt = 0;
        for (int i = 0; i < 16; i++) f.pose[i] = TitleGfx.lerp(a.pose[i], b.pose[i], s);
    }

    /** Adds a small idle sway on top of the current pose. */
    private static void breathe(TitleFigures.Fighter f, float real, float phase) {
        // Must run after apply, which overwrites pose; indices 0, 3, 4, 6 and 9 get small sways
        // driven by real time, not by sequence time.
        f.pose[0] += Mth.m_14031_(real * 1.7F + phase) * 0.018F;
        f.pose[3] += Mth.m_14031_(real * 1.7F + phase + 0.6F) * 0.014F;
        f.pose[4] += Mth.m_14031_(real * 0.53F + phase) * 0.030F;
        f.pose[6] += Mth.m_14031_(real * 1.7F + phase + 0.9F) * 0.018F;
        f.pose[9] -= Mth.m_14031_(real * 1.7F + phase + 1.3F) * 0.018F;
    }

    /**
     * The current shot is the last one whose start is not after st; end is the next shot's start.
     */
    private static void play(Shot[] shots, float st, float real) {
        Shot shot = shots[0];
        float end = Float.MAX_VALUE;
        for (Shot s : shots) {
            if (s.start > st) {
                end = s.start;
                break;
            }
            shot = s;
        }
        // Inside a shot the camera moves linearly, e.g. FIGHT at 2.9 gives 0.7 / 1.4 = 0.5, so
        // camera x sits halfway from 2.0 to 0.5 at 1.25; the last shot has no end and drifts over
        // 8 seconds, then holds.
        float alpha = end == Float.MAX_VALUE ? TitleGfx.clamp01((st - shot.start) / 8.0F)
                : (st - shot.start) / (end - shot.start);
        for (int i = 0; i < 6; i++) CAM[i] = TitleGfx.lerp(shot.camFrom[i], shot.camTo[i], alpha);
        view = shot.view;
        // Keys get st itself, not the shot's progress, so key times are absolute.
        apply(TitleFigures.GOJO, shot.gojo, st);
        apply(TitleFigures.SUKUNA, shot.sukuna, st);
        breathe(TitleFigures.GOJO, real, 0.0F);
        // The 2.1 phase offset keeps Sukuna's sway out of step with Gojo's.
        breathe(TitleFigures.SUKUNA, real, 2.1F);
    }

    /** The fight loops: everything after the opener is one repeating part. */
    static float fightTime(float st) {
        // Times past 3.6 wrap into [3.6, 6.9); st = 7.0 gives 3.6 + 3.4 % 3.3 = 3.7.
        return st < FIGHT_LOOP_START
                ? st : FIGHT_LOOP_START + (st - FIGHT_LOOP_START) % FIGHT_LOOP;
    }

    static void eval(TitleScene.State state, float st, float real) {
        // Cleared first because the flag is shared across calls and only WIN sets it.
        silhouette = false;
        switch (state) {
            case FIGHT -> play(FIGHT, fightTime(st), real);
            case WIN -> {
                play(WIN, st, real);
                silhouette = st >= WIN_WIDE;
            }
            // Any other state shows the idle tableau.
            default -> play(IDLE, st, real);
        }
    }

    /**
     * The eye-start: the wide shot with Gojo turning from his sign pose into
     * the stare.
     */
    static void evalEye(float st, float real) {
        // Evaluated at time 0, so the wide shot and Sukuna stay fixed while st only drives Gojo's
        // turn below.
        silhouette = false;
        play(EYE_START, 0.0F, real);
        // Turns over 0.9 s; st = 0.45 passes 0.5 to smooth.
        float s = TitleGfx.smooth(st / 0.9F);
        float[] pose = TitleFigures.GOJO.pose;
        // Blends from the pose play just set, breathing included, toward GOJO_STARE, replacing
        // what apply wrote.
        for (int i = 0; i < 16; i++) pose[i] = TitleGfx.lerp(pose[i], GOJO_STARE[i], s);
        // Replaces the 46 degree yaw that apply set, easing it to face straight ahead.
        float yaw = TitleGfx.lerp(46.0F, 0.0F, s) * 0.017453292F;
        TitleFigures.GOJO.dirX = Mth.m_14031_(yaw);
        TitleFigures.GOJO.dirZ = Mth.m_14089_(yaw);
    }

    /** Impact effects for the current state, with distinct ids per fight loop. */
    static void drawHits(TitleScene.State state, float st) {
        // Only FIGHT and WIN have impacts; other states draw none.
        Hit[] hits = state == TitleScene.State.FIGHT ? FIGHT_HITS
                : state == TitleScene.State.WIN ? WIN_HITS : null;
        if (hits == null) return;
        float fightSt = state == TitleScene.State.FIGHT ? fightTime(st) : st;
        // Counts completed passes of the looping part; it stays 0 before 3.6, where no fight hit
        // falls.
        int loop = state == TitleScene.State.FIGHT && st >= FIGHT_LOOP_START
                ? Mth.m_14143_((st - FIGHT_LOOP_START) / FIGHT_LOOP) : 0;
        for (int i = 0; i < hits.length; i++) {
            Hit h = hits[i];
            // The age fightSt - h.t is negative before the hit; ids loop * 31 + i give each pass
            // its own block, with 4 fight hits well inside 31.
            TitleWorld.drawHit(loop * 31 + i, fightSt - h.t, h.x, h.y, h.z, h.power);
        }
    }
}
