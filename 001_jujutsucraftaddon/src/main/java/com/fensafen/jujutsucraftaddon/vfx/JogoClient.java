/*
 * Client-side visual effects for a set of fire abilities: flame projectiles with a ground wave, an
 * afterburn over the caster, flying insect entities, a charged laser, lava entities with drops and
 * puddles, a meteor that cuts holes into the cloud texture, and a dome-shaped domain. Entry
 * methods such as flame, burn, laser, flowCast, emberCast and domainCast only record per-owner
 * state arrays with the current tick. The client tick handler then scans world entities by type
 * id, advances every simulated particle list and spawns new particles. It also prunes entries that
 * have stayed silent for a few ticks. The render handler hides selected particles after the sky
 * stage and, after the particle stage, queues one closure that draws every effect in a fixed
 * order. All state sits in static collections shared by the tick and render paths and is cleared
 * in one go when there is no world or effects are disabled.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-Effekte fuer Jogo: Flammenwurf, Nachbrennen, Ember Insects, Laser,
 * Flow of Fusion, Meteor und die Domain.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class JogoClient {

    // Farbpalette
    static final int CORE = 0xFEEE8A;
    /**
     * Palette values are plain 24-bit RGB without alpha; heat() blends DIM, RED_ORANGE, ORANGE and
     * HOT in that order as the value rises.
     */
    static final int HOT = 0xF9E904;
    static final int ORANGE = 0xF66C11;
    static final int RED_ORANGE = 0xF03702;
    static final int DIM = 0x541303;
    static final int SMOKE = 0x5A4A42;
    static final int COOLED = 0xE04A10;

    /**
     * A cast entry survives this many ticks without a new report; the same value is the wave's
     * "still firing" window and the modulo for the periodic particle hiding.
     */
    static final int CAST_KEEP = 4;
    /**
     * A stage value s[0] below 10 draws the charging flame; at 10 or above the caster is treated
     * as firing and the ground wave starts.
     */
    static final int FIRE_START = 10;
    /**
     * Particle hiding in hideJjc and the projectile handling in unburn stop once more than 30
     * ticks have passed since lastActive.
     */
    static final int HIDE_AFTER = 30;
    /**
     * Hard cap for EMBERS; ember() silently drops new sparks once 900 exist.
     */
    static final int MAX_EMBERS = 900;
    /**
     * Embers are removed once age exceeds 18, so each spark gets 19 tick updates.
     */
    static final int EMBER_LIFE = 18;
    /**
     * Hard cap shared by flames and smoke in LICKS, including smoke spawned from dying flames.
     */
    static final int MAX_LICKS = 1600;
    /**
     * Charge values are clamped to 5 before they scale a size, so a larger server counter does not
     * keep growing the flame.
     */
    static final int MAX_CNT6 = 5;
    static final int FRAMES = 16;            // 4x4-Raster
    /**
     * Radius around lastAt inside which particles of the HIDE classes are hidden; compared against
     * squared distance, so 40 becomes 1600.
     */
    static final double HIDE_RANGE = 40;
    /**
     * Used by near(): a lick starts fading at NEAR_IN (1.5) from the camera when it is smoke or
     * moving toward the camera, otherwise at 1.0, and reaches full alpha NEAR (2.5) blocks further
     * out.
     */
    static final double NEAR = 2.5, NEAR_IN = 1.5;
    /**
     * Charging flame radius is (CHARGE_R0 + CHARGE_GROW * min(charge, 5)) * 2.6 * k; at full
     * charge 5 and k = 1 that is 0.35 * 2.6 = 0.91. EGO_SCALE replaces k for the local player;
     * FIRE_GLOW is the glow size while firing.
     */
    static final double CHARGE_R0 = 0.10, CHARGE_GROW = 0.05, EGO_SCALE = 0.5, FIRE_GLOW = 0.35;
    /**
     * facing() returns 1 - 0.75 * max(0, dot), so a caster looking straight at the camera shrinks
     * to 0.25 of normal size.
     */
    static final double FACING_CUT = 0.75;
    static final int SMOKE_LIFE = 12;
    /**
     * Each tick a flame's velocity is multiplied by DRAG and raised by LIFT; FRAME_RATE is atlas
     * frames per tick in draw(); SMOKE_ALPHA is the peak smoke alpha; SMOKE_CHANCE is the share of
     * big flames that turn into smoke.
     */
    static final double DRAG = 0.86, LIFT = 0.012, FRAME_RATE = 1.6, SMOKE_GROW = 1.2, SMOKE_ALPHA = 0.3, SMOKE_RISE = 0.05, SMOKE_CHANCE = 0.15, GLOW_ALPHA = 0.15;
    /**
     * GROUND_PER is the ground-fire lick count per tick at full reach and no fade; GROUND_LIFE is
     * the base lifetime of those licks.
     */
    static final int WAVE_LIFE = 16, GROUND_KEEP = 60, GROUND_PER = 24, GROUND_LIFE = 14;
    /**
     * The wave front moves WAVE_SPEED blocks per tick toward reach (REACH by default, raised by
     * bolts up to REACH_MAX); flames sit in a fan of plus or minus HALF radians; flame size is
     * WAVE_SIZE0 + WAVE_GROW * front; TURN is the per-tick blend toward the new look direction.
     */
    static final double WAVE_SPEED = 1.5, REACH = 15, REACH_MAX = 24, HALF = 0.55, WAVE_SIZE0 = 3, WAVE_GROW = 0.3, GROUND_SIZE = 1.3, TURN = 0.25;

    /** Die Feuerwelle am Boden vor dem Wirker. */
    static final class Wave {
        /**
         * origin is reset to the caster's position on every firing tick; dir is a horizontal unit
         * vector.
         */
        Vec3 origin, dir;
        /**
         * front starts one block out; reach can only grow, through bolts seen further along dir.
         */
        double front = 1, reach = REACH;  // rollt bis hierhin vor
        /**
         * Tick of the last firing report; it drives the firing check, the new-wave restart and the
         * ground-fire fade.
         */
        int lastFire;
        Wave(Vec3 o, Vec3 d, int t) { origin = o; dir = d; lastFire = t; }
    }

    /**
     * Waves keyed by caster entity id; at most one wave per caster.
     */
    static final Map<Integer, Wave> WAVES = new HashMap<>();
    /**
     * Colors for the insect body parts drawn in drawInsects.
     */
    static final int BONE = 0xE6DFCC;
    static final int HEAD_DARK = 0x2A1E2E;
    static final int LEG = 0x3A2A22;
    static final int WING = 0xF2D9A0;
    static final double INSECT_LEN = 0.6;

    /**
     * Per ember-insect state, keyed by entity id in INSECTS; rebuilt from the entity every tick.
     */
    static final class Insect {
        /**
         * Body centre at half the entity height, this tick and last tick, for interpolation by
         * partial tick.
         */
        Vec3 now, old;
        /**
         * Blend rule: 0.6 of the old direction plus 0.4 of the new movement direction, then
         * normalized, so a sharp turn takes a few ticks to show.
         */
        Vec3 fwd = new Vec3(0, 0, 1); // Flugrichtung, geglaettet
        /**
         * Offsets are relative to the body centre; the age field rises by one per tick and the
         * entry is removed when it reaches its life.
         */
        final List<double[]> flames = new ArrayList<>(); // [dx,dy,dz,alter,leben,size,seed]
        /**
         * Cleared before each entity scan; an insect still false after the scan has vanished and
         * explodes.
         */
        boolean seen;
        int seed;
    }

    /**
     * Insects keyed by entity id.
     */
    static final Map<Integer, Insect> INSECTS = new HashMap<>();
    /**
     * Each flash is drawn as an expanding, fading shell and removed FLASH_LIFE ticks after its
     * start tick.
     */
    static final List<double[]> FLASHES = new ArrayList<>(); // [x,y,z,startTick]
    static final int FLASH_LIFE = 6;
    /**
     * Keyed by the reporting entity id; [3] becomes 1 once any laser ball is reported and returns
     * to 0 when the stage counter drops.
     */
    static final Map<Integer, double[]> LASER_CASTS = new HashMap<>();  // [stufe,ladung,tick,gefeuert]
    /**
     * Trail of the last SHOT_TRAIL positions, keyed by the id given in reports with z0 > 0, which
     * beam() looks up as the ball entity.
     */
    static final Map<Integer, List<Vec3>> SHOTS = new HashMap<>();
    /**
     * Tick of the last report per ball; a ball not reported for more than 3 ticks is dropped from
     * SHOTS.
     */
    static final Map<Integer, Integer> SHOT_SEEN = new HashMap<>();
    static final int SHOT_TRAIL = 8;
    /**
     * The last field is the spawn tick; beams live BEAM_LIFE ticks and fade over the last quarter.
     */
    static final List<double[]> BEAMS = new ArrayList<>();   // [x1,y1,z1,x2,y2,z2,t]
    static final int BEAM_LIFE = 16;
    /**
     * Length of the block ray cast from the hands in beam().
     */
    static final double BEAM_RANGE = 40;

    /**
     * Atlas used by drawLava for puddles, lava spheres and drops.
     */
    static final ResourceLocation LAVA_TEX =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_lava.png");
    static final ResourceLocation LAVA_GLOW =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_lava_glow.png");
    /**
     * Texture drawn over hand entity bones by the layer from addLavaLayer.
     */
    static final ResourceLocation MOLTEN_TEX =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_molten.png");
    /** Eine Lava-Entity (Wasser oder Hand) in der Naehe eines Flow-Casts. */
    static final class Flow {
        /**
         * Entity centre at half height, this tick and last tick.
         */
        Vec3 now, old;
        /**
         * w and h come from the entity's size and set the sphere radii in drawLava, at least 0.6
         * each.
         */
        double w, h, yaw;     // Hitbox-Groesse
        /**
         * seen is the tick of the last sighting, not a flag; seed is the entity id.
         */
        int seen, seed;
        /**
         * Hand entities get the molten render layer instead of a drawn sphere and keep their own
         * model.
         */
        boolean hand;
    }

    // Renderer, die schon die MOLTEN-Lage bekommen haben
    static final java.util.Set<Object> LAYERED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Ein fallender Lavatropfen - wird am Boden zur Lache. */
    static final class Drop {
        /**
         * Position, previous position and velocity, stepped in the tick handler.
         */
        Vec3 p, old, v;
        final double r;
        int age;
        /**
         * old starts equal to p so the first interpolated frame does not jump.
         */
        Drop(Vec3 p, Vec3 v, double r) { this.p = p; this.old = p; this.v = v; this.r = r; }
    }

    /** Lache am Boden - kuehlt ab und verschwindet. */
    static final class Puddle {
        /**
         * Centre at ground height; drawn as a flat disc with a jagged rim of radius up to r.
         */
        final Vec3 c;
        final double r;
        /**
         * born is the spawn tick; life is PUDDLE_LIFE plus up to 30 extra ticks, drawn from the
         * seed.
         */
        final int born, life, seed;
        Puddle(Vec3 c, double r, int born, int life, int seed) {
            this.c = c; this.r = r; this.born = born; this.life = life; this.seed = seed;
        }
    }

    /**
     * Lava entities keyed by entity id; only filled within 120 ticks of a flowCast.
     */
    static final Map<Integer, Flow> FLOWS = new HashMap<>();
    /**
     * Ticks over which the visible meteor sinks from its lifted start to the real entity position.
     */
    static final int DESCEND = 60;
    /**
     * ARM_HOLD keeps an ARMS entry alive for 20 ticks after the throw tick even without refreshes.
     */
    static final int ARM_SNAP = 3, ARM_HOLD = 20;
    /**
     * Cloud texture is restored once no meteor exists and no hole has been cut for more than 300
     * ticks.
     */
    static final int CLOUD_KEEP = 300;
    /**
     * Colors passed to puff(): light trail smoke, dark crater smoke and a dust ring.
     */
    static final int TRAIL_SMOKE = 0xDCD6CE, DARK_SMOKE = 0x2B2624, DUST = 0x9A8E7E;
    static final double HOLE_R = 10;

    /** Meteor: sichtbare Lage wird beim Anheben ueber die echte Position gehoben. */
    static final class Meteor {
        /**
         * Actual entity centre at half height, this and last tick.
         */
        Vec3 old, now;
        /**
         * Visible position: the real centre raised by the current lift and shifted sideways by
         * side times lift.
         */
        Vec3 vOld, vNow;
        /**
         * side is a horizontal offset that is scaled by lift; cross is the visible position at the
         * first tick the meteor reached cloud height, used as the hole centre.
         */
        Vec3 side = Vec3.f_82478_, cross;
        /**
         * Radius, width / 2 but never below 1.
         */
        double r = 1;
        double lift = -1;               // Anfangshoehe der sichtbaren Lage ueber der Entity
        /**
         * moving counts consecutive ticks with over one block of real movement; boom is the impact
         * tick or -1; seen and born are ticks.
         */
        int moving, boom = -1, seen, born = -1;
        int thrown = -1;                // Tick des Wurfs
        int caster = -1;                // Spieler unter dem Meteor
        /**
         * Random per meteor; seeds spin, surface noise, effect hashes and the HOLES key.
         */
        final int seed = (int) (Math.random() * 1e6);
    }

    /** Wirker -> [letzter Tick, Wurf-Tick] fuer die Armpose. */
    static final Map<Integer, int[]> ARMS = new HashMap<>();

    /** Ein Gesteinsbrocken, fliegt und dreht sich. */
    static final class Shard {
        /**
         * Position, previous position and velocity; velocity is damped and pulled down each tick.
         */
        Vec3 p, old, v;
        final Vec3 axis;        // Drehachse, fest pro Brocken
        /**
         * Base size; the rock is drawn as an ellipsoid with radii 1.6s, s and 0.7s.
         */
        final double s;
        final int seed;
        int age;
        Shard(Vec3 p, Vec3 v, double s, int seed) {
            this.p = p; this.old = p; this.v = v; this.s = s; this.seed = seed;
            // The spin axis is derived from the seed, so a shard keeps the same tumble axis for
            // its whole life.
            this.axis = DomainClient.hashDir(seed, 1310);
        }
    }

    /**
     * Meteors keyed by entity id; an entry outlives its entity for up to BOOM_END ticks after
     * impact.
     */
    static final Map<Integer, Meteor> METEORS = new HashMap<>();
    static final List<Shard> SHARDS = new ArrayList<>();
    /**
     * BOOM_FLASH is the length of the growing domes, BOOM_END the length of after-effects and
     * afterglow, SHARD_LIFE the shard lifetime, MAX_SHARDS the shard cap.
     */
    static final int BOOM_FLASH = 16, BOOM_FIRE = 40, BOOM_END = 60, SHARD_LIFE = 40, MAX_SHARDS = 160;
    static final int ROCK = 0x2A1C16;
    /**
     * A meteor needs this many consecutive fast ticks before stopping or vanishing counts as an
     * impact.
     */
    static final int FLY_TICKS = 6;
    static final int STONE = 0x3B3430;

    /**
     * Falling drops and ground puddles, each capped by MAX_DROPS and MAX_PUDDLES when spawned.
     */
    static final List<Drop> DROPS = new ArrayList<>();
    static final List<Puddle> PUDDLES = new ArrayList<>();
    static final int MAX_DROPS = 80, MAX_PUDDLES = 60, PUDDLE_LIFE = 110;
    static final int LAVA_CRUST = 0x3A1A12;   // erkaltete Kruste

    /**
     * Tick of the last flowCast; the start value -1000 keeps the 120-tick capture window closed
     * until a cast arrives.
     */
    static int lastFlow = -1000;
    /**
     * Caster position at the last flowCast; lava entities are searched around this point.
     */
    static Vec3 flowAt = Vec3.f_82478_;

    /**
     * An afterburn entry with no eruption yet is dropped after 4 ticks without a report.
     */
    static final int BURN_KEEP = 4;
    /**
     * After the end tick, the large head flames keep burning for 4 more ticks.
     */
    static final int JET_AFTER = 4;
    /**
     * Number of ticks after the end tick that the up and shoulder jets keep spawning.
     */
    static final int BEAM_TICKS = 24;
    static final int JETS = 3;
    /**
     * Number of ticks after the end tick that the smoke column keeps spawning.
     */
    static final int SMOKE_TICKS = 22;
    /**
     * An erupted afterburn entry is removed 70 ticks after the later of its eruption and end
     * ticks.
     */
    static final int BURN_END = 70;
    /**
     * Flames use a 4x4 frame atlas; draw() picks one quarter-by-quarter cell per quad.
     */
    static final ResourceLocation FLAME = new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_flame.png");
    static final ResourceLocation SMOKE_TEX = new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_smoke.png");
    // Partikelklassen, die waehrend der eigenen Effekte ausgeblendet werden
    static final Set<String> HIDE = Set.of("FlameParticle", "ParticleFlameParticle",
            "ParticleMagmaParticle", "ParticleCursePowerBlueParticle", "CritParticle", "EndRodParticle",
            "SpellParticle", "DragonBreathParticle", "LavaParticle", "SmokeParticle", "LargeSmokeParticle",
            "HugeExplosionParticle", "HugeExplosionSeedParticle", "ExplodeParticle", "PlayerCloudParticle",
            "AshParticle", "SuspendedParticle");
    static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Read once from a JVM system property; when set, the code prints diagnostics to stdout.
     */
    static final boolean SELFTEST = Boolean.getBoolean("vfxjjkuaddon.selftest");
    // fuer SELFTEST bereits gemeldete Partikelklassen
    static final Set<String> SEEN = new HashSet<>();

    /** Ein Flammenbolzen im Flug. */
    static final class Clump {
        /**
         * Projectile position this and last tick.
         */
        Vec3 now, old;
        /**
         * Last direction of travel; kept as is while the bolt moves 0.01 or less per tick.
         */
        Vec3 dir = new Vec3(0, 0, 1);
        /**
         * Distance moved in the last tick.
         */
        double speed;
        final int born, seed;
        boolean seen;
        Clump(int born, int seed) { this.born = born; this.seed = seed; }
    }

    /** Eine Flammenzunge oder ein Rauchpuff. */
    static final class Lick {
        /**
         * Simulated flame or smoke quad, stepped in the tick handler and drawn by draw().
         */
        Vec3 p, old, v;
        final double size;
        /**
         * life is the lifetime in ticks; seed picks the animation phase and the rotation of the
         * three quads.
         */
        final int life, seed;
        final boolean smoke;
        int age;
        /**
         * Only read for smoke; flames get a color derived from their age.
         */
        int tint = SMOKE;
        /**
         * Density multiplier for smoke alpha; puff() sets it, plain licks keep 1.
         */
        float dens = 1f;
        Lick(Vec3 p, Vec3 v, double size, int life, int seed, boolean smoke) {
            this.p = p; this.old = p; this.v = v; this.size = size; this.life = life; this.seed = seed; this.smoke = smoke;
        }
    }

    /** Ein Funke. */
    static final class Ember {
        /**
         * Spark state; drawn by spark() as a short tube along the velocity.
         */
        Vec3 p, old, v;
        final double size;
        int age;
        /**
         * Hot sparks use a brighter heat curve; only domainFire sets this.
         */
        boolean hot;
        Ember(Vec3 p, Vec3 v, double size) { this.p = p; this.old = p; this.v = v; this.size = size; }
    }

    /**
     * Flame casts keyed by owner entity id; layout is described in flame().
     */
    static final Map<Integer, double[]> CASTS = new HashMap<>();
    /**
     * Flame projectiles keyed by entity id; rebuilt from the world every tick.
     */
    static final Map<Integer, Clump> CLUMPS = new HashMap<>();
    static final List<Lick> LICKS = new ArrayList<>();
    static final List<Ember> EMBERS = new ArrayList<>();
    /**
     * Own tick counter; it only advances while a world exists, effects are enabled and the game is
     * not paused, and it is the clock for every stored tick stamp.
     */
    static int ticks;
    /**
     * Starts far in the past so particle hiding is off until some effect reports activity.
     */
    static int lastActive = -1000;
    /**
     * Point of the most recent activity; hideJjc hides particles within HIDE_RANGE of it.
     */
    static Vec3 lastAt = Vec3.f_82478_;

    /**
     * Records a flame report: stage in [0], charge in [1], report tick in [2]. A new entry starts
     * with charge 0 and flash tick -100, so a first report already at charge 5 still triggers the
     * flash.
     */
    static void flame(KashimoServer.Bolt p) {
        double[] s = CASTS.computeIfAbsent(p.owner(), k -> new double[] {0, 0, 0, -100}); // [0]Stufe [1]Ladung [2]letzter Tick [3]Zuende-Flash
        // The flash only fires on the rising edge: charge 4 then 5 sets s[3], but 5 followed by 5
        // does not, because the stored charge is already 5.
        if (p.y0() >= 5 && s[1] < 5) s[3] = ticks;  // volle Ladung erreicht - Flash
        s[0] = p.x0();
        s[1] = p.y0();
        s[2] = ticks;
        lastActive = ticks;
    }

    /** Austrittspunkt vor dem Wirker, aus Yaw und Pitch. */
    static Vec3 muzzle(Entity o, float pt) {
        // Angles are converted from degrees; the yaw is offset by 90 degrees so cos and sin give
        // the x and z components, and the pitch shrinks them by cos(pitch) while sin(pitch) lowers
        // y.
        double yaw = Math.toRadians(o.m_5675_(pt) + 90), pitch = Math.toRadians(o.m_5686_(pt));
        // Reach grows with entity width: a width of 0.6 gives 1.5 + 0.6 = 2.1 blocks in front.
        double reach = 1.5 + o.m_20205_();
        // The exit point starts at three quarters of the entity height, then moves reach blocks
        // along the view direction.
        return o.m_20318_(pt).m_82520_(Math.cos(yaw) * Math.cos(pitch) * reach,
                o.m_20206_() * 0.75 - Math.sin(pitch) * reach,
                Math.sin(yaw) * Math.cos(pitch) * reach);
    }

    /**
     * Silently drops the spark once MAX_EMBERS is reached; callers never learn whether it was
     * added.
     */
    private static void ember(Vec3 p, Vec3 v, double size) {
        if (EMBERS.size() < MAX_EMBERS) EMBERS.add(new Ember(p, v, size));
    }

    /**
     * Drops the lick when LICKS is full, the same way ember() drops sparks.
     */
    private static void lick(Vec3 p, Vec3 v, double size, int life, int seed, boolean smoke) {
        if (LICKS.size() < MAX_LICKS) LICKS.add(new Lick(p, v, size, life, seed, smoke));
    }

    /** Ein Rauch-Lick mit eigener Farbe und Dichte. */
    private static void puff(Vec3 p, Vec3 v, double size, int life, int seed, int tint, float dens) {
        // Same cap as lick(), checked before the smoke lick is built so a full list costs no
        // allocation.
        if (LICKS.size() >= MAX_LICKS) return;
        Lick l = new Lick(p, v, size, life, seed, true);
        l.tint = tint; l.dens = dens;
        LICKS.add(l);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Forge fires this event at START and END; only END is handled, so the effects advance
        // once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no world or with effects turned off, every effect list is emptied and the cloud
        // texture restored, so nothing stale reappears when effects come back.
        if (mc.f_91073_ == null || !VfxJjkuAddon.VFX_ENABLED.get()) {
            CASTS.clear(); CLUMPS.clear(); LICKS.clear(); EMBERS.clear();
            WAVES.clear(); BURNS.clear(); INSECTS.clear(); FLASHES.clear();
            LASER_CASTS.clear(); SHOTS.clear(); SHOT_SEEN.clear(); BEAMS.clear();
            FLOWS.clear(); DROPS.clear(); PUDDLES.clear(); METEORS.clear(); SHARDS.clear();
            ARMS.clear();
            JDOMS.clear();
            cloudReset(mc);
            return;
        }
        // While paused nothing ages and ticks stays put, so all stored tick stamps stay valid.
        if (mc.m_91104_()) return;
        ticks++;
        // Drops casts not reported within the last CAST_KEEP ticks.
        CASTS.values().removeIf(s -> ticks - s[2] > CAST_KEEP);

        // Partikel rund um die Flammenbolzen ausblenden
        if (ticks % CAST_KEEP == 0 && ticks - lastActive < 200)
            for (Entity e : mc.f_91073_.m_104735_())
                if (GraniteClient.typeId(e).endsWith("bullet_flame_projectile"))
                    JjcHide.mark(e.m_20182_(), 7.0, 8, HIDE);

        for (Map.Entry<Integer, double[]> en : CASTS.entrySet()) {
            Entity o = mc.f_91073_.m_6815_(en.getKey());
            if (o == null) continue;
            double[] s = en.getValue();
            // Partial tick 1 gives the exit point at the end of the current tick.
            Vec3 m = muzzle(o, 1);
            Vec3 look = o.m_20252_(1);
            lastAt = m;
            // Seed unique per tick and caster: tick 100, owner 5 gives 2905, so every tick and
            // every caster gets different hash values.
            int id = ticks * 29 + en.getKey();
            // ego is true only for the local player when the camera check passes; that player uses
            // the fixed EGO_SCALE instead of the facing factor.
            boolean ego = o == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            double k = ego ? EGO_SCALE : facing(o, m, mc.f_91063_.m_109153_().m_90583_(), 1);

            // Charging stage: a small flame and a spark rise from the exit point, their size set
            // by the charge.
            if (s[0] < FIRE_START) {
                // Aufladen: kleine Flamme vor dem Wirker
                double r = (CHARGE_R0 + CHARGE_GROW * Math.min(s[1], MAX_CNT6)) * 2.6 * k;
                // The flame sits within 0.3 of its radius of the exit point and rises at 0.03 per
                // tick with a small random drift.
                lick(m.m_82549_(DomainClient.hashDir(id, 960).m_82490_(r * 0.3)),
                        UP.m_82490_(0.03).m_82549_(DomainClient.hashDir(id, 961).m_82490_(0.015)), r, 5, id, false);
                ember(m.m_82549_(DomainClient.hashDir(id, 940).m_82490_(0.2)),
                        new Vec3(0, 0.05 + 0.05 * DomainClient.hash(id, 941), 0)
                                .m_82549_(DomainClient.hashDir(id, 942).m_82490_(0.03)), 0.012 + 0.015 * DomainClient.hash(id, 943));
            } else {
                // Feuern: Welle am Boden anlegen bzw. weiterfuehren
                Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82556_() < 1.0E-4
                        ? new Vec3(0, 0, 1) : new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
                Wave w = WAVES.get(en.getKey());
                // nach einer Pause beginnt eine neue Welle
                if (w == null || ticks - w.lastFire > CAST_KEEP) WAVES.put(en.getKey(), w = new Wave(o.m_20182_(), flat, ticks));
                // The origin follows the caster each firing tick; dir does not snap but is blended
                // below.
                w.origin = o.m_20182_();
                // Turn smoothing: 0.75 of the old direction plus 0.25 of the new, renormalized;
                // after a 90-degree turn the wave is past 45 degrees within about three ticks.
                w.dir = w.dir.m_82490_(1 - TURN).m_82549_(flat.m_82490_(TURN)).m_82541_();
                w.lastFire = ticks;
                // Three fast flames per tick go out along the look direction at 0.6 to 1.0 blocks
                // per tick, sized 0.8 times the facing factor.
                for (int i = 0; i < 3; i++) {
                    lick(m.m_82549_(DomainClient.hashDir(id + i, 962).m_82490_(0.15)),
                            look.m_82490_(0.6 + 0.4 * DomainClient.hash(id + i, 963))
                                    .m_82549_(DomainClient.hashDir(id + i, 964).m_82490_(0.06)), 0.8 * k, 6, id + i, false);
                }
                // Three sparks per tick along the look direction, faster and more scattered than
                // the flames.
                for (int i = 0; i < 3; i++) {
                    ember(m, look.m_82490_(0.6 + 0.8 * DomainClient.hash(id + i, 944))
                            .m_82549_(DomainClient.hashDir(id + i, 945).m_82490_(0.25)), 0.01 + 0.02 * DomainClient.hash(id + i, 946));
                }
            }
            // Zuende-Flash: Funkenstoss
            if (ticks == (int) s[3]) {
                // Thirty sparks in all directions, seeded with i * 7 so their directions do not
                // repeat.
                for (int i = 0; i < 30; i++)
                    ember(m, DomainClient.hashDir(id + i * 7, 947).m_82490_(0.25 + 0.3 * DomainClient.hash(id + i, 948)),
                            0.015 + 0.02 * DomainClient.hash(id + i, 949));
            }
        }

        // Flammenbolzen verfolgen
        for (Clump c : CLUMPS.values()) c.seen = false;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!GraniteClient.typeId(e).endsWith("bullet_flame_projectile")) continue;
            // The same call unburn makes each frame, repeated here for every tracked projectile.
            e.m_146868_(false);
            // First sighting records the current tick and a seed of id * 31.
            Clump c = CLUMPS.computeIfAbsent(e.m_19879_(), k -> new Clump(ticks, e.m_19879_() * 31));
            c.seen = true;
            // On first sighting old equals now, so speed is 0 and dir keeps its +z default until
            // the bolt moves.
            c.old = c.now == null ? e.m_20182_() : c.now;
            c.now = e.m_20182_();
            c.speed = c.now.m_82554_(c.old);
            // Under 0.01 blocks per tick the direction would be noise, so the last direction is
            // kept.
            if (c.speed > 0.01) c.dir = c.now.m_82546_(c.old).m_82541_();

            // Reichweite der Welle an frische Bolzen anpassen
            for (Wave w : WAVES.values()) {
                // d is the bolt's distance ahead of the wave origin along its direction. A bolt 18
                // blocks ahead of a firing wave with reach 15 raises reach to 18; one 30 blocks
                // ahead is ignored because it is past REACH_MAX.
                double d = c.now.m_82546_(w.origin).m_82526_(w.dir);
                if (d > w.reach && d < REACH_MAX && ticks - w.lastFire <= CAST_KEEP) w.reach = d;
            }

            // The spark is spawned when the hash is below 0.7, so some ticks skip it depending on
            // seed and tick.
            if (DomainClient.hash(c.seed + ticks, 953) < 0.7)
                ember(c.now, c.dir.m_82490_(c.speed * 0.2)
                        .m_82549_(DomainClient.hashDir(c.seed + ticks, 954).m_82490_(0.2)).m_82520_(0, 0.1, 0),
                    0.012 + 0.02 * DomainClient.hash(c.seed + ticks, 955));
            lastActive = ticks;
            lastAt = c.now;
        }
        // verschwundene Bolzen zerstieben in Funken
        for (Clump c : CLUMPS.values())
            if (!c.seen && c.now != null) for (int i = 0; i < 4; i++)
                ember(c.now, DomainClient.hashDir(c.seed + i, 950).m_82490_(0.1 + 0.15 * DomainClient.hash(c.seed + i, 951))
                        .m_82520_(0, 0.08, 0), 0.012 + 0.015 * DomainClient.hash(c.seed + i, 952));
        // Must run after the burst above, which still reads the unseen clumps.
        CLUMPS.values().removeIf(c -> !c.seen);
        // Sixty ticks matches the ground-fire fade in wave(), which reaches zero at the same
        // point.
        WAVES.values().removeIf(w -> ticks - w.lastFire > 60);

        // Advances each wave and spawns its flames; this runs after the bolt loop so reach changes
        // take effect this tick.
        for (Wave w : WAVES.values()) wave(mc, w);
        // Before eruption an entry needs reports every BURN_KEEP ticks. After eruption it stays
        // until BURN_END ticks past the later of eruption and end: erupting at 100 and ending at
        // 130 keeps it until tick 200.
        BURNS.values().removeIf(s -> s[4] < 0
                ? ticks - s[3] > BURN_KEEP
                : ticks - Math.max(s[4], s[5]) > BURN_END);
        // Burns whose owner entity cannot be found this tick are kept but spawn nothing.
        for (Map.Entry<Integer, double[]> en : BURNS.entrySet()) {
            Entity o = mc.f_91073_.m_6815_(en.getKey());
            if (o != null) burned(o, en.getValue(), en.getKey());
        }

        // Ember Insects: Position, Blickrichtung, Rueckenflammen
        for (Insect in : INSECTS.values()) in.seen = false;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!GraniteClient.typeId(e).endsWith("ember_insect")) continue;
            Insect in = INSECTS.computeIfAbsent(e.m_19879_(), k -> new Insect());
            // The effect centre is at half the entity height.
            Vec3 at = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
            in.seen = true;
            in.seed = e.m_19879_();
            // On first sighting old and now are the same object, which the else-if below relies
            // on.
            in.old = in.now == null ? at : in.now;
            in.now = at;
            // Blickrichtung = geglaettete Flugrichtung
            Vec3 mv = at.m_82546_(in.old);
            // With real movement the direction is smoothed toward it; with no movement only the
            // first sighting, where old and now are one object, takes the entity's view vector,
            // and later still ticks keep the old direction.
            if (mv.m_82556_() > 1.0E-4) in.fwd = in.fwd.m_82490_(0.6).m_82549_(mv.m_82541_().m_82490_(0.4)).m_82541_();
            else if (in.now == in.old) in.fwd = e.m_20252_(1);

            // Seed per insect and tick, so each tick spawns differently placed back flames.
            int sd = e.m_19879_() * 31 + ticks;
            // Sideways axis as the cross product with UP; when flying straight up or down this is
            // near zero and x is used instead.
            Vec3 side = in.fwd.m_82537_(UP).m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : in.fwd.m_82537_(UP).m_82541_();

            // Rueckenflammen altern, steigen und werden jeden Tick nachgelegt
            in.flames.removeIf(f -> (f[3] += 1) >= f[4]);
            // Flames drift upward relative to the body by 0.03 plus up to 0.03 per tick more,
            // chosen by their stored seed.
            for (double[] f : in.flames) f[1] += 0.03 + 0.03 * DomainClient.hash((int) f[6], 1106);
            // Four new back flames per tick; along is 0.24 - 0.5 * hash along the body, and those
            // behind -0.05 (the rear) are 1.5 times larger.
            for (int i = 0; i < 4; i++) {
                int s2 = sd + i * 7 + 1;
                double along = 0.24 - 0.5 * DomainClient.hash(s2, 1104);
                double big = along < -0.05 ? 1.5 : 1.0;
                Vec3 off = in.fwd.m_82490_(along)
                        .m_82549_(side.m_82490_((DomainClient.hash(s2, 1105) - 0.5) * 0.16))
                        .m_82520_(0, 0.04, 0);
                in.flames.add(new double[] {off.f_82479_, off.f_82480_, off.f_82481_, 0,
                        5 + (int) (4 * DomainClient.hash(s2, 1107)),
                        (0.16 + 0.22 * DomainClient.hash(s2, 1100)) * big, s2});
            }

            // Every third tick a smoke puff is released half a block above the insect.
            if (ticks % 3 == 0) {
                lick(at.m_82520_(0, 0.5, 0), UP.m_82490_(0.04),
                        0.6 + 0.3 * DomainClient.hash(sd, 1108), 16, sd + 50, true);
            }
            // One spark per tick carries a fifth of the insect's movement, so sparks trail behind
            // it.
            ember(at.m_82549_(DomainClient.hashDir(sd, 1109).m_82490_(0.12)),
                    mv.m_82490_(0.2).m_82549_(DomainClient.hashDir(sd, 1101).m_82490_(0.04)).m_82520_(0, 0.08, 0),
                    0.01 + 0.01 * DomainClient.hash(sd, 1110));
            lastActive = ticks;
            lastAt = at;
        }
        // A vanished insect with a known position explodes where it was last seen; the entry is
        // removed either way.
        INSECTS.values().removeIf(in -> {
            if (in.seen) return false;
            if (in.now != null) insectBoom(in.now);   // verschwunden = explodiert
            return true;
        });

        // Laser: Ladeflammen an den Haenden
        LASER_CASTS.values().removeIf(s -> ticks - s[2] > CAST_KEEP);
        for (Map.Entry<Integer, double[]> en : LASER_CASTS.entrySet()) {
            Entity o = mc.f_91073_.m_6815_(en.getKey());
            // After a ball has been reported ([3] > 0) the hand flames stop until a new charge
            // resets the flag.
            if (o == null || en.getValue()[3] > 0) continue;   // schon gefeuert
            for (Vec3 h : hands(o, 1)) {
                // Adding the hand's x position times 7 gives the two hands different seeds in the
                // same tick.
                int sd = ticks * 23 + en.getKey() + (int) (h.f_82479_ * 7);
                // Hand flame size grows 0.04 per charge step: charge 5 gives 0.15 + 0.2 = 0.35.
                lick(h.m_82549_(DomainClient.hashDir(sd, 1201).m_82490_(0.05)),
                        UP.m_82490_(0.05), 0.15 + 0.04 * Math.min(en.getValue()[1], MAX_CNT6), 4, sd, false);
                if (ticks % 2 == 0)
                    ember(h, DomainClient.hashDir(sd, 1202).m_82490_(0.04).m_82520_(0, 0.06, 0), 0.01);
            }
            lastActive = ticks;
            lastAt = o.m_20182_();
        }
        // A beam is removed once it is more than BEAM_LIFE ticks old.
        BEAMS.removeIf(bm -> ticks - bm[6] > BEAM_LIFE);
        for (double[] bm : BEAMS) {
            Vec3 a = new Vec3(bm[0], bm[1], bm[2]), z = new Vec3(bm[3], bm[4], bm[5]);
            Vec3 dir = z.m_82546_(a).m_82541_();
            // in den ersten Ticks Funken an Muendung und Ziel
            if (ticks - bm[6] < 12) for (int i = 0; i < 4; i++) {
                int sd = ticks * 29 + i * 7 + (int) bm[6];
                ember(a.m_82549_(dir.m_82490_(0.3)),
                        dir.m_82490_(0.3 + 0.3 * DomainClient.hash(sd, 1220))
                                .m_82549_(DomainClient.hashDir(sd, 1221).m_82490_(0.25)),
                        0.012 + 0.012 * DomainClient.hash(sd, 1222));
                ember(z, dir.m_82490_(-0.2).m_82549_(DomainClient.hashDir(sd, 1223).m_82490_(0.35)).m_82520_(0, 0.15, 0),
                        0.015 + 0.015 * DomainClient.hash(sd, 1224));
            }
            lastActive = ticks;
            lastAt = a;
        }

        // Flow of Fusion: Lava-Entities nahe dem letzten Cast erfassen
        if (ticks - lastFlow <= 120) for (Entity e : mc.f_91073_.m_104735_()) {
            String tid = GraniteClient.typeId(e);
            boolean hand = tid.endsWith("entity_hand");
            if (!tid.endsWith("entity_water") && !hand) continue;
            if (e.m_20238_(flowAt) > (hand ? 64 * 64 : 30 * 30)) continue;
            // Tracking is by entity id; old takes the previous centre so drawing can interpolate.
            Flow fl = FLOWS.computeIfAbsent(e.m_19879_(), k -> new Flow());
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
            fl.old = fl.now == null ? c : fl.now;
            fl.now = c;
            fl.w = e.m_20205_();
            fl.h = e.m_20206_();
            fl.seen = ticks;
            fl.seed = e.m_19879_();
            fl.hand = hand;
            // The first time a hand's renderer is a GeckoLib entity renderer, LAYERED.add succeeds
            // and the molten layer is attached once to that renderer.
            if (hand && mc.m_91290_().m_114382_(e) instanceof software.bernie.geckolib.renderer.GeoEntityRenderer<?> g
                    && LAYERED.add(g)) addLavaLayer(g);
            fl.yaw = e.m_146908_();
        }
        // Flows unseen for more than 2 ticks are dropped, which also stops hideGeo and hideInsect
        // from cancelling their rendering.
        FLOWS.values().removeIf(fl -> ticks - fl.seen > 2);
        for (Flow fl : FLOWS.values()) {
            // Radii follow the hitbox but never fall below 0.6: width 3 gives rx 1.5, width 0.5
            // gives 0.6.
            double rx = Math.max(0.6, fl.w * 0.5), ry = Math.max(0.6, fl.h * 0.5);
            int sd = ticks * 37 + fl.seed;

            // Tropfen von unten, Flammen und Rauch oben
            Vec3 bottom = fl.now.m_82492_(0, ry, 0), top = fl.now.m_82520_(0, ry * 0.8, 0);
            // Drops fall from the underside with a 60 percent chance per tick, placed in the
            // horizontal plane within half of rx.
            if (DomainClient.hash(sd, 1300) < 0.6) drop(
                    bottom.m_82549_(DomainClient.hashDir(sd, 1301).m_82542_(1, 0, 1).m_82490_(rx * 0.5)),
                    DomainClient.hashDir(sd, 1302).m_82542_(0.05, 0, 0.05).m_82520_(0, -0.05, 0),
                    0.12 + 0.1 * DomainClient.hash(sd, 1303));
            // One rising flame per tick near the top of the lava.
            lick(top.m_82549_(DomainClient.hashDir(sd, 1304).m_82542_(rx * 0.5, 0, rx * 0.5)),
                    UP.m_82490_(0.06), 0.5 + 0.4 * DomainClient.hash(sd, 1305), 8, sd, false);
            // Every third tick a large smoke puff above the lava.
            if (ticks % 3 == 0) lick(top.m_82520_(0, 0.5, 0), UP.m_82490_(0.05),
                    1.2 + DomainClient.hash(sd, 1306), 20, sd + 1, true);

            // nah am Boden: Lachen darunter
            double g = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, net.minecraft.util.Mth.m_14107_(fl.now.f_82479_), net.minecraft.util.Mth.m_14107_(fl.now.f_82481_));
            // When the lava's underside is less than 3 blocks above that height, a puddle is added
            // every fourth tick, radius 1.2 * rx.
            if (fl.now.f_82480_ - ry - g < 3 && ticks % 4 == 0)
                puddle(new Vec3(fl.now.f_82479_, g, fl.now.f_82481_)
                        .m_82549_(DomainClient.hashDir(sd, 1307).m_82542_(1, 0, 1).m_82490_(rx * 0.6)), rx * 1.2, sd);
            lastActive = ticks;
            lastAt = fl.now;
        }

        // Tropfen fallen; am Boden wird eine Lache daraus
        DROPS.removeIf(d -> {
            d.old = d.p; d.age++;
            d.v = d.v.m_82520_(0, -0.05, 0);
            d.p = d.p.m_82549_(d.v);
            double h = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, net.minecraft.util.Mth.m_14107_(d.p.f_82479_), net.minecraft.util.Mth.m_14107_(d.p.f_82481_));
            if (d.p.f_82480_ > h && d.age < 80) return false;
            // Seed from age and radius, so different drops landing in the same tick make different
            // puddles.
            puddle(new Vec3(d.p.f_82479_, h, d.p.f_82481_), d.r * 5, d.age * 17 + (int) (d.r * 1000));
            for (int i = 0; i < 2; i++) ember(new Vec3(d.p.f_82479_, h + 0.1, d.p.f_82481_),
                    DomainClient.hashDir(d.age + i, 1310).m_82490_(0.1).m_82520_(0, 0.12, 0), 0.014);
            return true;
        });

        // A puddle is removed once its age passes its own life.
        PUDDLES.removeIf(pu -> ticks - pu.born > pu.life);

        // frische Lachen flackern gelegentlich auf
        for (Puddle pu : PUDDLES) {
            // Only during the first 60 percent of its life does a puddle flare, with a 12 percent
            // chance per tick when the hash is below 0.12.
            if (ticks - pu.born < pu.life * 0.6 && DomainClient.hash(pu.seed + ticks, 1311) < 0.12)
                lick(pu.c.m_82549_(DomainClient.hashDir(pu.seed + ticks, 1312).m_82542_(1, 0, 1).m_82490_(pu.r * 0.6)),
                        UP.m_82490_(0.04), 0.4 + 0.4 * DomainClient.hash(pu.seed + ticks, 1313), 10, pu.seed + ticks, false);
        }

        // Schussbahn der Laserkugel mitschreiben
        SHOTS.entrySet().removeIf(en -> {
            Entity b = mc.f_91073_.m_6815_(en.getKey());
            List<Vec3> tr = en.getValue();
            if (b != null && !b.m_6084_()
                    || ticks - SHOT_SEEN.getOrDefault(en.getKey(), ticks) > 3) {
                SHOT_SEEN.remove(en.getKey());
                return true;
            }
            // An entity not loaded client-side keeps its trail but gets no new points.
            if (b == null) return false;
            Vec3 at = b.m_20182_().m_82520_(0, b.m_20206_() * 0.5, 0);
            Vec3 v = tr.isEmpty() ? Vec3.f_82478_ : at.m_82546_(tr.get(tr.size() - 1));
            tr.add(at);
            // Keeps the newest SHOT_TRAIL points by removing the oldest.
            if (tr.size() > SHOT_TRAIL) tr.remove(0);
            lastActive = ticks;
            lastAt = at;
            return false;
        });

        // Flash entries older than FLASH_LIFE ticks are dropped.
        FLASHES.removeIf(f -> ticks - f[3] > FLASH_LIFE);
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!GraniteClient.typeId(e).endsWith(":meteor")) continue;
            Meteor m = METEORS.computeIfAbsent(e.m_19879_(), k -> new Meteor());
            Vec3 at = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
            m.old = m.now == null ? at : m.now;
            m.now = at;
            // Radius from half the width, at least 1 block.
            m.r = Math.max(1, e.m_20205_() * 0.5);
            m.seen = ticks;
            // First sighting fixes the start lift: clouds at 192 and an entity at y 100 give 150 +
            // 192 - 100 = 242 blocks, then capped at 80 percent of the renderer value and raised
            // to at least 40.
            if (m.born < 0) {
                m.born = ticks;
                // Anfangshoehe: ueber den Wolken, hoechstens 80% der Sichtweite
                float cy = mc.f_91073_.m_104583_().m_108871_();
                // When the cloud height is NaN, 200 blocks above the entity is used instead.
                double top = Float.isNaN(cy) ? at.f_82480_ + 200 : cy + 150;
                m.lift = Math.max(40, Math.min(top - at.f_82480_,
                        mc.f_91063_.m_172790_() * 0.8));
            }
            // Wirker: ein Spieler knapp unter dem Meteor
            if (m.caster < 0) for (net.minecraft.world.entity.player.Player p : mc.f_91073_.m_6907_()) {
                if (p.m_20186_() < at.f_82480_
                        && Math.hypot(p.m_20185_() - at.f_82479_, p.m_20189_() - at.f_82481_) < 3) {
                    m.caster = p.m_19879_();
                    Vec3 lk = p.m_20252_(1);
                    // seitlicher Versatz in Blickrichtung, nur direkt nach dem Spawn
                    if (ticks - m.born < 3) m.side = new Vec3(lk.f_82479_, 0, lk.f_82481_)
                            .m_82541_().m_82490_(0.3);
                }
            }
            // die sichtbare Lage sinkt in 60 Ticks auf die echte Position
            double u = Math.min(1, (ticks - m.born) / (double) DESCEND);
            double lift = m.lift * (1 - u) * (1 - u);
            // On the first tick vOld equals vNow, so the first frame does not streak.
            m.vOld = m.vNow != null ? m.vNow : at.m_82549_(m.side.m_82490_(lift)).m_82520_(0, lift, 0);
            m.vNow = at.m_82549_(m.side.m_82490_(lift)).m_82520_(0, lift, 0);
            if (SELFTEST && ticks % 10 == 0) System.out.println("SELFTEST meteor y=" + (int) at.f_82480_
                    + " vis=" + (int) m.vNow.f_82480_ + " r=" + m.r + " h=" + e.m_20206_() + " boom=" + m.boom
                    + " caster=" + m.caster + " v=" + String.format("%.2f", m.now.m_82554_(m.old)));
            // A tick with over one block of movement increments moving; a slow tick after at least
            // FLY_TICKS fast ones triggers the impact; otherwise the count resets.
            if (m.now.m_82554_(m.old) > 1) m.moving++;
            else if (m.moving >= FLY_TICKS && m.boom < 0) meteorBoom(m);
            else m.moving = 0;
            // The throw tick is set at the first point where the meteor is at least 10 ticks old
            // and has moved fast for 4 ticks running.
            if (m.thrown < 0 && m.moving >= 4 && ticks - m.born > 10) m.thrown = ticks;
            // Refreshes the caster's arm pose every tick until impact, carrying the throw tick or
            // -1.
            if (m.caster >= 0 && m.boom < 0) ARMS.put(m.caster, new int[] {ticks, m.thrown});
            // Cloud holes are only cut during the first 60 ticks of a meteor's life.
            if (ticks - m.born < 60) cloudHole(mc, m, ticks - m.born);
        }
        // Arm entries survive a 2-tick gap; with a throw tick they are also kept until ARM_HOLD
        // ticks after the throw.
        ARMS.values().removeIf(a -> ticks - a[0] > 2 && (a[1] < 0 || ticks - a[1] > ARM_HOLD));

        // Probes for the cloud scroll counter and restores the clouds when no meteor is left.
        cloudTick(mc);
        // Drops silent domains and spawns domain fire; it must run before the final particle step
        // so those particles move this tick.
        domainTick(mc);

        // verschwundener Meteor nach schnellem Flug = Einschlag
        METEORS.values().removeIf(m -> {
            boolean gone = ticks - m.seen > 2;
            if (m.boom < 0 && gone && m.moving >= FLY_TICKS) meteorBoom(m);
            if (m.boom < 0) { if (gone) return true; meteorFire(m); }
            else if (ticks - m.boom <= BOOM_END) meteorAfter(m);
            return gone && (m.boom < 0 || ticks - m.boom > BOOM_END);
        });

        // Shards keep 97 percent of their speed, fall 0.04 per tick faster, trail a flame every
        // third tick for the first 24 ticks and are removed after 40 ticks.
        SHARDS.removeIf(sh -> {
            sh.old = sh.p;
            sh.age++;
            sh.v = sh.v.m_82490_(0.97).m_82520_(0, -0.04, 0);
            sh.p = sh.p.m_82549_(sh.v);
            // Flammenspur hinter dem Brocken
            if (sh.age % 3 == 0 && sh.age < SHARD_LIFE * 0.6)
                lick(sh.p, sh.v.m_82490_(-0.2), sh.s * 1.4, 7, sh.seed + sh.age, false);
            return sh.age > SHARD_LIFE;
        });

        // New smoke is collected here instead of being added inside removeIf, which would change
        // LICKS while it is being iterated.
        List<Lick> born = new ArrayList<>();
        LICKS.removeIf(l -> {
            l.old = l.p;
            l.age++;
            // Flames rise by LIFT per tick, smoke by a smaller 0.0072; both keep DRAG of their
            // speed.
            l.v = l.v.m_82490_(DRAG).m_82520_(0, l.smoke ? 0.0072 : LIFT, 0);
            l.p = l.p.m_82549_(l.v);
            // ein Teil der grossen Flammen geht am Ende in Rauch ueber
            if (!l.smoke && l.age == l.life - 2 && l.size > 0.9
                    && DomainClient.hash(l.seed, 970) < SMOKE_CHANCE)
                born.add(new Lick(l.p.m_82520_(0, l.size * 0.4, 0),
                        l.v.m_82490_(0.5).m_82520_(0, 0.05, 0), l.size * 1.2, 12, l.seed + 3, true));
            return l.age >= l.life;
        });
        // The cap is checked again because adding born smoke can exceed it.
        for (Lick l : born) if (LICKS.size() < MAX_LICKS) LICKS.add(l);
        // Sparks keep 90 percent of their speed, rise by LIFT and are removed after EMBER_LIFE
        // ticks.
        EMBERS.removeIf(e -> {
            e.old = e.p;
            e.age++;
            e.v = e.v.m_82490_(0.9).m_82520_(0, LIFT, 0);
            e.p = e.p.m_82549_(e.v);
            return e.age > EMBER_LIFE;
        });
    }

    /** Nachbrennen am Wirker. */
    static final Map<Integer, double[]> BURNS = new HashMap<>(); // [stufe, ladung, z, lastTick, eruptTick, endTick]

    /**
     * Records an afterburn report. The eruption tick is set once, on the first report with a stage
     * above 5; the end tick is set once, on the first such report with charge at most 1.
     */
    static void burn(KashimoServer.Bolt p) {
        double[] s = BURNS.computeIfAbsent(p.owner(), k -> new double[] { 0, 0, 0, 0, -1, -1 });
        s[0] = p.x0();
        s[1] = p.y0();
        s[2] = p.z0();
        s[3] = ticks;
        if (s[0] > 5 && s[4] < 0) s[4] = ticks;   // Ausbruch beginnt
        if (s[0] > 5 && s[1] <= 1 && s[5] < 0) s[5] = ticks;  // Ladung verbraucht
    }

    /** Flammen ueber dem Kopf, dann Ausbruch mit Funkenregen, Schulterflammen und Rauchsaeule. */
    static void burned(Entity o, double[] s, int key) {
        // Effect anchor 0.1 above the top of the entity.
        Vec3 head = o.m_20182_().m_82520_(0, o.m_20206_() + 0.1, 0);
        lastActive = ticks;
        lastAt = head;
        int id = ticks * 37 + key;
        // Before eruption only a head flame, an occasional smoke puff and one spark per tick are
        // drawn, then the method returns.
        if (s[4] < 0) {
            // Phase 1: die Flamme wird mit der Ladung groesser
            double r = 0.25 + 0.12 * Math.min(s[1], MAX_CNT6);
            lick(head.m_82549_(DomainClient.hashDir(id, 1001).m_82490_(0.12)),
                    UP.m_82490_(0.06).m_82549_(DomainClient.hashDir(id, 1002).m_82490_(0.02)), r, 8, id, false);
            if (ticks % 3 == 0) lick(head.m_82520_(0, r, 0), UP.m_82490_(0.05), r * 2, 12, id + 1, true);
            ember(head, UP.m_82490_(0.12).m_82549_(DomainClient.hashDir(id, 1003).m_82490_(0.05)),
                    0.012 + 0.012 * DomainClient.hash(id, 1004));
            return;
        }
        // If reports stop for more than 3 ticks during eruption, the end is set to the tick after
        // the last report so the sequence can finish.
        if (s[5] < 0 && ticks - s[3] > 3) s[5] = s[3] + 1;  // Server schweigt -> Ende setzen
        int erupt = ticks - (int) s[4];
        // age counts ticks since the end and is -1 while no end is known.
        int age = s[5] < 0 ? -1 : ticks - (int) s[5];
        // Large head flames run during the whole eruption and for JET_AFTER ticks after the end;
        // their size grows 0.15 per eruption tick, capped at 10 ticks.
        if (age < 0 || age < JET_AFTER) {
            for (int i = 0; i < 3; i++) {
                int sd = id + i * 5;
                lick(head.m_82549_(DomainClient.hashDir(sd, 1010).m_82490_(0.3)),
                        UP.m_82490_(0.45 + 0.3 * DomainClient.hash(sd, 1011))
                                .m_82549_(DomainClient.hashDir(sd, 1012).m_82490_(0.12)),
                        1.0 + 0.15 * Math.min(erupt, 10) + DomainClient.hash(sd, 1013), 14, sd, false);
            }
        }
        if (age < 0) return;
        // The spark burst is spawned only on the tick where age is exactly 0.
        if (age == 0) {
            // Funkenregen
            for (int i = 0; i < 40; i++) {
                ember(head, DomainClient.hashDir(id + i, 1005)
                        .m_82490_(0.3 + 0.4 * DomainClient.hash(id + i, 1006)).m_82520_(0, 0.25, 0),
                        0.02 + 0.025 * DomainClient.hash(id + i, 1007));
            }
        }
        // Flammenstrahlen nach oben und aus den Schultern
        if (age < BEAM_TICKS) {
            // Four flames per direction per tick until age 20, then two.
            int n = age > 20 ? 2 : 4;
            double yaw = Math.toRadians(o.m_146908_());
            // Sideways vector derived from the entity's body yaw; its sign picks left or right for
            // the two shoulder jets.
            Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            Vec3 shoulder = o.m_146892_();
            for (int j = 0; j < 3; j++) {
                // Direction 0 is straight up from the head; 1 and 2 go sideways with a slight
                // upward tilt before being normalized.
                Vec3 d = j == 0 ? UP : right.m_82490_(j == 1 ? 1 : -1).m_82520_(0, 0.08, 0).m_82541_();
                // Shoulder jets start 0.2 sideways from the entity's m_146892_ point.
                Vec3 from = j == 0 ? head : shoulder.m_82549_(d.m_82542_(0.2, 0, 0.2));
                for (int i = 0; i < n; i++) {
                    int sd = id + j * 7 + i * 3 + 500;
                    // The first flame in each jet is slow, 0.5, to fill the base; the rest shoot
                    // out at 1.6 to 2.2 blocks per tick.
                    lick(from, d.m_82490_(i == 0 ? 0.5 : 1.6 + 0.6 * DomainClient.hash(sd, 1023))
                                    .m_82549_(DomainClient.hashDir(sd, 1024).m_82490_(0.05)),
                            1.4 + 0.8 * DomainClient.hash(sd, 1025), 10 + (int) (3 * DomainClient.hash(sd, 1026)), sd, false);
                }
            }
        }
        // Rauchsaeule
        if (age < SMOKE_TICKS) {
            for (int i = 0; i < 4; i++) {
                int sd = id + i * 3 + 900;
                lick(head.m_82520_(0, 2.0 + age * 0.35, 0).m_82549_(DomainClient.hashDir(sd, 1030).m_82490_(3.0)),
                        DomainClient.hashDir(sd, 1031).m_82490_(0.08).m_82520_(0, 0.05, 0),
                        4.0 + 2.0 * DomainClient.hash(sd, 1032), 30, sd, true);
            }
        }
        // For 32 ticks after the end, three sparks per tick rise around the smoke column.
        if (age < 32) for (int i = 0; i < 3; i++) {
            int sd = id + i * 11 + 1300;
            ember(head.m_82520_(0, 2.0 + age * 0.3, 0).m_82549_(DomainClient.hashDir(sd, 1040).m_82490_(3.0)),
                    DomainClient.hashDir(sd, 1041).m_82490_(0.08).m_82520_(0, 0.06, 0), 0.015 + 0.02 * DomainClient.hash(sd, 1042));
        }
    }

    /**
     * While effects are on, the GeckoLib model of non-hand lava entities and of meteors is
     * cancelled, because drawLava and drawMeteors draw them instead.
     */
    @SubscribeEvent
    public static void hideGeo(software.bernie.geckolib.event.GeoRenderEvent.Entity.Pre event) {
        Flow fl = FLOWS.get(event.getEntity().m_19879_());
        if (VfxJjkuAddon.VFX_ENABLED.get() && ((fl != null && !fl.hand) || METEORS.containsKey(event.getEntity().m_19879_()))) event.setCanceled(true);
    }

    /**
     * Insects, laser balls and all lava entities have their living-entity render cancelled while
     * effects are on.
     */
    @SubscribeEvent
    public static void hideInsect(net.minecraftforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        if (VfxJjkuAddon.VFX_ENABLED.get() && (GraniteClient.typeId(event.getEntity()).endsWith("ember_insect")
                || SHOTS.containsKey(event.getEntity().m_19879_())
                || FLOWS.containsKey(event.getEntity().m_19879_())))
            event.setCanceled(true);
    }

    // Farbe kanalweise mit k skalieren, auf 255 begrenzt
    private static int shade(int c, double k) {
        return (int) Math.min(255, ((c >> 16) & 0xFF) * k) << 16
                | (int) Math.min(255, ((c >> 8) & 0xFF) * k) << 8
                | (int) Math.min(255, (c & 0xFF) * k);
    }

    /** Ellipsoid in der lokalen Basis F/R/U, von oben beleuchtet; hinter
     *  {@code hot} (lokales z) geht die Farbe ins Orange. */
    private static void ellipsoid(com.mojang.blaze3d.vertex.BufferBuilder b,
            org.joml.Matrix4f m, Vec3 cam, Vec3 c, Vec3 F, Vec3 R, Vec3 U,
            double rf, double rr, double ru, int col, double hot) {
        // Fixed light direction, mostly from above, used for simple diffuse shading.
        Vec3 L = new Vec3(0.3, 1.0, 0.2).m_82541_();
        List<Vec3> vs = GojoFx.COARSE.v();
        // Each triangle of the COARSE mesh is emitted vertex by vertex, so the buffer must have
        // been begun in TRIANGLES mode.
        for (int[] t : GojoFx.COARSE.t()) for (int i : t) {
            Vec3 v = vs.get(i);
            // Mesh z maps to F, x to R and y to U, each scaled by its own radius.
            Vec3 p = c.m_82549_(F.m_82490_(v.f_82481_ * rf))
                    .m_82549_(R.m_82490_(v.f_82479_ * rr)).m_82549_(U.m_82490_(v.f_82480_ * ru));
            // Dividing by the radii instead of multiplying gives the correct ellipsoid normal
            // after normalization.
            Vec3 n = F.m_82490_(v.f_82481_ / rf).m_82549_(R.m_82490_(v.f_82479_ / rr))
                    .m_82549_(U.m_82490_(v.f_82480_ / ru)).m_82541_();
            // Brightness is 0.4 in shadow up to 1.0 facing the light.
            int k = shade(col, 0.4 + 0.6 * Math.max(0, n.m_82526_(L)));
            // Vertices whose local z lies below hot fade to ORANGE; the weight is smooth of twice
            // the gap, so the blend completes within half a unit.
            if (v.f_82481_ < hot) k = GojoFx.lerpColor(k, ORANGE,
                    BlueFx.smooth((float) ((hot - v.f_82481_) * 2))) & 0xFFFFFF;
            // Positions are made camera-relative before going through the pose matrix.
            BlueFx.vert(b, m, p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_,
                    p.f_82481_ - cam.f_82481_, 0.5f, 0.5f, k, 1);
        }
    }

    /** Rueckenflammen der Insekten als Licks in Weltkoordinaten. */
    static void insectFlames(com.mojang.blaze3d.vertex.BufferBuilder b, GojoFx.Frame f, float pt, float mul) {
        // Each stored back flame is wrapped in a temporary Lick so it is drawn exactly like the
        // other flames, at its stored age.
        for (Insect in : INSECTS.values()) {
            if (in.now == null) continue;
            Vec3 c = in.old.m_82549_(in.now.m_82546_(in.old).m_82490_(pt));
            for (double[] fl : in.flames) {
                // The extra 0.03 * pt approximates the per-tick rise between ticks so the flames
                // do not step.
                Lick l = new Lick(c.m_82520_(fl[0], fl[1] + 0.03 * pt, fl[2]), UP.m_82490_(0.06),
                        fl[5], (int) fl[4], (int) fl[6], false);
                l.age = (int) fl[3];
                draw(b, f, l, pt, mul);
            }
        }
    }

    /** Insektenkoerper: Kopf, Thorax, Hinterleib, Fluegel und Beine. */
    static void drawInsects(GojoFx.Frame f, float pt) {
        Vec3 cam = f.cam();
        org.joml.Matrix4f m = f.ps().m_85850_().m_252922_();
        double t = ticks + pt;

        // Ebene 1: Koerper als Ellipsoide, Fluegel als flache Flaechen
        {
            com.mojang.blaze3d.vertex.BufferBuilder b =
                    com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> BlueFx.alpha);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, BlueFx.GLOW);
            b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
            for (Insect in : INSECTS.values()) {
                if (in.now == null) continue;
                Vec3 c = in.old.m_82549_(in.now.m_82546_(in.old).m_82490_(pt));
                Vec3 F = in.fwd;
                // Local basis from the flight direction; the fallback to x avoids a zero cross
                // product when flying straight up or down.
                Vec3 R = F.m_82537_(UP).m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : F.m_82537_(UP).m_82541_();
                Vec3 U = R.m_82537_(F);
                // Kopf vorn, Thorax, Hinterleib mit orangem Ende
                ellipsoid(b, m, cam, c.m_82549_(F.m_82490_(0.24)), F, R, U, 0.08, 0.08, 0.075, HEAD_DARK, -9);
                ellipsoid(b, m, cam, c.m_82549_(F.m_82490_(0.1)), F, R, U, 0.11, 0.1, 0.09, BONE, -9);
                ellipsoid(b, m, cam, c.m_82546_(F.m_82490_(0.13)), F, R, U, 0.20, 0.10, 0.10, BONE, 0.1);
                // schlagende Fluegel
                for (int side = -1; side <= 1; side += 2) {
                    // The wing angle oscillates between -0.35 and 0.75 radians; the seed offsets
                    // the phase per insect.
                    double fl = 0.55 * Math.sin(t * 2.6 + in.seed) + 0.20;
                    Vec3 base = c.m_82549_(F.m_82490_(0.10)).m_82549_(U.m_82490_(0.08));
                    Vec3 dir = R.m_82490_(side * Math.cos(fl)).m_82549_(U.m_82490_(Math.sin(fl)));
                    Vec3 p0 = base.m_82549_(F.m_82490_(0.06));
                    Vec3 p1 = base.m_82549_(dir.m_82490_(0.36)).m_82549_(F.m_82490_(0.02));
                    Vec3 p2 = base.m_82549_(dir.m_82490_(0.30)).m_82546_(F.m_82490_(0.20));
                    Vec3 p3 = base.m_82546_(F.m_82490_(0.06));
                    // Two triangles make one wing quad p0-p1-p2-p3 at alpha 0.35.
                    for (Vec3 p : new Vec3[] { p0, p1, p2, p0, p2, p3 })
                        BlueFx.vert(b, m, p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_,
                                p.f_82481_ - cam.f_82481_, 0.5f, 0.5f, WING, 0.35f);
                }
            }
            // Must be submitted before the next BlueFx.begin starts a new batch.
            com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
        }
        // Ebene 2: Beine
        {
            com.mojang.blaze3d.vertex.BufferBuilder b = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
            for (Insect in : INSECTS.values()) {
                if (in.now == null) continue;
                Vec3 c = in.old.m_82549_(in.now.m_82546_(in.old).m_82490_(pt));
                Vec3 F = in.fwd;
                Vec3 R = F.m_82537_(UP).m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : F.m_82537_(UP).m_82541_();
                Vec3 U = R.m_82537_(F);
                for (int side = -1; side <= 1; side += 2) {
                    for (int k = 0; k < 3; k++) {
                        // Three legs per side, hips at 0.16, 0.09 and 0.02 along F, each bent at a
                        // knee.
                        Vec3 hip = c.m_82549_(F.m_82490_(0.16 - 0.07 * k)).m_82546_(U.m_82490_(0.04))
                                .m_82549_(R.m_82490_(side * 0.06));
                        Vec3 knee = hip.m_82549_(R.m_82490_(side * 0.14)).m_82549_(U.m_82490_(0.06));
                        // The foot height bobs with time, offset per leg and per insect.
                        Vec3 foot = knee.m_82549_(R.m_82490_(side * 0.10))
                                .m_82546_(U.m_82490_(0.16 - 0.02 * Math.sin(t * 3.0 + k + in.seed)))
                                .m_82549_(F.m_82490_(0.05 * (1 - k)));
                        BlueFx.tube(b, f, new Vec3[] { hip, knee, foot }, new double[] { 0.012, 0.010, 0.006 },
                                new int[] { LEG, LEG, LEG }, new float[] { 1, 1, 1 }, 4, 0);
                    }
                }
            }
            BlueFx.end(b);
        }
    }

    /** Flow of Fusion wurde gewirkt: Ort merken, damit die Lava-Entities erfasst werden. */
    static void flowCast(KashimoServer.Bolt p) {
        // Only the cast position and tick are stored; lava entities are picked up by the tick scan
        // within 120 ticks.
        Minecraft mc = Minecraft.m_91087_();
        Entity o = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(p.owner());
        if (o == null) return;
        lastActive = ticks;
        lastAt = o.m_20182_();
        lastFlow = ticks;
        flowAt = o.m_20182_();
    }

    /** Laser: z0 > 0 meldet die fliegende Kugel, sonst die Ladung an der Hand. */
    static void laser(KashimoServer.Bolt p) {
        // A report with z0 > 0 concerns the flying ball; otherwise it updates the charge at the
        // hands.
        if (p.z0() > 0) {
            // Only the first report for a ball creates a beam.
            if (!SHOTS.containsKey(p.owner())) beam(p.owner());   // erste Meldung der Kugel
            SHOTS.computeIfAbsent(p.owner(), k -> new ArrayList<>());
            SHOT_SEEN.put(p.owner(), ticks);
            // Marks every charging laser as fired, not only the shooter's, which stops all hand
            // flames.
            for (double[] s : LASER_CASTS.values()) s[3] = 1;
            return;
        }
        double[] s = LASER_CASTS.computeIfAbsent(p.owner(), k -> new double[] { 0, 0, 0, 0 });
        // A stage lower than the stored one means the counter restarted, so the fired flag is
        // cleared.
        if (p.x0() < s[0]) s[3] = 0;   // Zaehler zurueckgesetzt = neue Ladung
        s[0] = p.x0();
        s[1] = p.y0();
        s[2] = ticks;
    }

    /** Strahl von den Haenden des naechsten Laser-Wirkers bis zum ersten Block in Blickrichtung. */
    static void beam(int ball) {
        // Picks the laser caster nearest the ball; if the ball entity is missing, the first caster
        // found in map order is used.
        Minecraft mc = Minecraft.m_91087_();
        Entity b = mc.f_91073_.m_6815_(ball);
        Entity o = null;
        for (int id : LASER_CASTS.keySet()) {
            Entity c = mc.f_91073_.m_6815_(id);
            if (c != null && (o == null || b != null && c.m_20280_(b) < o.m_20280_(b))) o = c;
        }
        if (o == null) return;
        // The beam starts midway between the two estimated hand positions.
        Vec3[] h = hands(o, 1);
        Vec3 from = h[0].m_82549_(h[1]).m_82490_(0.5);
        // Ray along the caster's view for BEAM_RANGE blocks against block colliders, ignoring
        // fluids; the hit location, or the ray end on a miss, becomes the target.
        Vec3 end = mc.f_91073_.m_45547_(new net.minecraft.world.level.ClipContext(from, from.m_82549_(o.m_20252_(1).m_82490_(BEAM_RANGE)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, o)).m_82450_();
        BEAMS.add(new double[] {from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, ticks});

        laserHit(end);
    }

    // Zusaetzliche Render-Lage: Knochen der Hand mit der Lava-Textur voll beleuchtet
    static void addLavaLayer(software.bernie.geckolib.renderer.GeoEntityRenderer g) {
        // Adds a layer that draws each visible bone a second time with MOLTEN_TEX at full packed
        // light, but only while the entity is in FLOWS.
        g.addRenderLayer(new software.bernie.geckolib.renderer.layer.GeoRenderLayer(g) {
            @Override
            @SuppressWarnings("unchecked")
            public void renderForBone(com.mojang.blaze3d.vertex.PoseStack ps,
                    software.bernie.geckolib.core.animatable.GeoAnimatable an, software.bernie.geckolib.cache.object.GeoBone bone,
                    net.minecraft.client.renderer.RenderType rt, net.minecraft.client.renderer.MultiBufferSource buf,
                    com.mojang.blaze3d.vertex.VertexConsumer vc, float pt, int light, int overlay) {
                if (!VfxJjkuAddon.VFX_ENABLED.get() || !(an instanceof Entity e)
                        || !FLOWS.containsKey(e.m_19879_()) || bone.isHidden()) return;
                getRenderer().renderCubesOfBone(ps, bone, buf.m_6299_(
                        net.minecraft.client.renderer.RenderType.m_234338_(MOLTEN_TEX)),
                        15728880, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_,
                        1f, 1f, 1f, 1f);
            }
        });
    }

    private static void drop(Vec3 p, Vec3 v, double r) {
        // Drops over the cap are silently discarded.
        if (DROPS.size() < MAX_DROPS) DROPS.add(new Drop(p, v, r));
    }

    private static void puddle(Vec3 c, double r, int seed) {
        // Lifetime is PUDDLE_LIFE plus up to 30 ticks from the seed hash; the spawn tick is
        // stamped here.
        if (PUDDLES.size() < MAX_PUDDLES)
            PUDDLES.add(new Puddle(c, r, ticks, PUDDLE_LIFE + (int) (30 * DomainClient.hash(seed, 1314)), seed));
    }

    /** Lava: Lachen am Boden, Lava-Entities als wabernde Kugeln, fallende Tropfen. */
    static void drawLava(GojoFx.Frame f, float pt) {
        // Puddles, lava spheres and drops share one triangle batch with LAVA_TEX.
        com.mojang.blaze3d.vertex.BufferBuilder b =
                com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> BlueFx.alpha);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, LAVA_TEX);
        b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
        org.joml.Matrix4f m = f.ps().m_85850_().m_252922_();
        Vec3 cam = f.cam();
        double t = ticks + pt;
        // Slow UV drift so the lava surface appears to flow.
        double scroll = t * 0.004;

        // Lachen: wachsen auf, kuehlen zur Kruste ab, blenden aus
        for (Puddle pu : PUDDLES) {
            double age = t - pu.born;
            double heat = 1 - age / (double) pu.life;      // 1 frisch -> 0 kalt
            // The radius grows to full over the first 6 ticks.
            double R = pu.r * Math.min(1, age / 6.0);
            // Fades out over the last 15 ticks: with life 120 at age 110, alpha is 10 / 15 = 0.67.
            float a = (float) Math.min(1, (pu.life - age) / 15.0);
            if (a <= 0.01f || R <= 0.01) continue;
            // Centre and rim cool from bright to crust as heat falls; the rim's 0.4 offset makes
            // it turn to crust first.
            int hot = GojoFx.lerpColor(LAVA_CRUST, 0xFFFFFF, BlueFx.smooth((float) (heat * 1.6))) & 0xFFFFFF;
            int rim = GojoFx.lerpColor(LAVA_CRUST, 0xFFFFFF, BlueFx.smooth((float) (heat * 1.6 - 0.4))) & 0xFFFFFF;
            // Lifted by up to 0.028 according to the seed's low bits, so overlapping puddles do
            // not lie in exactly one plane.
            double y = pu.c.f_82480_ + 0.03 + (pu.seed & 7) * 0.004 - cam.f_82480_;
            // Fourteen wedges; each edge radius is 0.75 to 1.1 of R from a hash.
            int n = 14;
            for (int k = 0; k < n; k++) {
                double a0 = Math.PI * 2 * k / n, a1 = Math.PI * 2 * (k + 1) / n;
                double r0 = R * (0.75 + 0.35 * DomainClient.hash(pu.seed + k, 1320));
                // The edge at index k+1 uses the same hash as the next wedge's first edge, with
                // (k+1) % n wrapping to 0, so the jagged outline is closed.
                double r1 = R * (0.75 + 0.35 * DomainClient.hash(pu.seed + (k + 1) % n, 1320));
                double[][] vs = {
                        {pu.c.f_82479_, pu.c.f_82481_},
                        {pu.c.f_82479_ + Math.cos(a1) * r1, pu.c.f_82481_ + Math.sin(a1) * r1},
                        {pu.c.f_82479_ + Math.cos(a0) * r0, pu.c.f_82481_ + Math.sin(a0) * r0}};
                // UV follows world x and z, so neighbouring puddles show a continuous texture.
                for (int q = 0; q < 3; q++)
                    BlueFx.vert(b, m, vs[q][0] - cam.f_82479_, y, vs[q][1] - cam.f_82481_,
                            (float) (vs[q][0] * 0.3 + scroll), (float) (vs[q][1] * 0.3 + scroll * 0.6),
                            q == 0 ? hot : rim, a);
            }
        }

        // Lava-Entities in Hitbox-Groesse, Textur wandert
        List<Vec3> fine = GojoFx.FINE.v();
        List<Vec3> coarse = GojoFx.COARSE.v();
        for (Flow fl : FLOWS.values()) {
            // Hands are skipped; they keep their model with the molten layer.
            if (fl.hand) continue;   // die Hand bekommt die MOLTEN-Lage
            // Centre interpolated between last and current tick by the partial tick.
            Vec3 c = fl.old.m_82549_(fl.now.m_82546_(fl.old).m_82490_(pt));
            double rx = Math.max(0.6, fl.w * 0.5), ry = Math.max(0.6, fl.h * 0.5);
            for (int[] tri : GojoFx.FINE.t()) for (int i : tri) {
                Vec3 v = fine.get(i);
                // Wabern der Oberflaeche
                double wob = 1 + 0.12 * Math.sin(v.f_82479_ * 3 + t * 0.25 + fl.seed)
                        * Math.cos(v.f_82480_ * 2.5 - t * 0.2) + 0.06 * Math.sin(v.f_82481_ * 5 + t * 0.4);
                // u wraps around by angle and v runs with height, so the texture slides down the
                // sphere over time.
                BlueFx.vert(b, m, c.f_82479_ + v.f_82479_ * rx * wob - cam.f_82479_, c.f_82480_ + v.f_82480_ * ry * wob - cam.f_82480_,
                        c.f_82481_ + v.f_82481_ * rx * wob - cam.f_82481_,
                        (float) (Math.atan2(v.f_82481_, v.f_82479_) / Math.PI + scroll),
                        (float) ((v.f_82480_ * 0.5 + 0.5) * 1.2 - t * 0.01), 0xFFFFFF, 1f);
            }
        }

        // fallende Tropfen, senkrecht gestreckt
        for (Drop d : DROPS) {
            Vec3 c = d.old.m_82549_(d.p.m_82546_(d.old).m_82490_(pt));
            for (int[] tri : GojoFx.COARSE.t()) for (int i : tri) {
                Vec3 v = coarse.get(i);
                BlueFx.vert(b, m, c.f_82479_ + v.f_82479_ * d.r - cam.f_82479_, c.f_82480_ + v.f_82480_ * d.r * 1.3 - cam.f_82480_,
                        c.f_82481_ + v.f_82481_ * d.r - cam.f_82481_,
                        (float) (Math.atan2(v.f_82481_, v.f_82479_) / Math.PI * 0.3),
                        (float) (v.f_82480_ * 0.2 - t * 0.02), 0xFFFFFF, 1f);
            }
        }
        // Submitted before the shells, because BlueFx.shell draws on its own.
        com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
        // Glutschein um jede Lava-Entity
        for (Flow fl : FLOWS.values())
            BlueFx.shell(BlueFx.alpha, f, fl.old.m_82549_(fl.now.m_82546_(fl.old).m_82490_(pt)),
                    Math.max(0.6, fl.w * 0.5) * 1.35, ORANGE, 0.35f, 1.6, GojoFx.FINE);
    }

    /** Geschaetzte Positionen beider Haende vor dem Koerper. */
    static Vec3[] hands(Entity o, float pt) {
        // Sideways vector from look crossed with UP; the fallback to x covers looking straight up
        // or down.
        Vec3 look = o.m_20252_(pt);
        Vec3 right = look.m_82537_(UP).m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : look.m_82537_(UP).m_82541_();
        // Hand centre 0.4 below the entity's m_20299_ point and 0.55 forward along the look; each
        // hand is 0.38 to either side.
        Vec3 c = o.m_20299_(pt).m_82520_(0, -0.4, 0).m_82549_(look.m_82490_(0.55));
        return new Vec3[] {c.m_82549_(right.m_82490_(0.38)), c.m_82546_(right.m_82490_(0.38))};
    }

    /** Meteor vor dem Einschlag: im Flug Rauchschweif, Splitter und Funken,
     *  sonst kleine Flammen und Rauch ueber dem Stein. */
    static void meteorFire(Meteor m) {
        // Reverse of the visible movement this tick; the descent counts as movement too.
        Vec3 back = m.vOld.m_82546_(m.vNow);   // Gegenrichtung der Bewegung
        Vec3 at0 = m.vNow;
        double sp = back.m_82553_();
        // Over one block per tick of visible movement counts as flying.
        boolean flying = sp > 1.0;
        lastActive = ticks;
        lastAt = m.now;
        int id = ticks * 53 + m.seed;
        if (flying) {
            Vec3 bd = back.m_82490_(1 / sp);
            // Rauchschweif, breiter je hoeher die sichtbare Lage
            double tr = Math.max(m.r, 4.0 + 0.03 * (m.vNow.f_82480_ - m.now.f_82480_));
            // Puff count rises with speed: speed 3 with width 10 gives 2 + 3 / 7 = 2, at most 8.
            int n = (int) Math.min(8, 2 + sp / (tr * 0.7));
            for (int i = 0; i < n; i++) {
                int sd = id + i * 11 + 500;
                // Puffs are spread along this tick's path, i / n of the way back, so fast meteors
                // leave no gaps.
                Vec3 p = at0.m_82549_(bd.m_82490_(m.r * 0.9)).m_82549_(back.m_82490_((double) i / n))
                        .m_82549_(DomainClient.hashDir(sd, 1340).m_82490_(tr * 0.35));
                puff(p, DomainClient.hashDir(sd, 1342).m_82490_(0.02),
                        tr * (0.8 + 0.5 * DomainClient.hash(sd, 1341)),
                        70 + (int) (30 * DomainClient.hash(sd, 1343)), sd, TRAIL_SMOKE, 2.6f);
            }
            // jeden zweiten Tick ein Splitter
            if (ticks % 2 == 0 && SHARDS.size() < MAX_SHARDS) {
                Vec3 d = DomainClient.hashDir(id, 1304);
                SHARDS.add(new Shard(at0.m_82549_(d.m_82490_(m.r)), back.m_82490_(0.15)
                        .m_82549_(d.m_82490_(0.25)), m.r * (0.03 + 0.04 * DomainClient.hash(id, 1306)), id));
            }
            for (int i = 0; i < 6; i++)   // Funken im Sog
                ember(at0.m_82549_(DomainClient.hashDir(id + i, 1307).m_82490_(m.r)),
                        back.m_82490_(0.3).m_82549_(DomainClient.hashDir(id + i, 1308).m_82490_(0.15)), 0.04 + 0.04 * DomainClient.hash(id + i, 1309));
        } else {
            // Not flying: two small flames on the surface, a smoke puff above and two sparks.
            for (int i = 0; i < 2; i++) {
                int sd = id + i * 7;
                Vec3 d = DomainClient.hashDir(sd, 1300);
                lick(at0.m_82549_(d.m_82490_(m.r * 0.9)), d.m_82490_(0.05).m_82520_(0, 0.08, 0), m.r * (0.12 + 0.08 * DomainClient.hash(sd, 1302)), 8, sd, false);
            }
            int sd = id + 500;
            puff(at0.m_82520_(0, m.r * 0.8, 0).m_82549_(DomainClient.hashDir(sd, 1340).m_82490_(m.r * 0.3)),
                    new Vec3(0, 0.1, 0), m.r * (0.5 + 0.3 * DomainClient.hash(sd, 1341)), 40, sd, TRAIL_SMOKE, 1.4f);
            for (int i = 0; i < 2; i++) ember(at0.m_82549_(DomainClient.hashDir(id + i, 1307).m_82490_(m.r)),
                    DomainClient.hashDir(id + i, 1308).m_82490_(0.15), 0.03 + 0.03 * DomainClient.hash(id + i, 1309));
        }
    }

    /** Einschlag: Brocken nach oben, Funkenregen. */
    static void meteorBoom(Meteor m) {
        // Storing the impact tick first switches the METEORS removal logic to after-effects.
        m.boom = ticks;
        int id = ticks * 59 + m.seed;
        // Up to 60 shards, stopping early at MAX_SHARDS; their vertical speed is the absolute
        // value plus 0.4, so every shard flies upward.
        for (int i = 0; i < 60 && SHARDS.size() < MAX_SHARDS; i++) {
            int sd = id + i * 3;
            Vec3 d = DomainClient.hashDir(sd, 1320);
            SHARDS.add(new Shard(m.now.m_82549_(d.m_82490_(m.r * 0.6)),
                    new Vec3(d.f_82479_, Math.abs(d.f_82480_) + 0.4, d.f_82481_).m_82490_(0.6 + 0.9 * DomainClient.hash(sd, 1321)),
                    m.r * (0.04 + 0.1 * DomainClient.hash(sd, 1322)), sd));
        }
        // Sixty large sparks, not capped beyond MAX_EMBERS.
        for (int i = 0; i < 60; i++)   // Feuerspritzer
            ember(m.now, DomainClient.hashDir(id + i, 1323)
                            .m_82490_(0.4 + 0.7 * DomainClient.hash(id + i, 1324)).m_82520_(0, 0.3, 0),
                    0.05 + 0.05 * DomainClient.hash(id + i, 1325));
    }

    /** Nach dem Einschlag: Staubring am Boden, Rauchsaeulen, Flammen. */
    static void meteorAfter(Meteor m) {
        int age = ticks - m.boom;
        int id = ticks * 61 + m.seed;
        lastActive = ticks;
        lastAt = m.now;
        // Intensity falls linearly from 1 at impact to 0 at 40 ticks.
        double k = Math.max(0, 1 - age / 40.0);
        // Ground level taken as half a radius below the meteor centre.
        double ground = m.now.f_82480_ - m.r * 0.5;
        // Staubring rollt nach aussen
        if (age < 8) for (int i = 0; i < 12; i++) {
            int sd = id + i * 13;
            double a = DomainClient.hash(sd, 1350) * Math.PI * 2;
            puff(new Vec3(m.now.f_82479_ + Math.cos(a) * m.r, ground, m.now.f_82481_ + Math.sin(a) * m.r),
                    new Vec3(Math.cos(a), 0.02, Math.sin(a)).m_82490_(1.1),
                    m.r * (0.5 + 0.3 * DomainClient.hash(sd, 1351)), 45, sd, DUST, 2.2f);
        }
        // Rauchsaeulen steigen senkrecht
        if (age < 35) for (int i = 0; i < 4; i++) {
            int sd = id + i * 17 + 300;
            Vec3 d = DomainClient.hashDir(sd, 1352);
            puff(m.now.m_82520_(d.f_82479_ * m.r * 0.5, 0, d.f_82481_ * m.r * 0.5),
                    new Vec3(d.f_82479_ * 0.06, 0.45 + 0.25 * DomainClient.hash(sd, 1353), d.f_82481_ * 0.06),
                    m.r * (0.7 + 0.5 * DomainClient.hash(sd, 1354)), 70, sd, DARK_SMOKE, 2.4f);
        }
        // Flammen im Krater, nehmen ab
        for (int i = 0; i < 1 + (int) (8 * k); i++) {
            int sd = id + i * 5;
            double a = DomainClient.hash(sd, 1330) * Math.PI * 2;
            double rr = m.r * (0.2 + 0.8 * DomainClient.hash(sd, 1331));
            lick(new Vec3(m.now.f_82479_ + Math.cos(a) * rr, ground, m.now.f_82481_ + Math.sin(a) * rr),
                    new Vec3(0, 0.15 + 0.25 * k, 0), m.r * (0.15 + 0.25 * k), 12 + (int) (8 * DomainClient.hash(sd, 1333)), sd, false);
        }
    }

    /** Strahl trifft: Blitz wie beim Insekt plus grosse Flammen. */
    static void laserHit(Vec3 p) {
        // Reuses the insect explosion for the flash, smoke and sparks, then adds twelve larger
        // flames.
        insectBoom(p);
        int id = ticks * 43 + (int) (p.f_82479_ * 11 + p.f_82481_ * 5);
        for (int i = 0; i < 12; i++) {
            int sd = id + i * 9;
            Vec3 d = DomainClient.hashDir(sd, 1210);
            lick(p.m_82549_(d.m_82490_(0.5)), d.m_82490_(0.35 + 0.25 * DomainClient.hash(sd, 1211)).m_82520_(0, 0.08, 0), 2.5 + 1.5 * DomainClient.hash(sd, 1212), 14, sd, false);
        }
    }

    /** Ladekugeln an den Haenden, Strahlen und die fliegende Kugel. */
    static void drawLaser(GojoFx.Frame f, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<Integer, double[]> en : LASER_CASTS.entrySet()) {
            Entity o = mc.f_91073_.m_6815_(en.getKey());
            if (o == null || en.getValue()[3] > 0) continue;
            // Charge ball radius is 0.10 + 0.05 per charge step, with a pulse of plus or minus 8
            // percent.
            double r = (0.10 + 0.05 * Math.min(en.getValue()[1], MAX_CNT6))
                    * (1 + 0.08 * Math.sin((ticks + pt) * 2.3));
            for (Vec3 h : hands(o, pt)) {
                // Three nested shells per hand, outer orange, middle hot, inner core.
                BlueFx.shell(BlueFx.alpha, f, h, r * 2.4, ORANGE, 0.35f, 1.6, GojoFx.FINE);
                BlueFx.shell(BlueFx.alpha, f, h, r * 1.3, HOT, 0.75f, 1.2, GojoFx.FINE);
                BlueFx.shell(BlueFx.alpha, f, h, r * 0.7, CORE, 0.95f, 0.8, GojoFx.FINE);
            }
        }
        for (double[] bm : BEAMS) {
            // u runs from 0 to 1 over the beam's life; k is the remaining share.
            double u = (ticks - bm[6] + pt) / BEAM_LIFE;
            double k = 1 - u;
            if (k <= 0) continue;
            Vec3 a = new Vec3(bm[0], bm[1], bm[2]), z = new Vec3(bm[3], bm[4], bm[5]);
            // die Spitze waechst in zwei Ticks von der Hand zum Ziel
            double grow = Math.min(1, (ticks - bm[6] + pt) / 2.0);
            // Full width until 75 percent of the life, then linear to 0: at u = 0.875, w = 0.5.
            double w = u < 0.75 ? 1 : k / 0.25;
            Vec3 tip = a.m_82549_(z.m_82546_(a).m_82490_(grow));
            Vec3 dir = z.m_82546_(a).m_82541_();
            double t = ticks + pt;
            // Flicker of up to about 18 percent on the inner layers.
            double fl = 1 + 0.12 * Math.sin(t * 5.3) + 0.06 * Math.sin(t * 11.7);
            double len = tip.m_82546_(a).m_82553_();
            Vec3[] pts = { a, tip };
            BufferBuilder bb = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
            // Schichten von aussen nach innen
            BlueFx.tube(bb, f, pts, new double[] { 1.1 * w, 1.1 * w }, new int[] { 0xC0300A, 0xC0300A },
                    new float[] { (float) (0.16 * w), (float) (0.16 * w) }, 12, 2.0);
            BlueFx.tube(bb, f, pts, new double[] { 0.7 * w * fl, 0.7 * w * fl }, new int[] { ORANGE, ORANGE },
                    new float[] { (float) (0.35 * w), (float) (0.35 * w) }, 12, 1.5);
            BlueFx.tube(bb, f, pts, new double[] { 0.32 * w * fl, 0.32 * w * fl }, new int[] { HOT, HOT },
                    new float[] { (float) (0.9 * w), (float) (0.9 * w) }, 12, 0.8);
            BlueFx.tube(bb, f, pts, new double[] { 0.14 * w * fl, 0.14 * w * fl }, new int[] { 0xFFFFFF, 0xFFFFFF },
                    new float[] { (float) w, (float) w }, 12, 0.3);
            // helle Pulse wandern den Strahl entlang
            for (int i = 0; i < 5; i++) {
                // Five bright pulses evenly spaced along the beam, each moving 0.09 of the beam
                // length per tick and wrapping back to the start.
                double s = ((t * 0.09 + i / 5.0) % 1.0) * len;
                // Each pulse covers 1.2 blocks either side, clipped to the beam; pieces shorter
                // than 0.2 are skipped.
                double s0 = Math.max(0, s - 1.2), s1 = Math.min(len, s + 1.2);
                if (s1 - s0 < 0.2) continue;
                Vec3[] seg = { a.m_82549_(dir.m_82490_(s0)), a.m_82549_(dir.m_82490_(s)), a.m_82549_(dir.m_82490_(s1)) };
                BlueFx.tube(bb, f, seg, new double[] { 0.30 * w, 0.5 * w, 0.30 * w },
                        new int[] { HOT, CORE, HOT }, new float[] { 0, (float) (0.75 * w), 0 }, 12, 1.0);
            }
            BlueFx.end(bb);
            // Muendung und Ziel, pulsierend
            double mf = 0.8 + 0.2 * Math.sin(t * 7.1);
            BlueFx.shell(BlueFx.alpha, f, a, 1.1 * w * mf, ORANGE, (float) (0.4 * w), 1.5, GojoFx.FINE);
            BlueFx.shell(BlueFx.alpha, f, a, 0.6 * w * mf, HOT, (float) (0.8 * w), 1.2, GojoFx.FINE);
            BlueFx.shell(BlueFx.alpha, f, a, 0.30 * w, 0xFFFFFF, (float) w, 0.8, GojoFx.FINE);
            // The target glow appears only once the tip has arrived.
            if (grow >= 1) {   // Strahl hat das Ziel erreicht
                BlueFx.shell(BlueFx.alpha, f, z, 1.4 * w * mf, ORANGE, (float) (0.45 * w), 1.5, GojoFx.FINE);
                BlueFx.shell(BlueFx.alpha, f, z, 0.7 * w, HOT, (float) (0.85 * w), 1.1, GojoFx.FINE);
                BlueFx.shell(BlueFx.alpha, f, z, 0.35 * w, 0xFFFFFF, (float) w, 0.8, GojoFx.FINE);
            }
        }
        for (Map.Entry<Integer, List<Vec3>> en : SHOTS.entrySet()) {
            // solange ein Strahl sichtbar ist, keine Kugel zeichnen
            if (!BEAMS.isEmpty()) break;
            List<Vec3> tr = en.getValue();
            Entity b = mc.f_91073_.m_6815_(en.getKey());
            if (tr.isEmpty() || b == null) continue;
            Vec3 at = b.m_20318_(pt).m_82520_(0, b.m_20206_() * 0.5, 0);
            // One point more than the trail, for the ball's current interpolated position.
            int n = tr.size() + 1;
            Vec3[] pts = new Vec3[n];
            double[] rad = new double[n], glow = new double[n];
            int[] col = new int[n], col2 = new int[n];
            float[] al = new float[n], al2 = new float[n];
            for (int i = 0; i < n; i++) {
                // Radius, glow and alpha rise from the trail end at u = 0 to the ball at u = 1, so
                // the tail thins out.
                double u = i / (n - 1.0);   // 0 = Schweifende .. 1 = Kugel
                pts[i] = i < tr.size() ? tr.get(i) : at;
                rad[i] = 0.04 + 0.10 * u;
                glow[i] = 0.10 + 0.25 * u;
                col[i] = CORE; col2[i] = ORANGE;
                al[i] = (float) (0.9 * u); al2[i] = (float) (0.35 * u);
            }
            BufferBuilder bb = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
            BlueFx.tube(bb, f, pts, glow, col2, al2, 6, 1.5);   // Glueh
            BlueFx.tube(bb, f, pts, rad, col, al, 6, 0);        // Kern
            BlueFx.end(bb);
            BlueFx.shell(BlueFx.alpha, f, at, 0.7, ORANGE, 0.40f, 1.6, GojoFx.FINE);
            BlueFx.shell(BlueFx.alpha, f, at, 0.4, HOT, 0.8f, 1.2, GojoFx.FINE);
            BlueFx.shell(BlueFx.alpha, f, at, 0.22, CORE, 0.95f, 0.8, GojoFx.FINE);
        }
    }

    /**
     * Only refreshes activity so particle hiding stays on near the caster.
     */
    static void emberCast(int owner) {
        Minecraft mc = Minecraft.m_91087_();
        Entity o = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(owner);
        if (o == null) return;
        lastActive = ticks;
        lastAt = o.m_20182_();
    }

    /** Explosion: Blitz, Flammen, Rauch und Funken. */
    static void insectBoom(Vec3 p) {
        // The flash is timed by FLASHES in the render closure; flames, smoke and sparks are
        // simulated.
        FLASHES.add(new double[] {p.f_82479_, p.f_82480_, p.f_82481_, ticks});
        int id = ticks * 41 + (int) (p.f_82479_ * 13 + p.f_82481_ * 7);
        for (int i = 0; i < 18; i++) {   // Flammen
            int sd = id + i * 5;
            Vec3 d = DomainClient.hashDir(sd, 1110);
            lick(p.m_82549_(d.m_82490_(0.3)), d.m_82490_(0.3 + 0.25 * DomainClient.hash(sd, 1111)).m_82520_(0, 0.05, 0), 2.0 + 1.2 * DomainClient.hash(sd, 1112), 12 + (int) (4 * DomainClient.hash(sd, 1113)), sd, false);
        }
        for (int i = 0; i < 4; i++) {   // Rauch
            int sd = id + i * 7 + 200;
            lick(p.m_82549_(DomainClient.hashDir(sd, 1114).m_82490_(0.5)), DomainClient.hashDir(sd, 1115).m_82490_(0.05).m_82520_(0, 0.04, 0), 2.0 + DomainClient.hash(sd, 1116), 30, sd, true);
        }
        for (int i = 0; i < 20; i++)
            ember(p, DomainClient.hashDir(id + i, 1117)
                            .m_82490_(0.2 + 0.3 * DomainClient.hash(id + i, 1118)).m_82520_(0, 0.1, 0),
                    0.015 + 0.02 * DomainClient.hash(id + i, 1119));
        lastActive = ticks;
        lastAt = p;
    }

    /** Die Welle rollt bis zur Reichweite vor; danach glueht der Boden aus. */
    static void wave(Minecraft mc, Wave w) {
        // firing holds while reports keep coming; rolling while the front has not reached reach.
        boolean firing = ticks - w.lastFire <= CAST_KEEP;
        boolean rolling = w.front < w.reach;
        // The front moves 1.5 per tick toward reach: from 1 to 15 takes 10 ticks, the last step
        // clamped.
        if (rolling) w.front = Math.min(w.reach, w.front + WAVE_SPEED);
        // Horizontal perpendicular to dir, used for the fan angle.
        Vec3 side = new Vec3(-w.dir.f_82481_, 0, w.dir.f_82479_);
        lastActive = ticks;
        // The hiding centre is the middle of the covered ground.
        lastAt = w.origin.m_82549_(w.dir.m_82490_(w.front * 0.5));

        if (rolling || firing) {
            // Flammen entlang der Wellenfront im Faecher +-HALF
            int n = 4 + (int) (w.front * 0.90);
            // Flame size grows too: 3 + 0.3 * 15 = 7.5 at front 15, then varied by 0.7 to 1.3.
            double size = WAVE_SIZE0 + WAVE_GROW * w.front;
            for (int i = 0; i < n; i++) {
                int sd = ticks * 53 + i * 11 + 7000;
                // Fan angle within plus or minus HALF radians of dir.
                double ang = (2 * DomainClient.hash(sd, 980) - 1) * HALF;
                double s = size * (0.7 + 0.6 * DomainClient.hash(sd, 982));
                Vec3 radial = w.dir.m_82490_(Math.cos(ang)).m_82549_(side.m_82490_(Math.sin(ang)));
                // Placed up to 1.5 blocks behind the front, snapped to ground near the origin
                // height, and raised by 15 percent of the flame size.
                Vec3 at = ground(mc, w.origin.m_82549_(radial.m_82490_(w.front - 1.5 * DomainClient.hash(sd, 981))), w.origin.f_82480_)
                        .m_82520_(0, s * 0.15, 0);
                // die Flamme wandert nach aussen und steigt
                lick(at, radial.m_82490_(1.5 * (0.3 + 0.4 * DomainClient.hash(sd, 983)))
                                .m_82520_(0, 0.12 + 0.14 * DomainClient.hash(sd, 984), 0), s,
                        16 + (int) (4 * DomainClient.hash(sd, 985)), sd, false);
                if (i % 3 == 0) ember(at.m_82520_(0, s * 0.5, 0),
                        radial.m_82490_(0.3).m_82549_(DomainClient.hashDir(sd, 986).m_82490_(0.2)).m_82520_(0, 0.2, 0),
                        0.02 + 0.025 * DomainClient.hash(sd, 987));
            }
        }

        // Bodenfeuer in der ueberstrichenen Flaeche, blendet ueber 60 Ticks aus
        double fade = Math.max(0, 1 - (ticks - w.lastFire) / 60.0);
        // Count scales with fade and coverage: fade 1 at front 15 gives 24, fade 0.5 gives 12,
        // front 7.5 at full fade gives 12.
        int n = (int) Math.round(GROUND_PER * fade * w.front / REACH);
            for (int i = 0; i < n; i++) {
                int sd = ticks * 59 + i * 13 + 9000;
                double ang = (2 * DomainClient.hash(sd, 990) - 1) * HALF;
                // Radius between 1.5 (hash 0) and the front (hash 1); the square root of a value
                // linear in hash spreads the points by area instead of crowding the centre.
                double r = Math.sqrt(2.25
                        + (w.front * w.front - 2.25) * DomainClient.hash(sd, 991));
                Vec3 at = ground(mc, w.origin.m_82549_(w.dir.m_82490_(Math.cos(ang) * r)).m_82549_(side.m_82490_(Math.sin(ang) * r)), w.origin.f_82480_);
                double s = GROUND_SIZE * (0.6 + 0.9 * DomainClient.hash(sd, 992)) * (0.5 + 0.5 * fade);
                lick(at.m_82520_(0, s * 0.1, 0), DomainClient.hashDir(sd, 993).m_82490_(0.02).m_82520_(0, 0.02, 0),
                        s, GROUND_LIFE + (int) (6 * DomainClient.hash(sd, 994)), sd, false);
                if (i % 3 == 0) ember(at.m_82520_(0, s * 0.6, 0),
                        DomainClient.hashDir(sd, 995).m_82490_(0.05).m_82520_(0, 0.12, 0), 0.012 + 0.015 * DomainClient.hash(sd, 996));
            }
    }

    /** Bodenhoehe an p, wenn sie hoechstens 4 Bloecke von y0 abweicht, sonst y0. */
    static Vec3 ground(Minecraft mc, Vec3 p, double y0) {
        // Height of the terrain column at p.
        int h = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                net.minecraft.util.Mth.m_14107_(p.f_82479_), net.minecraft.util.Mth.m_14107_(p.f_82481_));
        // The origin height wins when the ground differs by more than 4: y0 64 with ground 66
        // gives 66, with ground 70 gives 64, so flames do not climb cliffs.
        return new Vec3(p.f_82479_, Math.abs(h - y0) > 4 ? y0 : h, p.f_82481_);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Hiding runs early in the frame, before particles and entities are drawn.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            hideJjc(Minecraft.m_91087_());
            unburn(Minecraft.m_91087_());
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // When no effect has any state, nothing is queued.
        if (CASTS.isEmpty() && LICKS.isEmpty() && EMBERS.isEmpty() && INSECTS.isEmpty() && FLASHES.isEmpty() && LASER_CASTS.isEmpty() && SHOTS.isEmpty() && BEAMS.isEmpty() && FLOWS.isEmpty() && DROPS.isEmpty() && PUDDLES.isEmpty() && METEORS.isEmpty() && SHARDS.isEmpty() && JDOMS.isEmpty()) return;
        // Pose stack and camera position are captured now for the deferred drawing.
        GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(), event.getCamera().m_90583_());
        float pt = event.getPartialTick();
        BlueFx.QUEUE.add(() -> {
            Minecraft mc = Minecraft.m_91087_();
            Vec3 cam = f.cam();
            // von hinten nach vorn sortieren fuer Alpha-Blending
            List<Lick> order = new ArrayList<>(LICKS);
            // Farthest first, so blended flame and smoke quads overlap correctly.
            order.sort(Comparator.comparingDouble(l -> -l.p.m_82557_(cam)));

            // Draw order: lava, domains, smoke, cast glows, insects, meteors, lasers, glows and
            // flashes, then flames, sparks and the domain filter last.
            if (!FLOWS.isEmpty() || !DROPS.isEmpty() || !PUDDLES.isEmpty()) drawLava(f, pt);
            if (!JDOMS.isEmpty()) drawDomains(f, pt);
            // Smoke is drawn first so flames drawn later sit on top of it.
            com.mojang.blaze3d.vertex.BufferBuilder b = BlueFx.begin(BlueFx.alpha, SMOKE_TEX);
            for (Lick l : order) if (l.smoke) draw(b, f, l, pt, 1);
            BlueFx.end(b);

            for (Map.Entry<Integer, double[]> en : CASTS.entrySet()) {
                Entity o = mc.f_91073_.m_6815_(en.getKey());
                if (o != null) glow(f, o, en.getValue(), pt);
            }
            if (!INSECTS.isEmpty()) drawInsects(f, pt);
            if (!METEORS.isEmpty() || !SHARDS.isEmpty()) drawMeteors(f, pt);
            if (!LASER_CASTS.isEmpty() || !SHOTS.isEmpty() || !BEAMS.isEmpty()) drawLaser(f, pt);

            // pulsierender Glutschein am Hinterleib der Insekten
            for (Insect in : INSECTS.values()) if (in.now != null) {
                Vec3 c = in.old.m_82549_(in.now.m_82546_(in.old).m_82490_(pt));
                BlueFx.shell(BlueFx.alpha, f, c.m_82546_(in.fwd.m_82490_(0.15)), 0.45 * (1 + 0.15 * Math.sin((ticks + pt) * 1.3)),
                        HOT, 0.4f, 1.2, GojoFx.FINE);
            }

            for (double[] fl : FLASHES) {
                double age = (ticks - fl[3] + pt) / FLASH_LIFE;
                if (age < 1) BlueFx.shell(BlueFx.alpha, f, new Vec3(fl[0], fl[1], fl[2]), 1 + 3 * age,
                        CORE, (float) (0.9 * (1 - age)), 1.0, GojoFx.FINE);
            }

            b = BlueFx.begin(BlueFx.alpha, FLAME);
            // The same flame order is drawn twice, once blended and once additive at 0.15
            // strength, for a light bloom.
            for (Lick l : order) if (!l.smoke) draw(b, f, l, pt, 1);
            insectFlames(b, f, pt, 1);
            BlueFx.end(b);
            b = BlueFx.begin(BlueFx.add, FLAME);
            for (Lick l : order) if (!l.smoke) draw(b, f, l, pt, 0.15f);
            insectFlames(b, f, pt, 0.15f);
            BlueFx.end(b);

            b = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
            // Sparks are not sorted; they share one batch with the glow texture.
            for (Ember e : EMBERS) spark(b, f, e, pt);
            BlueFx.end(b);

            // zuletzt: Domain-Filter ueber alles Gezeichnete
            if (!JDOMS.isEmpty()) domFilter(cam, pt);
        });
    }

    /** Meteor im Anflug als rotierender, gluehender Stein mit Schweif;
     *  nach dem Einschlag Glutkuppeln am Boden; dazu die Splitter. */
    static void drawMeteors(GojoFx.Frame f, float pt) {
        // Meteors and shards, all drawn relative to the camera.
        Vec3 cam = f.cam();
        org.joml.Matrix4f mx = f.ps().m_85850_().m_252922_();
        for (Meteor m : METEORS.values()) {
            // Interpolated visible position including lift, not the real entity position.
            Vec3 c = m.vOld.m_82549_(m.vNow.m_82546_(m.vOld).m_82490_(pt));
            Vec3 mv = m.vNow.m_82546_(m.vOld);
            boolean flying = mv.m_82553_() > 1.0 && m.boom < 0;
            if (m.boom < 0) {
                // Kamera im Stein: nicht zeichnen
                if (cam.m_82554_(c) < m.r * 1.1) continue;
                Vec3 dir = flying ? mv.m_82541_() : UP;
                // Slow spin around the vertical axis, offset per meteor by its seed.
                double spin = (ticks + pt) * 0.02 + m.seed;
                com.mojang.blaze3d.vertex.BufferBuilder b =
                        com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
                com.mojang.blaze3d.systems.RenderSystem.setShader(() -> BlueFx.alpha);
                com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, BlueFx.GLOW);
                b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
                List<Vec3> vs = GojoFx.FINE.v();
                Vec3[] pos = new Vec3[vs.size()];
                int[] col = new int[vs.size()];
                Vec3 L = new Vec3(0.3, 1, 0.2).m_82541_();
                for (int i = 0; i < vs.size(); i++) {
                    Vec3 v0 = vs.get(i);
                    // Rotates each mesh vertex around y by the spin angle; the unrotated v0 still
                    // drives bumps and cracks so they stay fixed on the rock.
                    Vec3 v = new Vec3(v0.f_82479_ * Math.cos(spin) - v0.f_82481_ * Math.sin(spin),
                            v0.f_82480_, v0.f_82479_ * Math.sin(spin) + v0.f_82481_ * Math.cos(spin));
                    // Beulen der Oberflaeche
                    double bump = 0.10 * Math.sin(3.1 * v0.f_82479_ + 1.7) * Math.sin(2.7 * v0.f_82480_ + 0.4)
                            + 0.08 * Math.sin(5.3 * v0.f_82481_ + 2.2) * Math.sin(4.1 * v0.f_82479_ + 0.9)
                            + 0.05 * (DomainClient.hash(i + m.seed, 1360) - 0.5);
                    pos[i] = c.m_82549_(v.m_82490_(m.r * (1 + bump)));
                    // Diffuse shading, with bumps brightening or darkening it.
                    int k = shade(STONE, 0.25 + 0.75 * Math.max(0, v.m_82526_(L)) * (1 + bump * 2));
                    // gluehende Risse
                    double crack = Math.abs(Math.sin(9 * v0.f_82479_ + 1.3) * Math.sin(8 * v0.f_82480_ + 0.7)
                            + Math.sin(7 * v0.f_82481_ + 2.1) * Math.sin(10 * v0.f_82479_ + 0.4));
                    if (crack < 0.14) k = GojoFx.lerpColor(k, flying ? HOT : ORANGE,
                            (float) (1 - crack / 0.14)) & 0xFFFFFF;
                    // im Flug glueht die Vorderseite
                    double front = flying ? Math.max(0, v.m_82526_(dir)) : 0;
                    if (front > 0.2) k = GojoFx.lerpColor(k, front > 0.75 ? CORE : front > 0.5 ? HOT : ORANGE,
                            (float) Math.min(1, (front - 0.2) * 2.2)) & 0xFFFFFF;
                    col[i] = k;
                }
                for (int[] t : GojoFx.FINE.t()) for (int i : t)
                    BlueFx.vert(b, mx, pos[i].f_82479_ - cam.f_82479_, pos[i].f_82480_ - cam.f_82480_,
                            pos[i].f_82481_ - cam.f_82481_, 0.5f, 0.5f, col[i], 1);
                com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
                if (flying) {
                    Vec3 bd = mv.m_82541_().m_82548_();
                    // Glut vorn, Feuerschweif hinten
                    sun(f, c.m_82546_(bd.m_82490_(m.r * 0.3)), m.r * 1.3, CORE, 0.55f, 1.2);
                    for (int k = 1; k <= 6; k++) {
                        double q = k / 6.0;
                        sun(f, c.m_82549_(bd.m_82490_(m.r * (0.4 + 1.6 * k))), m.r * (1.2 - 0.7 * q),
                                k < 3 ? HOT : k < 5 ? ORANGE : RED_ORANGE,
                                (float) (0.5 * (1 - q * 0.8)), 1.3);
                    }
                    // Schein, mit der Entfernung groesser
                    double far = cam.m_82554_(c);
                    BlueFx.shell(f, c, Math.max(m.r * 4, far * 0.10), HOT, 0.45f, 2.0, GojoFx.FINE);
                    BlueFx.shell(f, c, Math.max(m.r * 1.6, far * 0.035), CORE, 1f, 0.7, GojoFx.FINE);
                } else {
                    sun(f, c, m.r * 1.25, RED_ORANGE, 0.12f, 1.8);
                }
            } else {
                // age reaches 1 after BOOM_FLASH ticks.
                double age = (ticks - m.boom + pt) / BOOM_FLASH;
                double ground = m.now.f_82480_ - m.r * 0.5;
                if (age >= 1) {
                    // Nachglut am Boden
                    double g = (ticks - m.boom + pt - BOOM_FLASH) / (BOOM_END - BOOM_FLASH);
                    if (g < 1) sun(f, new Vec3(c.f_82479_, ground, c.f_82481_), m.r * 1.1, ORANGE,
                            (float) (0.45 * (1 - g)), 1.5);
                    continue;
                }
                // wachsende Glutkuppeln
                Vec3 dome = new Vec3(c.f_82479_, ground, c.f_82481_);
                // Four growing domes from wide red-orange to small core, fading with (1 - age) and
                // the core faster with its square.
                sun(f, dome, m.r * (1.6 + 3.4 * age), RED_ORANGE, (float) (0.5 * (1 - age)), 1.4);
                sun(f, dome, m.r * (1.2 + 2.8 * age), ORANGE, (float) (0.8 * (1 - age)), 1.2);
                sun(f, dome, m.r * (0.9 + 2.0 * age), HOT, (float) (0.9 * (1 - age)), 1.0);
                sun(f, dome, m.r * (0.6 + 1.4 * age), CORE, (float) (0.9 * (1 - age) * (1 - age)), 0.8);
            }
        }

        // Shards share one triangle batch after the meteors.
        if (SHARDS.isEmpty()) return;
        com.mojang.blaze3d.vertex.BufferBuilder b =
                com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> BlueFx.alpha);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, BlueFx.GLOW);
        b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
        for (Shard sh : SHARDS) {
            Vec3 c = sh.old.m_82549_(sh.p.m_82546_(sh.old).m_82490_(pt));
            Vec3 F = sh.axis;
            Vec3 R = F.m_82537_(UP).m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : F.m_82537_(UP).m_82541_();
            Vec3 U = R.m_82537_(F);
            // Tumbles 0.3 radians per tick by rotating F and U around R.
            double a = (sh.age + pt) * 0.3;
            Vec3 F2 = F.m_82490_(Math.cos(a)).m_82549_(U.m_82490_(Math.sin(a)));
            Vec3 U2 = U.m_82490_(Math.cos(a)).m_82546_(F.m_82490_(Math.sin(a)));
            ellipsoid(b, mx, cam, c, F2, R, U2,
                    sh.s * 1.6, sh.s, sh.s * 0.7, ROCK, -0.3);
        }
        com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
    }

    /** Leuchtkugel, die ausgeblendet wird, wenn die Kamera in ihr oder knapp davor ist. */
    static void sun(GojoFx.Frame f, Vec3 c, double R, int col, float a, double pow) {
        // Fades between R and 1.4 R of camera distance: with R = 10, alpha is 0 at distance 10 and
        // full from 14.
        double k = Math.min(1, Math.max(0, (f.cam().m_82554_(c) - R) / (R * 0.4)));
        BlueFx.shell(BlueFx.alpha, f, c, R, col, (float) (a * k), pow, GojoFx.FINE);
    }

    static {
        // Adds an ArmPose layer at priority 3200 for each player registered with the animation
        // library.
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register((player, stack) -> stack.addAnimLayer(3200, new ArmPose(player)));
    }

    /** Armpose beim Meteor: beide Arme hoch, beim Wurf nach vorn. */
    static final class ArmPose implements IAnimation {
        /**
         * Lifts both arms while the player is in ARMS and moves them forward once a throw tick is
         * known.
         */
        final AbstractClientPlayer owner;
        float weight, oldWeight, threw;
        ArmPose(AbstractClientPlayer owner) { this.owner = owner; }

        @Override
        public void tick() {
            oldWeight = weight;
            // Ramps weight up 0.25 per tick (full in 4 ticks) while an ARMS entry exists, and down
            // 0.2 per tick (gone in 5).
            weight = ARMS.containsKey(owner.m_19879_())
                    ? Math.min(1, weight + 0.25f) : Math.max(0, weight - 0.2f);
        }

        @Override
        public boolean isActive() { return true; }

        @Override
        public void setupAnim(float tickDelta) { }

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f base) {
            boolean right = part.equals("rightArm");
            // Only rotations of the two arm parts are changed.
            if (type != TransformType.ROTATION || !(right || part.equals("leftArm"))) return base;
            // Weight interpolated between ticks.
            float w = oldWeight + (weight - oldWeight) * tickDelta;
            if (w <= 0) return base;
            int[] a = ARMS.get(owner.m_19879_());
            // Wurfanteil blendet in 3 Ticks ein
            if (a != null) threw = a[1] < 0 ? 0
                    : BlueFx.smooth(Math.min(1, (ticks - a[1] + tickDelta) / 3f));
            // Arme ueber dem Kopf, beim Wurf nach vorn
            float x = -2.8915927f;
            float z = right ? 0.35f : -0.35f;
            x += (-0.8707963f - x) * threw;
            z *= (1 - threw);
            // Blends from base toward the target by weight; y rotation is blended toward 0.
            return new Vec3f(base.getX() + (x - base.getX()) * w,
                    base.getY() * (1 - w), base.getZ() + (z - base.getZ()) * w);
        }

        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            // No first-person arm changes.
            return FirstPersonMode.NONE;
        }
    }

    private static void hideJjc(Minecraft mc) {
        // Runs only while effects are enabled and activity happened within HIDE_AFTER ticks.
        if (!VfxJjkuAddon.VFX_ENABLED.get() || ticks - lastActive > HIDE_AFTER) return;
        // Diagnostic pass that prints each unknown particle class seen near lastAt once.
        if (SELFTEST) GraniteClient.eachParticle(mc, pa -> {
            String n = pa.getClass().getName();
            if (!HIDE.contains(pa.getClass().getSimpleName())
                    && pa.m_107277_().m_82399_().m_82557_(lastAt) < HIDE_RANGE * HIDE_RANGE && SEEN.add(n))
                System.out.println("SELFTEST jogo-partikel " + n);
        });
        // Particles of HIDE classes within HIDE_RANGE of lastAt get m_6569_(0) and then
        // m_107274_().
        GraniteClient.eachParticle(mc, pa -> {
            if (HIDE.contains(pa.getClass().getSimpleName())
                    && pa.m_107277_().m_82399_().m_82557_(lastAt) < HIDE_RANGE * HIDE_RANGE)
                pa.m_6569_(0).m_107274_();
        });
    }

    // Flammenbolzen unsichtbar halten, solange die eigenen Effekte laufen
    private static void unburn(Minecraft mc) {
        // Skipped when activity is older than HIDE_AFTER ticks and no flame cast is recorded.
        if (mc.f_91073_ == null || !VfxJjkuAddon.VFX_ENABLED.get()
                || (ticks - lastActive > HIDE_AFTER && CASTS.isEmpty())) return;
        for (Entity e : mc.f_91073_.m_104735_())
            if (GraniteClient.typeId(e).endsWith("bullet_flame_projectile")) e.m_146868_(false);
    }

    // Suche nach dem Tick-Zaehler des LevelRenderer, der die Wolken scrollt
    static java.lang.reflect.Field[] rtCand;
    /**
     * Last read value and run length of consecutive +1 steps for each candidate field.
     */
    static int[] rtPrev;
    static int[] rtHits;
    /**
     * Once set, probing stops and cloudHole reads this field for the scroll offset.
     */
    static java.lang.reflect.Field rtField;   // gefundenes Feld

    /** Sucht unter den int-Feldern des LevelRenderer eines, das 40 Aufrufe
     *  in Folge um genau 1 steigt, und merkt es sich. */
    static void probeTicks(Minecraft mc) {
        // Stops when a field is found or when an empty candidate array marks a failed probe.
        if (rtField != null || rtCand != null && rtCand.length == 0) return;
        try {
            if (rtCand == null) {
                List<java.lang.reflect.Field> l = new ArrayList<>();
                // Candidates are all non-static int fields, made accessible once.
                for (java.lang.reflect.Field fd : net.minecraft.client.renderer.LevelRenderer.class.getDeclaredFields())
                    if (fd.getType() == int.class && !java.lang.reflect.Modifier.isStatic(fd.getModifiers())) {
                        fd.setAccessible(true);
                        l.add(fd);
                    }
                rtCand = l.toArray(new java.lang.reflect.Field[0]);
                rtPrev = new int[rtCand.length];
                rtHits = new int[rtCand.length];
            }
            for (int i = 0; i < rtCand.length; i++) {
                int v = rtCand[i].getInt(mc.f_91060_);
                // A step of exactly +1 extends the run, anything else resets it: 5, 6, 7, 9 gives
                // runs 1, 2, 0.
                rtHits[i] = v - rtPrev[i] == 1 ? rtHits[i] + 1 : 0;
                rtPrev[i] = v;
                // Forty +1 steps in a row select the field; the scan ends at the first such field.
                if (rtHits[i] >= 40) {   // 40 gleichmaessige Schritte
                    rtField = rtCand[i];
                    if (SELFTEST) System.out.println("SELFTEST wolken-zaehler " + rtField.getName());
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) { rtCand = new java.lang.reflect.Field[0]; }
    }

    /**
     * The cloud texture path; holes are cut into a copy and uploaded back into it.
     */
    static final net.minecraft.resources.ResourceLocation CLOUDS =
            new net.minecraft.resources.ResourceLocation("textures/environment/clouds.png");
    // Original der Wolkentextur und bearbeitete Kopie
    static com.mojang.blaze3d.platform.NativeImage cloudOrig, cloudWork;
    /**
     * Tick of the last hole work; cloudTick restores the clouds CLOUD_KEEP ticks later.
     */
    static int cloudUsed = -100_000;
    /**
     * Current hole radius in texture pixels, keyed by meteor seed.
     */
    static final java.util.Map<Integer, Double> HOLES = new java.util.HashMap<>();

    /** Stanzt dort, wo der Meteor die Wolkenebene kreuzt, ein wachsendes Loch
     *  in die Wolkentextur; die entfernten Pixel werden an den Rand verschoben. */
    static void cloudHole(Minecraft mc, Meteor m, int age) {
        // nur wenn der Meteor schon auf Hoehe der Wolken ist
        float cy = mc.f_91073_.m_104583_().m_108871_();
        // No clouds (NaN) or a visible meteor more than 4 + r above the cloud height: nothing is
        // cut yet.
        if (Float.isNaN(cy) || m.vNow.f_82480_ > cy + 4 + m.r) return;
        // The hole centre is fixed at the first crossing; later ticks only grow the hole.
        if (m.cross == null) m.cross = m.vNow;
        if (cloudWork == null) {
            // The texture is loaded once and a copy made; on a read error nothing is cut this
            // tick.
            try (java.io.InputStream in = mc.m_91098_().m_215593_(CLOUDS).m_215507_()) {
                cloudOrig = com.mojang.blaze3d.platform.NativeImage.m_85058_(in);
                cloudWork = new com.mojang.blaze3d.platform.NativeImage(
                        cloudOrig.m_85102_(), cloudOrig.m_84982_(), cloudOrig.m_85084_(), false);
                cloudWork.m_85054_(cloudOrig);
            } catch (java.io.IOException e) {
                if (SELFTEST) System.out.println("SELFTEST wolken laden " + e);
                return;
            }
        }
        // Marks the clouds as in use so cloudTick does not restore them.
        cloudUsed = ticks;
        // Lochradius waechst um 0.35 Pixel je Tick bis 10
        double rr = HOLES.merge(m.seed, 0.5, (o, n) -> Math.min(10, o + 0.35));
        // Wolken scrollen in x; Zaehler des LevelRenderer, falls gefunden
        double scroll;
        try {
            // Without a found counter the own tick counter stands in for it.
            scroll = (rtField != null ? rtField.getInt(mc.f_91060_) : ticks) * 0.03;
        } catch (IllegalAccessException e) { scroll = ticks * 0.03; }
        // Hole centre in texture pixels: one pixel per 12 blocks, x shifted by the scroll, z
        // shifted by 0.33 pixel.
        double cu = (m.cross.f_82479_ + scroll) / 12.0;
        double cv = m.cross.f_82481_ / 12.0 + 0.33;
        int W = cloudWork.m_84982_(), H = cloudWork.m_85084_();
        // The scan square is one pixel wider than the hole radius.
        int R = (int) Math.ceil(rr) + 1;
        boolean changed = false;
        for (int du = -R; du <= R; du++) for (int dv = -R; dv <= R; dv++) {
            double px = Math.floor(cu) + du + 0.5, pz = Math.floor(cv) + dv + 0.5;
            double dx = px - cu, dz = pz - cv;
            // A floor of 0.01 prevents division by zero for the centre pixel below.
            double d = Math.max(0.01, Math.hypot(dx, dz));
            if (d >= rr) continue;
            // Wraps the coordinates so holes crossing the texture edge continue on the other side.
            int x = Math.floorMod((int) Math.floor(px), W), z = Math.floorMod((int) Math.floor(pz), H);
            int p = cloudWork.m_84985_(x, z);
            // The top byte is alpha; 0 means this pixel is already a hole.
            if (p >>> 24 == 0) continue;   // schon Loch
            // Pixel knapp hinter den Lochrand verschieben, wenn dort frei
            double out = rr + 1 + 1.5 * DomainClient.hash(x * 256 + z, 1370);
            int tx = Math.floorMod((int) Math.floor(cu + dx / d * out), W);
            int tz = Math.floorMod((int) Math.floor(cv + dz / d * out), H);
            // A pushed pixel only lands on an empty spot, then the source becomes transparent.
            if (cloudWork.m_84985_(tx, tz) >>> 24 == 0) cloudWork.m_84988_(tx, tz, p);
            cloudWork.m_84988_(x, z, 0);
            changed = true;
        }
        if (SELFTEST) System.out.println("SELFTEST wolkenloch age=" + age + " rr=" + String.format("%.1f", rr)
                + " cu=" + (int) cu + " cv=" + (int) cv + " fmt=" + cloudWork.m_85102_()
                + " mitte=" + Integer.toHexString(cloudWork.m_84985_(Math.floorMod((int) cu, W), Math.floorMod((int) cv, H)))
                + " geaendert=" + changed);
        // Uploads only when a pixel changed.
        if (changed) upload(mc, cloudWork);
    }

    static void cloudTick(Minecraft mc) {
        probeTicks(mc);
        // Originalwolken zurueck, wenn kein Meteor mehr da und 300 Ticks kein Loch
        if (cloudWork != null && METEORS.isEmpty() && ticks - cloudUsed > CLOUD_KEEP) cloudReset(mc);
    }

    static void cloudReset(Minecraft mc) {
        // Nothing to restore when no copy exists.
        if (cloudWork == null) return;
        // The original is uploaded first, then both images are freed and hole radii reset, so the
        // next meteor starts from clean clouds.
        upload(mc, cloudOrig);
        cloudWork.close();
        cloudOrig.close();
        cloudOrig = null;
        cloudWork = null;
        HOLES.clear();
    }

    private static void upload(Minecraft mc, NativeImage img) {
        // Binds the cloud texture and writes img into it at offset 0,0.
        mc.m_91097_().m_118506_(CLOUDS).m_117966_();
        img.m_85040_(0, 0, 0, false);
    }

    // ── Jogo × Domain ─────────────────────────────────────────────────────
    static final class Dom {
        /**
         * Set by a negative report; domainTick removes the domain on its next pass.
         */
        boolean closed;
        /**
         * opened is the tick of the first open report, or -1; lastCast is the last report tick.
         */
        int opened = -1, lastCast;
        final int seed;
        /**
         * Seed from the owner id; it fixes the layout of lava bands, rocks and dents.
         */
        Dom(int owner) { this.owner = owner; this.seed = owner * 7919; }
        final int owner;
        /**
         * Radius defaults to 22 until a report brings one larger than 1; cnt1 is the build
         * counter.
         */
        double r = 22, cnt1;
        /**
         * Null until a report carries a centre; a domain without a centre is neither drawn nor
         * burning.
         */
        Vec3 c;   // Mittelpunkt vom Server
    }

    /**
     * Domains keyed by owner id.
     */
    static final java.util.Map<Integer, Dom> JDOMS = new java.util.HashMap<>();
    /**
     * A build counter of 40 means fully built; half of it, 20 ticks, is the silence timeout.
     */
    static final int DOM_BUILD = 40;
    static final int DOM_FLASH = 7;
    static final int STALACTITES = 40;
    static final int ROCK_DARK = 0x1E1414;
    static final int ROCK_LIT = 0x905050;
    static final int ROCK_GLOW = 0xD07050;
    static final int[] DOM_FLASHES = { 0, 13, 39 };   // Startversatz der drei Blitze beim Oeffnen
    /**
     * Dome radius as a share of the domain radius: 22 gives 18.48.
     */
    static final double DOM_SHELL = 0.84;
    /**
     * Wall radius share used for the floor rings, lava bands, smoke and sparks.
     */
    static final double DOM_WALL = 0.76;
    static final double DOM_H = 0.25;
    static final double DOM_EDGE = 7.0;
    /**
     * Rocks hung under the dome ceiling.
     */
    static final int CEIL_ROCKS = 7;
    static final int LAVA_LINES = 8;

    /**
     * Report codes in x0: negative closes, 999 or more opens (first time only), other values are
     * the build counter.
     */
    static void domainCast(KashimoServer.Bolt p) {
        Dom d = JDOMS.computeIfAbsent(p.owner(), Dom::new);
        if (SELFTEST && (ticks % 20 == 0 || p.x0() < 0))
            System.out.println("SELFTEST jogo-domain meldung cnt1=" + p.x0() + " r=" + p.y0() + " t=" + ticks);
        if (p.x0() < 0) d.closed = true;           // Domain beendet
        else if (p.x0() >= 999) {                   // Domain geoeffnet
            if (d.opened < 0) d.opened = ticks;
        } else d.cnt1 = p.x0();
        // Radius only taken above 1, so reports with 0 keep the previous value.
        if (p.y0() > 1) d.r = p.y0();
        // A centre of x and z both 0 is treated as absent and ignored.
        if (p.x1() != 0 || p.z1() != 0) d.c = new Vec3(p.x1(), p.y1(), p.z1());
        d.lastCast = ticks;
        lastActive = ticks;
    }

    // Hoehe der Kuppel ueber dem Boden bei Elevation e
    static double ceil(double e, double R, double k) { return 7 * Math.min(1, 2 * k) + Math.sin(e) * R * 0.25; }

    // Aufbaufortschritt 0..1
    static double domBuild(Dom d, float pt) {
        // Once opened the build is full; before that cnt1 = 20 with pt 0 gives 0.5.
        return d.opened >= 0 ? 1 : Math.min(1, (d.cnt1 + pt) / (double) DOM_BUILD);
    }

    static void domainTick(Minecraft mc) {
        // geschlossene oder seit 20 Ticks stumme Domains entfernen
        JDOMS.values().removeIf(d -> {
            if (d.closed || ticks - d.lastCast > DOM_BUILD / 2) return true;
            if (d.c == null) return false;
            lastActive = ticks;
            lastAt = d.c;
            domainFire(d);
            return false;
        });
    }

    /** Flammen am wachsenden Kuppelrand, Rauch an der Wand, aufsteigende Funken. */
    static void domainFire(Dom d) {
        // Build progress at whole ticks, without a partial tick.
        double k = domBuild(d, 0);
        double R = d.r * DOM_WALL;
        int id = ticks * 67 + d.seed;
        // While building, ten flames per tick sit at the elevation reached so far and point toward
        // the centre.
        if (k < 1) {   // Flammen am wachsenden Kuppelrand
            for (int i = 0; i < 10; i++) {
                int sd = id + i * 17 + 700;
                double a = DomainClient.hash(sd, 1406) * Math.PI * 2, e = k * Math.PI / 2;
                double rr = d.r * DOM_SHELL * 0.95;
                Vec3 p = d.c.m_82520_(Math.cos(a) * Math.cos(e) * rr, ceil(e, rr, k),
                        Math.sin(a) * Math.cos(e) * rr);
                lick(p, d.c.m_82546_(p).m_82541_().m_82490_(0.4), 2.5 + 1.5 * DomainClient.hash(sd, 1407), 12, sd, false);
            }
        }
        // Every second tick a dark smoke puff rises at the wall, higher as the build proceeds.
        if (ticks % 2 == 0) {
            int sd = id + 900;
            double a = DomainClient.hash(sd, 1408) * Math.PI * 2;
            puff(d.c.m_82520_(Math.cos(a) * R * 0.95, R * 0.5 * k, Math.sin(a) * R * 0.95),
                    new Vec3(0, 0.06, 0), 4.0 + 2.0 * DomainClient.hash(sd, 1409), 40, sd, DARK_SMOKE, 1.4f);
        }
        // aufsteigende heisse Funken im Inneren
        for (int i = 0; i < (int) (16 * k); i++) {
            int sd = id + i * 19 + 1100;
            double a = DomainClient.hash(sd, 1410) * Math.PI * 2;
            double rr = Math.sqrt(DomainClient.hash(sd, 1411)) * R;
            int before = EMBERS.size();
            ember(d.c.m_82520_(Math.cos(a) * rr, 0.3 + 3.0 * DomainClient.hash(sd, 1412), Math.sin(a) * rr),
                    new Vec3(0.06 * (DomainClient.hash(sd, 1413) - 0.5),
                            0.12 + 0.2 * DomainClient.hash(sd, 1414),
                            0.06 * (DomainClient.hash(sd, 1415) - 0.5)),
                    0.05 + 0.07 * DomainClient.hash(sd, 1416));
            // Only a spark actually added under the cap is flagged hot.
            if (EMBERS.size() > before) EMBERS.get(EMBERS.size() - 1).hot = true;
        }
    }

    static void drawDomains(GojoFx.Frame f, float pt) {
        Vec3 cam = f.cam();
        org.joml.Matrix4f m = f.ps().m_85850_().m_252922_();
        // Culling is off so the dome is also visible from inside; it is turned back on after the
        // loop.
        RenderSystem.disableCull();   // die Kuppel auch von innen
        for (Dom d : JDOMS.values()) {
            if (d.c == null) continue;
            // top is the highest dome elevation drawn so far, pi / 2 when complete.
            double k = domBuild(d, pt), top = k * Math.PI / 2;
            double R = d.r * DOM_SHELL, fl = 0.9 + 0.1 * Math.sin((ticks + pt) * 0.7);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            RenderSystem.setShader(() -> BlueFx.alpha);
            RenderSystem.setShaderTexture(0, BlueFx.GLOW);
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            // Boden: dunkle Scheibe, waechst mit dem Aufbau
            double fr = d.r * k, fy = d.c.f_82480_ + 0.04;
            for (int ia = 0; ia < 48; ia++) {
                // Forty-eight wedges of pi / 24 each make the full circle.
                double a0 = ia * Math.PI / 24, a1 = (ia + 1) * Math.PI / 24;
                BlueFx.vert(b, m, d.c.f_82479_ - cam.f_82479_, fy - cam.f_82480_,
                        d.c.f_82481_ - cam.f_82481_, 0.5f, 0.5f, 0x120808, 1f);
                BlueFx.vert(b, m, d.c.f_82479_ + Math.cos(a0) * fr - cam.f_82479_, fy - cam.f_82480_,
                        d.c.f_82481_ + Math.sin(a0) * fr - cam.f_82481_, 0.5f, 0.5f, 0x120808, 1f);
                BlueFx.vert(b, m, d.c.f_82479_ + Math.cos(a1) * fr - cam.f_82479_, fy - cam.f_82480_,
                        d.c.f_82481_ + Math.sin(a1) * fr - cam.f_82481_, 0.5f, 0.5f, 0x120808, 1f);
            }
            BufferUploader.m_231202_(b.m_231175_());
            // Floor rings and lava bands are drawn additively on top of the disc.
            RenderSystem.setShader(() -> BlueFx.add);
            RenderSystem.setShaderTexture(0, BlueFx.GLOW);
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            // Glutringe am Boden, zum Rand heller [ring 0 Mitte .. 3 Rand]
            double[] rings = { 0.0, 0.45, 0.80, 1.02 };
            float[] ra = { 0f, 0.08f, 0.45f, 0.85f };
            for (int ia = 0; ia < 48; ia++) for (int ir = 0; ir < 3; ir++) {
                double a0 = ia * Math.PI / 24, a1 = (ia + 1) * Math.PI / 24;
                double[][] q = { { a0, ir }, { a1, ir }, { a1, ir + 1 },
                                 { a0, ir }, { a1, ir + 1 }, { a0, ir + 1 } };
                for (double[] v : q) {
                    double rr = rings[(int) v[1]] * d.r * DOM_WALL * k;
                    BlueFx.vert(b, m, d.c.f_82479_ + Math.cos(v[0]) * rr - cam.f_82479_,
                            fy + 0.15 - cam.f_82480_,
                            d.c.f_82481_ + Math.sin(v[0]) * rr - cam.f_82481_,
                            0.5f, 0.5f, 0xF8C8A0, (float) (ra[(int) v[1]] * fl));
                }
            }
            // acht geschwungene Lavabaender vom Rand nach innen
            for (int s = 0; s < 8; s++) {
                int sd = d.seed + s * 41 + 7000;
                int N = 16;
                double a = (s + 0.7 * DomainClient.hash(sd, 1440)) / 8.0 * Math.PI * 2;
                double len = 0.6 + 0.3 * DomainClient.hash(sd, 1441);
                double wid = 0.35 + 0.3 * DomainClient.hash(sd, 1442);
                Vec3[] pt2 = new Vec3[N + 1];
                for (int i = 0; i <= N; i++) {
                    // Along the band the radius drops from the wall to 1 - len of it; a sine bend
                    // of 0.12 radians makes it curve.
                    double t = (double) i / N, rr = d.r * DOM_WALL * k * (1 - len * t);
                    double aa = a + 0.12 * Math.sin(t * 5 + sd);
                    pt2[i] = new Vec3(d.c.f_82479_ + Math.cos(aa) * rr, fy + 0.17, d.c.f_82481_ + Math.sin(aa) * rr);
                }
                for (int i = 0; i < N; i++) {
                    double t0 = (double) i / N, t1 = (double) (i + 1) / N;
                    Vec3 dir = pt2[i + 1].m_82546_(pt2[i]).m_82541_();
                    Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                    // nach innen schmaler und blasser
                    Vec3 s0 = side.m_82490_(wid * (1 - 0.6 * t0)), s1 = side.m_82490_(wid * (1 - 0.6 * t1));
                    float a0 = (float) (0.95 * Math.pow(1 - t0, 0.7) * fl);
                    float a1 = (float) (0.95 * Math.pow(1 - t1, 0.7) * fl);
                    Vec3[] qv = { pt2[i].m_82546_(s0), pt2[i].m_82549_(s0), pt2[i + 1].m_82549_(s1),
                                  pt2[i].m_82546_(s0), pt2[i + 1].m_82549_(s1), pt2[i + 1].m_82546_(s1) };
                    float[] qa = { a0, a0, a1, a0, a1, a1 };
                    float[] qw = { 0f, 1f, 1f, 0f, 1f, 0f };   // v quer zum Band
                    for (int j = 0; j < 6; j++)
                        BlueFx.vert(b, m, qv[j].f_82479_ - cam.f_82479_, qv[j].f_82480_ - cam.f_82480_, qv[j].f_82481_ - cam.f_82481_,
                                0.5f, qw[j], 0xFFD090, qa[j]);
                }
            }
            BufferUploader.m_231202_(b.m_231175_());
            // Feuerwand: drei Baender an der Innenseite der Kuppel
            double gr = d.r * 0.79;
            double gh = ceil(Math.acos(Math.min(1, gr / R)), R, k) + 3;
            double sc = (ticks + pt) * WALL_SCROLL;
            RenderSystem.setShader(() -> BlueFx.alpha);
            RenderSystem.setShaderTexture(0, BlueFx.GLOW);
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            // Three bands: an untextured glow, a textured wall scrolling with time, and an
            // additive inner layer offset by 0.37 in u.
            fireBand(b, m, cam, d.c, gr, gh, 0, 0,
                    new int[] { 0xE08050, 0xC86038, 0x903820 }, new float[] { 1, 1, 1 }, false);
            BufferUploader.m_231202_(b.m_231175_());
            RenderSystem.setShaderTexture(0, WALL_TEX);
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            fireBand(b, m, cam, d.c, gr - 0.8, gh, 0, sc,
                    new int[] { 0xFFE8C8, 0xF8C090, 0xF09060 }, new float[] { 1f, 0.9f, 0.5f }, true);
            BufferUploader.m_231202_(b.m_231175_());
            RenderSystem.setShader(() -> BlueFx.add);
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            fireBand(b, m, cam, d.c, gr - 2.0, gh * 0.8, 0.37, sc * 1.7 + 0.5,
                    new int[] { 0xFFE8C0, 0xFFD0A0, 0xF0A070 },
                    new float[] { (float) (0.35 * fl), (float) (0.25 * fl), 0 }, true);
            BufferUploader.m_231202_(b.m_231175_());
            // Felskuppel, waechst vom Rand bis zur Elevation top
            RenderSystem.setShader(() -> BlueFx.alpha);
            RenderSystem.setShaderTexture(0, ROCK_TEX);
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            // Dome grid of 48 angle steps by 16 elevation rows; rows above top are skipped and the
            // last row is clipped to top.
            int NA = 48;
            int NE = 16;
            for (int ia = 0; ia < NA; ia++) for (int ie = 0; ie < NE; ie++) {
                double e0 = ie * Math.PI / 2 / NE, e1 = (ie + 1) * Math.PI / 2 / NE;
                if (e0 > top) continue;
                e1 = Math.min(e1, top);
                int[][] q = { { ia, 0 }, { ia + 1, 0 }, { ia + 1, 1 }, { ia, 0 }, { ia + 1, 1 }, { ia, 1 } };
                for (int[] v : q) {
                    double a = v[0] * Math.PI * 2 / NA, e = v[1] == 0 ? e0 : e1;
                    // Dellen: Hash ueber Winkelindex und Ring
                    int key = (v[0] % NA) * 64 + (v[1] == 0 ? ie : ie + 1);
                    double bump = 1 - 0.05 * DomainClient.hash(key + d.seed, 1420);
                    double h = Math.sin(e);
                    Vec3 p = d.c.m_82520_(Math.cos(a) * Math.cos(e) * R * bump, ceil(e, R * bump, k),
                            Math.sin(a) * Math.cos(e) * R * bump);
                    // unten vom Feuer beleuchtet, oben dunkel
                    double lit = Math.pow(1 - h, 1.4) * fl;
                    int col = GojoFx.lerpColor(0x241C1C, 0xFFB070, (float) Math.min(1, lit * lit)) & 0xFFFFFF;
                    BlueFx.vert(b, m, p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_,
                            p.f_82481_ - cam.f_82481_, 0.5f, 0.5f, col, 1f);
                }
            }
            // Felsbrocken unter der Decke
            for (int s = 0; s < CEIL_ROCKS; s++) {
                int sd = d.seed + s * 31;
                double a = (s + 0.6 * DomainClient.hash(sd, 1430)) / 7 * Math.PI * 2;
                double rr = R * (0.25 + 0.5 * DomainClient.hash(sd, 1431)), e = Math.acos(Math.min(1, rr / R));
                if (e > top) continue;
                double hc = ceil(e, R, k), w = (6 + 4 * DomainClient.hash(sd, 1433)) * Math.min(1, (top - e) * 3);
                // Length capped at 40 percent of the height above 3 blocks, so low rocks do not
                // reach the floor.
                double L = Math.min(2.5 + 2.5 * DomainClient.hash(sd, 1432), (hc - 3) * 0.4);
                domRock(b, m, cam, d.c.m_82520_(Math.cos(a) * rr, hc - L * 0.2, Math.sin(a) * rr), w, L, w * (0.6 + 0.5 * DomainClient.hash(sd, 1434)), sd, fl);
            }
            BufferUploader.m_231202_(b.m_231175_());
            if (d.opened >= 0)   // drei Blitze um die Kamera beim Oeffnen
                for (int fo : DOM_FLASHES) {
                    // Three flashes around the camera at 0, 13 and 39 ticks after opening, each 7
                    // ticks long and fading with the square of the remaining time.
                    double age = (ticks - d.opened - fo + pt) / 7f;
                    if (age < 0 || age >= 1) continue;
                    float a = (float) ((1 - age) * (1 - age));
                    BlueFx.shell(f, cam, 3, CORE, a, 1, GojoFx.FINE);
                    BlueFx.shell(f, cam, 3, HOT, a, 1, GojoFx.FINE);
                }
        }
        RenderSystem.enableCull();
    }

    /**
     * Two mesh resolutions; domRock uses the finer one for rocks wider than 4.
     */
    static final GojoFx.Mesh ROCK_MESH = GojoFx.ico(2), ROCK_MESH_BIG = GojoFx.ico(3);

    /** Felsbrocken als verformte Icosphere, von unten beleuchtet. */
    static void domRock(com.mojang.blaze3d.vertex.BufferBuilder b, org.joml.Matrix4f m, Vec3 cam, Vec3 c, double rx, double ry, double rz, int sd, double fl) {
        // Rocks under 0.05 wide are skipped.
        if (rx < 0.05) return;
        GojoFx.Mesh mesh = rx > 4 ? ROCK_MESH_BIG : ROCK_MESH;
        List<Vec3> vs = mesh.v();
        for (int[] tri : mesh.t()) for (int i : tri) {
            Vec3 n = vs.get(i);
            // Noise of up to 30 percent, seeded by sd % 97, makes each rock uneven.
            double bump = 1 + 0.30 * GojoFx.noise(n, 0, sd % 97);
            // Brightness rises as n.y falls, so the underside catches the fire light; big rocks
            // use a steeper curve.
            double lit = Math.pow(0.5 - 0.5 * n.f_82480_, rx > 4 ? 2.6 : 2.2) * fl * 1.30;
            int col = GojoFx.lerpColor(0x241818, 0xFFA868, (float) Math.min(1, lit)) & 0xFFFFFF;
            BlueFx.vert(b, m, c.f_82479_ + n.f_82479_ * rx * bump - cam.f_82479_,
                    c.f_82480_ + n.f_82480_ * ry * bump - cam.f_82480_,
                    c.f_82481_ + n.f_82481_ * rz * bump - cam.f_82481_,
                    rx > 4 ? 0.5f : (float) (0.5 + 0.5 * n.f_82479_),
                    rx > 4 ? 0.5f : (float) (0.5 + 0.5 * n.f_82481_), col, 1f);
        }
    }

    /** Zylinderband um c mit Radius r und Hoehe h, Farbe/Alpha je Hoehenstufe
     *  (unten, Mitte, oben); mit tex laufen u um den Umfang und v mit der Hoehe. */
    static void fireBand(com.mojang.blaze3d.vertex.BufferBuilder b, org.joml.Matrix4f m, Vec3 cam,
            Vec3 c, double r, double h, double uOff, double vOff, int[] col, float[] al, boolean tex) {
        // Sixty-four segments around the circle.
        int NA = 64;
        // Kachelzahl so, dass eine Kachel etwa WALL_TILE Bloecke breit ist
        double tiles = Math.max(1, Math.round(Math.PI * 2 * r / WALL_TILE));
        // Three height rings at 0, 45 and 100 percent, with color and alpha per ring.
        double[] hs = { 0, 0.45, 1 };
        for (int ia = 0; ia < NA; ia++) for (int ir = 0; ir < 2; ir++) {
            int[][] q = { { ia, ir }, { ia + 1, ir }, { ia + 1, ir + 1 },
                          { ia, ir }, { ia + 1, ir + 1 }, { ia, ir + 1 } };
            for (int[] v : q) {
                double a = v[0] * Math.PI * 2 / NA, y = hs[v[1]] * h;
                float u = tex ? (float) (v[0] / (double) NA * tiles + uOff) : 0.5f;
                // v follows the height, one tile per WALL_TILE blocks, shifted by vOff for
                // scrolling.
                float w = tex ? (float) (-y / WALL_TILE + vOff) : 0.5f;
                BlueFx.vert(b, m, c.f_82479_ + Math.cos(a) * r - cam.f_82479_,
                        c.f_82480_ + y - cam.f_82480_,
                        c.f_82481_ + Math.sin(a) * r - cam.f_82481_, u, w, col[v[1]], al[v[1]]);
            }
        }
    }

    /** Bildfilter, solange die Kamera in einer Domain steht. */
    static void domFilter(Vec3 cam, float pt) {
        // Only the first domain whose dome contains the camera applies the filter, then the method
        // returns.
        for (Dom d : JDOMS.values())
            if (d.c != null && cam.m_82554_(d.c) <= d.r * DOM_SHELL) {
                DomainClient.runAnime(pt, 4f, (float) domBuild(d, pt), 0f, 0f);
                // Leaves blending on, culling off and depth writes off after the filter.
                RenderSystem.enableBlend();
                RenderSystem.disableCull();
                RenderSystem.depthMask(false);
                return;
            }
    }

    /**
     * Wall texture tile width in blocks and scroll per tick.
     */
    static final double WALL_TILE = 14, WALL_SCROLL = 0.035;   // Bloecke je Kachel, Scroll je Tick
    static final ResourceLocation WALL_TEX =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_wall.png");
    static final ResourceLocation BASALT_TEX =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_basalt.png");
    static final ResourceLocation ROCK_TEX =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/jogo_rock.png");

    /**
     * Three ranges: below 0.33 DIM to RED_ORANGE, up to 0.66 RED_ORANGE to ORANGE, above ORANGE to
     * HOT; 0.8 lies 41 percent from ORANGE to HOT.
     */
    static int heat(double h) {
        return h > 0.66 ? GojoFx.lerpColor(ORANGE, HOT, (h - 0.66) / 0.34) & 0xFFFFFF
                : h > 0.33 ? GojoFx.lerpColor(RED_ORANGE, ORANGE, (h - 0.33) / 0.33) & 0xFFFFFF
                : GojoFx.lerpColor(DIM, RED_ORANGE, h / 0.33) & 0xFFFFFF;
    }

    // Ausblenden nahe der Kamera; Rauch und entgegenkommende Flammen frueher
    static double near(Vec3 at, Vec3 v, Vec3 cam, boolean smoke) {
        // A flame moving toward the camera, or any smoke, fades from a larger distance.
        boolean incoming = smoke || v.m_82526_(cam.m_82546_(at)) > 0;
        // At distance 2, incoming: (2 - 1.5) / 2.5 = 0.2, squared 0.04; outgoing: 0.4, squared
        // 0.16. Full alpha from 4 or 3.5 blocks on.
        double k = Math.min(1, Math.max(0, (at.m_82554_(cam) - (incoming ? NEAR_IN : 1.0)) / NEAR));
        return k * k;
    }

    /** Ein Lick als drei gekreuzte, animierte Quads entlang der Bewegungsachse. */
    static void draw(BufferBuilder b, GojoFx.Frame f, Lick l, float pt, float mul) {
        // age with the partial tick; life as a share of the lifetime.
        double age = l.age + pt;
        double life = age / l.life;
        Vec3 at = l.old.m_82549_(l.p.m_82546_(l.old).m_82490_(pt));
        Vec3 cam = f.cam();
        // Smoke rises and falls along a sine bell scaled by SMOKE_ALPHA and density; flames stay
        // full until 65 percent of life and then fade linearly: 82.5 percent gives 0.5.
        float a = (float) Math.min(1,
                (l.smoke ? SMOKE_ALPHA * l.dens * Math.sin(Math.PI * Math.min(1, life))
                        : life < 0.65 ? 1 : Math.max(0, 1 - (life - 0.65) / 0.35)) * near(at, l.v, cam, l.smoke) * mul);
        // Invisible licks are skipped before any geometry is built.
        if (a <= 0.01f) return;
        // Smoke grows up to 1.6 times, flames up to 1.45 times over their life.
        double s = l.size * (l.smoke ? 1 + 0.6 * life : 1 + 0.45 * life);
        double speed = l.v.m_82553_();
        // The quad axis tilts toward the velocity, fully from 0.25 blocks per tick, with an upward
        // bias that is stronger for smoke.
        Vec3 axis = speed < 0.001 ? UP
                : UP.m_82490_(l.smoke ? 0.6 : 0.25).m_82549_(l.v.m_82490_(1 / speed * Math.min(1, speed * 4))).m_82541_();
        // A helper vector not parallel to the axis gives a stable perpendicular basis e1, e2.
        Vec3 e1 = axis.m_82537_(Math.abs(axis.f_82479_) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1)).m_82541_();
        Vec3 e2 = axis.m_82537_(e1);
        // Animationsbild aus dem 4x4-Raster
        int fr = (int) (age * FRAME_RATE + l.seed * 5) & 0xF;
        float u0 = (fr & 3) / 4f;
        float v0 = (fr >> 2) / 4f;
        // Flames stay white until 30 percent of life, then blend toward COOLED by the end.
        int col = l.smoke ? l.tint
                : GojoFx.lerpColor(0xFFFFFF, COOLED, BlueFx.smooth((float) ((life - 0.3) / 0.7))) & 0xFFFFFF;
        // Each quad reaches a quarter of its size below the centre and almost a full size above,
        // like a flame tip.
        Vec3 bot = at.m_82546_(axis.m_82490_(s * 0.25));
        Vec3 top = at.m_82549_(axis.m_82490_(s * 0.95));
        Vec3 view = cam.m_82546_(at).m_82541_();
        Matrix4f pose = f.ps().m_85850_().m_252922_();
        for (int k = 0; k < 3; k++) {
            // Three quads 60 degrees apart around the axis, rotated per lick by its seed.
            double ph = l.seed * 2.39 + k * Math.PI / 3;
            Vec3 w = e1.m_82490_(Math.cos(ph)).m_82549_(e2.m_82490_(Math.sin(ph))).m_82490_(s * 0.5);
            // Quads, die fast von der Kante gesehen werden, ausblenden
            float ka = a * BlueFx.smooth((float) Math.abs(axis.m_82537_(w).m_82541_().m_82526_(view)) / 0.3f);
            if (ka <= 0.01f) continue;
            Vec3 p0 = bot.m_82546_(w);
            Vec3 p1 = bot.m_82549_(w);
            Vec3 p2 = top.m_82549_(w);
            Vec3 p3 = top.m_82546_(w);
            BlueFx.vert(b, pose, p0.f_82479_ - cam.f_82479_, p0.f_82480_ - cam.f_82480_, p0.f_82481_ - cam.f_82481_,
                    u0, v0 + 0.25f, col, ka);
            BlueFx.vert(b, pose, p1.f_82479_ - cam.f_82479_, p1.f_82480_ - cam.f_82480_, p1.f_82481_ - cam.f_82481_,
                    u0 + 0.25f, v0 + 0.25f, col, ka);
            BlueFx.vert(b, pose, p2.f_82479_ - cam.f_82479_, p2.f_82480_ - cam.f_82480_, p2.f_82481_ - cam.f_82481_,
                    u0 + 0.25f, v0, col, ka);
            BlueFx.vert(b, pose, p3.f_82479_ - cam.f_82479_, p3.f_82480_ - cam.f_82480_, p3.f_82481_ - cam.f_82481_,
                    u0, v0, col, ka);
        }
    }

    // kleiner, wenn der Wirker zur Kamera schaut
    static double facing(Entity o, Vec3 m, Vec3 cam, float pt) {
        // Scales from 1 when the caster faces away to 0.25 when looking straight at the camera.
        return 1 - FACING_CUT * Math.max(0, o.m_20252_(pt).m_82526_(cam.m_82546_(m).m_82541_()));
    }

    /** Glutschein am Austrittspunkt, dazu der Zuende-Flash. */
    static void glow(GojoFx.Frame f, Entity o, double[] s, float pt) {
        // Drawn at the interpolated exit point for the current frame.
        Vec3 m = muzzle(o, pt);
        boolean ego = o == Minecraft.m_91087_().f_91074_ && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
        double flick = 1 + 0.1 * Math.sin((ticks + pt) * 1.7) + 0.06 * Math.sin((ticks + pt) * 3.1);
        // Charging glow grows with charge, firing glow is fixed; a small flicker and the facing or
        // first-person scale are applied.
        double size = (s[0] < FIRE_START ? CHARGE_R0 + CHARGE_GROW * Math.min(s[1], MAX_CNT6) : FIRE_GLOW) * flick
                * (ego ? EGO_SCALE : facing(o, m, f.cam(), pt));
        BlueFx.shell(BlueFx.alpha, f, m, size * 2.2, ORANGE, 0.3f, 1.8, GojoFx.FINE);
        BlueFx.shell(BlueFx.alpha, f, m, size * 1.1, HOT, 0.55f, 1.4, GojoFx.FINE);
        // The flash shell runs for six ticks after the flash tick, growing from 2 to 7 times the
        // size while fading.
        double pop = 1 - (ticks - s[3] + pt) / 6.0;
        if (pop > 0) BlueFx.shell(BlueFx.alpha, f, m, size * (2 + 5 * (1 - pop)), ORANGE, (float) (0.6 * pop), 1.2,
                GojoFx.FINE);
    }

    /** Funke als kurzer Strich entlang der Geschwindigkeit; direkt an der Kamera nicht. */
    static void spark(BufferBuilder b, GojoFx.Frame f, Ember e, float pt) {
        // Sparks within 3 blocks of the camera are skipped, comparing squared distance with 9.
        if (e.p.m_82557_(f.cam()) < 9) return;
        Vec3 at = e.old.m_82549_(e.p.m_82546_(e.old).m_82490_(pt));
        // The tail lies 1.5 ticks of velocity behind the spark, so faster sparks draw longer
        // streaks.
        Vec3 tail = at.m_82546_(e.v.m_82490_(1.5));
        double life = e.age / (double) EMBER_LIFE;
        // Hot sparks start at 0.95 heat and cool by 0.3, normal ones start at 0.8 and cool by 0.7
        // over their life.
        int c = heat(e.hot ? 0.95 - life * 0.3 : 0.8 - life * 0.7);
        BlueFx.tube(b, f, new Vec3[] {tail, at}, new double[] {0.002, e.size * (1 - 0.5 * life)}, new int[] {c, c},
                new float[] {(float) (0.4 * (1 - life)), (float) (1 - life * 0.7)}, 5, 0.6);
    }

    /**
     * Static-only class; this prevents instances.
     */
    private JogoClient() {}
}
