package com.fensafen.jujutsucraftaddon.client.title;

import net.minecraft.util.Mth;

/**
 * The 3D background world drawn behind the menu: the void sky with its ring,
 * the blood sky and jitter seams, embers, shrine glow, water, ripples, hit
 * bursts, shards, slashes, the iris and the finale tunnel. All motion is a
 * pure function of the clocks passed in.
 */
final class TitleWorld
{
    /**
     * One seam node per NODE of height. The 16 rows of the sky and the seam reach 16 * 1.7 = 27.2,
     * which is the divisor used for v and fade below, so the two must change together.
     */
    private static final float NODE = 1.7F;
    private static final float RING_X = -15.5F;
    private static final float RING_Y = 7.0F;
    private static final float RING_Z = -30.0F;
    private static final float RING_R = 7.4F;
    // the two in-plane axes of the tilted ring
    private static final float[] RING_E1 = {0.93F, 0.05F, -0.36F};
    /**
     * Both axes are close to unit length (0.997 and 0.991 squared) and close to orthogonal (dot
     * product about 0.03), so the ring stays close to a circle of radius RING_R.
     */
    private static final float[] RING_E2 = {-0.1F, 0.97F, -0.2F};
    private static final int STARS = 360;
    private static final float[] SX = new float[STARS];
    private static final float[] SY = new float[STARS];
    private static final float[] SZ = new float[STARS];
    private static final float[] SS = new float[STARS];

    /**
     * With hash values between 0 and 1, stars span x -50..25 and z -38..-8, and products of hashes
     * bias height and size toward small values.
     */
    static
    {
        // deterministic star field: position and size from the hash
        for(int i = 0; i < STARS; i++)
        {
            SX[i] = -50F + TitleGfx.hash(i * 3 + 1) * 75F;
            SY[i] = 0.3F + TitleGfx.hash(i * 3 + 2) * TitleGfx.hash(i * 3 + 7) * 28F + TitleGfx.hash(i * 3 + 9) * 6F;
            SZ[i] = -38F + TitleGfx.hash(i * 3 + 3) * 30F;
            SS[i] = 0.05F + 0.17F * TitleGfx.hash(i * 3 + 4) * TitleGfx.hash(i * 3 + 5);
        }
    }

    private TitleWorld()
    {
    }

    // ---- jitter seams: the world's wall/floor edges tear like corrupted video

    /**
     * A deterministic tear position at row {@code i}: a level that hops to a
     * new hashed value on a fixed schedule with a short smoothed transition,
     * plus a slow sine drift.
     */
    private static float seamNode(int i, float t)
    {
        // The hashed offset of up to 3 steps puts each row's hops on a different schedule, so the
        // rows do not tear all at once.
        float s = t * 0.85F + TitleGfx.hash(i * 17 + 5) * 3F;
        int hop = Mth.m_14143_(s);
        // The blend input passes 1 after 0.14 of a step, which is about 0.16 s at 0.85 steps per
        // second; for the rest of the step the row holds its new level.
        float f = TitleGfx.smooth((s - hop) / 0.14F);
        // Level a of one hop and level b of the previous hop use the same hash input, so the seam
        // does not jump when hop steps up. The 7919 factor keeps hop inputs apart for neighbouring
        // rows.
        float a = TitleGfx.hash(i * 131 + hop * 7919 + 17) * 2F - 1F;
        float b = TitleGfx.hash(i * 131 + (hop + 1) * 7919 + 17) * 2F - 1F;
        return TitleGfx.lerp(a, b, f) + Mth.m_14031_(t * 2.3F + i) * 0.07F;
    }

    /** 1-D value noise over the seam nodes — a continuous jagged line. */
    private static float seamNoise(float s, float t)
    {
        int i = Mth.m_14143_(s);
        // Node i ends one interval and starts the next, so the line stays continuous. Only the
        // slope changes at whole values of s.
        return TitleGfx.lerp(seamNode(i, t), seamNode(i + 1, t), s - i);
    }

    /** Wall-seam x at world height {@code y}, around the base x {@code base}. */
    private static float seamFar(float y, float t, float base)
    {
        return base + 2.5F * seamNoise(y / NODE, t);
    }

    /** Floor-seam x at depth {@code z}: full jitter far away, thinning toward the viewer. */
    private static float seamFloor(float z, float t, float base)
    {
        // near runs from 0 at z = -40 to 1 at z = 2, so the jitter amplitude falls from 2.5 to
        // 0.28. The noise uses one node per 2.4 units of depth.
        float near = TitleGfx.clamp01((z + 40F) / 42F);
        return base + TitleGfx.lerp(2.5F, 0.28F, near) * seamNoise(-(z + 40F) / 2.4F, t);
    }

    /**
     * The void sky: a far wall plane, a soft glow behind the ring, the star
     * motes, streamers, the ring itself and, once the collapse starts, cracks.
     * The mirror view draws every second star.
     *
     * @param winT seconds since the collapse, or negative before it
     */
    static void drawVoid(float t, float winT, boolean mirror)
    {
        float collapse = winT < 0F ? 0F : TitleGfx.smooth((winT - 2F) / 2.2F);

        TitleGfx.begin(TitleGfx.SKY_VOID, false);
        float bright = 1F - collapse * 0.55F;
        float u0 = -2F + t * 0.003F, u1 = 2F + t * 0.003F;
        TitleGfx.v(-120F, 0F, -40F, u0, 1F, bright, bright, bright, 1F);
        TitleGfx.v(120F, 0F, -40F, u1, 1F, bright, bright, bright, 1F);
        TitleGfx.v(120F, 40F, -40F, u1, 0F, bright, bright, bright, 1F);
        TitleGfx.v(-120F, 40F, -40F, u0, 0F, bright, bright, bright, 1F);
        TitleGfx.end();

        // a soft glow behind the ring
        TitleGfx.begin(TitleGfx.SOFT, true);
        TitleGfx.sprite(RING_X, RING_Y, RING_Z - 2F, RING_R * 2.1F, RING_R * 2.1F, 0F,
                0.22F, 0.42F, 0.95F, 0.5F * (1F - collapse));
        TitleGfx.end();

        drawVoidMotes(t, collapse, winT, mirror);
    }

