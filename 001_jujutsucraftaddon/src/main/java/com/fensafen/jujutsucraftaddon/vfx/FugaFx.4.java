package com.fensafen.jujutsucraftaddon.vfx;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Fuga effect definitions built from layers and emitters.
 */

final class FugaFx {

    // ================================================================== blend
    enum VfxBlend {
        ALPHA, ADDITIVE, SOFT_ADD, DISTORTION
    }

    // ================================================================ effects

    /** A complete reusable effect: render layers plus particle emitters. */
    record VfxEffect(int lengthTicks, List<VfxLayer> layers, List<VfxEmitter> emitters) {
        public VfxEffect {
            // A zero or negative length is rejected before the lists are copied.
            if (lengthTicks <= 0) {
                throw new IllegalArgumentException("positive effect length required");
            }
            // The copies are unmodifiable, so later changes to the caller's lists do not reach the
            // effect. List.copyOf also rejects null elements.
            layers = List.copyOf(layers);
            emitters = List.copyOf(emitters);
        }

        public VfxEffect(int lengthTicks, List<VfxLayer> layers) {
            this(lengthTicks, layers, List.of());
        }

        public static VfxEffect of(int lengthTicks, VfxLayer... layers) {
            return new VfxEffect(lengthTicks, List.of(layers), List.of());
        }

        /**
         * Returns a new effect and leaves this one's emitter list unchanged.
         */
        public VfxEffect withEmitter(VfxEmitter emitter) {
            var next = new ArrayList<>(emitters);
            next.add(emitter);
            return new VfxEffect(lengthTicks, layers, next);
        }
    }

    // ============================================================= FUGA RELEASE
    static final class FugaEffects {
        static final Curve FADE = Curve.of(0f, 0f, 0.12f, 1f, 0.7f, 1f, 1f, 0f);
        static final Curve ERODE = Curve.of(0f, 0f, 0.6f, 0.05f, 1f, 0.9f);

        static VfxEffect release() {
            var layers = new ArrayList<VfxLayer>();
            // Pressure body in two shells.
            layers.add(layer(VfxLayer.MeshType.FIRE_PRESSURE, "arrow/fire_rooms", 0, 6)
                .anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                .geometry(1.65f, 360f, 0.35f, 1f).denseSurface().blend(VfxBlend.ALPHA)
                .scale(Curve.of(0f, 0.74f, 0.3f, 1f, 1f, 1.02f))
                .colors(-9414, -18399, -895221, 0.94f).dark(-1692921)
                .scroll(Curve.constant(0.020f), Curve.constant(-0.052f))
                .alpha(Curve.of(0f, 0.72f, 0.16f, 0.94f, 0.6f, 0.88f, 1f, 0f)).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_PRESSURE, "arrow/fire_rooms", 0, 5)
                .anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                .geometry(1.45f, 360f, 0.35f, 1f).denseSurface().blend(VfxBlend.ALPHA).offset(0, 0, -0.015)
                .scale(Curve.of(0f, 0.78f, 0.35f, 1f, 1f, 1.10f))
                .colors(-4747, -11454, -31732, 0.90f).dark(-38131)
                .alpha(Curve.of(0f, 0.80f, 0.25f, 0.90f, 0.6f, 0.68f, 1f, 0f)).build());
            // Orbital ribbons: seven pressure sheets fanned around the hand.
            for (int i = 0; i < 7; i++) {
                // The seven angles are evenly spaced. The i % 2 and i % 3 terms vary reach and
                // width so that neighbouring ribbons differ.
                double angle = i * Math.PI * 2.0 / 7.0, side = Math.cos(angle), up = Math.sin(angle);
                layers.add(layer(VfxLayer.MeshType.RIBBON, "arrow/fire_rooms", 0, 6)
                    .anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                    .ribbon(new Vec3(side * 0.12, up * 0.10, -0.18),
                        new Vec3(side * (0.9 + i % 2 * 0.25), up * 0.85, 0.68),
                        new Vec3(side * (1.45 + i % 3 * 0.18), up * (1.15 + i % 2 * 0.28), 2.3 + i % 3 * 0.32))
                    .geometry(1f, 177f, 0.20f + i % 3 * 0.035f, 0.30f)
                    .blend(VfxBlend.ALPHA).colors(-38131, -1692921, -8712189, 0.91f).dark(-8712189)
                    .alpha(Curve.of(0f, 0.82f, 0.24f, 0.91f, 0.7f, 0.60f, 1f, 0f)).build());
            }
            // A short white-hot head burst.
            layers.add(wispy(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, 2)
                .anchor(VfxLayer.Anchor.RIGHT_HAND)
                .scale(Curve.of(0f, 1.1f, 1f, 2.2f))
                .colors(-1827, -4709, -11206, 1.12f)
                .alpha(Curve.of(0f, 0.56f, 1f, 0f)).build());

