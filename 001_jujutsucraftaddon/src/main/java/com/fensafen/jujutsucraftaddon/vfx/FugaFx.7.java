package com.fensafen.jujutsucraftaddon.vfx;
import java.util.List;
import net.minecraft.world.phys.Vec3;

/**
 * Declarative VFX recipes for the Fuga explosion sequence.
 *
 * <p>Every layer is built from {@code Curve} animation curves and the layer/emitter
 * builders, so the recipe methods below describe the whole sequence when read top
 * to bottom.</p>
 */
final class FugaFx {
    /**
     * The three recipes chain by tick. The dome runs from 3 to 27, the eruption from 26 to 96 and
     * the collapse from 96 to 150, so each phase overlaps or meets the next.
     */
    static final class FugaExplosionRecipe {

        // === VFX RECIPE: dome burst ===============================================================
        //  Starts at tick 3. Fire columns on a golden-angle spread, a soft core glow,
        //  a fan of upright needles, scattered needles and stars, and rising sparks.
        static void dome(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            final int d = 24;

            // -- 1. FIRE DOME — torch columns spread on the golden angle
            for (int i = 0; i < 12; i++) {
                double ang = i * 2.399963;                 // golden angle, not a wheel
                // i = 0, 4 and 8 get r = 0 and stack at the centre. The others sit at 2.4, 4.8 or
                // 7.2.
                double r = (i % 4) * 2.4;
                float base = 5f + (i % 3) * 1.0f;         // column footprint 5–7
                // i % 4 == 0 gives the tallest column (18.8), and those sit at r = 0. The
                // outermost ring (r = 7.2) gets the shortest, 12.2.
                float h = 10f + (4 - i % 4) * 2.2f;       // heights 10–16.6
                // Start and life both shift by the same i % 3, so every column ends at tick 27 (3
                // + 24) however late it starts.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 3 + (i % 3), d - (i % 3)).softEdge(0.20f).maskAlpha()
                    .flipbook(2, 2, 10 + (i % 4)).blend(VfxBlend.ALPHA)
                    .offset(Math.cos(ang) * r, 0, Math.sin(ang) * r)
                    .geometry(1f, 360f, 0.2f, 1f)
                    .rotation(0, (i * 53), 0, i % 2 == 0 ? 0.5f : -0.4f)
                    .scale(Curve.of(0, 1f, 0.35f, base, 1f, base * 1.15f),
                           Curve.of(0, 1.5f, 0.35f, h, 1f, h * 1.1f), Curve.of(0, 1f, 0.35f, base, 1f, base * 1.15f))
                    .colors(-20432, -34288, -1566202, 1.1f).dark(-7467772)
                    .alpha(Curve.of(0, 1f, 0.55f, 0.8f, 1f, 0f))
                    .erosion(Curve.of(0, 0.05f, 1f, 0.15f)).build());
            }
            // soft core glow over the dome
            layers.add(glowLayer(VfxLayer.MeshType.BILLBOARD, "glow_soft", 3, d)
                .offset(0, 3.0, 0)
                .scale(Curve.of(0, 10f, 0.4f, 22f, 1f, 25f).ease(1, Curve.Easing.EASE_OUT_CUBIC))
                .colors(-20416, -34288, -1566202, 1.2f)
                .alpha(Curve.of(0, 0.9f, 0.85f, 0.9f, 1f, 0f)).build());