    /** The star motes, then the streamers, ring layers and cracks in one additive batch. */
    private static void drawVoidMotes(float t, float collapse, float winT, boolean mirror)
    {
        TitleGfx.begin(TitleGfx.GLOW, true);
        int step = mirror ? 2 : 1;
        for (int i = 0; i < STARS; i += step)
        {
            // each star twinkles on its own schedule
            float tw = 0.6F + 0.4F * Mth.m_14031_(t * (0.6F + TitleGfx.hash(i) * 1.6F) + i);
            // nearer stars are drawn smaller
            float s = SS[i] * (1F + (SZ[i] + 38F) * -0.012F) * 1.9F;
            // the collapse turns some stars red
            float red = collapse * TitleGfx.hash(i + 900);
            TitleGfx.sprite(SX[i], SY[i], SZ[i], s, s, 0F,
                    TitleGfx.lerp(0.72F, 1F, red), TitleGfx.lerp(0.84F, 0.2F, red),
                    TitleGfx.lerp(1F, 0.14F, red), tw * (1F - collapse * 0.5F));
        }
        TitleGfx.end();

        TitleGfx.begin(TitleGfx.BAND, true);
        // thin streamers flying outward from the ring
        for (int i = 0; i < 46; i++)
        {
            float a = TitleGfx.hash(i + 50) * 6.2831855F + t * 0.012F;
            // For negative t the Java remainder is negative, so life is only a 0..1 cycle while t
            // is at least 0.
            float life = (t * (0.035F + 0.05F * TitleGfx.hash(i + 60)) + TitleGfx.hash(i + 70)) % 1F;
            // 7.992 is RING_R * 1.08, so each streamer starts just outside the ring and moves out
            // by up to 34 units over its life.
            float r0 = 7.9920006F + life * 34F;
            float len = 3.5F + 20F * TitleGfx.hash(i + 80) * (0.35F + life);
            float cx = Mth.m_14089_(a), sy = Mth.m_14031_(a);
            float zs = -TitleGfx.hash(i + 90) * 5F + life * 8F;
            float ax = RING_X + cx * r0, ay = RING_Y + sy * r0 * 0.86F;
            float bx = RING_X + cx * (r0 + len), by = RING_Y + sy * (r0 + len) * 0.86F;
            // The sine is zero at life 0 and at life 1, so the wrap of life from 1 back to 0
            // cannot be seen.
            float fade = Mth.m_14031_(life * 3.1415927F) * (1F - collapse);
            float wide = 0.1F + 0.26F * TitleGfx.hash(i + 95);
            TitleGfx.ribbon(ax, Math.max(ay, 0F), RING_Z + zs, bx, Math.max(by, 0F), RING_Z + zs,
                    wide, wide * 2.4F, 0.8F, 0.92F, 1F, fade * 0.2F, fade);
        }

        // outer glow (wide, dim), the ring itself, a white inner rim,
        // then a thin larger ring turning the other way
        drawRing(RING_R, 1.9F, 0.30F, 0.55F, 1.0F, 0.42F, t, collapse, winT);
        drawRing(RING_R, 0.62F, 0.62F, 0.84F, 1.0F, 0.88F, t, collapse, winT);
        drawRing(RING_R, 0.19F, 1.0F, 1.0F, 1.0F, 1.0F, t, collapse, winT);
        drawRing(RING_R * 1.28F, 0.1F, 0.6F, 0.8F, 1.0F, 0.40F, -t * 0.7F, collapse, winT);

        if(winT >= 0F) drawCracks(winT);
        TitleGfx.end();
    }

    /**
     * One ribbon ring in the tilted ring plane. With {@code collapse > 0} it
     * breaks into 9 parts that drift outward, and it turns red as
     * {@code winT} advances.
     */
    private static void drawRing(float radius, float width, float r, float g, float b, float a,
                                 float t, float collapse, float winT)
    {
        int segments = 72;
        float red = winT < 0F ? 0F : TitleGfx.smooth((winT - 1F) / 1.5F);
        float rr = TitleGfx.lerp(r, 1F, red);
        float gg = TitleGfx.lerp(g, 0.16F, red);
        float bb = TitleGfx.lerp(b, 0.10F, red);
        float px = 0F, py = 0F, pz = 0F, psx = 0F, psy = 0F, psz = 0F;
        // The loop runs to segments inclusive, giving 73 points and 72 strips that close the loop.
        // Iteration 0 only seeds the previous point.
        for(int i = 0; i <= segments; ++i)
        {
            float an = 6.2831855F * i / segments;
            // Integer division gives 8 segments per part. The closing point i = 72 gets part 9, so
            // during the collapse the last segment is skipped like the other bridges.
            int part = i * 9 / segments; // the ring breaks into 9 parts
            float rad = radius + collapse * TitleGfx.hash(part + 300) * 7F
                    * TitleGfx.hash(part + 330);
            float c = Mth.m_14089_(an), s = Mth.m_14031_(an);
            float dx = RING_E1[0] * c + RING_E2[0] * s;
            float dy = RING_E1[1] * c + RING_E2[1] * s;
            float dz = RING_E1[2] * c + RING_E2[2] * s;
            float x = RING_X + dx * rad, y = RING_Y + dy * rad, z = RING_Z + dz * rad;
            float sx = dx * width, sy = dy * width, sz = dz * width;
            // while collapsing, skip the segments that would bridge two parts
            if(i > 0 && (collapse <= 0F || i * 9 / segments == (i - 1) * 9 / segments))
            {
                float flick = 0.86F + 0.14F * Mth.m_14031_(an * 7F + t * 1.5F);
                float alpha = a * flick * (1F - collapse * 0.9F);
                TitleGfx.strip(px, py, pz, psx, psy, psz, x, y, z, sx, sy, sz,
                        rr, gg, bb, alpha, alpha);
            }
            px = x;
            py = y;
            pz = z;
            psx = sx;
            psy = sy;
            psz = sz;
        }
    }