            var emitters = List.of(VfxEmitter.builder("spark_streak")
                .timing(0, 4).burst(0, 28).shape(VfxEmitter.Shape.SPHERE, 0.34f, 0f)
                .rate(1.3f).cap(40).directional(new Vec3(0, 1, 0), .12f, 85f).radial(.22f)
                .physics(.006f, .055f, .004f).lifetime(5, 10).size(.035f, .07f, FADE).mode(VfxEmitter.Mode.STRETCHED, 4.5f)
                .colors(ck(0f, -4709), ck(0.3f, -11206), ck(1f, -1692921)).build());
            return new VfxEffect(28, layers, emitters);
        }

        // Short flame trail; angle rotates both layers.
        static VfxEffect trail(int angle) {
            // Both layers span the full 8 ticks of the effect, and angle is fed into the same
            // rotation slot of each.
            return VfxEffect.of(8,
                layer(VfxLayer.MeshType.CRESCENT, "flame_ribbon", 0, 8)
                    .faceForward().soft().blend(VfxBlend.ALPHA).rotation(82f,15f,angle,0f).geometry(.25f,195f,.048f,.90f)
                    .scale(Curve.of(0f,1.0f,1.0f,.65f)).colors(-3225411,-7110538,-6935793,.63f)
                    .alpha(Curve.of(0f,.5f,.4f,.32f,1f,0f)).erosion(ERODE).build(),
                layer(VfxLayer.MeshType.RIBBON, "flame_ribbon", 0, 8)
                    .faceForward().soft().blend(VfxBlend.ALPHA).rotation(0f,0f,angle,0f)
                    .ribbon(new Vec3(.04,0,.15), new Vec3(.13,.04,-.30), new Vec3(0,0,-.75))
                    .geometry(1f,180f,.055f,.35f).colors(-474782,-943316,-3518437,.80f)
                    .alpha(Curve.of(0f,.6f,1f,0f)).build());
        }

        // Deterministic pseudo-random value in [0, 1) from phase and salt.
        static float trailVariation(int phase, int salt) {
            // Each salt gives a different value for the same phase, so height, width, drift and
            // the rest do not move together.
            double value = Math.sin(phase * 12.9898 + salt * 78.233) * 43758.5453;
            // Subtracting the floor keeps the result in [0, 1) even when the sine is negative:
            // -2.3 becomes 0.7.
            return (float)(value - Math.floor(value));
        }

