package com.fensafen.jujutsucraftaddon.vfx;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

final class FugaFx {

    // ----------------------------------------------------------- blend & the effect

    enum VfxBlend { ALPHA, ADDITIVE, SOFT_ADD, DISTORTION }

    /** A complete effect: its length in ticks, its layers and its emitters. */
    record VfxEffect(int lengthTicks, List<VfxLayer> layers, List<VfxEmitter> emitters) {
        public VfxEffect {
            // A zero or negative length is rejected before anything is built.
            if (lengthTicks <= 0) throw new IllegalArgumentException("positive effect length required");
            // List.copyOf gives unmodifiable copies, so later edits to the caller's lists do not
            // reach the effect. It throws on a null list or a null element.
            layers = List.copyOf(layers);
            emitters = List.copyOf(emitters);
        }
        /**
         * This creates an effect with layers only and an empty emitter list.
         */
        public VfxEffect(int lengthTicks, List<VfxLayer> layers) { this(lengthTicks, layers, List.of()); }
        /**
         * List.of rejects null layers, just as the constructor's copy would.
         */
        public static VfxEffect of(int lengthTicks, VfxLayer... layers) {
            return new VfxEffect(lengthTicks, List.of(layers), List.of());
        }
        public VfxEffect withEmitter(VfxEmitter e) {
            // emitters is unmodifiable, so the new emitter is appended to a fresh copy. The
            // original effect is left unchanged.
            ArrayList<VfxEmitter> es = new ArrayList<>(emitters); es.add(e);
            return new VfxEffect(lengthTicks, layers, es);
        }
    }

    // ----------------------------------------------------------- Fugas-explosion (Domain)