    /**
     * Red cracks growing segment by segment from hashed origins behind the
     * ring, one after another once the collapse begins.
     */
    private static void drawCracks(float winT)
    {
        for(int c = 0; c < 16; ++c)
        {
            float start = 0.7F + c * 0.16F;
            float grow = TitleGfx.smooth((winT - start) / 0.55F);
            if(grow <= 0F) continue;
            float ang = TitleGfx.hash(c + 500) * 6.2831855F;
            float x = RING_X + (TitleGfx.hash(c + 510) - 0.5F) * 26F;
            float y = 1F + TitleGfx.hash(c + 520) * 15F;
            int segs = (int) (11 * grow);
            for(int i = 0; i < segs; ++i)
            {
                // Crack c reads hash inputs c*31 .. c*31+10, so cracks never share turn or length
                // values while segs stays under 31.
                ang += (TitleGfx.hash(c * 31 + i + 540) - 0.5F) * 1.5F;
                float len = 1.2F + 1.6F * TitleGfx.hash(c * 31 + i + 560);
                float nx = x + Mth.m_14089_(ang) * len;
                float ny = Math.max(0F, y + Mth.m_14031_(ang) * len);
                // Width tapers from 0.48 at the first segment to about 0.10 at the eleventh.
                float width = 0.42F * (1F - i / 11F) + 0.06F;
                // wide red channel with a pale core
                TitleGfx.ribbon(x, y, RING_Z - 8F, nx, ny, RING_Z - 8F,
                        width * 2.4F, width * 2F, 1F, 0.1F, 0.06F, 0.8F, 0.7F);
                TitleGfx.ribbon(x, y, RING_Z - 8F, nx, ny, RING_Z - 8F,
                        width * 0.7F, width * 0.5F, 1F, 0.82F, 0.72F, 0.95F, 0.9F);
                x = nx;
                y = ny;
            }
        }
    }

    // ---- the sky wall

    /** The textured sky on the far wall, right of the jagged seam. */
    static void drawBloodSky(float t, float b)
    {
        TitleGfx.begin(TitleGfx.SKY_BLOOD, false);
        float u = t * 0.004F;
        int rows = 16;
        for(int i = 0; i < rows; i++)
        {
            // v runs from 1 at the floor to 0 at y = 27.2. u is world x / 54, so the texture stays
            // put while the seam edge moves.
            float y0 = i * NODE, y1 = (i + 1) * NODE;
            float x0 = seamFar(y0, t, b), x1 = seamFar(y1, t, b);
            float v0 = 1F - y0 / 27.2F, v1 = 1F - y1 / 27.2F;
            TitleGfx.v(x0, y0, -40F, x0 / 54F + u, v0, 1F, 1F, 1F, 1F);
            TitleGfx.v(150F, y0, -40F, 150F / 54F + u, v0, 1F, 1F, 1F, 1F);
            TitleGfx.v(150F, y1, -40F, 150F / 54F + u, v1, 1F, 1F, 1F, 1F);
            TitleGfx.v(x1, y1, -40F, x1 / 54F + u, v1, 1F, 1F, 1F, 1F);
        }
        TitleGfx.end();
    }

    /**
     * The glowing seam on the far wall: its layered line, short branching
     * sparks, flying sparks and a glow at its foot, all scaled by
     * {@code strength}.
     */
    static void drawSeamFar(float t, float b, float strength)
    {
        int rows = 16;
        // the seam: blue edge, red edge, pale core
        TitleGfx.begin(TitleGfx.BAND, true);
        for(int i = 0; i < rows; i++)
        {
            float y0 = i * NODE, y1 = (i + 1) * NODE;
            float x0 = seamFar(y0, t, b), x1 = seamFar(y1, t, b);
            // Fade falls to 55% at the top row.
            float fade = strength * (1F - y1 / 27.2F * 0.45F);
            TitleGfx.ribbon(x0 - 0.5F, y0, -40F, x1 - 0.5F, y1, -40F, 1.5F, 1.5F,
                    0.20F, 0.55F, 1F, fade * 0.55F, fade * 0.55F);
            TitleGfx.ribbon(x0 + 0.5F, y0, -40F, x1 + 0.5F, y1, -40F, 1.8F, 1.8F,
                    1F, 0.12F, 0.06F, fade * 0.75F, fade * 0.75F);
            TitleGfx.ribbon(x0, y0, -40F, x1, y1, -40F, 0.42F, 0.42F,
                    1F, 0.95F, 0.88F, fade, fade);
        }
        // short-lived branches at hashed heights
        for(int k = 0; k < 4; k++)
        {
            // Periods of 1.7, 2.33, 2.96 and 3.59 s keep the four branches out of step. Each one
            // is visible only for the first 0.28 s of its period.
            float period = 1.7F + k * 0.63F;
            int id = Mth.m_14143_(t / period);
            float age = (t - id * period) / 0.28F;
            if(age >= 1F) continue;
            float y = 1F + TitleGfx.hash(id * 13 + k) * 15F;
            float dir = TitleGfx.hash(id * 19 + k) < 0.5F ? -1F : 1F;
            float x = seamFar(y, t, b);
            float a = (1F - age) * strength;
            for(int i = 0; i < 5; i++)
            {
                float nx = x + dir * (1.1F + TitleGfx.hash(id + i * 7) * 1.5F);
                float ny = y + (TitleGfx.hash(id + i * 11) - 0.5F) * 2.4F;
                TitleGfx.ribbon(x, y, -40F, nx, ny, -40F, 0.2F, 0.08F,
                        1F, dir < 0 ? 0.8F : 0.3F, dir < 0 ? 1F : 0.2F, a, a * 0.7F);
                x = nx;
                y = ny;
            }
        }
        TitleGfx.end();

        // sparks thrown sideways off the seam, falling under gravity
        TitleGfx.begin(TitleGfx.GLOW, true);
        for(int i = 0; i < 46; ++i)
        {
            float life = 0.9F + TitleGfx.hash(i + 20) * 0.8F;
            float age = (t + TitleGfx.hash(i + 30) * 7F) % life;
            // id and age come from the same shifted clock, so each new cycle starts a spark from a
            // new hashed height.
            int id = Mth.m_14143_((t + TitleGfx.hash(i + 30) * 7F) / life);
            float y0 = TitleGfx.hash(id * 7 + i) * 15F;
            float x0 = seamFar(y0, t, b);
            float dir = TitleGfx.hash(id * 3 + i) < 0.5F ? -1F : 1F;
            float x = x0 + dir * (0.8F + TitleGfx.hash(id + i) * 4.5F) * age;
            // Vertical speed is -1..3 per second with a gravity term of 3.2, and the spark is held
            // just above the floor.
            float y = Math.max(0.05F, y0 + (TitleGfx.hash(id * 5 + i) * 4F - 1F) * age
                    - 3.2F * age * age);
            float a = (1F - age / life) * strength;
            TitleGfx.sprite(x, y, -39.5F, 0.20F, 0.20F, 0F,
                    dir < 0 ? 0.55F : 1F, dir < 0 ? 0.8F : 0.3F, dir < 0 ? 1F : 0.12F, a);
        }
        // glow where the seam meets the ground
        float bx = seamFar(0F, t, b);
        TitleGfx.sprite(bx, 0F, -40F, 12F, 5F, 0F, 1F, 0.55F, 0.5F, 0.30F * strength);
        TitleGfx.end();
    }

