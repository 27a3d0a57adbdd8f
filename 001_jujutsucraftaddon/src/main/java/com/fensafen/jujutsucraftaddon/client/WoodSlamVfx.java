/*
 * Builds all client-side Wood Slam visuals from the slam entities' scene tags, driven by three
 * event handlers that share the static TRACKS, CUES and stats state. The tick handler runs once
 * per game time, picks the nearest fired slams, spends a shared particle budget on dust, trail and
 * settling chips, and records launch and impact cues. The camera handler sums shake from the live
 * cues into pitch and yaw. The render handler reads the same cues and tracks to draw rings, ground
 * cracks, warning markers and trail ribbons as coloured quads in one buffer. Stats are split
 * between handlers, each rebuilding the record while keeping the other's fields.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;
import com.fensafen.jujutsucraftaddon.util.WoodSlamFeelMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamGroundMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Owns all client-only Wood Slam spectacle: trails, impact dust, rings, ground cracks,
 * warning markers and camera shake, rebuilt from the slam entities' scene data.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "jujutsucraftaddon")
public final class WoodSlamVfx {

    /**
     * Per-tick particle budget shared by every scene in one tick; dust, settling chips and trail
     * chips all subtract from the same remaining counter, and Stats reports 240 minus what is
     * left.
     */
    public static final int MAX_PARTICLES_PER_TICK = 240;
    /**
     * Caps how many slams tick processes, how many in-window cues add shake, and how many cues and
     * trails render draws per frame.
     */
    public static final int MAX_ACTIVE_SCENES = 4;
    /**
     * Trail deque length: newest positions are pushed at the front and the oldest dropped once
     * more than ten are held.
     */
    private static final int TRAIL_POINTS = 10;
    /**
     * Segments per full ring, so one ring writes at most 96 quads, i.e. 384 vertices.
     */
    private static final int RING_SEGMENTS = 96;

    /**
     * Particle, burst, trail and settling counts come from tick; ring, warning and ground vertex
     * counts come from render.
     */
    public record Stats(int particlesThisTick,int activeBursts,int activeTrails,int ringVertices,
                        int warningVertices,int groundVertices,int settlingParticles) { }
    private static Stats stats = new Stats(0,0,0,0,0,0,0);

    /**
     * Filled by the camera handler: how many cues gave a nonzero shake, the age, distance and
     * radius of the strongest one, and the pitch and yaw offsets applied.
     */
    public record ShakeStats(int activeCues,double age,double distance,double radius,double pitch,double yaw) { }
    private static ShakeStats shakeStats = new ShakeStats(0,0,0,0,0,0);

    /**
     * Level seen on the previous tick, compared by reference only; any change, including to null,
     * wipes tracks, cues and both stats records.
     */
    private static Object world;
    /**
     * Last processed game time; starting at MIN_VALUE lets the first tick after a reset run, and
     * the equality check stops repeated client ticks within one game time from emitting twice.
     */
    private static long lastTick = Long.MIN_VALUE;
    /**
     * Per-slam flags and trail keyed by entity id; entries are dropped once the id is no longer
     * among the level's entities.
     */
    private static final Map<Integer,Track> TRACKS = new HashMap<>();
    /**
     * Short-lived launch and impact events; trimmed to the 8 nearest the camera after every tick.
     */
    private static final List<Cue> CUES = new ArrayList<>();

    /**
     * released and impacted make the launch and impact handling happen once per slam; settled does
     * the same for end dust; selected marks the slams picked this tick, and render draws warnings
     * and trails only for those.
     */
    private static final class Track {
        boolean released; boolean impacted; boolean selected; boolean settled;
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    }

    /**
     * carrier is the slam's entity id and removes the cue when that entity vanishes; time is the
     * start game time and lifetime its length in ticks; ground is null for launch cues and for
     * impacts off the floor.
     */
    private record Cue(int carrier,Vec3 center,Vec3 normal,double radius,long time,int lifetime,double shake,
                       boolean impact,boolean floor,CompoundTag scene,WoodSlamGroundMath.Surface ground) { }

    private WoodSlamVfx(){}
    public static Stats stats(){return stats;}
    public static ShakeStats shakeStats(){return shakeStats;}
    /**
     * Reads the three values stored under prefix+"X", "Y" and "Z"; the empty prefix gives the
     * blast point, "N" the stored normal and "Warning" the marker point.
     */
    private static Vec3 point(CompoundTag data,String prefix){
        return new Vec3(data.m_128459_(prefix+"X"),data.m_128459_(prefix+"Y"),data.m_128459_(prefix+"Z"));
    }
    /**
     * The fallback height is supplied by the caller (GroundY or WarningY); height() can yield a
     * non-finite value, which every caller skips.
     */
    private static WoodSlamGroundMath.Surface surface(CompoundTag data,double fallback){
        return new WoodSlamGroundMath.Surface(data.m_128459_("GroundX"),data.m_128459_("GroundZ"),
                data.m_128459_("GroundRadius"),fallback,data.m_128467_("GroundHeights"));
    }

    /**
     * Steps run in order: reset on level change, skip repeated game times, expire cues, collect
     * slams, serve the nearest four, trim cues, publish stats.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event){
        if(event.phase!=TickEvent.Phase.END) return;
        Minecraft mc=Minecraft.m_91087_();
        if(world!=mc.f_91073_){TRACKS.clear();CUES.clear();world=mc.f_91073_;lastTick=Long.MIN_VALUE;stats=new Stats(0,0,0,0,0,0,0);shakeStats=new ShakeStats(0,0,0,0,0,0);}
        if(mc.f_91073_==null||mc.f_91073_.m_46467_()==lastTick) return;
        long time=mc.f_91073_.m_46467_(); lastTick=time;
        // A cue expires once its age reaches its lifetime or when its carrier id no longer
        // resolves to an entity.
        CUES.removeIf(cue -> time-cue.time()>=cue.lifetime()||mc.f_91073_.m_6815_(cue.carrier())==null);
        Vec3 camera=mc.f_91063_.m_109153_().m_90583_();
        List<WoodSlamEntity> active=new ArrayList<>(); Set<Integer> live=new HashSet<>();
        for(Entity entity:mc.f_91073_.m_104735_()) if(entity instanceof WoodSlamEntity slam){
            // Every slam keeps its track alive, but only fired slams count as active, and impacted
            // ones (phase 2) only while their age since Time is under Life.
            live.add(slam.m_19879_()); if(slam.fired()&&(slam.phase()!=2||time-slam.impactData().m_128454_("Time")<slam.impactData().m_128451_("Life"))) active.add(slam);
        }
        // Clearing selected first means a slam that falls out of the nearest four this tick stops
        // being drawn.
        TRACKS.keySet().retainAll(live); for(Track track:TRACKS.values()) track.selected=false;
        // Nearest slams by squared camera distance come first, so they get the particle budget
        // before farther ones.
        active.sort(Comparator.comparingDouble(candidate -> candidate.visualPosition(0f).m_82557_(camera)));
        int remaining=MAX_PARTICLES_PER_TICK,trails=0,settling=0;
        for(int i=0;i<Math.min(MAX_ACTIVE_SCENES,active.size());i++){
            WoodSlamEntity slam=active.get(i); Track track=TRACKS.computeIfAbsent(slam.m_19879_(),id->new Track());
            track.selected=true; CompoundTag scene=slam.impactData();
            // Phase 2 is the impact state; clearing the trail means render draws no ribbon for it.
            if(slam.phase()==2){
                track.trail.clear();
                if(!track.impacted){
                    track.impacted=true; long born=scene.m_128454_("Time");
                    // A slam first seen too late gets no cue or dust but is still marked impacted;
                    // e.g. Time 100, GroundMarkTicks 60, Life 80 means a cue only before tick 160,
                    // with lifetime 60.
                    if(time-born<Math.min(scene.m_128451_("GroundMarkTicks"),scene.m_128451_("Life"))){
                        Vec3 blast=point(scene,""); double radius=scene.m_128459_("Radius");
                        double ground=scene.m_128459_("GroundY");
                        // Floor impact when the blast lies within Radius of GroundY: the normal is
                        // straight up and the centre sits .04 above the ground at the blast's X
                        // and Z; otherwise the centre is pushed .04 along the stored normal.
                        boolean floor=Math.abs(blast.f_82480_-ground)<=radius;
                        Vec3 normal=floor?new Vec3(0,1,0):point(scene,"N").m_82541_();
                        // Falls back to straight up when the stored normal has squared length
                        // under .1.
                        if(normal.m_82556_()<.1) normal=new Vec3(0,1,0);
                        Vec3 center=floor?new Vec3(blast.f_82479_,ground+.04,blast.f_82481_):blast.m_82549_(normal.m_82490_(.04));
                        // The cue starts at the impact time, not now, so a late-seen impact joins
                        // its ring and shake partway through.
                        CUES.add(new Cue(slam.m_19879_(),center,normal,radius,born,Math.min(scene.m_128451_("GroundMarkTicks"),scene.m_128451_("Life")),scene.m_128459_("Shake"),true,floor,scene.m_6426_(),surface(scene,ground)));
                        // Dust only inside the DustTicks window; dust returns the number actually
                        // spawned, which comes off the budget.
                        if(time-born<scene.m_128451_("DustTicks")){
                            remaining-=dust(mc,scene,center,normal,floor,remaining);
                        }
                    }
                }
                if(!track.settled){
                    // Settling fires once, when FadeTicks remain of Life; e.g. Time 100, Life 80,
                    // FadeTicks 20 fires at tick 160, with at most 24 chips and never more than
                    // the budget.
                    if(time>=scene.m_128454_("Time")+scene.m_128451_("Life")-scene.m_128451_("FadeTicks")){
                        track.settled=true; int count=Math.min(remaining,Math.min(24,Math.max(0,scene.m_128451_("EndDustCount"))));
                        WoodSlamGroundMath.Surface ground=surface(scene,scene.m_128459_("GroundY"));
                        for(int chip=0;chip<count;chip++){
                            // Seeded offsets 210 and 310 keep chip angles and distances the same
                            // for a given Seed; distance runs from 25% to 90% of Radius around the
                            // ground centre.
                            double angle=WoodSlamMassMath.random(scene.m_128454_("Seed"),chip+210)*Math.PI*2;
                            double distance=scene.m_128459_("Radius")*(.25+.65*WoodSlamMassMath.random(scene.m_128454_("Seed"),chip+310));
                            double x=ground.x()+Math.cos(angle)*distance, z=ground.z()+Math.sin(angle)*distance;
                            double y=ground.height(x,z);
                            // A chip is spawned .12 above the ground only where the height is
                            // finite, and budget and settling count change only on a successful
                            // spawn.
                            if(Double.isFinite(y)&&particle(mc,new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_50705_.m_49966_()),new Vec3(x,y+.12,z),new Vec3(0,.015,0),10,2,null)){remaining--;settling++;}
                        }
                    }
                }
            } else {
                Vec3 position=slam.visualPosition(0f);
                // The launch cue is added once, starts two ticks before launchTime and lasts 8
                // ticks, faces along the flight step and has no ground surface.
                if(!track.released){
                    track.released=true;
                    CUES.add(new Cue(slam.m_19879_(),slam.launchOrigin(),slam.flightStep().m_82541_(),scene.m_128459_("Radius"),slam.launchTime()-2,8,scene.m_128459_("Shake"),false,false,scene.m_6426_(),null));
                }
                if(time>=slam.launchTime()){
                    // Nothing trails before launchTime; after it the newest position goes first
                    // and the deque is cut back to TRAIL_POINTS.
                    track.trail.addFirst(position); while(track.trail.size()>TRAIL_POINTS) track.trail.removeLast();
                    // TrailParticles is clamped to 0..12, then to the remaining budget.
                    int count=Math.min(remaining,Math.min(12,Math.max(0,scene.m_128451_("TrailParticles"))));
                    Vec3 behind=slam.flightStep().m_82541_().m_82490_(-.05);
                    for(int chip=0;chip<count;chip++){
                        // Chips sit a quarter turn apart and the pattern advances .43 of a quarter
                        // turn per tick, at side*.42 out and a small lift; each drifts backwards
                        // along the flight direction.
                        double a=(chip+time*.43)*Math.PI/2.0; Vec3 offset=new Vec3(Math.cos(a),.15,Math.sin(a)).m_82490_(slam.side()*.42);
                        if(particle(mc,new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_50705_.m_49966_()),position.m_82549_(offset),behind,12)) remaining--;
                    }
                    // Counts every slam past launchTime, even if none of its chips spawned.
                    trails++;
                }
            }
        }
        // Nearest first; removing from the tail drops the farthest cues until 8 remain.
        CUES.sort(Comparator.comparingDouble(cue -> cue.center().m_82557_(camera)));
        while(CUES.size()>8) CUES.remove(CUES.size()-1);
        // Bursts count impact cues, capped at four.
        int bursts=(int)CUES.stream().filter(Cue::impact).limit(MAX_ACTIVE_SCENES).count();
        // Vertex fields are carried over from the last render, which rewrites them.
        stats=new Stats(MAX_PARTICLES_PER_TICK-remaining,bursts,trails,stats.ringVertices(),stats.warningVertices(),stats.groundVertices(),settling);
    }

    /**
     * Scatters dust in the plane perpendicular to the normal around the centre and returns how
     * many particles were created, never more than allowance.
     */
    private static int dust(Minecraft mc,CompoundTag data,Vec3 center,Vec3 normal,boolean floor,int allowance){
        int count=Math.min(allowance,Math.max(0,Math.min(240,data.m_128451_("DustCount")))); long seed=data.m_128454_("Seed");
        // Builds u and v spanning that plane; a vertical normal makes the cross with up vanish, so
        // the X axis is used instead.
        double radius=data.m_128459_("Radius"); Vec3 u=normal.m_82537_(new Vec3(0,1,0)); if(u.m_82556_()<.1) u=normal.m_82537_(new Vec3(1,0,0));
        // DustScale is clamped to 1..4 and DustTicks to 4..30.
        u=u.m_82541_(); Vec3 v=normal.m_82537_(u).m_82541_(); float scale=(float)Math.max(1,Math.min(4,data.m_128459_("DustScale")));
        int lifetime=Math.max(4,Math.min(30,data.m_128451_("DustTicks")));
        WoodSlamGroundMath.Surface ground=floor?surface(data,data.m_128459_("GroundY")):null; int emitted=0;
        for(int particle=0;particle<count;particle++){
            // The first DustCoreFraction share of particles is core; e.g. count 40 with fraction
            // .25 makes particles 0 to 9 core.
            double angle=WoodSlamMassMath.random(seed,particle*4+10)*Math.PI*2; boolean core=particle<count*data.m_128459_("DustCoreFraction");
            // The square root of a uniform draw spreads points evenly over disc area when the
            // inner radius is zero.
            double spread=Math.sqrt(WoodSlamMassMath.random(seed,particle*4+11));
            // Core dust reaches Radius*DustCoreRadius, outer dust .70*Radius; floor core dust
            // keeps a hole of min(.85*outer, MassSize*.46) so it rings the mass.
            double outer=radius*(core?data.m_128459_("DustCoreRadius"):.70); double inner=core&&floor?Math.min(outer*.85,data.m_128457_("MassSize")*.46):0;
            double radial=inner+spread*(outer-inner);
            // Height above the plane is .12 plus up to 1.25 (core) or 1.15 on the floor, up to .80
            // off it.
            double height=.12+WoodSlamMassMath.random(seed,particle*4+12)*(floor?(core?1.25:1.15):.80);
            Vec3 direction=u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));
            Vec3 at=center.m_82549_(direction.m_82490_(radial)).m_82549_(normal.m_82490_(height));
            // On the floor the point is re-seated at ground height + .04 + height; a non-finite
            // ground height skips the particle entirely.
            if(ground!=null){double y=ground.height(at.f_82479_,at.f_82481_);if(!Double.isFinite(y)) continue;at=new Vec3(at.f_82479_,y+.04+height,at.f_82481_);}
            // Core dust moves outward and upward more slowly than outer dust.
            Vec3 velocity=direction.m_82490_(core?.065:.09).m_82549_(normal.m_82490_(core?.035:.045));
            // Each life is 65% to 100% of the clamped lifetime, never below 4.
            int life=Math.max(4,(int)(lifetime*(.65+.35*WoodSlamMassMath.random(seed,particle*4+13))));
            ParticleOptions options=new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_50705_.m_49966_());
            if(particle(mc,options,at,velocity,life,core?scale*1.5f:scale,null)) emitted++;
        }
        return emitted;
    }
    /**
     * Shorthand with scale 1 and no colour.
     */
    private static boolean particle(Minecraft mc,ParticleOptions options,Vec3 point,Vec3 velocity,int lifetime){
        return particle(mc,options,point,velocity,lifetime,1f,null);
    }
    /**
     * Returns false when the particle manager creates nothing, so callers count only particles
     * that exist; spawn velocity is zero and the given velocity, lifetime, scale and optional
     * colour are applied afterwards.
     */
    private static boolean particle(Minecraft mc,ParticleOptions options,Vec3 point,Vec3 velocity,int lifetime,float scale,Vector3f color){
        Particle particle=mc.f_91061_.m_107370_(options,point.f_82479_,point.f_82480_,point.f_82481_,0,0,0);
        if(particle==null) return false; particle.m_172260_(velocity.f_82479_,velocity.f_82480_,velocity.f_82481_);
        particle.m_107257_(lifetime); particle.m_6569_(scale); if(color!=null) particle.m_107253_(color.x,color.y,color.z); return true;
    }

    /**
     * LOW priority runs after normal-priority handlers, and the offset is added to whatever pitch
     * and yaw they left.
     */
    @SubscribeEvent(priority=EventPriority.LOW)
    public static void camera(ViewportEvent.ComputeCameraAngles event){
        // Reset first so any early return leaves zero shake stats.
        shakeStats=new ShakeStats(0,0,0,0,0,0);
        Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null||mc.f_91074_==null) return;
        double now=mc.f_91073_.m_46467_()+event.getPartialTick(); double shake=0; int seen=0,contributors=0;
        double strongest=0,strongestAge=0,strongestDistance=0,strongestRadius=0;
        for(Cue cue:CUES){
            // Impact cues shake for ShakeTicks, launch cues for 7 ticks; cues outside that window
            // are skipped without counting.
            double age=now-cue.time(), duration=cue.impact()?cue.scene().m_128459_("ShakeTicks"):7; if(age<0||age>=duration) continue;
            // Only the first four in-window cues count, and CUES is ordered nearest first by tick.
            if(++seen>MAX_ACTIVE_SCENES) break;
            // Distance is measured from the player's mid-height.
            double distance=mc.f_91074_.m_20182_().m_82520_(0,mc.f_91074_.m_20206_()/2f,0).m_82554_(cue.center());
            // Impact cues reach Radius*ShakeRange; launch cues use their radius unchanged.
            double radius=cue.radius()*(cue.impact()?cue.scene().m_128459_("ShakeRange"):1);
            double contribution=WoodSlamFeelMath.shake(distance,radius,age,duration,cue.shake());
            if(contribution!=0){
                contributors++;
                shake+=contribution;
                if(Math.abs(contribution)>strongest){
                    strongest=Math.abs(contribution);strongestAge=age;strongestDistance=distance;strongestRadius=radius;
                }
            }
        }
        // The sum is clamped to ±2 and yaw gets 30% of it; e.g. a total of 3.1 gives pitch +2 and
        // yaw +.6.
        float amount=(float)Math.max(-2,Math.min(2,shake)); event.setPitch(event.getPitch()+amount); event.setYaw(event.getYaw()+amount*.3f);
        shakeStats=new ShakeStats(contributors,strongestAge,strongestDistance,strongestRadius,amount,amount*.3f);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event){
        // Draws only at the AFTER_PARTICLES stage; vertex counts are zeroed first so an early
        // return reports none.
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        stats=new Stats(stats.particlesThisTick(),stats.activeBursts(),stats.activeTrails(),0,0,0,stats.settlingParticles());
        Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null||(CUES.isEmpty()&&TRACKS.isEmpty())) return;
        double now=(double)mc.f_91073_.m_46467_()+event.getPartialTick(); Vec3 camera=event.getCamera().m_90583_();
        // Translating by minus the camera makes world coordinates camera-relative; the matching
        // pop is in the finally block.
        PoseStack pose=event.getPoseStack(); pose.m_85836_(); pose.m_85837_(-camera.f_82479_,-camera.f_82480_,-camera.f_82481_);
        // Translucent, double-sided and depth-tested without writing depth, so the effects do not
        // hide each other.
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(false);
        try{
            // All geometry goes into one position+colour QUADS buffer that is uploaded once after
            // both loops.
            RenderSystem.setShader(GameRenderer::m_172811_); BufferBuilder buffer=Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_); Matrix4f matrix=pose.m_85850_().m_252922_();
            int waves=0,ringVertices=0,groundVertices=0,warningVertices=0;
            for(Cue cue:CUES){
                // Same age window and four-cue limit as the camera handler, counted separately.
                double age=now-cue.time(); if(age<0||age>=cue.lifetime()) continue; if(++waves>MAX_ACTIVE_SCENES) break;
                // Impact rings last RingTicks; launch rings last the whole cue.
                double ringLife=cue.impact()?cue.scene().m_128459_("RingTicks"):cue.lifetime();
                if(age<ringLife){
                    double progress=age/ringLife;
                    // Impact rings start at a quarter radius and grow fast; progress .5 gives
                    // .25+.75*.683 ≈ .76 of the radius. Launch rings grow from zero to half the
                    // radius.
                    double radius=cue.impact()?cue.radius()*(.25+.75*Math.pow(progress,.55)):cue.radius()*progress*.5;
                    // Impact width starts at 1.5x RingWidth and relaxes by exp(-age/3); launch
                    // width is .25; alpha falls linearly, launch rings at 40%; floor rings are
                    // draped on the ground.
                    ringVertices+=ring(buffer,matrix,cue.center(),cue.normal(),radius,cue.radius(),cue.impact()?cue.scene().m_128459_("RingWidth")*(1+.5*Math.exp(-age/3)):.25,(float)((1-progress)*(cue.impact()?1:.4)),cue.floor()?cue.ground():null);
                }
                // Cracks last the whole cue lifetime, not just the ring time.
                if(cue.impact()&&cue.floor()) groundVertices+=cracks(buffer,matrix,cue,age);
            }
            int trails=0;
            // Only flying, fired, selected slams qualify; the trails counter runs only after those
            // checks pass, so at most four are drawn.
            for(var entry:TRACKS.entrySet()) if(mc.f_91073_.m_6815_(entry.getKey()) instanceof WoodSlamEntity slam&&slam.phase()!=2&&slam.fired()&&entry.getValue().selected&&trails++<MAX_ACTIVE_SCENES){
                CompoundTag arc=slam.arcData(); if(arc.m_128471_("WarningValid")){
                    WoodSlamGroundMath.Surface ground=surface(arc,arc.m_128459_("WarningY")); double radius=arc.m_128459_("WarnRadius");
                    // Alpha pulses between 70% and 100% of WarningOpacity.
                    float alpha=(float)(slam.impactData().m_128459_("WarningOpacity")*(.85+.15*Math.sin(now*.5)));
                    Vec3 warning=point(arc,"Warning").m_82520_(0,.06,0);
                    warningVertices+=ring(buffer,matrix,warning,new Vec3(0,1,0),radius,radius,.14,alpha,ground);
                    // Thirty-two wedges, each with the centre as two corners, fill a dark disc of
                    // radius min(WarnRadius, side*.58) at 45% alpha.
                    for(int ray=0;ray<32;ray++){double a=ray*Math.PI/16,b=(ray+1)*Math.PI/16;double shadow=Math.min(radius,slam.side()*.58);warningVertices+=groundQuad(buffer,matrix,warning,warning.m_82520_(Math.cos(a)*shadow,0,Math.sin(a)*shadow),warning.m_82520_(Math.cos(b)*shadow,0,Math.sin(b)*shadow),warning,ground,.055,.13f,.075f,.025f,alpha*.45f);}
                    // Two crossed strips, each 1.6 long, along X and Z.
                    for(int axis=0;axis<2;axis++){Vec3 direction=axis==0?new Vec3(1,0,0):new Vec3(0,0,1);warningVertices+=groundStrip(buffer,matrix,warning.m_82546_(direction.m_82490_(.8)),warning.m_82549_(direction.m_82490_(.8)),.11,ground,.065,.76f,.46f,.16f,alpha);}
                }
                // A ribbon needs at least two stored points and starts at the interpolated current
                // position.
                if(entry.getValue().trail.size()<2) continue; Vec3 previous=slam.visualPosition(event.getPartialTick()); int segment=0;
                for(Vec3 next:entry.getValue().trail){
                    // The width axis is perpendicular to both the movement and the view ray;
                    // near-zero moves are skipped without advancing previous or the segment count.
                    Vec3 movement=previous.m_82546_(next); if(movement.m_82556_()<1.0e-3) continue; Vec3 width=movement.m_82541_().m_82537_(camera.m_82546_(previous).m_82541_());
                    // Falls back to the X axis when the movement points along the view ray.
                    if(width.m_82556_()<.01) width=new Vec3(1,0,0); double head=WoodSlamFeelMath.trailWeight(segment),tail=WoodSlamFeelMath.trailWeight(segment+1);
                    // Half-width is TrailWidth + side*.025, scaled at each end by that segment's
                    // weight.
                    Vec3 axis=width.m_82541_(); double breadth=slam.impactData().m_128459_("TrailWidth")+slam.side()*.025; Vec3 headWidth=axis.m_82490_(breadth*head),tailWidth=axis.m_82490_(breadth*tail);
                    // Three parallel ribbons offset by -1, 0 and +1 times side*.25, with alpha .78
                    // times the head and tail weights.
                    for(int strip=-1;strip<=1;strip++){Vec3 offset=axis.m_82490_(strip*slam.side()*.25);gradientQuad(buffer,matrix,previous.m_82549_(offset).m_82549_(headWidth),previous.m_82549_(offset).m_82546_(headWidth),next.m_82549_(offset).m_82546_(tailWidth),next.m_82549_(offset).m_82549_(tailWidth),(float)(.78*head),(float)(.78*tail));}
                    // At most six segments are drawn.
                    previous=next; if(++segment>=6) break;
                }
            }
            stats=new Stats(stats.particlesThisTick(),stats.activeBursts(),stats.activeTrails(),ringVertices,warningVertices,groundVertices,stats.settlingParticles());
            // The finally block restores depth writes, culling and blending and pops the pose even
            // if drawing throws.
            BufferUploader.m_231202_(buffer.m_231175_());
        }finally{RenderSystem.depthMask(true);RenderSystem.enableCull();RenderSystem.disableBlend();pose.m_85849_();}
    }

    /**
     * Draws an annulus from outer = min(limit, radius) inward by max(.01, width), clamped at zero,
     * in the plane of the normal; with a ground surface each vertex is set to ground height +
     * .075.
     */
    private static int ring(BufferBuilder buffer,Matrix4f matrix,Vec3 center,Vec3 normal,double radius,double limit,double width,float alpha,WoodSlamGroundMath.Surface ground){
        Vec3 n=normal.m_82556_()<.1?new Vec3(0,1,0):normal.m_82541_(); Vec3 u=n.m_82537_(new Vec3(0,1,0));
        if(u.m_82556_()<.01) u=n.m_82537_(new Vec3(1,0,0)); u=u.m_82541_(); Vec3 v=n.m_82537_(u);
        double outer=Math.min(limit,radius),inner=Math.max(0,outer-Math.max(.01,width)); int vertices=0;
        for(int segment=0;segment<RING_SEGMENTS;segment++){
            double a=segment*Math.PI*2/RING_SEGMENTS,b=(segment+1)*Math.PI*2/RING_SEGMENTS; Vec3 p=u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a))),q=u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
            vertices+=ground==null?quad(buffer,matrix,center.m_82549_(p.m_82490_(inner)),center.m_82549_(q.m_82490_(inner)),center.m_82549_(q.m_82490_(outer)),center.m_82549_(p.m_82490_(outer)),.76f,.50f,.23f,alpha):groundQuad(buffer,matrix,center.m_82549_(p.m_82490_(inner)),center.m_82549_(q.m_82490_(inner)),center.m_82549_(q.m_82490_(outer)),center.m_82549_(p.m_82490_(outer)),ground,.075,.76f,.50f,.23f,alpha);
        }
        return vertices;
    }

    private static int cracks(BufferBuilder buffer,Matrix4f matrix,Cue cue,double age){
        // Alpha ramps in over 2 ticks and out over the last 10; e.g. lifetime 60 at age 55 gives
        // .85*1*.5 = .425.
        int vertices=0; float alpha=(float)(.85*Math.min(1,age/2)*Math.min(1,(cue.lifetime()-age)/10)); long seed=cue.scene().m_128454_("Seed"); Vec3 center=cue.center();
        for(int branch=0;branch<10;branch++){
            // Ten branches 36 degrees apart, jittered by up to ±.225 rad, each reaching 46% to 94%
            // of the radius.
            double angle=branch*Math.PI/5+(WoodSlamMassMath.random(seed,branch+510)-.5)*.45; double reach=cue.radius()*(.46+.48*WoodSlamMassMath.random(seed,branch+710)); Vec3 previous=center;
            for(int section=1;section<=5;section++){
                double bend=angle+(WoodSlamMassMath.random(seed,branch*9+section+610)-.5)*.42, distance=reach*section/5; Vec3 next=center.m_82520_(Math.cos(bend)*distance,0,Math.sin(bend)*distance);
                // Width tapers by 12% per section, so section 5 is 40% as wide as the base.
                double width=(.065+.07*WoodSlamMassMath.random(seed,branch+810))*(1-section*.12);
                vertices+=groundStrip(buffer,matrix,previous,next,width,cue.ground(),.045,.12f,.065f,.025f,alpha);
                // A thin lighter strip, offset slightly, runs beside each dark section.
                vertices+=groundStrip(buffer,matrix,previous.m_82520_(.025,0,.025),next.m_82520_(.025,0,.025),.020,cue.ground(),.050,.48f,.30f,.12f,alpha*.6f);
                if(section==2||section==4){
                    double fork=bend+(WoodSlamMassMath.random(seed,branch+section+910)<.5?-1:1)*.8; Vec3 tip=next.m_82520_(Math.cos(fork)*reach*.16,0,Math.sin(fork)*reach*.16);
                    // Forks at sections 2 and 4 are drawn only if the tip stays within the cue
                    // radius.
                    if(tip.m_82557_(center)<=cue.radius()*cue.radius()) vertices+=groundStrip(buffer,matrix,next,tip,width*.45,cue.ground(),.048,.12f,.065f,.025f,alpha*.8f);
                }
                previous=next;
            }
        }
        return vertices;
    }

    private static int groundStrip(BufferBuilder buffer,Matrix4f matrix,Vec3 a,Vec3 b,double width,WoodSlamGroundMath.Surface ground,double lift,float r,float g,float blue,float alpha){
        // A zero-length strip writes nothing; the offset is horizontal and perpendicular to the
        // strip.
        Vec3 direction=b.m_82546_(a); if(direction.m_82556_()<1.0e-8) return 0;
        Vec3 offset=new Vec3(-direction.f_82481_,0,direction.f_82479_).m_82541_().m_82490_(width);
        return groundQuad(buffer,matrix,a.m_82549_(offset),a.m_82546_(offset),b.m_82546_(offset),b.m_82549_(offset),ground,lift,r,g,blue,alpha);
    }
    private static int groundQuad(BufferBuilder buffer,Matrix4f matrix,Vec3 a,Vec3 b,Vec3 c,Vec3 d,WoodSlamGroundMath.Surface ground,double lift,float r,float g,float blue,float alpha){
        return quad(buffer,matrix,groundPoint(a,ground,lift),groundPoint(b,ground,lift),groundPoint(c,ground,lift),groundPoint(d,ground,lift),r,g,blue,alpha);
    }
    private static Vec3 groundPoint(Vec3 point,WoodSlamGroundMath.Surface ground,double lift){
        // Keeps X and Z and takes Y from the surface plus lift; a non-finite height makes quad
        // reject the whole quad.
        return new Vec3(point.f_82479_,ground.height(point.f_82479_,point.f_82481_)+lift,point.f_82481_);
    }

    private static int quad(BufferBuilder buffer,Matrix4f matrix,Vec3 a,Vec3 b,Vec3 c,Vec3 d,float red,float green,float blue,float alpha){
        // All-or-nothing: nothing is written if alpha is zero or any corner is non-finite,
        // otherwise 4 vertices are.
        if(alpha<=0) return 0;
        for(Vec3 point:new Vec3[]{a,b,c,d}) if(!Double.isFinite(point.f_82479_)||!Double.isFinite(point.f_82480_)||!Double.isFinite(point.f_82481_)) return 0;
        for(Vec3 point:new Vec3[]{a,b,c,d}) buffer.m_252986_(matrix,(float)point.f_82479_,(float)point.f_82480_,(float)point.f_82481_).m_85950_(red,green,blue,alpha).m_5752_();
        return 4;
    }
    /**
     * The first two corners take headAlpha and the last two tailAlpha, fading the ribbon along its
     * length; these vertices are not counted in Stats.
     */
    private static void gradientQuad(BufferBuilder buffer,Matrix4f matrix,Vec3 a,Vec3 b,Vec3 c,Vec3 d,float headAlpha,float tailAlpha){
        buffer.m_252986_(matrix,(float)a.f_82479_,(float)a.f_82480_,(float)a.f_82481_).m_85950_(.72f,.52f,.28f,headAlpha).m_5752_();
        buffer.m_252986_(matrix,(float)b.f_82479_,(float)b.f_82480_,(float)b.f_82481_).m_85950_(.72f,.52f,.28f,headAlpha).m_5752_();
        buffer.m_252986_(matrix,(float)c.f_82479_,(float)c.f_82480_,(float)c.f_82481_).m_85950_(.72f,.52f,.28f,tailAlpha).m_5752_();
        buffer.m_252986_(matrix,(float)d.f_82479_,(float)d.f_82480_,(float)d.f_82481_).m_85950_(.72f,.52f,.28f,tailAlpha).m_5752_();
    }
}