    static final class FugaExplosionRecipe {
        /** Star sprite bursts followed by a steady star4 drizzle. */
        static void starStorm(List<VfxEmitter> e) {
            // (a) early star_fat burst
            e.add(VfxEmitter.builder("star_fat")
                    .timing(3, 26).burst(3, 24).rate(1.2f).cap(60)
                    .shape(VfxEmitter.Shape.SPHERE, 4, 0)
                    .offset(new Vec3(0, 4, 0))
                    .radial(0.5f)
                    .physics(0, 0.12f, 0.02f).lifetime(4, 8)
                    .size(1.0f, 2.6f, Curve.of(0, 0.2f, 0.3f, 1, 1, 0.0f))
                    .rotation(-30, 30, -8, 8)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.5f, 0xFFFFF6C8), ck(1, 0xFFFFE040))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (b) larger star_fat bursts from tick 26
            e.add(VfxEmitter.builder("star_fat")
                    .timing(26, 96).burst(26, 90).burst(30, 50).rate(3.0f).cap(240)
                    .shape(VfxEmitter.Shape.CYLINDER, 6, 40)
                    .directional(new Vec3(0, 1, 0), 0.5f, 70f)
                    .radial(1.3f)
                    .physics(-0.01f, 0.09f, 0.04f).lifetime(5, 11)
                    .size(1.4f, 4.2f, Curve.of(0, 0.2f, 0.25f, 1, 1, 0.0f))
                    .rotation(-45, 45, -10, 10)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.4f, 0xFFFFF6C8), ck(1, 0xFFFFE040))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (c) steady star4 drizzle over a wide cylinder
            e.add(VfxEmitter.builder("star4")
                    .timing(3, 116).rate(9.0f).cap(200)
                    .shape(VfxEmitter.Shape.CYLINDER, 18, 55)
                    .physics(0, 0.2f, 0.0f).lifetime(3, 6)
                    .size(1.2f, 3.6f, Curve.of(0, 0.0f, 0.4f, 1, 1, 0.0f))
                    .rotation(0, 90, -4, 4)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.5f, 0xFFFFF6C8), ck(1, 0xFFFFE8A0))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
        }

        /** Two rings of tilted flame torches around the centre plus rising flame sprites. */
        static void flungFlames(List<VfxLayer> l, List<VfxEmitter> e) {
            // Only the inner ring uses this value. Its start offset of i % 3 is subtracted from
            // it, so every inner torch's two tick arguments sum to 60.
            int life = 34;
            // (a) inner ring of strongly tilted flame torches
            for (int i = 0; i < 16; i++) {
                // 16 steps of 22.5° close the circle. Odd torches are pushed a further 9°; for
                // example, i = 1 sits at 31.5°.
                float ang = i * 22.5f + (i % 2) * 9;
                // The tilt cycles through 64, 71 and 78 degrees.
                float tilt = 64 + (i % 3) * 7;
                // Even torches stand at radius 2.5 and odd ones at 4.0.
                double rr = 2.5 + (i % 2) * 1.5;
                double ar = Math.toRadians(ang);
                float w = 2.4f + (i % 3) * 0.6f;
                // Since 5 ≡ 1 mod 4, i * 5 % 4 equals i % 4. The height therefore cycles through
                // 8, 10.2, 12.4 and 14.6.
                float h = 8.0f + (i * 5 % 4) * 2.2f;
                l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 26 + (i % 3), life - (i % 3))
                        .softEdge(0.2f).maskAlpha().flipbook(2, 2, 12 + (i % 3)).blend(VfxBlend.ALPHA)
                        .yawForward().offset(-Math.cos(ar) * rr, 0, Math.sin(ar) * rr)
                        .geometry(0.9f, 360f, 0.2f, 1f)
                        .rotation(0, ang, tilt, 0)
                        .scale(Curve.constant(w),
                               Curve.of(0.00f, 1.0f, 0.12f, h, 0.60f, h * 1.1f, 1.00f, h * 0.6f),
                               Curve.constant(w))
                        .colors(0xFFFFE070, 0xFFFFC21A, 0xFFFF7A10, 1.15f)
                        .dark(0xFFE81A06)
                        .alpha(Curve.of(0, 1, 0.50f, 0.8f, 1, 0.0f))
                        .erosion(Curve.of(0, 0.05f, 0.7f, 0.15f, 1, 0.55f)).build());
            }
            // (b) outer ring of taller, slightly tilted flame torches
            for (int i = 0; i < 10; i++) {
                // Ten steps of 36° close the circle. The 17° offset keeps the outer torches off
                // the inner ring's 0° spoke.
                float ang = i * 36f + 17;
                // The radius cycles through 8, 10.5 and 13.
                double rr = 8 + (i % 3) * 2.5;
                double ar = Math.toRadians(ang);
                // i * 3 % 4 runs 0, 3, 2, 1, giving heights of 20, 32, 28 and 24.
                float h = 20 + (i * 3 % 4) * 4;
                float w = 3.2f + (i % 2) * 0.6f;
                // The start cycles 34 to 37 while the second argument stays fixed at 40, so the
                // outer torches end at staggered times.
                l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 34 + (i % 4), 40)
                        .softEdge(0.2f).maskAlpha().flipbook(2, 2, 11 + (i % 3)).blend(VfxBlend.ALPHA)
                        .yawForward().offset(-Math.cos(ar) * rr, 0, Math.sin(ar) * rr)
                        .geometry(0.95f, 360f, 0.2f, 1f)
                        .rotation(0, ang, 18 + (i % 3) * 6, 0)
                        .scale(Curve.constant(w),
                               Curve.of(0, 1, 0.1f, h, 0.65f, h, 1, h * 0.5f),
                               Curve.constant(w))
                        .colors(0xFFFFF27A, 0xFFFFC21A, 0xFFFF7A10, 1.1f)
                        .dark(0xFFE81A06)
                        .alpha(Curve.of(0, 1, 0.5f, 0.8f, 1, 0.0f))
                        .erosion(Curve.of(0, 0.05f, 0.8f, 0.2f, 1, 0.55f)).build());
            }
            // (c) rising, colour-shifting 8x8 flame sprites
            e.add(VfxEmitter.builder("flame_sprite_8x8")
                    .timing(26, 86).burst(26, 45).rate(2.0f).cap(120)
                    .shape(VfxEmitter.Shape.CYLINDER, 5, 24)
                    .directional(new Vec3(0, 1, 0), 0.7f, 55f)
                    .radial(0.6f).swirl(0.05f)
                    .physics(0.012f, 0.05f, 0.05f).lifetime(10, 20)
                    .size(1.6f, 3.6f, Curve.of(0, 0.4f, 0.3f, 1, 1, 0.3f))
                    .rotation(-20, 20, -3, 3)
                    .flipOverLife(8, 8)
                    .colors(ck(0, 0xFFFFF4B0), ck(0.3f, 0xFFFFC21A), ck(0.65f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.1f, 1, 0.7f, 0.9f, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
        }

        public static VfxEffect domainFire() {
            List<VfxLayer> l = new ArrayList<>();
            List<VfxEmitter> e = new ArrayList<>();
            // (0) ring of animated 8x8 flame sprites with a growing radius
            e.add(VfxEmitter.builder("flame_sprite_8x8")
                    .timing(26, 120).rate(70).cap(1400)
                    .shape(VfxEmitter.Shape.RING, 6, 0)
                    .growingRadius(60f)
                    .directional(new Vec3(0, 1, 0), 0.35f, 25f)
                    .radial(0.08f)
                    .physics(0.008f, 0.04f, 0.04f).lifetime(12, 22)
                    .size(2.5f, 5.5f, Curve.of(0, 0.4f, 0.3f, 1, 1, 0.3f))
                    .rotation(-15, 15, -2, 2)
                    .flipOverLife(8, 8)
                    .colors(ck(0, 0xFFFFF4B0), ck(0.3f, 0xFFFFC21A), ck(0.65f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.1f, 1, 0.7f, 0.9f, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (1) embers
            e.add(VfxEmitter.builder("ember")
                    .timing(26, 150).rate(12).cap(500)
                    .shape(VfxEmitter.Shape.DISC, 10, 0)
                    .growingRadius(58f)
                    .directional(new Vec3(0, 1, 0), 0.12f, 40f)
                    .swirl(0.05f)
                    .physics(-0.004f, 0.02f, 0.03f).lifetime(20, 40)
                    .size(0.14f, 0.3f, Curve.of(0, 0.3f, 0.2f, 1, 1, 0.0f))
                    .colors(ck(0, 0xFFFFE040), ck(0.4f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.1f, 1, 0.8f, 0.8f, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (2) smoke billows (own soft texture, alpha blend)
            e.add(VfxEmitter.builder("smoke_soft_4x4")
                    .timing(36, 150).rate(5).cap(220)
                    .shape(VfxEmitter.Shape.RING, 10, 0)
                    .growingRadius(56f)
                    .directional(new Vec3(0, 1, 0), 0.06f, 40f)
                    .physics(-0.002f, 0.05f, 0.03f).lifetime(30, 50)
                    .size(4.0f, 8.0f, Curve.of(0, 0.4f, 0.4f, 1, 1, 1.4f))
                    .rotation(-180, 180, -2, 2)
                    .colors(ck(0, 0xFF5A4A40), ck(0.5f, 0xFF3A302C), ck(1, 0xFF22201E))
                    .alpha(Curve.of(0, 0, 0.15f, 0.55f, 1, 0.0f))
                    .flipOverLife(4, 4)
                    .blend(VfxBlend.ALPHA)
                    .build());
            // (3) expanding ground glow
            l.add(glowLayer(VfxLayer.MeshType.GROUND_DECAL, "ground_glow", 26, 124)
                    .offset(0, 0.06, 0)
                    .scale(Curve.of(0, 12, 0.6f, 120, 1, 126))
                    .colors(0xFFFF6A20, 0xFFE81A06, 0xFF8E0D04, 1.2f)
                    .alpha(Curve.of(0, 1, 0.7f, 0.8f, 1, 0.0f)).build());
            // (4) floor shock rings
            for (int k = 0; k < 2; k++) {
                // The second ring starts 6 ticks later and expands to 130 instead of 110. Both
                // rings ease out cubically on x and z, while y stays at 1.
                l.add(glowLayer(VfxLayer.MeshType.RING, "shock_ring", 26 + k * 6, 40)
                        .offset(0, 0.2, 0)
                        .geometry(1.0f, 360f, 0.22f, 1f)
                        .scale(Curve.of(0, 10, 1, 110 + k * 20).ease(1, Curve.Easing.EASE_OUT_CUBIC),
                               Curve.constant(1f),
                               Curve.of(0, 10, 1, 110 + k * 20).ease(1, Curve.Easing.EASE_OUT_CUBIC))
                        .colors(0xFFFFE0A0, 0xFFFF7A10, 0xFFE81A06, 1.3f)
                        .alpha(Curve.of(0, 1, 0.6f, 0.7f, 1, 0.0f)).build());
            }
            // (5) upward flame bursts and stretched spark streaks above the centre
            e.add(VfxEmitter.builder("flame_sprite_8x8")
                    .timing(26, 90).burst(26, 70).burst(34, 40).rate(2.5f).cap(260)
                    .shape(VfxEmitter.Shape.SPHERE, 5, 0)
                    .offset(new Vec3(0, 8, 0))
                    .directional(new Vec3(0, 1, 0), 0.95f, 65f)
                    .radial(1.5f)
                    .physics(0.05f, 0.006f, 0.02f).lifetime(30, 48)
                    .size(2.4f, 4.2f, Curve.of(0, 0.6f, 0.2f, 1, 1, 0.5f))
                    .mode(VfxEmitter.Mode.STRETCHED, 2.2f)
                    .flipOverLife(8, 8)
                    .colors(ck(0, 0xFFFFF4B0), ck(0.3f, 0xFFFFC21A), ck(0.7f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.05f, 1, 0.85f, 1, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            e.add(VfxEmitter.builder("spark_streak")
                    .timing(26, 80).burst(26, 90).rate(3).cap(260)
                    .shape(VfxEmitter.Shape.SPHERE, 4, 0)
                    .offset(new Vec3(0, 8, 0))
                    .directional(new Vec3(0, 1, 0), 1.2f, 70f)
                    .radial(1.8f)
                    .physics(0.05f, 0.004f, 0.01f).lifetime(25, 40)
                    .size(0.25f, 0.5f, Curve.of(0, 1, 0.8f, 0.9f, 1, 0.0f))
                    .mode(VfxEmitter.Mode.STRETCHED, 7.0f)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.4f, 0xFFFFE040), ck(1, 0xFFFF7A10))
                    .blend(VfxBlend.SOFT_ADD).build());
            // 150 matches the latest tick used above: the embers' and smoke's timing ends and the
            // ground glow's 26 + 124.
            return new VfxEffect(150, l, e);
        }

        /** Fuga RIVERS: rows of flame torches marching outward along each given angle
         *  (radians), with smaller side branches further out. */
        public static VfxEffect domainRivers(double[] sections) {
            List<VfxLayer> l = new ArrayList<>();
            // Each section adds 10 torches plus 3 branches. An empty array yields an effect with
            // no layers but a valid length of 150.
            for (int s = 0; s < sections.length; s++) {
                // Angles are read as radians and fed straight to cos/sin. x comes from cos and z
                // from sin.
                double ang = sections[s];
                for (int j = 0; j < 10; j++) {
                    // The radius steps 6.2 per row, from 6 at j = 0 to 61.8 at j = 9.
                    double r = 6 + j * 6.2;
                    // The sway is at most ±0.12 rad. Adding s to the phase keeps the sections from
                    // swaying in step.
                    double a = ang + Math.sin(r * 0.15 + s) * 0.12; // slight fire ribbon sway
                    // quadratic delay: the sweep slows as it moves outward
                    int st = 26 + (int) Math.round(Math.pow(j / 9.0, 2) * 94.0);
                    // The (9 - j) term shrinks outward. For example, j = 0 gives 6.65, while j = 9
                    // gives 3.5 because 9 % 3 is 0.
                    float h = 3.5f + (j % 3) * 1.4f + (9 - j) * 0.35f; // flames taller inward
                    float w = 2.2f + (j % 2) * 0.8f;
                    // The two tick arguments always sum to 150, which is the effect length. A
                    // later start therefore only shortens the second argument; at j = 9 it is 30.
                    l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", st, 150 - st)
                            .softEdge(0.2f).maskAlpha().flipbook(2, 2, 10 + ((j + s) % 4)).blend(VfxBlend.ALPHA)
                            .offset(Math.cos(a) * r, 0, Math.sin(a) * r)
                            .geometry(0.9f, 360f, 0.2f, 1f)
                            .rotation(0, (s * 41 + j * 67) % 360, 0, 0)
                            .scale(Curve.constant(w),
                                   Curve.of(0.00f, 0.5f, 0.12f, h, 0.70f, h * 0.85f, 1.00f, h * 0.4f),
                                   Curve.constant(w))
                            .colors(0xFFFFE070, 0xFFFFC21A, 0xFFFF7A10, 1.1f)
                            .dark(0xFFE81A06)
                            .alpha(Curve.of(0, 0, 0.06f, 1, 0.45f, 0.8f, 1, 0.0f))
                            .erosion(Curve.of(0, 0.08f, 0.8f, 0.2f, 1, 0.55f)).build());
                    // side branches: from the fifth step on, every other step adds a smaller, offset flame
                    if (j >= 4 && j % 2 == 0) {
                        // Even sections branch 0.35 rad to one side and odd sections branch to the
                        // other, so branches from neighbouring sections alternate sides.
                        double b = a + (s % 2 == 0 ? 0.35 : -0.35);
                        // Branches sit 3 further out than their row. They occur only at j = 4, 6
                        // and 8, so the outermost is 58.6.
                        double rb = r + 3;
                        // Shifting the start by 3 and shortening the second argument by 3 keeps
                        // their sum at 150, the same as the main torch's.
                        l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", st + 3, 150 - st - 3)
                                .softEdge(0.2f).maskAlpha().flipbook(2, 2, 11).blend(VfxBlend.ALPHA)
                                .offset(Math.cos(b) * rb, 0, Math.sin(b) * rb)
                                .geometry(0.9f, 360f, 0.2f, 1f)
                                .scale(Curve.constant(w * 0.8f),
                                       Curve.of(0.00f, 0.5f, 0.12f, h * 0.7f, 0.70f, h * 0.6f, 1.00f, h * 0.3f),
                                       Curve.constant(w * 0.8f))
                                .colors(0xFFFFE070, 0xFFFFC21A, 0xFFFF7A10, 1.1f)
                                .dark(0xFFE81A06)
                                .alpha(Curve.of(0, 0, 0.06f, 1, 0.45f, 0.8f, 1, 0.0f))
                                .erosion(Curve.of(0, 0.08f, 0.8f, 0.2f, 1, 0.55f)).build());
                    }
                }
            }
            // Rivers carry no emitters.
            return new VfxEffect(150, l, List.of());
        }
    }
}
