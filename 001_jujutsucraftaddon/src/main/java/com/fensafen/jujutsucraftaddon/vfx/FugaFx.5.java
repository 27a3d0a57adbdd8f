package com.fensafen.jujutsucraftaddon.vfx;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class FugaFx {
    enum VfxBlend { ALPHA, ADDITIVE, SOFT_ADD, DISTORTION }

    record VfxEffect(int lengthTicks, List<VfxLayer> layers, List<VfxEmitter> emitters) {
        /**
         * Copying makes the effect immutable: later edits to the caller's lists do not reach it.
         * Length must be at least one tick.
         */
        public VfxEffect { if (lengthTicks <= 0) throw new IllegalArgumentException("positive effect length required"); layers = List.copyOf(layers); emitters = List.copyOf(emitters); }
        public VfxEffect(int lengthTicks, List<VfxLayer> layers) { this(lengthTicks, layers, List.of()); }
        public static VfxEffect of(int lengthTicks, VfxLayer... layers) { return new VfxEffect(lengthTicks, List.of(layers), List.of()); }
        /**
         * Returns a new effect and leaves this one unchanged.
         */
        public VfxEffect withEmitter(VfxEmitter emitter) { ArrayList<VfxEmitter> result = new ArrayList<>(emitters); result.add(emitter); return new VfxEffect(lengthTicks, layers, result); }
    }

    static final class FugaEffects {
        static final Curve FADE = Curve.of(0f,0f,.12f,1f,.7f,1f,1f,0f);
        static final Map<UUID, List<VfxInstance>> CHARGES = new HashMap<>();
        static final Map<UUID, Integer> LAST_CHARGE_TICK = new HashMap<>();
        static final Map<Integer, List<VfxInstance>> ARROWS = new HashMap<>();
        static final Map<Integer, List<VfxInstance>> BLASTS = new HashMap<>();
        static ClientLevel lastLevel;

        static void pillar(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // rel and rise are one and four ticks as curve fractions: 1/104 ≈ .0096 and 4/104 ≈
            // .038. Keys using them must stay in ascending order with the fixed keys.
            int life = 104; float rise = 4f / life, rel = 1f / life;
            Curve radius = Curve.of(0f,9.8f,rel,10.4f,rise,10.8f,.46f,11.6f,.63f,10.1f,.80f,11.3f,.92f,10.4f,1f,11.7f).ease(1, Curve.Easing.EASE_OUT_CUBIC);
            Curve height = Curve.of(0f,54f,rel,58f,rise,62f,.46f,62f,.63f,56f,.80f,60f,.92f,56f,.98f,2.2f,1f,.35f).ease(1, Curve.Easing.EASE_OUT_CUBIC).ease(7, Curve.Easing.EASE_IN_CUBIC);
            Curve middleHeight = Curve.of(0f,52f,rel,56f,rise,60f,.46f,61f,.64f,56f,.78f,60f,.92f,54f,.98f,2f,1f,.32f).ease(1, Curve.Easing.EASE_OUT_CUBIC).ease(7, Curve.Easing.EASE_IN_CUBIC);
            Curve fadeIn = Curve.of(0f,.9f,rel,.96f,.92f,.96f,1f,0f);
            layers.add(layer(VfxLayer.MeshType.FIRE_COLUMN,"fire_rooms",26,life).anchor(VfxLayer.Anchor.GROUND).soft().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(.62f,360f,.2f,1f).scale(radius,middleHeight,radius).scroll(Curve.constant(.009f),Curve.constant(-.047f))
                .colors(-6102,-19958,-41980,.98f).dark(-2282235).alpha(Curve.of(0f,.82f,rel,.88f,.92f,.88f,1f,0f)).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_COLUMN,"fire_rooms",26,life).anchor(VfxLayer.Anchor.GROUND).softEdge(.12f).blend(VfxBlend.ALPHA)
                .geometry(.83f,360f,.2f,1f).scale(radius,middleHeight,radius).scroll(Curve.constant(.017f),Curve.constant(-.043f))
                .colors(-8147,-26864,-47600,.94f).dark(-4380664).alpha(Curve.of(0f,.76f,rel,.78f,.92f,.76f,1f,0f))
                .erosion(Curve.of(0f,0f,.35f,.07f,.9f,.08f,1f,.7f)).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_COLUMN,"fire_cc0_2x2",26,life).anchor(VfxLayer.Anchor.GROUND).softEdge(.12f).maskAlpha()
                .blend(VfxBlend.ALPHA).flipbook(2,2,9).geometry(1f,360f,.2f,1f).scale(radius,height,radius).scroll(Curve.constant(.011f),Curve.constant(-.051f))
                .colors(-20948,-44784,-1628152,.96f).dark(-6678267).alpha(fadeIn).erosion(Curve.of(0f,0f,.9f,.06f,1f,.74f)).build());

            // Eight smaller flame tongues scattered around the pillar's base.
            double[] fx = {-12.4,10.6,-5.4,12,-10.2,4,-1.8,10.6}, fz = {-3.8,-9.2,10.7,4,8,9,-13,-4};
            float[] fr = {5.4f,4.8f,6.2f,5.8f,5f,4.5f,4.9f,4.4f}, fh = {23,29,20,26,32,22,28,24};
            // The loop bound of 8 requires fx, fz, fr and fh to hold at least eight entries each.
            for (int index = 0; index < 8; index++) {
                // Key times shift a little per index so the eight tongues do not peak together.
                float spawn = rel+index*.002f, birth = .43f+index*.012f, adult=.61f+index*.01f, old=.78f+index*.009f;
                Curve wide = Curve.of(0f,.48f,spawn,1.05f,birth,1.1f,adult,.94f,old,1.1f,.93f,.91f,1f,1.08f).ease(1, Curve.Easing.EASE_OUT_CUBIC);
                Curve tall = Curve.of(0f,fh[index]*.84f,spawn,fh[index],birth,fh[index]*1.13f,adult,fh[index]*.88f,old,fh[index]*1.08f,.92f,fh[index]*.88f,.98f,1.4f,1f,.25f).ease(1, Curve.Easing.EASE_OUT_CUBIC).ease(6,Curve.Easing.EASE_IN_CUBIC);
                VfxLayer.Builder b = layer(VfxLayer.MeshType.FIRE_TORCH,"fire_cc0_2x2",26,life).anchor(VfxLayer.Anchor.GROUND).softEdge(.2f+(index%3)*.04f)
                    .blend(VfxBlend.ALPHA).maskAlpha().flipbook(2,2,7+(index%3));
                layers.add(b.offset(fx[index],.04,fz[index]).geometry(fr[index],360f,.2f,1f).scale(wide,tall,wide)
                    .rotation(0,index*37+13,0,index%2==0?.2f:-.14f).scroll(Curve.constant(.008f+index*.001f),Curve.constant(-.033f-index*.002f))
                    .colors(index%3==0?-23266:-28643,-45036,-2812407,.98f).dark(-6679289)
                    .alpha(Curve.of(0f,.86f,rel,.96f,.92f,.96f,1f,0f)).erosion(Curve.of(0f,.08f,rise,.05f,birth,.22f,adult,.09f,old,.19f,.92f,.31f,1f,.86f)).build());
            }

            impactGlints(layers,28,125,9,2);
            eruptionDisplacement(layers,emitters);
            // Ground-level shock rings: three waves of two staggered crescents.
            for(int wave=0;wave<3;wave++)for(int index=0;index<2;index++){int start=26+wave*18+index*3;int wl=Math.min(23,130-start);
                layers.add(layer(VfxLayer.MeshType.CRESCENT,"fire_rooms",start,wl).anchor(VfxLayer.Anchor.GROUND).softEdge(.28f).blend(VfxBlend.ALPHA).offset(0,.10+index*.035,0).geometry(1f,170+index*35,.82f+index*.22f,.80f).scale(grow(9f,16-index*2)).rotation(0,wave*43+index*151,0,index==0?.7f:-.6f).colors(-5278,-21724,-47859,1f).dark(-2675705).scroll(Curve.constant(.028f+index*.007f),Curve.constant(0f)).alpha(FADE).build());}
            // Both emitters span ticks 26 to 130, the same window as the 104-tick pillar layers.
            emitters.add(embers(26,130,96,2.5f,7).build()); emitters.add(sparks(26,130,84,1.6f,7).burst(26,24).build());
        }

        static void eruptionDisplacement(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // Curved spark ribbons thrown outward from the base.
            Vec3[] start={new Vec3(.9,.16,.5),new Vec3(-.6,.22,1.1),new Vec3(.3,.12,-.8)};
            Vec3[] control={new Vec3(8.8,9.4,-3.8),new Vec3(-7.5,14.1,8.5),new Vec3(-5.4,7.9,-9.8)};
            Vec3[] end={new Vec3(20.5,3.4,-.8),new Vec3(-12.8,5.8,14.4),new Vec3(-8.8,3.28,-18.2)};
            // start, control and end must have the same length; ribbon i starts at tick 26+3i and
            // lasts 9+2i ticks.
            for(int index=0;index<start.length;index++)
                layers.add(layer(VfxLayer.MeshType.RIBBON,"spark_streak",26+index*3,9+index*2).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA).repeat(index==1?2:1,.30f,12f,.70f).ribbon(start[index],control[index],end[index]).geometry(1f,180f,.80f+index*.25f,.18f).scale(Curve.of(0f,.20f,.25f,.82f,1f,1f)).colors(-857639,-3556700,-8818845,.95f).alpha(Curve.of(0f,0f,.12f,.52f,.40f,.36f,1f,0f)).build());
            // Dust puffs and streaks kicked up at the base of the eruption.
            emitters.add(VfxEmitter.builder("smoke_soft_4x4").timing(26,36).cap(36).rate(1.1f).burst(26,18).shape(VfxEmitter.Shape.DISC,1.5f,0).growingRadius(7f).offset(new Vec3(0,.12,0)).directional(new Vec3(0,1,0),.09f,75f).radial(.65f).swirl(.03f).physics(-.001f,.14f,.020f).lifetime(10,16).size(.28f,.75f,Curve.of(0f,.45f,.38f,.85f,1f,1.15f)).rotation(-180,180,-2.2f,2.2f).colors(ck(0,-8031394),ck(.5f,-6450298),ck(1,-9081502)).alpha(Curve.of(0f,0f,.08f,.23f,.45f,.18f,1f,0f)).flipOverLife(4,4).blend(VfxBlend.ALPHA).build());
            emitters.add(VfxEmitter.builder("spark_streak").timing(26,32).cap(48).rate(.4f).burst(26,20).shape(VfxEmitter.Shape.DISC,1.8f,0).offset(new Vec3(0,.2,0)).directional(new Vec3(0,1,0),.28f,70f).radial(.75f).physics(.027f,.04f,.006f).lifetime(7,15).size(.035f,.11f,Curve.of(0f,.65f,.1f,1f,.75f,.9f,1f,.4f)).rotation(-180,180,-11,11).mode(VfxEmitter.Mode.STRETCHED,1.6f).intensity(.72f).colors(ck(0,-9610938),ck(.35f,-6978444),ck(1,-11449792)).alpha(Curve.of(0f,.55f,.12f,.75f,.72f,.45f,1f,0f)).blend(VfxBlend.ALPHA).build());
            emitters.add(VfxEmitter.builder("smoke_soft_4x4").timing(30,54).cap(28).rate(.9f).burst(30,8).shape(VfxEmitter.Shape.DISC,2f,0).growingRadius(4f).offset(new Vec3(0,.1,0)).directional(new Vec3(0,1,0),.20f,25f).radial(.08f).swirl(.07f).physics(-.006f,.07f,.008f).lifetime(18,25).size(.18f,.50f,Curve.of(0f,.35f,.4f,.80f,1f,1.15f)).rotation(-180,180,-1.4f,1.4f).colors(ck(0,-6649483),ck(.5f,-5397353),ck(1,-8817298)).alpha(Curve.of(0f,0f,.15f,.20f,.55f,.17f,1f,0f)).flipOverLife(4,4).blend(VfxBlend.ALPHA).build());
        }

        static void aftermath(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // Starts at tick 130, where the pillar layers end, and runs 20 ticks; the embers run
            // over ticks 130 to 149.
            int life = 20;
            layers.add(layer(VfxLayer.MeshType.GROUND_DECAL,"fire_cc0_2x2",130,life).anchor(VfxLayer.Anchor.GROUND).soft().maskAlpha().blend(VfxBlend.ALPHA).flipbook(2,2,6).geometry(1f,360f,.2f,1f).offset(.35,.065,-.4).rotation(0,27,0,.12f).scale(Curve.of(0f,15f,.35f,14.4f,1f,10.7f), Curve.constant(1f),Curve.of(0f,12.7f,.35f,12.1f,1f,9f)).colors(-6319,-26347,-1296119,1.01f).dark(-4905721).alpha(Curve.of(0f,.98f,.35f,.90f,.65f,.62f,.86f,.30f,1f,0f)).erosion(Curve.of(0f,.02f,.4f,.10f,.68f,.27f,.84f,.55f,1f,.94f)).build());
            double[] bx={-8,3.3,-2.2,8.4,-6.2,2.4,-1,6.6}, bz={-1.2,-6.3,7,2.4,5.3,5,-7,-2};
            for (int index=0;index<8;index++) layers.add(layer(VfxLayer.MeshType.BILLBOARD_AXIS_Y,"fire_cc0_2x2",130,life).anchor(VfxLayer.Anchor.GROUND).soft().maskAlpha().blend(VfxBlend.ALPHA).flipbook(2,2,7+index%3).offset(bx[index],1,bz[index]).scale(Curve.of(0f,7.8f+index%2*.9f,.45f,6.4f+index%2*.8f,1f,2.2f), Curve.of(0f,3.3f+index%3*.4f,.45f,2.2f+index%3*.2f,1f,.8f),Curve.constant(1f)).colors(-19172,-40692,-4774392,.96f).alpha(Curve.of(0f,.86f,.4f,.64f,.74f,.32f,1f,0f)).erosion(Curve.of(0f,.05f,.5f,.14f,1f,.84f)).build());
            emitters.add(embers(130,149,24,.6f,5).build());
        }

        /**
         * The 170-tick length is the same charge length that fireLitPlayer divides by.
         */
        static VfxEffect chargeEffect(){ List<VfxLayer>layers=new ArrayList<>();List<VfxEmitter>emitters=new ArrayList<>();charge(layers,emitters);return new VfxEffect(170,layers,emitters);}

        static VfxEffect impactEffect(){ return FugaExplosionRecipe.build(); }

        /**
         * Static fields initialise in textual order, so any curve these builders read has to be
         * declared above this line.
         */
        public static final VfxEffect CHARGE = chargeEffect();
        public static final VfxEffect RELEASE = release();
        public static final VfxEffect ARROW = arrow();
        public static final VfxEffect TRAIL = trail(0);
        public static final VfxEffect IMPACT = impactEffect();
        public static final VfxEffect DOMAIN_FIRE = FugaExplosionRecipe.domainFire();

        static boolean using(LivingEntity entity){ return FugaClient.charging(entity); }

        // --- Player relight --------------------------------------------------
        // Fire-light strength on a charging player over the 170-tick charge.
        static final Curve PLAYER_FIRE_LIGHT = Curve.of(
            0f,0f, chargeAt(4),0f, chargeAt(6),1f, chargeAt(16),1f,
            chargeAt(21),.72f, chargeAt(27),.66f, chargeAt(46),.66f,
            chargeAt(52),1f, chargeAt(86),1f, chargeAt(96),.80f,
            chargeAt(104),.86f, 1f,.86f);
        /**
         * Shared by all players and true only while the nested draw runs.
         */
        static boolean relighting;

        @SubscribeEvent
        public static void fireLitPlayer(RenderPlayerEvent.Pre event){
            if(relighting || !(event.getEntity() instanceof AbstractClientPlayer player) || !using(player))return;
            float partial=event.getPartialTick();
            // Dividing by 170 turns the use time into a fraction of the 170-tick charge, matching
            // the length given to CHARGE and the chargeAt keys of PLAYER_FIRE_LIGHT; all three
            // must change together.
            float intensity=Mth.m_14036_(PLAYER_FIRE_LIGHT.at(FugaClient.useTime(player,partial)/170.0F),0,1);
            // Below this the raised light would round to the same block value, so the extra draw
            // is skipped.
            if(intensity<.02f)return;
            // Raise the block-light term to the fire intensity, keeping sky light.
            int light=event.getPackedLight();
            // Light is only ever raised, never lowered. At intensity .5, 15*.5 = 7.5 rounds to 8;
            // an existing value of 12 stays 12.
            int block=Math.max(LightTexture.m_109883_(light),Math.round(intensity*15f));
            int lit=LightTexture.m_109885_(block,LightTexture.m_109894_(light));
            // Cancel the vanilla draw and re-render the player with the raised
            // light and a warmed vertex stream; the flag stops the recursion.
            float green=1f-.40f*intensity, blue=1f-.65f*intensity;
            MultiBufferSource real=event.getMultiBufferSource();
            // Each buffer the renderer asks for is wrapped on demand, so every render type gets
            // the tint.
            MultiBufferSource warm=type->new WarmTint(real.m_6299_(type),green,blue);
            event.setCanceled(true);
            // Set before the nested draw, which fires this event again and must return at the
            // first check.
            relighting=true;
            try{
                event.getRenderer().m_7392_(player,
                    Mth.m_14179_(partial,player.f_19859_,player.m_146908_()),
                    partial,event.getPoseStack(),warm,lit);
            }finally{relighting=false;}
        }

        /** Scales the green/blue vertex channels, alpha untouched. */
        record WarmTint(VertexConsumer delegate,float greenScale,float blueScale) implements VertexConsumer{
            /**
             * Returning this rather than the delegate keeps chained calls going through the
             * wrapper, so the colour call still gets tinted.
             */
            public VertexConsumer m_5483_(double x,double y,double z){delegate.m_5483_(x,y,z);return this;}
            /**
             * Only this colour call is scaled; Math.round keeps the channels as ints, and scales
             * at or below 1 keep them from growing.
             */
            public VertexConsumer m_6122_(int red,int green,int blue,int alpha){delegate.m_6122_(red,Math.round(green*greenScale),Math.round(blue*blueScale),alpha);return this;}
            public VertexConsumer m_7421_(float u,float v){delegate.m_7421_(u,v);return this;}
            public VertexConsumer m_7122_(int u,int v){delegate.m_7122_(u,v);return this;}
            public VertexConsumer m_7120_(int u,int v){delegate.m_7120_(u,v);return this;}
            public VertexConsumer m_5601_(float x,float y,float z){delegate.m_5601_(x,y,z);return this;}
            public void m_5752_(){delegate.m_5752_();}
            public void m_7404_(int red,int green,int blue,int alpha){delegate.m_7404_(red,green,blue,alpha);}
            public void m_141991_(){delegate.m_141991_();}
        }

        static void syncLevel() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Compared by identity, so a new level object clears everything even if it looks the
            // same. A null level counts as a change once.
            if (level == lastLevel) return;
            // Instances are removed before the maps are cleared so that none is left alive without
            // a reference.
            CHARGES.values().forEach(h -> h.forEach(VfxInstance::remove));
            ARROWS.values().forEach(h -> h.forEach(VfxInstance::remove));
            BLASTS.values().forEach(h -> h.forEach(VfxInstance::remove));
            CHARGES.clear(); LAST_CHARGE_TICK.clear(); ARROWS.clear(); BLASTS.clear(); lastLevel = level;
        }
    }
}