    /** A warm glow along the horizon, right of the seam. */
    static void drawHorizonGlow(float b)
    {
        TitleGfx.begin(TitleGfx.SOFT, true);
        // The glow centre never goes left of x = 9.
        TitleGfx.sprite(Math.max(b + 26, 9F), 0F, -39F, 40F, 4.2F, 0F, 1F, 0.30F, 0.10F, 0.34F);
        TitleGfx.end();
    }

    /** Drifting embers — red motes rising and swaying. */
    static void drawEmbers(float t, float b)
    {
        TitleGfx.begin(TitleGfx.GLOW, true);
        for(int i = 0; i < 64; ++i)
        {
            // only right of the seam
            float x = -8F + TitleGfx.hash(i + 700) * 26F;
            // The number of embers drawn varies with b because those left of the seam are dropped.
            if(x < b) continue;
            float rise = 0.25F + TitleGfx.hash(i + 710) * 0.5F;
            float y = (TitleGfx.hash(i + 720) * 9F + t * rise) % 9F;
            float z = -11F + TitleGfx.hash(i + 730) * 11F;
            float sway = Mth.m_14031_(t * 0.8F + i) * 0.26F;
            // The sine of y/9 * pi is zero at y = 0 and y = 9, hiding the wrap of y.
            float a = Mth.m_14031_(y / 9F * 3.1415927F) * (0.5F + 0.5F * Mth.m_14031_(t * 2.1F + i * 1.7F));
            float s = 0.018F + TitleGfx.hash(i + 740) * 0.032F;
            TitleGfx.sprite(x + sway, y, z, s, s, 0F, 1F, 0.34F + TitleGfx.hash(i) * 0.30F, 0.08F, a);
        }
        TitleGfx.end();
    }

    /** A shrine's pulsing warm glow, skipped when the shrine lies left of the seam. */
    static void drawShrineGlow(float t, float x, float z, float scale, float b)
    {
        // The glow is skipped once the shrine's right extent, x + 7 * scale, lies left of the
        // seam.
        if(x + 7F * scale < b) return;
        float pulse = 0.82F + 0.18F * Mth.m_14031_(t * 1.3F);
        TitleGfx.begin(TitleGfx.SOFT, true);
        TitleGfx.sprite(x, 2.2F * scale, z + 3.9F * scale, 5.5F * scale, 2.1F * scale, 0F,
                1F, 0.20F, 0.08F, 0.6F * pulse);
        // lower, flatter glow near the ground
        TitleGfx.sprite(x, 1.4F * scale, z + 3.9F * scale, 3.4F * scale, 0.6F * scale, 0F,
                1F, 0.55F, 0.20F, 0.45F * pulse);
        TitleGfx.end();
    }

    // ---- the water plane, split into depth rows along the floor seam

    private static final float[] WATER_Z;

    static
    {
        // rows get shorter toward the viewer
        WATER_Z = new float[]{-40F, -30F, -22F, -16F, -11F, -7.5F, -5F, -3F, -1.5F, 0F, 1.5F, 3F, 4.5F, 6F, 8F};
    }

    /** Draws the water base, its glints, then the glowing floor seam. */
    static void drawWater(float t, float b)
    {
        TitleGfx.begin(TitleGfx.GLOW, false);
        // Each row reads WATER_Z[i + 1], hence the bound length - 1.
        for(int i = 0; i < WATER_Z.length - 1; ++i) waterRow(i, t, b, false);
        TitleGfx.end();

        TitleGfx.begin(TitleGfx.WATER, true);
        for(int i = 0; i < WATER_Z.length - 1; ++i) waterRow(i, t, b, true);
        TitleGfx.end();

        // the floor seam: blue edge, red edge, pale core, up to z = 9
        TitleGfx.begin(TitleGfx.BAND, true);
        for(int i = 0; i < 22; ++i)
        {
            // The 22 segments of 2.2 run from z = -40 to z1 = 8.4.
            float z0 = -40F + i * 2.2F, z1 = z0 + 2.2F;
            if(z0 > 9F) break;
            float x0 = seamFloor(z0, t, b), x1 = seamFloor(z1, t, b);
            float w0 = TitleGfx.screenWidth(x0, 0F, z0, 0.012F);
            float w1 = TitleGfx.screenWidth(x1, 0F, z1, 0.012F);
            TitleGfx.ribbon(x0 - w0 * 0.8F, 0F, z0, x1 - w1 * 0.8F, 0F, z1,
                    w0 * 2.2F, w1 * 2.2F, 0.2F, 0.55F, 1F, 0.55F, 0.55F);
            TitleGfx.ribbon(x0 + w0 * 0.8F, 0F, z0, x1 + w1 * 0.8F, 0F, z1,
                    w0 * 2.4F, w1 * 2.4F, 1F, 0.14F, 0.06F, 0.7F, 0.7F);
            TitleGfx.ribbon(x0, 0F, z0, x1, 0F, z1, w0 * 0.55F, w1 * 0.55F,
                    1F, 0.96F, 0.9F, 0.95F, 0.95F);
        }
        TitleGfx.end();
    }