            // -- 2. GROUND FAN — upright needles swept from -78° to +78°
            int NP = 13;
            for (int i = 0; i < NP; i++) {
                // With the step of 13° and NP = 13, the last needle lands exactly on +78°. Change
                // NP and the step together, or the fan stops being symmetric.
                float ang = -78f + i * 13f;
                double ra = Math.toRadians(ang);
                // (i * 5 % 4) equals i % 4 because 5 leaves 1 mod 4, so the lengths cycle through
                // 7, 9.2, 11.4 and 13.6.
                float plen = 7f + (i * 5 % 4) * 2.2f;
                // Offsetting along the canted up axis (-sin, cos) keeps each needle's foot near
                // the origin. At 0° this is (0, 0.55 * plen); at ±78° cos is about 0.21, so the
                // needle sits low and nearly flat.
                double gx = -Math.sin(ra) * plen * 0.55;  // centroid of the canted needle
                double gy = Math.cos(ra) * plen * 0.55;
                layers.add(VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "needle").anchor(VfxLayer.Anchor.GROUND)
                    .timing(3 + i % 4, d - (i % 4)).soft().blend(VfxBlend.SOFT_ADD)
                    .offset(gx, gy, 0)
                    .rotation(0, 0, ang, 0)
                    .scale(Curve.constant(0.9f + (i % 3) * 0.3f),
                           Curve.of(0, plen * 0.3f, 0.4f, plen, 1f, plen * 1.2f), Curve.constant(1f))
                    .colors(-8128, -34288, -1566202, 1.3f)
                    .alpha(Curve.of(0, 1f, 0.85f, 0.9f, 1f, 0f)).build());
            }

            // -- 3. SCATTERED NEEDLES
            double[] sx = { -3.5, 2.8, -1.2, 4.6, 0.6, -5.0 };
            for (int i = 0; i < sx.length; i++) {
                layers.add(needle(5 + i * 3, 4, sx[i], 6 + i % 3, 0.0, 0f, 12 + (i % 3) * 3, 0.35f, -8128, -34288, 1.5f));
            }

            // -- 4. STARS alternating left and right of the centre
            for (int i = 0; i < 16; i++) {
                // % binds like * and runs left to right, so this is (i * 3) % 20. Starts fall
                // between ticks 4 and 23, and x grows from ±1.5 to ±13.5 with alternating sign.
                layers.add(star(4 + i * 3 % 20, 3, (i % 2 == 0 ? 1 : -1) * (1.5 + i * 0.8), 3 + i * 5 % 7, 0.0,
                    2.0f + (i % 3) * 1.2f, false));
            }