        // Ground fire for one trail sample: a flat base, a main torch and,
        // for some phases, a smaller side torch.
        static VfxEffect groundTrail(int phase) {
            int life = 64; var layers = new ArrayList<VfxLayer>();
            // Height ranges from 0.6 to 0.9 and width from 0.12 to 0.165.
            float height = 0.6f + 0.3f * trailVariation(phase,1);
            float width = 0.12f + 0.045f * trailVariation(phase,2);
            // Drift lies in [-0.14, 0.14). The side torch is offset by -drift - 0.14, so it shifts
            // the opposite way from the main torch.
            float drift = (trailVariation(phase,3) - 0.5f) * 0.28f;
            Curve alpha = Curve.of(0f,.94f,.10f,.94f,.7f,.78f,1f,0f);
            layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_rooms", 0, life)
                .anchor(VfxLayer.Anchor.GROUND).yawForward().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(.19f,360f,.20f,1f).offset(drift * .3,0,0)
                .scale(Curve.constant(1.25f + .40f * trailVariation(phase,4)),
                    Curve.constant(.12f), Curve.constant(4.7f + .65f * trailVariation(phase,5)))
                .colors(-11206,-38131,-1692921,.92f).dark(-1692921)
                .scroll(Curve.constant(.027f),Curve.constant(-.073f)).alpha(alpha).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_rooms", 0, life)
                .anchor(VfxLayer.Anchor.GROUND).yawForward().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(width,360f,.20f,1f).offset(drift,0,(trailVariation(phase,6)-0.5f)*.30f)
                .scale(Curve.constant(1f),Curve.constant(height),Curve.constant(1f))
                .rotation(0f,0f,(trailVariation(phase,7)-0.5f)*18f,0f)
                .colors(-11206,-38131,-1692921,.94f).dark(-1692921)
                .scroll(Curve.constant(.018f + .022f * trailVariation(phase,8)),Curve.constant(-.055f)).alpha(alpha).build());
            // The side torch is added only when this value is above 0.46, so roughly half of the
            // phases get one.
            if (trailVariation(phase,12) > .46f) layers.add(layer(VfxLayer.MeshType.FIRE_TORCH,"fire_rooms",0,life)
                .anchor(VfxLayer.Anchor.GROUND).yawForward().denseSurface().blend(VfxBlend.ALPHA)
                .geometry(.075f + width*.35f,360f,.20f,1f).offset(-drift-.14,0,.20)
                .scale(Curve.constant(1f),Curve.constant(.60f + .27f * trailVariation(phase,9)),Curve.constant(1f))
                .colors(-11206,-38131,-1692921,.90f).dark(-1692921)
                .scroll(Curve.constant(-.025f),Curve.constant(-.068f)).alpha(alpha).build());
            return new VfxEffect(life,layers,List.of());
        }

        static Vec3 loadedGround(Vec3 flight) {
            // Returns null when either client field is null or when the check on the flight block
            // position fails.
            var mc=Minecraft.m_91087_(); if (mc.f_91073_==null || mc.f_91074_==null || !mc.f_91073_.m_46805_(BlockPos.m_274446_(flight))) return null;
            // The ray starts 0.35 above the sample, so ground slightly above it is still found,
            // and ends 12 below it. Fluids are ignored, so the fire lands on the solid block
            // beneath them.
            BlockHitResult hit=mc.f_91073_.m_45547_(new ClipContext(flight.m_82520_(0,.35,0),flight.m_82520_(0,-12,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mc.f_91074_));
            // The hit point is lifted 0.025 so the ground layers sit just above the block face. A
            // miss returns null and nothing spawns.
            return hit.m_6662_()==HitResult.Type.BLOCK?hit.m_82450_().m_82520_(0,.025,0):null;
        }
        /**
         * Jitter lies in [-0.25, 0.25) blocks along the flat direction.
         */
        static double groundTrailJitter(int phase) { return (trailVariation(phase,11)-.5)*.50; }

        // Places one ground-fire instance below a flight sample, shifted along
        // the flat direction by a per-phase jitter; nothing spawns where no
        // loaded ground is found.
        static void spawnGroundTrail(Vec3 samplePosition, Vec3 direction, long seed, int decalPhase, float initialTicker, boolean previewPaused) {
            Vec3 horizontal=new Vec3(direction.f_82479_,0,direction.f_82481_);
            // A near-zero horizontal part, as for a straight vertical direction, falls back to +Z,
            // so normalising never divides by zero.
            horizontal=horizontal.m_82556_()<1.0E-10?new Vec3(0,0,1):horizontal.m_82541_();
            Vec3 visualPosition=samplePosition.m_82549_(horizontal.m_82490_(groundTrailJitter(decalPhase)));
            Vec3 position=loadedGround(visualPosition); if (position==null) return;
            var trail=new VfxInstance(groundTrail(decalPhase),position,horizontal,seed)
                .visualPhase(17.0f + 41.0f*trailVariation(decalPhase,10));
            // A paused preview freezes at the ticker; otherwise the instance seeks there and keeps
            // running.
            if (previewPaused) trail.freeze(initialTicker); else trail.seek(initialTicker);
            VfxManager.spawn(trail);
        }

        public static void previewGroundTrail(float flightTick, Vec3 anchor, Vec3 forward) {
            Vec3 unit=forward.m_82556_()<1.0E-10 ? new Vec3(0,0,1) : forward.m_82541_();
            // Ages stop at 63 to match the 64-tick life in groundTrail. A negative flightTick
            // gives a negative bound, so nothing spawns.
            int oldest=Math.min(63,(int)Math.floor(flightTick));
            for (int age=0;age<=oldest;age++) for (int sample=0;sample<3;sample++) {
                // Samples are one block apart behind the anchor: age 2, sample 1 sits (2 + 1/3) *
                // 3 = 7 blocks back.
                double distance=(age+sample/3.0)*3.0;
                // The phase depends on the tick a sample was emitted, not on its age, so a sample
                // keeps its phase, seed and shape as flightTick advances. For flightTick 5.4, age
                // 2 and sample 1, the phase is (5 - 2) * 3 + 1 = 10.
                int phase=((int)Math.floor(flightTick)-age)*3+sample;
                // The ticker is the age plus the fractional tick, so flightTick 5.4 at age 2
                // freezes that instance at 2.4.
                spawnGroundTrail(anchor.m_82546_(unit.m_82490_(distance)),unit,4033499136L+phase,phase,
                    age + flightTick - (float)Math.floor(flightTick),true);
            }
        }

        // ================================================================ IMPACT
        static void impact(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // Core sphere with a wispy cage shell over it.
            int s=4, l=31-s;
            // A length of 31 - s ends both sphere layers at tick 31, the same end as the ground
            // dome (28 + 3).
            layers.add(layer(VfxLayer.MeshType.SPHERE,"fire_rooms",s,l).softEdge(.28f).blend(VfxBlend.ALPHA)
                .geometry(1,360,.20f,1).offset(0,1.5,0).scale(grow(.55f,3.8f))
                .colors(-5024,-31718,-1297136,1.02f).dark(-6481915)
                .scroll(Curve.constant(.009f),Curve.constant(-.012f))
                .alpha(Curve.of(0f,0f,.08f,.90f,.84f,.90f,1f,0f)).build());
            layers.add(wispy(VfxLayer.MeshType.SPHERE,"fire_cage",s,l).geometry(.62f,360,.20f,1)
                .offset(0,1.5,0).scale(grow(.55f,3.8f)).colors(-4759,-9158,-31718,1.02f)
                .scroll(Curve.constant(.012f),Curve.constant(-.016f))
                .alpha(Curve.of(0f,0f,.08f,.84f,.84f,.88f,1f,0f)).build());
            // The second crescent starts 3 ticks later and runs 3 ticks shorter, so both end at
            // tick 26.
            for(int i=0;i<2;i++) layers.add(layer(VfxLayer.MeshType.CRESCENT,"crescent_slash",8+i*3,18-i*3).faceForward().soft().blend(VfxBlend.ALPHA).offset(0,2,0)
                .geometry(1,225,.05f,.80f).scale(grow(1.1f,3.8f)).rotation(55+i*32,i*67,20,1+i*.35f).colors(-474782,-943316,-3518437,.88f)
                .alpha(Curve.of(0f,0f,.15f,.72f,.88f,.72f,1f,0f)).build());
            // Ground dome that collapses in height at the end and erodes away.
            int di=28, dl=31-di;
            layers.add(layer(VfxLayer.MeshType.HEMISPHERE,"fire_rooms",di,dl)
                .anchor(VfxLayer.Anchor.GROUND).denseSurface().soft().blend(VfxBlend.ALPHA)
                .offset(.7,.06,-.40).geometry(1,220,.20f,1).rotation(0,17,0,.23f)
                .scale(Curve.of(0f,9.8f,.82f,10.4f,1f,10.8f), Curve.of(0f,7.0f,.75f,7.3f,.88f,8.1f,1f,1f),
                    Curve.of(0f,8.2f,.82f,8.5f,1f,8.8f))
                .colors(-9158,-31718,-1297136,1.02f).dark(-9300474)
                .scroll(Curve.constant(.012f),Curve.constant(-.036f))
                .alpha(Curve.of(0f,.78f,.16f,.78f,.84f,.82f,1f,0f))
                .erosion(Curve.of(0f,.08f,.78f,.20f,1f,.68f)).build());

            impactGlints(layers,6,23,6,0);
            impactGlints(layers,28,49,6,1);
            // Two ground crescents with separate start times and yaws.
            for(int i=0;i<2;i++) layers.add(layer(VfxLayer.MeshType.CRESCENT,"crescent_slash",4+i*4,24).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA).offset(0,.08+i*.02,0)
                .geometry(1,205,.05f,.80f).scale(grow(1.4f,10+i*3)).rotation(0,40+i*131,0,.25f)
                .colors(-943316,-3518437,-6935793,.87f).alpha(FADE).build());
            // Long-lived ground glow that widens and then fades.
            layers.add(layer(VfxLayer.MeshType.GROUND_DECAL,"ground_glow",4,146).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA)
                .scale(Curve.of(0f,.5f,.15068494f,6.5f,.8630137f,7.5f,1f,7.5f))
                .colors(-9158,-31718,-1297136,.90f)
                .alpha(Curve.of(0f,.12f,.4f,.40f,.68f,.62f,.88f,.52f,1f,0f)).build());
            emitters.add(sparks(4,26,48,.65f,1.8f).burst(5,12).build());
        }

        // Adds star and needle glints from first up to end, spaced alternately
        // by spacing and spacing + 1 ticks.
        static void impactGlints(List<VfxLayer> layers,int first,int end,int spacing,int stage) {
            // Starts alternate between spacing and spacing + 1 ticks apart, because i++ % 2 reads
            // i before it is incremented. With first 6, end 23 and spacing 6 the starts are 6, 12
            // and 19; with first 28 and end 49 they are 28, 34, 41 and 47.
            for(int i=0,s=first;s<end;s+=spacing+(i++%2)){
                // Only the third glint of stage 2 is the centre one. It ignores its slot, starts
                // at tick 27 and lasts 4 ticks.
                int l=3+i%3; boolean centre=stage==2&&i==2; int start=centre?27:s; if(centre){l=4;}
                // Each glint turns 137.5 degrees from the one before, so consecutive glints land
                // far apart around the anchor. Each stage adds 59 degrees so the stages do not
                // line up.
                double a=(i*137.5+stage*59)*Math.PI/180; double radius=stage==0?5.5+i%2:stage==1?9.0+i%3:8.0+i%3*2;
                double h=centre?46:stage==0?4.8+i%3*1.1:stage==1?7.0+i%3*2.6:12.0+i%4*8;
                float size=stage==0?4.3f+i%3*.35f:stage==1?5.2f+i%3*.8f:7.0f+i%3*2.3f;
                float peak=.06f+i%3*.035f;
                Curve stageAlpha=centre?Curve.of(0f,0f,.18f,.98f,.40f,.75f,.59f,.02f,1f,0f):Curve.of(0f,0f,peak,.98f,.27f,.31f,.59f,.02f,1f,0f);
                Curve stageSize=Curve.of(0f,.12f,peak,size,.33f,size*.58f,1f,.035f);
                // The centre glint gets a wide horizontal flare.
                Curve scaleA=centre?Curve.of(0f,.12f,.18f,128f,.40f,112f,.59f,20f,1f,.035f):stageSize;
                Curve scaleB=centre?Curve.of(0f,.12f,.18f,24f,.40f,20f,.59f,2f,1f,.035f):stageSize;
                Vec3 p=centre?new Vec3(0,h,0):new Vec3(Math.cos(a)*radius,h,Math.sin(a)*radius);
                layers.add(layer(VfxLayer.MeshType.BILLBOARD,"star4",start,l).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.SOFT_ADD)
                    .repeat(centre?1:1+i%2,centre?0:.35f,centre?0:22f,centre?0:.65f)
                    .offset(p.f_82479_,p.f_82480_,p.f_82481_).rotation(0,0,centre?0:-19+i*23,0).scale(scaleA,scaleB,Curve.constant(1f))
                    .colors(centre?-6334:-2336,-9158,-31718,1.0f).alpha(stageAlpha).build());
                layers.add(layer(centre?VfxLayer.MeshType.BILLBOARD:VfxLayer.MeshType.BILLBOARD_AXIS_Y,centre?"climax/needle":"needle",start,l).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA).offset(p.f_82479_,p.f_82480_,p.f_82481_)
                    .rotation(0,0,centre?90:-11+i*17,0)
                    .scale(centre?Curve.of(0f,.08f,.18f,2.4f,.40f,2.0f,.59f,.20f,1f,.035f):Curve.constant(.10f+i%3*.025f),
                        centre?scaleA:Curve.of(0f,.10f,peak,size*.94f,.33f,size*.40f,1f,.035f),Curve.constant(1f))
                    .colors(centre?-5844:-2336,centre?-21745:-9158,centre?-46587:-31718,centre?1.1f:1.0f).alpha(stageAlpha).build());
                if(centre) layers.add(layer(VfxLayer.MeshType.BILLBOARD,"glow_soft",start,l).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.SOFT_ADD)
                    .offset(p.f_82479_,p.f_82480_,p.f_82481_).scale(Curve.of(0f,.05f,.18f,12f,.40f,9f,.59f,.50f,1f,.02f),Curve.of(0f,.05f,.18f,8f,.40f,6f,.59f,.35f,1f,.02f),Curve.constant(1f))
                    .colors(-9158,-31718,-1297136,.85f).alpha(Curve.of(0f,0f,.18f,.58f,.40f,.40f,.59f,0f,1f,0f)).build());
            }
        }
    }
}