    /** One depth row of water: a quad left of the floor seam and one right of it. */
    private static void waterRow(int i, float t, float b, boolean glints)
    {
        float z0 = WATER_Z[i], z1 = WATER_Z[i + 1];
        float x0 = seamFloor(z0, t, b), x1 = seamFloor(z1, t, b);
        // near is 0 at the far wall (z = -40) and reaches 1 at z = 4.
        float near0 = TitleGfx.clamp01((z0 + 40F) / 44F);
        float near1 = TitleGfx.clamp01((z1 + 40F) / 44F);
        if(glints)
        {
            // scrolling glints: blue on the left, warm on the right
            waterQuad(-160F, x0, x1, -160F, z0, z1,
                    t * 0.030F, 0.10F, 0.30F, 0.55F, 0.30F * near0, 0.30F * near1, 0.34F);
            waterQuad(x0, 160F, 160F, x1, z0, z1,
                    -t * 0.035F, 0.95F, 0.26F, 0.12F, 0.34F * near0, 0.34F * near1, 0.34F);
        }
        else
        {
            // base colour: near-black on the left, dark red on the right,
            // more opaque toward the viewer
            waterQuad(-160F, x0, x1, -160F, z0, z1,
                    0.5F, 0.012F, 0.018F, 0.05F, 0.42F + 0.34F * near0, 0.42F + 0.34F * near1, 0F);
            waterQuad(x0, 160F, 160F, x1, z0, z1,
                    0.5F, 0.30F, 0.02F, 0.02F, 0.30F + 0.34F * near0, 0.30F + 0.34F * near1, 0F);
        }
    }

    /**
     * One water quad. With {@code scale} 0 every vertex samples the same
     * texel; otherwise the texture follows world x/z at {@code scale}.
     */
    private static void waterQuad(float xa0, float xb0, float xb1, float xa1, float z0, float z1,
                                  float scroll, float r, float g, float bl, float a0, float a1, float scale)
    {
        // With scale 0 every vertex gets u = scroll and v = 0.5. The base pass passes scroll 0.5,
        // so it samples the single point (0.5, 0.5).
        float vOff = scale == 0F ? 0.5F : 0F;
        // u advances at 0.32 of the v rate, so the glint texture is stretched along x.
        float us = scale * 0.32F;
        TitleGfx.v(xa0, 0F, z0, xa0 * us + scroll, z0 * scale + vOff, r, g, bl, a0);
        TitleGfx.v(xb0, 0F, z0, xb0 * us + scroll, z0 * scale + vOff, r, g, bl, a0);
        TitleGfx.v(xb1, 0F, z1, xb1 * us + scroll, z1 * scale + vOff, r, g, bl, a1);
        TitleGfx.v(xa1, 0F, z1, xa1 * us + scroll, z1 * scale + vOff, r, g, bl, a1);
    }

    /**
     * An expanding ripple ring on the water at (x, z), drawn while
     * {@code 0 <= age < life}.
     */
    static void ripple(float x, float z, float age, float life, float size, float r, float g, float b)
    {
        if(age < 0F || age >= life) return;
        float f = age / life;
        // The radius grows from 0.25 to 1.25 times size, and z is squashed by 0.8 into an ellipse.
        float rad = size * (0.25F + f);
        float a = (1F - f) * 0.62F;
        int n = 26;
        float w = 0.035F;
        // The start point and side vector match angle 0, so the strip at i = n closes onto them.
        float px = x + rad, pz = z, psx = 0.035F, psz = 0F;
        for(int i = 1; i <= n; i++)
        {
            float an = 6.2831855F * i / n;
            float c = Mth.m_14089_(an), s = Mth.m_14031_(an);
            float qx = x + c * rad, qz = z + s * rad * 0.8F;
            TitleGfx.strip(px, 0.01F, pz, psx, 0F, psz,
                    qx, 0.01F, qz, c * 0.035F, 0F, s * 0.035F, r, g, b, a, a);
            px = qx;
            pz = qz;
            psx = c * 0.035F;
            psz = s * 0.035F;
        }
    }