            // -- 5. SPARKS — stretched streaks
            emitters.add(VfxEmitter.builder("spark_streak").timing(3, 26)
                .rate(8.0f).cap(160)
                .shape(VfxEmitter.Shape.SPHERE, 3.0f, 0).offset(new Vec3(0, 1.5, 0))
                .directional(new Vec3(0, 1, 0), 0.5f, 80.0f).radial(0.6f)
                .physics(0.02f, 0.04f, 0.03f)
                .lifetime(8, 16).size(0.10f, 0.24f, Curve.of(0, 1f, 0.7f, 0.8f, 1f, 0f))
                .mode(VfxEmitter.Mode.STRETCHED, 5f).colors(ck(0, -1), ck(0.4f, -8128), ck(1, -34288)).blend(VfxBlend.SOFT_ADD).build());
        }

        // === VFX RECIPE: upright eruption column ==================================================
        //  Starts at tick 26, life 70. A tall fire column with surrounding torches,
        //  glows, arcs, needles, stars, shock rings, sparks, embers and smoke.
        static void erupt(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            final int d = 70;
            final Curve fade = Curve.of(0, 1f, 0.50f, 0.80f, 1f, 0f);
            // The keyframe at 4 / d = 4/70 means the column reaches height 104 four ticks after
            // tick 26, then eases for the rest of its life.
            Curve colH = Curve.of(0, 10f, 4f / d, 104f, 0.5f, 110f, 1f, 100f).ease(1, Curve.Easing.EASE_OUT_CUBIC);
            // The width starts at 9 and narrows to 6.5 within three ticks. colW and colH are
            // shared by both torches and the inner surface so the three stay the same shape.
            Curve colW = Curve.of(0, 9f, 3f / d, 6.5f, 1f, 6f);

            // -- main column: two offset torches plus a dense inner surface
            for (int k = 0; k < 2; k++) {
                // The end is 26 + k + (70 - k) = 96 for both torches, the tick the collapse
                // starts.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 26 + k, d - k).softEdge(0.18f).maskAlpha()
                    .flipbook(2, 2, 12 + k).blend(VfxBlend.ALPHA).offset(k * 0.5, 0, -k * 0.4)
                    .geometry(1f - k * 0.1f, 360f, 0.2f, 1f)
                    .rotation(0, k * 140, 0, k == 0 ? 0.5f : -0.4f).scale(colW, colH, colW)
                    .scroll(Curve.constant(0.014f), Curve.constant(-0.09f - k * 0.02f))
                    .colors(-15846, -34288, -1566202, 1.05f).dark(-7467772).alpha(fade)
                    .erosion(Curve.of(0, 0.04f, 0.85f, 0.1f, 1f, 0.55f)).build());
            }
            layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_rooms", 26, d).soft().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(0.7f, 360f, 0.2f, 1f).scale(colW, colH, colW)
                .scroll(Curve.constant(0.018f), Curve.constant(-0.1f)).colors(-3984, -8128, -34288, 1.1f)
                .dark(-46584).alpha(fade).build());

            // -- surrounding torches on the golden angle
            for (int i = 0; i < 13; i++) {
                double ang = i * 2.399963;
                // The torches form three rings at radii 3, 6.5 and 10.
                double r = 3.0 + (i % 3) * 3.5;
                float w = 6f + (i % 3) * 1.4f;
                // (i * 3 % 5) runs 0–4, so heights range from 12 to 24.8.
                float h = 12f + (i * 3 % 5) * 3.2f;
                // Same start/life pairing as the main column, so every surrounding torch also ends
                // at tick 96.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 26 + (i % 3), d - (i % 3)).softEdge(0.20f)
                    .maskAlpha().flipbook(2, 2, 10 + (i % 4)).blend(VfxBlend.ALPHA)
                    .offset(Math.cos(ang) * r, 0, Math.sin(ang) * r).geometry(0.95f, 360f, 0.2f, 1f)
                    .rotation(0, i * 47, 0, i % 2 == 0 ? 0.4f : -0.35f)
                    .scale(Curve.constant(w), Curve.of(0, 1f, 0.05f, h, 0.6f, h * 0.9f, 1f, h * 0.7f),
                           Curve.constant(w)).colors(-3462, -15846, -34288, 1.15f).dark(-1566202).alpha(fade)
                    .erosion(Curve.of(0, 0.05f, 0.85f, 0.15f, 1f, 0.55f)).build());
            }

            // -- glows and ground decals
            layers.add(glowLayer(VfxLayer.MeshType.BILLBOARD, "glow_soft", 26, d).offset(0, 2.0, 0)
                .scale(Curve.of(0, 30f, 0.1f, 20f, 1f, 16f)).colors(-3936, -8128, -34288, 1.1f)
                .alpha(Curve.of(0, 1f, 0.1f, 0.7f, 0.9f, 0.6f, 1f, 0f)).build());
            // Ground decals sit at slightly different heights (0.05, 0.07, 0.08) so stacked flat
            // quads never share a plane and flicker.
            layers.add(glowLayer(VfxLayer.MeshType.GROUND_DECAL, "swirl_spiral", 26, d).offset(0, 0.08, 0)
                .rotation(0, 0, 0, -14f).scale(Curve.of(0, 8f, 0.1f, 30f, 1f, 34f))
                .colors(-12192, -34288, -1566202, 1.3f).alpha(fade).build());
            // A life of 124 from tick 26 carries the ground glow to tick 150, where the collapse
            // ends.
            layers.add(glowLayer(VfxLayer.MeshType.GROUND_DECAL, "ground_glow", 26, 124).offset(0, 0.05, 0)
                .scale(Curve.of(0, 8f, 0.05f, 28f, 0.5f, 24f, 1f, 12f))
                .colors(-38368, -1566202, -7467772, 1.2f).alpha(Curve.of(0, 1f, 0.6f, 0.85f, 1f, 0f))
                .build());

            // -- alternating ring arcs and crescent slashes every 8 ticks
            for (int i = 0; i < 8; i++) {
                // A new arc starts every 8 ticks, from 26 to 82, each lasting 14 ticks. The last
                // one ends at 96.
                layers.add(glowLayer(VfxLayer.MeshType.BILLBOARD, i % 2 == 0 ? "ring_arc" : "crescent_slash", 26 + i * 8, 14)
                    .offset(0, 5 + (i % 3) * 2, 0).rotation(0, 0, i * 67, i % 2 == 0 ? 22f : -18f)
                    .scale(Curve.of(0, 20f, 0.5f, 50 + (i % 3) * 10, 1f, 64 + (i % 3) * 10)
                        .ease(1, Curve.Easing.EASE_OUT_CUBIC)).colors(-28592, -1566202, -7467772, 1.3f)
                    .alpha(Curve.of(0, 0f, 0.15f, 1f, 0.7f, 0.8f, 1f, 0f)).build());
            }

            // -- tilted needles flanking the column
            for (int i = 0; i < 26; i++) {
                // (i * 7 % 9) spreads the distances between 3.5 and 11.5. The sign alternates so
                // the needles flank both sides.
                double x = (i % 2 == 0 ? 1 : -1) * (3.5 + i * 7 % 9);
                // (i * 11 % 22) is 0 for even i and 11 for odd i, so the roll takes only two
                // values: -4° for even needles and +15° for odd ones.
                float roll = (i % 2 == 0 ? -1 : 1) * (4 + i * 11 % 22);
                // Multiplying by 11 modulo 68 scatters the 26 starts across the column's life
                // instead of stepping them in order. (i * 5 % 4) is i % 4, giving lengths 26, 32,
                // 38 and 44.
                layers.add(needle(26 + i * 11 % 68, 5, x, 12 + (i % 5) * 8, 0.0, roll, 26 + (i * 5 % 4) * 6,
                    0.8f + (i % 3) * 0.35f, -8128, -34288, 1.5f));
            }
            // -- horizontal needles across the column
            for (int i = 0; i < 8; i++) {
                // Starts run from 29 to 92 with a 3-tick life, so every horizontal needle finishes
                // inside the column's life.
                layers.add(needle(29 + i * 9, 3, 0.0, 4 + i * 5 % 9, 0.0, 90f, 90f, 0.45f + (i % 2) * 0.35f, -3904, -34288,
                    1.5f));
            }
            // -- stars around the column, every fourth one black
            for (int i = 0; i < 64; i++) {
                double ang = i * 2.399963;
                double r = 2.0 + (i % 5) * 2.0;
                // y spans 3–36 before the 1.4 stretch, which reaches about 50 at the top of the
                // column.
                double y = 3 + i * 7 % 34;
                // One new star per tick from 26 to 89. The horizontal spread is 1.6 times the
                // radius of 2–10.
                layers.add(star(26 + i, 3 + i % 2, Math.cos(ang) * r * 1.6, y * 1.4, Math.sin(ang) * r * 1.6,
                    5f + (i % 5) * 2.2f, i % 4 == 3));
            }

            // -- sparks and embers up the column
            emitters.add(VfxEmitter.builder("spark_streak").timing(26, 96).burst(26, 420).rate(20.0f).cap(800)
                .shape(VfxEmitter.Shape.CYLINDER, 4.0f, 30.0f).directional(new Vec3(0, 1, 0), 0.8f, 60.0f)
                .radial(0.9f).physics(0.025f, 0.035f, 0.03f).lifetime(10, 24)
                .size(0.12f, 0.3f, Curve.of(0, 1f, 0.7f, 0.8f, 1f, 0f))
                .mode(VfxEmitter.Mode.STRETCHED, 6f)
                .colors(ck(0, -1), ck(0.3f, -8128), ck(0.7f, -34288), ck(1, -1566202))
                .blend(VfxBlend.SOFT_ADD).build());
            emitters.add(VfxEmitter.builder("ember")
                .timing(26, 126).rate(4.0f).cap(260)
                .shape(VfxEmitter.Shape.CYLINDER, 5.0f, 45).directional(new Vec3(0, 1, 0), 0.2f, 40.0f).swirl(0.06f)
                .physics(-0.004f, 0.02f, 0.03f)
                .lifetime(20, 40).size(0.12f, 0.26f, Curve.of(0, 0.3f, 0.2f, 1f, 1f, 0f))
                .colors(ck(0, -8128), ck(0.3f, -34288), ck(0.7f, -53168), ck(1, -5238726))
                .alpha(Curve.of(0, 0f, 0.1f, 1f, 0.8f, 0.8f, 1f, 0f)).blend(VfxBlend.SOFT_ADD).build());

            // -- ground shock rings
            for (int i = 0; i < 3; i++) {
                // X and Z share one curve while Y stays at 1, keeping each ring flat. The rings
                // start at ticks 26, 29 and 32 and end at radii 50, 58 and 66.
                layers.add(glowLayer(VfxLayer.MeshType.RING, "shock_ring", 26 + i * 3, 16).offset(0, 0.15 + i * 0.1, 0)
                    .geometry(1f, 360f, 0.22f, 1f)
                    .scale(Curve.of(0, 5f, 0.4f, 32 + i * 8, 1f, 50 + i * 8).ease(1, Curve.Easing.EASE_OUT_CUBIC),
                           Curve.constant(1f),
                           Curve.of(0, 5f, 0.4f, 32 + i * 8, 1f, 50 + i * 8).ease(1, Curve.Easing.EASE_OUT_CUBIC))
                    .colors(-1, -722689, -3615520, 1.3f).alpha(Curve.of(0, 1f, 0.5f, 0.7f, 1f, 0f)).build());
            }

            // -- smoke spreading outward from the base
            emitters.add(VfxEmitter.builder("smoke_soft_4x4")
                .timing(26, 42).burst(26, 70).rate(6.0f).cap(160)
                .shape(VfxEmitter.Shape.DISC, 3.0f, 0).growingRadius(24.0f).offset(new Vec3(0, 0.6, 0))
                .directional(new Vec3(0, 1, 0), 0.08f, 60.0f).radial(1f).swirl(0.04f)
                .physics(-0.002f, 0.06f, 0.03f)
                .lifetime(20, 36).size(2.6f, 5.2f, Curve.of(0, 0.4f, 0.4f, 1f, 1f, 1.5f))
                .rotation(-180, 180, -2, 2)
                .colors(ck(0, -724758), ck(0.5f, -2566964), ck(1, -5264734))
                .alpha(Curve.of(0, 0f, 0.08f, 0.8f, 0.6f, 0.5f, 1f, 0f)).flipOverLife(4, 4).blend(VfxBlend.ALPHA).build());
        }

        // === VFX RECIPE: collapse =================================================================
        //  Starts at tick 96, life 54. A vertical needle, a shrinking fire decal,
        //  small residual flames and a slow ember drift.
        static void collapse(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            layers.add(needle(96, 6, 0.0, 30.0, 0.0, 0f, 60f, 0.9f, -8128, -34288, 1.5f));
            final int d = 54;

            // -- fire decal on the ground, shrinking as it fades
            layers.add(layer(VfxLayer.MeshType.GROUND_DECAL, "fire_cc0_2x2", 96, d).soft().maskAlpha()
                .flipbook(2, 2, 6f).blend(VfxBlend.ALPHA)
                .offset(0, 0.07, 0)
                .geometry(1.0f, 360f, 0.2f, 1.0f)
                .scale(Curve.of(0, 12f, 0.30f, 10f, 1f, 7f), Curve.constant(1f),
                       Curve.of(0, 12f, 0.30f, 10f, 1f, 7f))
                .colors(-20438, -902646, -7729147, 1.1f).dark(-10876412)
                .alpha(Curve.of(0, 1f, 0.6f, 0.8f, 1f, 0f))
                .erosion(Curve.of(0, 0.05f, 0.6f, 0.2f, 1f, 0.55f)).build());
            // residual small flames at fixed spots
            double[] fx = { -2.6, 1.8, 3.1, -1.2, 0.6, -3.4, 4.2, -4.4 };
            double[] fz = { 1.4, 2.7, -1.6, -3.0, 0.2, -0.8, 1.0, 2.0 };
            // fx and fz are read by the same index, so they must stay the same length.
            for (int i = 0; i < fx.length; i++) {
                // Start 96 + i and life 54 - i put every flame's end at tick 150.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 96 + i, d - i).softEdge(0.20f).maskAlpha()
                    .flipbook(2, 2, 8 + (i % 3)).blend(VfxBlend.ALPHA)
                    .offset(fx[i], 0, fz[i]).geometry(0.5f, 360f, 0.2f, 1f)
                    .scale(Curve.constant(1.2f),
                           Curve.of(0, 0.3f, 0.12f, 1.8f + (i % 3) * 0.6f, 0.7f, 1.3f, 1f, 0.2f), Curve.constant(1.2f))
                    .colors(-8128, -34288, -1566202, 1.0f).dark(-7467772)
                    .alpha(Curve.of(0, 0f, 0.10f, 0.95f, 0.45f, 0.75f, 1f, 0f))
                    .erosion(Curve.of(0, 0.1f, 0.7f, 0.25f, 1f, 0.55f)).build());
            }
            // ember drift over the remains
            emitters.add(VfxEmitter.builder("ember")
                .timing(96, 146).rate(2.0f).cap(80)
                .shape(VfxEmitter.Shape.DISC, 7.0f, 0).offset(new Vec3(0, 0.2, 0))
                .directional(new Vec3(0, 1, 0), 0.05f, 40.0f).swirl(0.05f)
                .physics(-0.002f, 0.03f, 0.03f)
                .lifetime(18, 32).size(0.08f, 0.16f, Curve.of(0, 0.3f, 0.2f, 1f, 1f, 0f))
                .colors(ck(0, -8128), ck(0.5f, -34288), ck(1, -1566202))
                .alpha(Curve.of(0, 0f, 0.15f, 1f, 1f, 0f)).blend(VfxBlend.SOFT_ADD).build());
        }

        // === SCREEN-STAR helpers ==================================================================

        /** A world-anchored star stamp; {@code black} draws it as a dark alpha-blended silhouette
         *  instead of a bright soft-additive one. */
        static VfxLayer screenStar(int start, int life, double x, double y, float size,
                                   boolean black) {
            // A black star must use ALPHA: adding black to the frame changes nothing, so an
            // additive black stamp would be invisible.
            return VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "star_fat").anchor(VfxLayer.Anchor.WORLD)
                .timing(start, life).soft().blend(black ? VfxBlend.ALPHA : VfxBlend.SOFT_ADD)
                .offset(x, y, 0).scale(Curve.of(0, size * 0.5f, 0.3f, size, 1f, size * 0.6f))
                .colors(black ? 0xFF000000 : -1, black ? 0xFF000000 : -2360,
                        black ? 0xFF000000 : -8128, black ? 1f : 1.8f)
                .dark(black ? 0xFF000000 : -1)
                .alpha(Curve.of(0, 1f, 0.75f, 1f, 1f, 0f)).build();
        }

        /** A thin bright world-anchored line, rotated by {@code roll} degrees. */
        static VfxLayer screenLine(int start, int life, double x, double y, float roll,
                                   float len, float w) {
            return VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "needle").anchor(VfxLayer.Anchor.WORLD)
                .timing(start, life).soft().blend(VfxBlend.SOFT_ADD)
                .offset(x, y, 0).rotation(0, 0, roll, 0)
                .scale(Curve.constant(w),
                       Curve.of(0, len * 0.5f, 0.4f, len, 1f, len),
                       Curve.constant(1f))
                .colors(-1, -1, -3904, 1.7f)
                .alpha(Curve.of(0, 1f, 0.7f, 1f, 1f, 0f)).build();
        }

        /** The sequence's screen stars and lines, timed to the dome, eruption and collapse. */
        static void screenStars(List<VfxLayer> layers) {
            // -- opening flare
            layers.add(screenStar(0, 5, -1.2, 0.4, 10f, false));
            // hit flares: x, y, size
            double[][] hit = { {  4.5, 3.2, 3.4 },
                               { -6.0, -2.8, 2.6 },
                               {  2.2, -4.6, 2.8 },
                               { -4.4,  4.6, 2.2 },
                               {  7.8, -1.0, 1.8 },
                               { -8.6,  1.4, 2.0 } };
            for (double[] h : hit) layers.add(screenStar(0, 4, h[0], h[1], (float) h[2], false));
            for (int i = 0; i < 5; i++) {                       // thin horizontal streaks
                layers.add(screenLine(0, 4, 1.4 + i * 0.9, (i % 2 == 0 ? 0.6 : -0.9),
                    0f, 26f, 0.3f + (i % 2) * 0.25f));
            }
            // stars on the golden angle just before the eruption
            for (int i = 0; i < 9; i++) {
                double ang = i * 2.399963;
                double rr = 3.0 + (i % 3) * 2.6;
                layers.add(screenStar(23, 4, Math.cos(ang) * rr * 1.5,
                    Math.sin(ang) * rr * 0.8, 2.5f + (i % 3) * 1.4f, false));
            }
            // -- eruption flare with a radial burst of lines
            layers.add(screenStar(26, 5, 0, 1.0, 13f, false));
            // Ten steps of 18° cover 0–162°, staying short of a full half turn.
            for (int i = 0; i < 10; i++) {                      // 0*18° … 9*18°
                layers.add(screenLine(26, 5, 0, 1.0, i * 18f, 34 + (i % 3) * 8,
                    0.35f + (i % 2) * 0.2f));
            }
            // -- star field, alternating bright and black
            for (int i = 0; i < 44; i++) {
                // Multiples of 0.618034 modulo 1 never repeat closely, so 44 stars cover the frame
                // evenly. u maps to x in ±14 and v to y in ±6.5.
                double u = (i * 0.618034) % 1.0;                 // low-discrepancy scatter,
                double v = (i * 0.381966 + 0.17) % 1.0;          // no visible raster
                // Integer division makes (i * 2) / 3 start about two stars per 3 ticks, from tick
                // 28 to 56. Odd i gives 22 black stars.
                layers.add(screenStar(28 + (i * 2) / 3, 3 + (i % 2), (u - 0.5) * 28.0, (v - 0.5) * 13.0,
                    1.6f + (i * 7 % 5) * 1.1f, i % 2 == 1));
            }
            layers.add(screenStar(30, 4, 2.5, -1.0, 8f, false));
            // -- collapse stars in a row, every third one black
            for (int i = 0; i < 6; i++) {
                // (i - 2.5) * 4.2 centres the row, from -10.5 to +10.5. Stars 2 and 5 are black.
                layers.add(screenStar(96 + (i % 3), 4, (i - 2.5) * 4.2,
                    (i % 2 == 0 ? 2.5 : -2.0), 2.2f + (i % 3), i % 3 == 2));
            }
        }

    }

    /** The blend mode a layer or emitter renders with. */
    enum VfxBlend {
        ALPHA,
        ADDITIVE,
        SOFT_ADD,
        DISTORTION
    }
}