    /**
     * An impact burst at (x,y,z): a flash, ballistic sparks, a tilted
     * shockwave ring, radial streaks and dark jagged bolts. {@code power}
     * 0..2 scales size and count; power 2 also lasts longer.
     */
    static void drawHit(int id, float age, float x, float y, float z, int power)
    {
        // Power 0 lasts 0.5 s, power 1 lasts 0.65 s and power 2 lasts 1.1 s.
        float life = power == 2 ? 1.1F : 0.5F + power * 0.15F;
        if(age < 0F || age > life) return;
        float k = age / life;
        float scale = 1F + power * 0.55F;

        // the flash
        TitleGfx.begin(TitleGfx.GLOW, true);
        {
            float flash = 1F - TitleGfx.clamp01(age / (0.13F + power * 0.05F));
            TitleGfx.sprite(x, y, z + 0.1F, 0.9F * scale, 0.9F * scale, 0F,
                    1F, 0.92F, 0.86F, flash);
            TitleGfx.sprite(x, y, z + 0.1F, 1.8F * scale, 1.8F * scale, 0F,
                    1F, 0.16F, 0.08F, flash * 0.9F);

            // sparks flung radially, falling under gravity
            int sparks = 20 + power * 18;
            for(int i = 0; i < sparks; i++)
            {
                float a = TitleGfx.hash(id * 97 + i) * 6.2831855F;
                float sp = (2F + TitleGfx.hash(id * 89 + i) * 5.5F) * scale;
                float life2 = 0.35F + 0.65F * TitleGfx.hash(id * 83 + i);
                // Each spark dies at a fraction of 0.35..1 of the burst life.
                float f = age / life / life2;
                if(f >= 1F) continue;
                float tt = age;
                float sx = x + Mth.m_14089_(a) * sp * tt * (1F - 0.45F * f);
                float sy = y + Mth.m_14031_(a) * sp * tt * (1F - 0.45F * f) - 2.5F * tt * tt;
                float sz = z + (TitleGfx.hash(id * 79 + i) - 0.5F) * sp * tt;
                float s = (0.022F + 0.04F * TitleGfx.hash(id * 73 + i)) * (1F - f * 0.6F) * scale;
                TitleGfx.sprite(sx, Math.max(0.02F, sy), sz, s, s, 0F,
                        1F, 0.26F + 0.50F * (1F - f), 0.08F, 1F - f);
            }
        }
        TitleGfx.end();

        // the shockwave ring and radial streaks
        TitleGfx.begin(TitleGfx.BAND, true);
        {
            // The radius eases out from 0.12 * scale at k = 0 to 1.72 * scale at k = 1.
            float rad = (0.12F + (1F - (1F - k) * (1F - k)) * 1.6F) * scale;
            float ringA = (1F - k) * (1F - k);
            int n = 30;
            float w1 = 0.10F * scale * (1F - k * 0.5F), w2 = 0.28F * scale;
            // This seeds the angle-0 point of the ring. (0.36, 0.93) is close to a unit vector, so
            // the tilt keeps the radius.
            float px = x + rad * 0.36F, py = y, pz = z + rad * 0.93F, pcx = 0.36F, pcz = 0.93F, psn = 0F;
            for(int i = 1; i <= n; i++)
            {
                float an = 6.2831855F * i / n;
                float c = Mth.m_14089_(an), s = Mth.m_14031_(an);
                float cx = c * 0.36F, cz = c * 0.93F; // ring plane tilted about the y axis
                float qx = x + cx * rad, qy = y + s * rad, qz = z + cz * rad;
                TitleGfx.strip(px, py, pz, pcx * w1, psn * w1, pcz * w1, qx, qy, qz, cx * w1, s * w1, cz * w1, 1F, 0.82F, 0.74F, ringA, ringA);
                TitleGfx.strip(px, py, pz, pcx * w2, psn * w2, pcz * w2, qx, qy, qz, cx * w2, s * w2, cz * w2, 1F, 0.12F, 0.06F, ringA * 0.7F, ringA * 0.7F);
                px = qx; py = qy; pz = qz; pcx = cx; pcz = cz; psn = s;
            }
            for(int i = 0; i < 9 + power * 6; i++)
            {
                float a = TitleGfx.hash(id * 61 + i) * 6.2831855F;
                float r0 = (0.20F + k * 2.2F) * scale;
                float r1 = r0 + (0.30F + TitleGfx.hash(id * 59 + i) * 0.9F) * (1F - k) * scale;
                float al = 1F - k;
                TitleGfx.ribbon(x + Mth.m_14089_(a) * r0, y + Mth.m_14031_(a) * r0, z,
                        x + Mth.m_14089_(a) * r1, y + Mth.m_14031_(a) * r1, z,
                        0.05F, 0.012F, 1F, 0.30F, 0.12F, al, 0F);
            }
        }
        TitleGfx.end();

        // dark jagged bolts fanning out from the impact
        TitleGfx.begin(TitleGfx.BAND, false);
        {
            // Power 0 gives 3 bolts, power 1 gives 4 and power 2 gives 8.
            int bolts = power == 2 ? 8 : 3 + power;
            for(int i = 0; i < bolts; i++)
            {
                float a = TitleGfx.hash(id * 53 + i) * 6.2831855F;
                float bx = x, by = y;
                float al = (1F - k) * (power == 2 ? 1F : 0.85F);
                for(int j = 0; j < (power == 2 ? 6 : 4); j++)
                {
                    a += (TitleGfx.hash(id * 47 + i * 13 + j) - 0.5F) * 1.5F;
                    // Segment length grows from 0.35 times its base at age 0 to 1.35 times once
                    // age reaches 1/7 s.
                    float len = (0.20F + TitleGfx.hash(id * 43 + i * 7 + j) * 0.38F) * scale * (0.35F + Math.min(1F, age * 7F));
                    float nx = bx + Mth.m_14089_(a) * len, ny = by + Mth.m_14031_(a) * len;
                    TitleGfx.ribbon(bx, by, z + 0.02F, nx, ny, z + 0.02F,
                            0.13F * scale * (1F - j * 0.12F), 0.10F * scale * (1F - j * 0.12F),
                            0F, 0F, 0F, al, al);
                    bx = nx; by = ny;
                }
            }
        }
        TitleGfx.end();
    }

    /**
     * 110 shards breaking off the far wall and flying toward the viewer:
     * textured faces first, then red edges.
     */
    static void drawShards(float winT)
    {
        if(winT < 1.5F) return;
        int n = 110;
        TitleGfx.begin(TitleGfx.SKY_VOID, false);
        // Both passes recompute each shard from i and winT alone, so faces and edges line up.
        for(int i = 0; i < n; ++i) shard(i, winT, false);
        TitleGfx.end();

        TitleGfx.begin(TitleGfx.BAND, true);
        for(int i = 0; i < n; ++i) shard(i, winT, true);
        TitleGfx.end();
    }

    private static void shard(int i, float winT, boolean edges)
    {
        // Shards start at winT 1.6..4.7 and live 2.8 s, so none shows before 1.6 s or after 7.5 s.
        float start = 1.6F + TitleGfx.hash(i + 800) * 3.1F;
        float age = winT - start;
        float life = 2.8F;
        if(age < 0F || age > life) return;
        float x0 = -3F - TitleGfx.hash(i + 810) * 34F;
        float y0 = TitleGfx.hash(i + 820) * 17F;
        float z0 = -36F;
        float vx = 1F + TitleGfx.hash(i + 830) * 3.5F;
        float vy = 1.2F + TitleGfx.hash(i + 840) * 2.6F;
        float vz = 5F + TitleGfx.hash(i + 850) * 15F;
        float x = x0 + vx * age, y = y0 + vy * age - 2.6F * age * age, z = z0 + vz * age;
        if(y < 0F) return;
        // Full alpha until 65% of life (1.82 s), then a linear fade to 0 at 2.8 s.
        float a = 1F - TitleGfx.clamp01((age - life * 0.65F) / (life * 0.35F));
        float size = (0.5F + TitleGfx.hash(i + 860) * TitleGfx.hash(i + 861) * 3F)
                * (1F - TitleGfx.clamp01((z + 12F) / 16F) * 0.7F);
        float spin = TitleGfx.hash(i + 870) * 6F + age * (TitleGfx.hash(i + 880) - 0.5F) * 5F;
        float prevX = 0F, prevY = 0F, firstX = 0F, firstY = 0F;
        float us = 0.08F, uc = TitleGfx.hash(i + 890), vc = TitleGfx.hash(i + 895);
        // four corners in the camera plane; the last sits at the centre
        for(int c = 0; c < 4; c++)
        {
            float an = spin + c * 2.09F + (TitleGfx.hash(i * 7 + c) - 0.5F) * 0.7F;
            float rad = c == 3 ? 0F : size * (0.35F + 0.65F * TitleGfx.hash(i * 5 + c));
            float cx = x + (TitleGfx.rightX * Mth.m_14089_(an) + TitleGfx.upX * Mth.m_14031_(an)) * rad;
            float cy = y + (TitleGfx.rightY * Mth.m_14089_(an) + TitleGfx.upY * Mth.m_14031_(an)) * rad;
            if(!edges)
            {
                TitleGfx.v(cx, cy, z, uc + Mth.m_14089_(an) * us, vc + Mth.m_14031_(an) * us, 0.8F, 0.8F, 0.95F, a);
            }
            else if(c > 0) TitleGfx.ribbon(prevX, prevY, z, cx, cy, z, 0.14F, 0.14F, 1F, 0.16F, 0.10F, a * 0.8F, a * 0.8F);
            else { firstX = cx; firstY = cy; }
            prevX = cx; prevY = cy;
        }
        if(edges) TitleGfx.ribbon(prevX, prevY, z, firstX, firstY, z, 0.14F, 0.14F, 1F, 0.16F, 0.10F, a * 0.8F, a * 0.8F);
    }

    // ---- slashes

    /** Slashes flashing across the scene: a new one every 0.09 s until
     * {@code winT} 7.2, then one every 1.15 s. Only the slashes that can still
     * be alive are visited. */
    static void drawSlashes(float winT)
    {
        if(winT < 0.9F) return;
        TitleGfx.begin(TitleGfx.BAND, true);
        float dense = 0.09F, denseEnd = 7.2F;
        // Capping at denseEnd stops new dense slashes after 7.2 s while older ones finish their
        // 0.34 s.
        float denseT = Math.min(winT, denseEnd);
        // A dense slash lives SLASH_LIFE / dense, about 3.8 intervals, so the window last-7..last
        // covers every slash still alive. Keep the window longer than that ratio if either value
        // changes.
        int last = Mth.m_14143_((denseT - 0.9F) / dense);
        for(int i = Math.max(0, last - 7); i <= last; i++) slash(i, winT - (0.9F + i * dense));
        if(winT > denseEnd)
        {
            float sparse = 1.15F;
            int id = Mth.m_14143_((winT - denseEnd) / sparse);
            // The 5000 offset keeps sparse slash hashes apart from the dense ones, whose ids stop
            // near 70.
            for(int i = Math.max(0, id - 1); i <= id; i++) slash(5000 + i, winT - (denseEnd + i * sparse));
        }
        TitleGfx.end();
    }

    private static final float SLASH_LIFE = 0.34F;

    /** One slash: a line that grows out from its centre in both directions,
     * a wide red layer under a thin pale one, tapering and fading over its life. */
    private static void slash(int i, float age)
    {
        float life = SLASH_LIFE;
        if(age < 0F || age > life) return;
        float x = -7.5F + TitleGfx.hash(i * 3 + 11) * 14F;
        float y = 0.20F + TitleGfx.hash(i * 3 + 12) * 6.2F;
        float z = -7F + TitleGfx.hash(i * 3 + 13) * 8F;
        float a = 0.5F + (TitleGfx.hash(i * 3 + 14) - 0.5F) * 1.25F
                + (TitleGfx.hash(i * 3 + 15) < 0.5F ? 3.1415927F : 0F);
        float len = 2.4F + TitleGfx.hash(i * 3 + 16) * 5F;
        float f = age / life;
        // The slash reaches full length after 0.05 s.
        float grow = Math.min(1F, age / 0.05F);
        float cx = Mth.m_14089_(a) * len, cy = Mth.m_14031_(a) * len;
        float ax = x - cx * grow, ay = Math.max(0F, y - cy * grow);
        float bx = x + cx * grow, by = Math.max(0F, y + cy * grow);
        float w = TitleGfx.screenWidth(x, y, z, 0.012F) * (1F - f); // tapers as it fades
        float al = 1F - f * f;
        // Each half tapers from zero width at the tip to full width at the centre, so the slash is
        // widest in the middle.
        TitleGfx.ribbon(ax, ay, z, x, y, z, 0F, w * 3.4F, 1F, 0.05F, 0.05F, al, al);
        TitleGfx.ribbon(x, y, z, bx, by, z, w * 3.4F, 0F, 1F, 0.05F, 0.05F, al, al);
        TitleGfx.ribbon(ax, ay, z, x, y, z, 0F, w, 1F, 0.9F, 0.86F, al, al);
        TitleGfx.ribbon(x, y, z, bx, by, z, w, 0F, 1F, 0.9F, 0.86F, al, al);
    }

    /** The iris: an additive blue halo, then a slowly rotating textured disc. */
    static void drawIris(float x, float y, float z, float radius, float alpha, float t)
    {
        TitleGfx.begin(TitleGfx.GLOW, true);
        TitleGfx.sprite(x, y, z, radius * 2.1F, radius * 2.1F, 0F, 0.35F, 0.75F, 1F, alpha * 0.55F);
        TitleGfx.end();
        TitleGfx.begin(TitleGfx.IRIS, false);
        TitleGfx.sprite(x, y, z, radius, radius, t * 0.08F, 1F, 1F, 1F, alpha);
        TitleGfx.end();
    }

    // ---- the finale tunnel along a winding centre line

    private static final int TUN_RINGS = 64;            // rings drawn ahead of the camera
    private static final int TUN_SEG = 40;              // segments per ring
    private static final float TUN_SPACING = 1.2F;      // ring depth spacing
    private static final int TUN_SIDES = 16;            // wall panels around the tunnel
    private static final float TUN_HALF = 3.0F;         // tunnel radius

    /** Tunnel centre line: world x at depth {@code z}, two summed sines. */
    private static float ductX(float z)
    {
        return Mth.m_14031_(z * 0.035F) * 2.2F + Mth.m_14031_(z * 0.013F + 1F) * 1.4F;
    }

    /** Tunnel centre line: world y at depth {@code z}. */
    private static float ductY(float z)
    {
        return Mth.m_14089_(z * 0.029F) * 1.8F;
    }

    /** The camera at progress {@code s} along the tunnel, looking 9 units ahead on the centre line. */
    static void tunnelCamera(float s, float[] pos, float[] target)
    {
        // Progress moves the camera toward -z.
        float z = -s;
        pos[0] = ductX(z); pos[1] = ductY(z); pos[2] = z;
        target[0] = ductX(z - 9F); target[1] = ductY(z - 9F); target[2] = z - 9F;
    }

    /**
     * The tunnel at progress {@code s}: a glow and a rotating disc at the far
     * end, the textured walls, the glowing rings and streaking motes.
     * {@code brighten} scales the walls, rings and motes.
     */
    static void drawTunnel(float s, float t, float brighten)
    {
        int first = Mth.m_14143_(s / TUN_SPACING);

        // the light at the far end
        {
            TitleGfx.begin(TitleGfx.GLOW, true);
            float far = -s - 90F;
            TitleGfx.sprite(ductX(far), ductY(far), far, 44F, 44F, 0F, 0.20F, 0.45F, 1F, 0.85F);
            TitleGfx.sprite(ductX(far), ductY(far), far, 10F, 10F, 0F, 0.85F, 0.95F, 1F, 1F);
            TitleGfx.end();

            TitleGfx.begin(TitleGfx.IRIS, true);
            TitleGfx.sprite(ductX(far), ductY(far), far + 1F, 15F, 15F, t * 0.05F, 0.70F, 0.80F, 1F, 0.75F);
            TitleGfx.end();
        }

        // the walls: 16 rows of 7 units, far to near, fading with distance
        TitleGfx.begin(TitleGfx.SKY_VOID, true);
        float rowLen = 7F;
        // 16 rows of 7 units start at or behind the camera and reach at least 105 units ahead,
        // past the point where alpha reaches zero.
        int firstRow = Mth.m_14143_(s / rowLen);
        // Rows and rings are drawn far to near so the blended layers stack in depth order.
        for(int row = 15; row >= 0; --row)
        {
            float z0 = -(firstRow + row) * rowLen, z1 = z0 - rowLen;
            float a0 = TitleGfx.clamp01(1F - (-z0 - s) / 105F) * brighten;
            float a1 = TitleGfx.clamp01(1F - (-z1 - s) / 105F) * brighten;
            float cx0 = ductX(z0), cy0 = ductY(z0), cx1 = ductX(z1), cy1 = ductY(z1);
            // v follows world z, so the wall texture does not slide with the camera.
            float v0 = z0 / 30F, v1 = z1 / 30F;
            for(int p = 0; p < TUN_SIDES; ++p)
            {
                float b0 = 6.2831855F * p / TUN_SIDES, b1 = 6.2831855F * (p + 1) / TUN_SIDES;
                // 16 sides at 1/8 each wrap u twice around the tunnel.
                float u0 = p / 8F + t * 0.010F, u1 = (p + 1) / 8F + t * 0.010F;
                // Walls sit 4% outside the tunnel radius, at 3.12.
                float r = TUN_HALF * 1.04F;
                TitleGfx.v(cx0 + Mth.m_14089_(b0) * r, cy0 + Mth.m_14031_(b0) * r, z0, u0, v0, 0.5F, 0.75F, 1F, a0);
                TitleGfx.v(cx0 + Mth.m_14089_(b1) * r, cy0 + Mth.m_14031_(b1) * r, z0, u1, v0, 0.5F, 0.75F, 1F, a0);
                TitleGfx.v(cx1 + Mth.m_14089_(b1) * r, cy1 + Mth.m_14031_(b1) * r, z1, u1, v1, 0.5F, 0.75F, 1F, a1);
                TitleGfx.v(cx1 + Mth.m_14089_(b0) * r, cy1 + Mth.m_14031_(b0) * r, z1, u0, v1, 0.5F, 0.75F, 1F, a1);
            }
        }
        TitleGfx.end();

        // the rings, far to near
        TitleGfx.begin(TitleGfx.BAND, true);
        for(int i = TUN_RINGS - 1; i >= 0; --i)
        {
            int id = first + i;
            float z = -id * TUN_SPACING;
            float d = id * TUN_SPACING - s;
            if(d < 0.3F) continue;
            // Rings fade out toward 76.8 units (64 * 1.2) and fade in over the nearest 1.8 units.
            float fade = TitleGfx.clamp01(1F - d / (TUN_RINGS * TUN_SPACING)) * TitleGfx.clamp01(d / 1.8F);
            float cx = ductX(z), cy = ductY(z);
            boolean white = TitleGfx.hash(id * 3 + 1) < 0.30F;
            float r = white ? 1F : 0.16F, g = white ? 1F : 0.48F, b = 1F;
            // The radius breathes by ±7%.
            float radius = TUN_HALF * (1F + 0.07F * Mth.m_14031_(id * 1.7F + t * 0.5F));
            float w = (white ? 0.05F : 0.15F) + d * 0.006F;
            float px = cx + radius, py = cy, psx = w, psy = 0F;
            float twist = id * 0.33F + t * 0.1F;
            for(int p = 1; p <= TUN_SEG; ++p)
            {
                float an = 6.2831855F * p / TUN_SEG;
                float c = Mth.m_14089_(an), sn = Mth.m_14031_(an);
                float qx = cx + c * radius, qy = cy + sn * radius;
                // Three bright lobes per ring, turned by twist.
                float gap = 0.5F + 0.5F * Mth.m_14031_(an * 3F + twist);
                float a = fade * (0.4F + 0.6F * gap) * (white ? 1F : 0.85F) * brighten;
                TitleGfx.strip(px, py, z, psx, psy, 0F, qx, qy, z, c * w, sn * w, 0F,
                        r, g, b, a, a);
                px = qx;
                py = qy;
                psx = c * w;
                psy = sn * w;
            }
        }

        // motes streaking past, wrapped over a 90-unit span ahead of the camera
        for(int i = 0; i < 260; i++)
        {
            float span = 90F;
            // The second remainder brings a negative first remainder back into 0..90. For example,
            // hash * 90 = 10 and s = 25 gives -15, then 75.
            float d = ((TitleGfx.hash(i + 40) * span - s) % span + span) % span;
            float z = -s - d;
            float a = TitleGfx.hash(i + 41) * 6.2831855F + t * 0.03F;
            float rad = TUN_HALF * (0.5F + TitleGfx.hash(i + 42) * 0.5F);
            float x = ductX(z) + Mth.m_14089_(a) * rad, y = ductY(z) + Mth.m_14031_(a) * rad;
            float len = 0.5F + 1.3F * TitleGfx.hash(i + 43);
            float al = TitleGfx.clamp01(1F - d / span) * TitleGfx.clamp01(d / 2F) * brighten;
            // The tail runs from z to z + len, toward the viewer.
            TitleGfx.ribbon(x, y, z, x, y, z + len, 0.020F, 0.05F, 0.84F, 0.92F, 1F, al * 0.25F, al);
        }
        TitleGfx.end();
    }
}
