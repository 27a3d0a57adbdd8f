/*
 * Replaces the visuals and sounds of three tracked entity types with the addon's own effects, all
 * on the client. At the end of each client tick, tick() records new entities of blueT, redT and
 * purpleT in SEEN and classifies each one in start() two ticks later. It then reads crit particles
 * to detect blue charges, advances the BlueShot, RedShot, PurpleCast and PurpleShot records,
 * rebuilds suppression zones and strips matching particles from the engine queues. The sound and
 * hide handlers read the same static maps and zones to drop original sounds and cancel rendering,
 * and render() draws the records through GojoFx. All state is static: clear() empties it when the
 * client level changes or VFX_ENABLED is off, and every age is measured against the shared ticks
 * counter.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.CritParticle;
import net.minecraft.client.particle.FireworkParticles;
import net.minecraft.client.particle.HugeExplosionParticle;
import net.minecraft.client.particle.HugeExplosionSeedParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.PlayerCloudParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/** Client logic for Gojo's techniques: tracks JJC's blue, red and purple entities, hides them and their
 * particles and sounds near the shots, and plays replacement effects. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class GojoClient {
    /** Effect kinds of tracked JJC entities. */
    static final int BLUE = 0, RED = 1, ANIM = 2, PURPLE = 3, IGNORE = 4;

    /**
     * Blocks per tick that a launched red record advances along dir while its entity is still
     * within 1.5 blocks of jjcStart.
     */
    static final double JJC_RED_SPEED = 6.0;

    /** Speed factor of the purple charge animation. */
    static final float PURPLE_TIME = 1.75f;

    /** Maximum tracked lifetime of a shot in ticks. */
    static final int MAX_LIFE = 600;

    /** Blue entity or a local self laden shot. */
    static final class BlueShot {
        /**
         * id is passed to GojoFx.blueOrb. start is the ticks value at creation, from which the
         * 30-tick pending timeout, MAX_LIFE and the first-10-tick caster zone are counted.
         */
        final int id, start;
        /**
         * When set while jjc is null, tickBlue steers the shot along this caster's view ray.
         * start() also reuses such a record for a new blue entity within 40 blocks of the caster.
         */
        LivingEntity caster;
        /**
         * Once set, pos snaps to mid(jjc) every tick and the easing is skipped.
         */
        Entity jjc;
        /**
         * -1 while the shot is alive; otherwise the tick it ended, after which the record stays 26
         * more ticks so render() can draw the fade.
         */
        int gone = -1;
        /**
         * render() interpolates from prev to pos by the partial tick while the shot is alive, and
         * uses pos alone once it has ended.
         */
        Vec3 pos, prev;
        /**
         * Orb size factor set in start() from the entity's size attribute, from 1 up to 8.
         */
        double scale = 1;
        /**
         * Newest position first, trimmed to 18 entries each tick.
         */
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();

        /**
         * pos and prev start equal, so the first rendered frame does not interpolate across a
         * jump.
         */
        BlueShot(int id, int start, Vec3 at) {
            this.id = id;
            this.start = start;
            this.prev = this.pos = at;
        }
    }

    /** Tracked red entity. */
    static final class RedShot {
        /**
         * The tracked red entity; its removal drives both the pre-launch timeout and the
         * explosion.
         */
        final Entity jjc;
        /**
         * The tick the entity was first put in SEEN, not the classification tick, so charge ages
         * include the two-tick delay.
         */
        final int seen;
        LivingEntity caster;
        /**
         * launch stays -1 until flag_start is seen and boom stays -1 until the explosion; the pair
         * selects the charge, flight or after-boom phase in tickRed and render().
         */
        int launch = -1, boom = -1;
        /**
         * dir is the unit launch direction. jjcStart is the entity position at launch, used to
         * tell when the entity starts moving and as the centre of the large post-launch zone.
         */
        Vec3 pos, prev, dir, jjcStart;
        /**
         * Set once at launch from the charge duration, between 1 and 2.
         */
        double scale = 1;
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();

        /**
         * pos and prev start at the entity midpoint so rendering begins at the entity.
         */
        RedShot(Entity jjc, int seen) {
            this.jjc = jjc;
            this.seen = seen;
            this.pos = this.prev = mid(jjc);
        }
    }

    /** Purple charge animation entities near a caster. */
    static final class PurpleCast {
        /**
         * Gojo caster within 6 blocks of the first animation entity; tickPurple removes the cast
         * once this is null.
         */
        final LivingEntity caster;
        /**
         * Tick the first animation entity was seen; it drives the 4-tick join window, the hold
         * start and the 300-tick limit.
         */
        final int seen;
        /**
         * All animation entities grouped into this cast; the cast ends once every one of them
         * reports m_213877_.
         */
        final List<Entity> anims = new ArrayList<>();
        /**
         * Set once the purple_hold loop has been started, so it starts at most once per cast.
         */
        boolean held;

        PurpleCast(LivingEntity caster, int seen) {
            this.caster = caster;
            this.seen = seen;
        }
    }

    /**
     * A fired purple entity. fired and gone stay -1 until set, start is the midpoint at creation
     * and serves as the fire-distance origin and beam corridor origin, and radius is recomputed
     * each tick from the size attribute.
     */
    static final class PurpleShot {
        final Entity jjc;
        final int seen;
        int gone = -1, fired = -1;
        Vec3 pos, prev;
        final Vec3 start;
        double radius = 2.5;
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();

        PurpleShot(Entity jjc, int seen) {
            this.jjc = jjc;
            this.seen = seen;
            this.prev = this.pos = this.start = mid(jjc);
        }
    }

    /**
     * Blue charge state per caster. first is the tick the current run of detections began, last
     * the latest detecting tick and hits the number of detecting ticks in the run; held marks the
     * hold loop started and done marks the end in tickBlue, and sound keep conditions read both.
     */
    static final class Charge { int first, last, hits; boolean done, held; }

    /** Charge level after held ticks, one level per 21 ticks; top once max is reached. */
    static int level(int held, int max, int top) {
        // Integer division: with max 3 and top 5, held 50 gives level 2, and held 63 gives 3,
        // which reaches max and jumps to 5.
        int lvl = held / 21;
        return lvl >= max ? top : lvl;
    }

    /** Scale factor from 1 to 2 over the levels. */
    static double grow(int level, int top) {
        // With top 5, level 0 gives 1, level 2 gives 1.4 and level 5 gives 2.
        return 1 + (double) level / top;
    }

    /** Smooth scale from 1 to 2 over max levels of 21 ticks each. */
    static double growSmooth(float held, int max) {
        // For max 3 the ramp spans 63 ticks, so held 31.5 gives 1 + 0.5 = 1.5; purple passes max 4
        // for an 84-tick ramp.
        return 1 + Mth.m_14036_(held / (21f * max), 0, 1);
    }

    /** Sphere with squared radius in which JJC particles and sounds are suppressed. */
    record Zone(Vec3 c, double r2) {}

    /**
     * Tick each tracked-type entity was first noticed. An entry is dropped once its entity reports
     * m_213877_ and is more than two ticks old, and partner() compares these ticks.
     */
    static final Map<Entity, Integer> SEEN = new HashMap<>();
    /**
     * Kind per entity, set by start() and purged once the entity leaves SEEN; hide() and sound()
     * read it.
     */
    static final Map<Entity, Integer> KIND = new HashMap<>();
    /**
     * Blue charges per caster. particles() creates them, tickBlue ends them, and start() drops a
     * caster's entry when that caster begins red or purple.
     */
    static final Map<LivingEntity, Charge> CHARGES = new HashMap<>();
    /** Tick at which a blue charge was released, per caster. */
    static final Map<LivingEntity, Integer> RELEASED = new HashMap<>();
    /**
     * Blue shots, including ended ones during their 26-tick fade.
     */
    static final List<BlueShot> BLUES = new ArrayList<>();
    /**
     * Red records from classification until 5 ticks after the explosion, or until the entity goes
     * before launch.
     */
    static final List<RedShot> REDS = new ArrayList<>();
    /**
     * Purple charge groups, removed when a purple entity appears within 12 blocks of the caster or
     * when tickPurple's end conditions hold.
     */
    static final List<PurpleCast> CASTS = new ArrayList<>();
    /**
     * Fired purple records, kept 9 ticks after they end.
     */
    static final List<PurpleShot> PURPLES = new ArrayList<>();
    /**
     * Suppression spheres rebuilt every tick by zones(); inZone tests strictly inside r2.
     */
    static final List<Zone> ZONES = new ArrayList<>();
    /** Zones along the purple beam corridor. */
    static final List<Zone> PATHS = new ArrayList<>();

    /**
     * Per entity class, the public static DATA_flag_start accessor found by reflection. A failed
     * lookup yields null, which computeIfAbsent does not store, so that lookup is tried again on
     * each call.
     */
    private static final Map<Class<?>, EntityDataAccessor<Boolean>> FLAG = new HashMap<>();
    /**
     * Ids compared with the string form of a played sound's location; sound() lets every other
     * sound through untouched.
     */
    private static final Set<String> JJC_SOUNDS = Set.of(
            "minecraft:block.end_gateway.spawn",
            "jujutsucraft:slow_motion_end",
            "jujutsucraft:electric_shock",
            "minecraft:entity.generic.explode");
    /**
     * Shared clock for all record ages. tick() advances it once per active tick, and clear() does
     * not reset it.
     */
    static int ticks;
    /**
     * Level seen on the last tick; a different level triggers clear().
     */
    private static ClientLevel lastLevel;
    /**
     * Resolved once through jjcType. While blueT is null, tick() and sound() do nothing.
     */
    private static EntityType<?> blueT, redT, purpleT;
    /**
     * May be null, in which case size() returns 1 for every entity.
     */
    private static Attribute sizeAttr;
    /**
     * Set after the first resolution attempt, so the types are not looked up again even if they
     * came back null.
     */
    private static boolean looked;
    private static Map<ParticleRenderType, Queue<Particle>> particles;
    /**
     * Player variables capability and its two technique fields, read reflectively on the first
     * technique() call; varsLooked prevents a retry.
     */
    private static Capability<?> varsCap;
    private static Field tech1, tech2;
    private static boolean varsLooked;

    private GojoClient() {}

    /**
     * IGNORE is always off. ANIM and PURPLE both fall to the PURPLE_VFX switch, because any kind
     * other than BLUE or RED takes the last branch, and every answer also needs VFX_ENABLED.
     */
    static boolean on(int kind) {
        if (kind == IGNORE) return false;
        var v = kind == BLUE ? VfxJjkuAddon.BLUE_VFX : kind == RED ? VfxJjkuAddon.RED_VFX : VfxJjkuAddon.PURPLE_VFX;
        return VfxJjkuAddon.VFX_ENABLED.get() && v.get();
    }

    /**
     * Offsets m_20182_ upward by half of m_20206_; for a value of 2.0 the point is 1.0 above, and
     * all effects and zones centre on it.
     */
    static Vec3 mid(Entity e) {
        return e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0);
    }

    /**
     * Reads sizeAttr only when it is registered and the entity is living and carries it (the
     * m_22171_ check); anything else counts as size 1.
     */
    static double size(Entity e) {
        return sizeAttr != null && e instanceof LivingEntity le && le.m_21204_().m_22171_(sizeAttr)
                ? le.m_21133_(sizeAttr) : 1;
    }

    /**
     * Returns false when the class has no readable DATA_flag_start field, so such entities never
     * launch in tickRed.
     */
    static boolean flagStart(Entity e) {
        var accessor = FLAG.computeIfAbsent(e.getClass(), type -> {
            try { return (EntityDataAccessor<Boolean>) type.getField("DATA_flag_start").get(null); }
            catch (ReflectiveOperationException x) { return null; }
        });
        return accessor != null && e.m_20088_().m_135370_(accessor);
    }

    /**
     * Point 3 units along m_20154_ from a base 0.75 of m_20206_ above m_20182_; with a look along
     * x and a height of 1.8, that is 3 ahead and 1.35 up.
     */
    static Vec3 chargePoint(LivingEntity p) {
        Vec3 look = p.m_20154_();
        return p.m_20182_().m_82520_(look.f_82479_ * 3, p.m_20206_() * 0.75 + look.f_82480_ * 3, look.f_82481_ * 3);
    }

    /** Nearest living caster in activation range. */
    static LivingEntity nearest(Entity e, double max) {
        // Compares m_20280_ against the running best, starting at max squared; on a tie the
        // earlier caster wins, and casters reporting m_213877_ are skipped.
        LivingEntity best = null;
        double bd = max * max;
        for (LivingEntity p : casters(e.m_9236_()))
            if (p.m_20280_(e) < bd && !p.m_213877_()) {
                bd = p.m_20280_(e);
                best = p;
            }
        return best;
    }

    /** Players are checked through both technique variables. Non-players use the class based mob technique. */
    static boolean technique(Entity e, double id) {
        // Non-players compare the class-name technique from mobTechnique with id.
        if (!(e instanceof Player)) return mobTechnique(e) == id;
        // The reflective lookup runs only on the first player query, whatever its outcome.
        if (!varsLooked) {
            varsLooked = true;
            try {
                ClassLoader cl = GojoClient.class.getClassLoader();
                varsCap = (Capability<?>) Class.forName(
                        "net.mcreator.jujutsucraft.network.JujutsucraftModVariables", false, cl)
                        .getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                Class<?> vars = Class.forName(
                        "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables", false, cl);
                tech1 = vars.getField("PlayerCurseTechnique");
                tech2 = vars.getField("PlayerCurseTechnique2");
            } catch (ReflectiveOperationException | ClassCastException x) {
                // Any failure leaves varsCap null, and from then on every player passes every
                // technique check.
                varsCap = null;
            }
        }
        // Without the capability the check passes, so players are treated as casters rather than
        // filtered out.
        if (varsCap == null) return true;
        Object vars = e.getCapability(varsCap).resolve().orElse(null);
        try {
            // A player without the capability attached fails; otherwise either technique slot may
            // match.
            return vars != null && (tech1.getDouble(vars) == id || tech2.getDouble(vars) == id);
        } catch (IllegalAccessException x) {
            // An access failure also passes the check.
            return true;
        }
    }

    /** First technique id of a player, or the mob technique. */
    static int techniqueId(Entity e) {
        if (!(e instanceof Player)) return mobTechnique(e);
        // Called only to trigger the one-time reflective lookup; its result is ignored.
        technique(e, 0);
        if (varsCap == null) return 0;
        Object vars = e.getCapability(varsCap).resolve().orElse(null);
        try {
            // The double is truncated to int, so 2.0 gives 2.
            return vars == null ? 0 : (int) tech1.getDouble(vars);
        } catch (IllegalAccessException x) {
            return 0;
        }
    }

    /** Mob technique by entity class, 0 means not a caster. */
    static int mobTechnique(Entity e) {
        // Matches on the simple class name, in order: a name containing Gojo gives 2, a name
        // starting with Sukuna but containing neither Dismantle nor Slash gives 1, and a name
        // containing KurusuHana or equal to AngellEntity gives 28. Because of that order, a name
        // containing both Gojo and Sukuna gives 2.
        String n = e.getClass().getSimpleName();
        return n.contains("Gojo") ? 2 :
                n.startsWith("Sukuna") && !n.contains("Dismantle") && !n.contains("Slash") ? 1 :
                        n.contains("KurusuHana") || n.equals("AngellEntity") ? 28 : 0;
    }

    /** Players and mobs currently spawned on the client that can cast a technique. */
    static List<LivingEntity> casters(Level level) {
        // Copies m_6907_ into a new list before mobs are added, so the level's own list is left
        // unchanged.
        List<LivingEntity> out = new ArrayList<>(level.m_6907_());
        // Mobs are added only on a ClientLevel and only when mobTechnique is above 0; players were
        // already added.
        if (level instanceof ClientLevel cl)
            for (Entity e : cl.m_104735_())
                if (e instanceof LivingEntity le && !(e instanceof Player) && !e.m_213877_() && mobTechnique(e) > 0)
                    out.add(le);
        return out;
    }

    static boolean gojo(Entity e) {
        // Technique id 2 is the Gojo check used by every caster lookup here.
        return technique(e, 2);
    }

    static boolean gojoNear(Vec3 at, double max) {
        // Squared comparison: max 10 matches casters closer than 10 blocks.
        for (LivingEntity p : casters(Minecraft.m_91087_().f_91073_))
            if (p.m_20182_().m_82557_(at) < max * max && gojo(p)) return true;
        return false;
    }

    /** Nearest Gojo caster. */
    static LivingEntity nearestGojo(Entity e, double max) {
        // Picks the nearest caster first and only then checks it is Gojo, so a closer non-Gojo
        // caster hides a Gojo caster behind it.
        LivingEntity p = nearest(e, max);
        return p != null && gojo(p) ? p : null;
    }

    /** Caster recently released blue or is charging red or purple. */
    private static boolean busy(LivingEntity p) {
        // particles() skips busy casters, so crits seen within 15 ticks of a blue release, while
        // the caster's red is unlaunched, or while any purple cast of theirs exists start no blue
        // charge.
        Integer releasedAt = RELEASED.get(p);
        if (releasedAt != null && ticks - releasedAt < 15) return true;
        for (RedShot r : REDS)
            if (r.caster == p && r.launch < 0) return true;
        for (PurpleCast c : CASTS)
            if (c.caster == p) return true;
        return false;
    }

    /**
     * Drives all tracking once per client tick, in a fixed order of discovery, classification,
     * charge detection, record updates, zone rebuild and particle removal.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so each tick is processed once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A level change, including to no level, or the global switch being off wipes all
        // tracking, so no record outlives its level.
        if (mc.f_91073_ != lastLevel || !VfxJjkuAddon.VFX_ENABLED.get()) clear(mc.f_91073_);
        if (mc.f_91073_ == null || mc.m_91104_() || !VfxJjkuAddon.VFX_ENABLED.get()) return;
        // Types and the size attribute are resolved on the first active tick; if blueT is still
        // null afterwards, nothing further runs for the session.
        if (!looked) {
            blueT = VfxJjkuAddon.jjcType("blue");
            redT = VfxJjkuAddon.jjcType("red");
            purpleT = VfxJjkuAddon.jjcType("purple");
            sizeAttr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft", "size"));
            looked = true;
        }
        if (blueT == null) return;
        ticks++;

        for (Entity e : mc.f_91073_.m_104735_())
            if ((e.m_6095_() == blueT || e.m_6095_() == redT || e.m_6095_() == purpleT) && !SEEN.containsKey(e))
                SEEN.put(e, ticks);
        // Each entity is classified once, two ticks after it was seen; one seen at tick 10 starts
        // at tick 12 if it has not reported m_213877_ by then.
        for (var en : new ArrayList<>(SEEN.entrySet()))
            // Start tracking two ticks after the entity was first seen.
            if (!KIND.containsKey(en.getKey()) && ticks - en.getValue() >= 2 && !en.getKey().m_213877_())
                start(mc, en.getKey(), en.getValue());
        // An entity that reports m_213877_ is dropped from SEEN once it is more than 2 ticks old;
        // the KIND purge follows, so both maps shrink together.
        SEEN.entrySet().removeIf(en -> en.getKey().m_213877_() && ticks - en.getValue() > 2);
        KIND.keySet().removeIf(e -> !SEEN.containsKey(e));

        // particles() runs before tickBlue so this tick's detections refresh each charge's last
        // before the timeout check; zones() runs after the records move so particle removal uses
        // current zones.
        particles(mc);
        tickBlue(mc);
        tickRed(mc);
        tickPurple(mc);
        zones();
        removeJjcParticles(mc);
    }

    /**
     * BLUE_CASTS, FLAG, the cached type and reflection lookups and ticks are kept across a clear.
     */
    private static void clear(ClientLevel level) {
        SEEN.clear();
        KIND.clear();
        CHARGES.clear();
        RELEASED.clear();
        BLUES.clear();
        REDS.clear();
        CASTS.clear();
        PURPLES.clear();
        ZONES.clear();
        lastLevel = level;
    }

    /** Classifies a newly seen JJC entity by type, size and partners, then starts its effects. */
    private static void start(Minecraft mc, Entity e, int seen) {
        // Size is read once here; the blue scale and the ANIM tests use this value.
        double sz = size(e);
        int k;
        // A purple-type entity is always PURPLE. A blue entity is ANIM when its size is strictly
        // between 1.5 and 4 or a red entity was seen within 3 ticks and 7 blocks; a red entity is
        // ANIM when its size is over 1.5 or it has a blue partner.
        if (e.m_6095_() == purpleT) k = PURPLE;
        else if (e.m_6095_() == blueT) k = (sz > 1.5 && sz < 4) || partner(e, redT, seen) ? ANIM : BLUE;
        else k = sz > 1.5 || partner(e, blueT, seen) ? ANIM : RED;
        // ANIM needs a Gojo caster within 6 blocks; otherwise the entity falls back to its plain
        // kind, so a lone size-2 blue becomes BLUE.
        if (k == ANIM && nearestGojo(e, 6) == null)
            k = e.m_6095_() == blueT ? BLUE : RED;
        // Stored before the switch check, so hide() and sound() still see the kind while that
        // effect is off.
        KIND.put(e, k);
        if (!on(k)) return;

        if (k == BLUE) {
            // Reuse a pending shot of a nearby caster.
            BlueShot shot = null;
            // A pending record qualifies only without an entity, not ended, and with a caster
            // within 40 by m_20270_; the first match is taken.
            for (BlueShot b : BLUES)
                if (b.jjc == null && b.gone < 0 && b.caster != null && b.caster.m_20270_(e) < 40) {
                    shot = b;
                    break;
                }
            if (shot == null) {
                shot = new BlueShot(e.m_19879_(), ticks, mid(e));
                BLUES.add(shot);
                BlueShot b = shot;
                // The flight sound follows b.pos and fades once blue is switched off or the shot
                // ends.
                flight("blue_fly", "blue_fly_mid", () -> b.pos, () -> on(BLUE) && b.gone < 0, 0.6);
            }
            shot.jjc = e;
            // Up to size 5 the scale is 1, and from 5 to 7.5 it rises linearly to 2 (6.25 gives
            // 1.5). Above 7.5 it is size / 5 but at least 2, capped at 8, so size 20 gives 4 and
            // size 50 gives 8.
            shot.scale = Math.min(8, sz <= 7.5 ? 1 + Math.max(0, sz - 5) / 2.5 : Math.max(2, sz / 5));
        } else if (k == RED) {
            RedShot r = new RedShot(e, seen);
            // Only a Gojo caster within 4 blocks owns the red; without one there are no charge
            // sounds and no charge rendering.
            r.caster = nearestGojo(e, 4);
            REDS.add(r);
            if (r.caster != null) {
                // Drops the caster's blue charge record, so render() and zones() stop handling it.
                CHARGES.remove(r.caster);
                LivingEntity p = r.caster;
                var charging = (BooleanSupplier) () -> on(RED) && r.launch < 0 && !r.jjc.m_213877_();
                // red_charge continues past launch only if launch came at least 15 ticks after
                // first sight, while the voice keeps going through and after launch while red is
                // on; launching at tick seen+10 ends red_charge at the launch.
                sound("red_charge", p::m_146892_, () -> charging.getAsBoolean() || on(RED) && r.launch >= 0 && r.launch - r.seen >= 15, false);
                sound("gojo_voice_red", p::m_146892_, () -> charging.getAsBoolean() || on(RED) && r.launch >= 0, false);
            }
        } else if (k == ANIM) {
            PurpleCast cast = null;
            // Joins a cast started within the last 4 ticks whose caster is within 8 blocks, so the
            // several animation entities of one cast share a single set of sounds.
            for (PurpleCast c : CASTS)
                if (ticks - c.seen <= 4 && c.caster != null && c.caster.m_20270_(e) < 8) {
                    cast = c;
                    break;
                }
            if (cast == null) {
                cast = new PurpleCast(nearestGojo(e, 6), seen);
                CASTS.add(cast);
                if (cast.caster != null) {
                    CHARGES.remove(cast.caster);
                    PurpleCast c = cast;
                    LivingEntity p = cast.caster;
                    // purple_charge lasts while the cast is in CASTS, and the voice plays until
                    // purple is switched off.
                    sound("purple_charge", p::m_146892_, () -> on(PURPLE) && CASTS.contains(c), false);
                    sound("gojo_voice_purple", p::m_146892_, () -> on(PURPLE), false);
                }
            }
            cast.anims.add(e);
        } else {
            // Purple fired: the nearby charge ends.
            CASTS.removeIf(c -> c.caster != null && c.caster.m_20270_(e) < 12);
            PURPLES.add(new PurpleShot(e, seen));
            if (mc.f_91074_ != null) {
                // The shake falls linearly with m_20270_ to the player and is 0 from 40 on; at 20
                // it gives add 0.55, kick 3.5 and an FOV punch of 4.
                float near = Math.max(0, 1 - mc.f_91074_.m_20270_(e) / 40);
                ClientShake.add(1.1f * near);
                ClientShake.kick(7f * near);
                ClientShake.punchFov(8 * near);
            }
        }
    }

    /**
     * Another SEEN entity of the given type counts when it was first seen within 3 ticks of seen
     * and lies within 7 by m_20270_.
     */
    private static boolean partner(Entity e, EntityType<?> other, int seen) {
        for (var en : SEEN.entrySet())
            if (en.getKey().m_6095_() == other && Math.abs(en.getValue() - seen) <= 3 && en.getKey().m_20270_(e) < 7)
                return true;
        return false;
    }

    /** Tick of the latest blue cast per caster entity id. */
    static final Map<Integer, Integer> BLUE_CASTS = new HashMap<>();

    static void blueCast(int id) {
        BLUE_CASTS.put(id, ticks);
    }

    /** Ticks after which a blue charge counts as released. */
    static final int BLUE_FULL = 65;

    /**
     * Detects blue charges by finding crit particles near casters who recently called blueCast,
     * then drives each Charge's run count and sounds.
     */
    private static void particles(Minecraft mc) {
        // With blue off, every charge is discarded and no detection runs.
        if (!on(BLUE)) {
            CHARGES.clear();
            return;
        }
        BLUE_CASTS.values().removeIf(t -> ticks - t > 3);
        Set<LivingEntity> hit = new HashSet<>();
        List<LivingEntity> cs = casters(mc.f_91073_);
        // A crit within squared distance 20 (about 4.47 blocks) of an eligible caster's charge
        // point adds that caster to hit; a caster counts once per tick however many crits match.
        for (Queue<Particle> q : particleMap(mc).values())
            for (Particle p : q) {
                // Crit particles near a recent caster's charge point mark a blue charge.
                if (!(p instanceof CritParticle)) continue;
                Vec3 c = p.m_107277_().m_82399_();
                for (LivingEntity pl : cs)
                    if (BLUE_CASTS.containsKey(pl.m_19879_()) && !busy(pl) && chargePoint(pl).m_82557_(c) < 20 && gojo(pl))
                        hit.add(pl);
            }
        for (LivingEntity p : hit) {
            Charge c = CHARGES.computeIfAbsent(p, k -> new Charge());
            // More than 3 ticks since the last detection starts a new run: at tick 100 with last
            // 95, first becomes 100 and hits restarts at 1.
            if (c.hits == 0 || ticks - c.last > 3) {
                c.first = ticks;
                c.hits = 0;
            }
            c.last = ticks;
            c.hits++;
            // The sounds start on exactly the fourth detecting tick of a run, so each run starts
            // them once.
            if (c.hits == 4) {
                // A single crit must not produce a laden sound, only the sustained charge does.
                if (!System.getProperty("vfxjjkuaddon.selftest.mode", "").isEmpty())
                    System.out.println("SELFTEST blue laden startet");
                // blue_charge keeps playing until done, or past done once the hold loop has
                // started.
                sound("blue_charge", p::m_146892_, () -> on(BLUE) && (!c.done || c.held), false);
                // voice plays out once
                sound("gojo_voice_blue", p::m_146892_, () -> on(BLUE), false);
            }
            // The hold loop starts once a run with 4 or more hits is at least 20 ticks old, and
            // held keeps it from starting twice.
            if (c.hits >= 4 && !c.held && ticks - c.first >= 20) {
                c.held = true;
                sound("blue_hold", p::m_146892_, () -> on(BLUE) && !c.done, true);
            }
        }
    }

    /**
     * Ends charges, then moves every blue shot, spawns its ground dust and finishes it with the
     * implode effect.
     */
    private static void tickBlue(Minecraft mc) {
        for (var it = CHARGES.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            Charge c = en.getValue();
            LivingEntity p = en.getKey();
            // A charge ends after more than 3 ticks without detection, when the caster reports
            // m_213877_, or 65 ticks after first. Only charges that reached 4 hits record a
            // release, which opens busy()'s 15-tick window.
            if (ticks - c.last > 3 || p.m_213877_() || ticks - c.first >= BLUE_FULL) {
                c.done = true;
                it.remove();
                if (c.hits >= 4 && !p.m_213877_()) RELEASED.put(p, ticks);
            }
        }
        for (var it = BLUES.iterator(); it.hasNext(); ) {
            BlueShot b = it.next();
            // prev is saved before any change so render() can interpolate this tick's movement.
            b.prev = b.pos;
            if (b.gone >= 0) {
                // Ended shots stay 26 ticks for the fade and are not moved.
                if (ticks - b.gone > 26) it.remove();
                continue;
            }
            Vec3 target = b.pos;
            if (b.jjc != null) {
                target = mid(b.jjc);
            } else if (b.caster != null && !b.caster.m_213877_()) {
                // Without an entity the shot reaches 1.2 blocks from the eye, then 1.6 more per tick
                // up to 24 blocks, stopping in front of blocks.
                double reach = Math.min(24, 1.2 + (ticks - b.start) * 1.6);
                Vec3 eye = b.caster.m_146892_();
                Vec3 look = b.caster.m_20154_();
                var hit = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(reach)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, b.caster));
                // On a block hit the target is pulled 1.2 back from the hit point along the look,
                // so the orb stays in front of the surface.
                target = hit.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(reach))
                        : hit.m_82450_().m_82546_(look.m_82490_(1.2));
            }
            // Covers 45 percent of the remaining gap per tick; a 10-block gap gives 4.5, which the
            // next line clamps to 2.
            Vec3 move = target.m_82546_(b.pos).m_82490_(0.45);
            // Ease towards the target, at most 2 blocks per tick.
            if (move.m_82553_() > 2) move = move.m_82541_().m_82490_(2);
            // With an entity the position snaps to it and the eased step is discarded.
            b.pos = b.jjc != null ? target : b.pos.m_82549_(move);
            b.trail.addFirst(b.pos);
            while (b.trail.size() > 18) b.trail.removeLast();

            // Dust spawns only while the tracked entity has not reported m_213877_.
            if (b.jjc != null && !b.jjc.m_213877_()) blueWorld(mc, b);
            // A shot without an entity ends silently 30 ticks after start. One with an entity ends
            // with the implode sound and shake once the entity reports m_213877_ or MAX_LIFE
            // passes.
            if (b.jjc == null && ticks - b.start > 30) b.gone = ticks;
            else if (b.jjc != null && (b.jjc.m_213877_() || ticks - b.start > MAX_LIFE)) {
                b.gone = ticks;
                hit("blue_implode", "blue_mid", "blue_far", b.pos, 0.6);
                if (mc.f_91074_ != null) {
                    // The shake is 0 from 24 blocks on and 0.5 strength at 12.
                    float near = (float) Math.max(0, 1 - mc.f_91074_.m_20182_().m_82554_(b.pos) / 24);
                    ClientShake.add(0.7f * near);
                    ClientShake.kick(4f * near);
                    ClientShake.punchFov(-5 * near);
                }
            }
        }
    }

    /**
     * Moves each red record through its charge, flight and after-boom phases.
     */
    private static void tickRed(Minecraft mc) {
        for (var it = REDS.iterator(); it.hasNext(); ) {
            RedShot r = it.next();
            r.prev = r.pos;
            if (r.launch < 0) {
                // Before launch, a removed entity or MAX_LIFE drops the record with no explosion.
                if (r.jjc.m_213877_() || ticks - r.seen > MAX_LIFE) {
                    it.remove();
                    continue;
                }
                r.pos = mid(r.jjc);
                // The hold loop starts on exactly the fifteenth tick after first sight, and only
                // when a caster owns the record.
                if (r.caster != null && ticks - r.seen == 15) {
                    LivingEntity p = r.caster;
                    sound("red_hold", p::m_146892_, () -> on(RED) && r.launch < 0 && !r.jjc.m_213877_(), true);
                }
                // Until flag_start is set, the record just follows the entity.
                if (!flagStart(r.jjc)) continue;
                // flag_start marks the launch.
                r.launch = ticks;
                r.jjcStart = r.jjc.m_20182_();
                // A 30-tick charge gives level 1 and scale 1.2; 63 ticks or more reaches level 3,
                // which maps to top 5 and scale 2.
                r.scale = grow(level(ticks - r.seen, 3, 5), 5);
                r.pos = r.prev = mid(r.jjc);
                // The caster's m_20154_ is preferred, and the entity's own is used when there is
                // no caster.
                r.dir = (r.caster != null ? r.caster.m_20154_() : r.jjc.m_20154_()).m_82541_();
                hit("red_shoot", "red_mid", "red_far", r.pos, 0.6);
            } else if (r.boom >= 0) {
                // After the boom the record stays 5 ticks for the explosion render.
                if (ticks - r.boom > 5) it.remove();
            } else {
                // Extrapolate along the launch direction until the entity itself has moved.
                Vec3 next = r.pos.m_82549_(r.dir.m_82490_(JJC_RED_SPEED));
                boolean hit = false;
                if (!r.jjc.m_213877_() && r.jjc.m_20182_().m_82554_(r.jjcStart) > 1.5)
                    next = mid(r.jjc);
                r.pos = next;
                r.trail.addFirst(r.pos);
                while (r.trail.size() > 14) r.trail.removeLast();
                // Explodes when the entity reports m_213877_ or 40 ticks after launch.
                if (hit || r.jjc.m_213877_() || ticks - r.launch >= 40) {
                    r.boom = ticks;
                    hit("red_boom", "red_mid", "red_far", r.pos, 0.6);
                    if (mc.f_91074_ != null) {
                        // The shake is 0 from 30 blocks on.
                        float near = (float) Math.max(0, 1 - mc.f_91074_.m_20182_().m_82554_(r.pos) / 30);
                        ClientShake.add(0.9f * near);
                        ClientShake.kick(6f * near);
                        ClientShake.punchFov(6f * near);
                    }
                }
            }
        }
    }

    /**
     * Ends or advances purple casts, then tracks fired purple shots, firing their sounds once and
     * rumbling each tick.
     */
    private static void tickPurple(Minecraft mc) {
        for (var it = CASTS.iterator(); it.hasNext(); ) {
            PurpleCast c = it.next();
            // A cast ends without a caster, when all its animation entities report m_213877_, or
            // after 300 ticks.
            if (c.caster == null || c.caster.m_213877_() || c.anims.stream().allMatch(Entity::m_213877_) || ticks - c.seen > 300)
                it.remove();
            else if (!c.held && (ticks - c.seen) * PURPLE_TIME >= 40) {
                c.held = true;
                LivingEntity p = c.caster;
                sound("purple_hold", p::m_146892_, () -> on(PURPLE) && CASTS.contains(c), true);
            }
        }
        for (var it = PURPLES.iterator(); it.hasNext(); ) {
            PurpleShot s = it.next();
            s.prev = s.pos;
            if (s.gone >= 0) {
                // Ended shots stay 9 ticks for the fade.
                if (ticks - s.gone > 9) it.remove();
                continue;
            }
            // The record is marked ended but kept, so render() can draw the fade from gone.
            if (s.jjc.m_213877_() || ticks - s.seen > MAX_LIFE) {
                s.gone = ticks;
                continue;
            }
            s.pos = mid(s.jjc);
            // Radius from the entity's size attribute: 2.5 * max(1 + clamp((size - 8.8) / 19.2), size / 14).
            double sz = size(s.jjc);
            // Size 8.8 or less, with size / 14 under 1, gives 2.5; size 14 gives about 3.18; size
            // 28 gives 5; size 42 gives 7.5.
            s.radius = 2.5 * Math.max(1 + Math.max(0, Math.min(1, (sz - 8.8) / 19.2)), sz / 14);
            s.trail.addFirst(s.pos);
            while (s.trail.size() > 16) s.trail.removeLast();
            // Fire once the shot moved 1.5 blocks or after 10 ticks.
            if (s.fired < 0 && (s.pos.m_82554_(s.start) > 1.5 || ticks - s.seen >= 10)) {
                s.fired = ticks;
                hit("purple_fire", "purple_mid", "purple_far", s.pos, 1.0);
                // The flight sound starts at fire time and fades once purple is off or the shot
                // ends.
                flight("purple_fly", "purple_fly_mid", () -> s.pos, () -> on(PURPLE) && s.gone < 0, 1.0);
            }
            // The rumble is applied every tick the shot is alive, and is 0 from 30 blocks on.
            if (mc.f_91074_ != null) ClientShake.rumble(0.35f * (float) Math.max(0, 1 - mc.f_91074_.m_20182_().m_82554_(s.pos) / 30));
        }
    }

    /** Rebuilds the zones around charges and shots in which JJC effects are suppressed. */
    private static void zones() {
        ZONES.clear();
        PATHS.clear();
        if (on(BLUE)) {
            for (var en : CHARGES.entrySet())
                if (en.getValue().hits >= 2) {
                    ZONES.add(new Zone(chargePoint(en.getKey()), 25));
                    ZONES.add(new Zone(en.getKey().m_20182_(), 16));
                }
            for (BlueShot b : BLUES) {
                // The caster zone lasts only the shot's first 10 ticks; the live entity gets
                // radius 8.
                if (b.caster != null && ticks - b.start < 10) ZONES.add(new Zone(b.caster.m_20182_(), 16));
                if (b.jjc != null && b.gone < 0) ZONES.add(new Zone(mid(b.jjc), 64));
            }
        }
        if (on(RED))
            for (RedShot r : REDS) {
                if (r.caster != null) ZONES.add(new Zone(r.caster.m_20182_(), 16));
                // Before launch the zone is radius 5 around the entity. From launch on it is
                // radius 22 around jjcStart, through the boom phase as well.
                ZONES.add(new Zone(r.launch < 0 ? mid(r.jjc) : r.jjcStart, r.launch < 0 ? 25 : 484));
            }
        if (on(PURPLE))
            for (PurpleCast c : CASTS) ZONES.add(new Zone(c.caster.m_20182_(), 49));
        if (on(PURPLE))
            for (PurpleShot s : PURPLES) {
                // Radius 12 around the shot and 8 around its start point.
                ZONES.add(new Zone(s.pos, 144));
                ZONES.add(new Zone(s.start, 64));
                // Beam corridor from the start towards the shot's target, or along the nearest caster's look.
                Vec3 head = s.jjc.m_213877_() ? s.pos : FugaClient.target(s.jjc)
                        .m_82520_(0, s.jjc.m_20206_() / 2f, 0);
                double len = s.start.m_82554_(head);
                // A head less than 1 block from the start has no usable direction, so the look of
                // the nearest caster within 8 is used; with no caster, no corridor is added.
                Vec3 dir = len > 1 ? head.m_82546_(s.start).m_82490_(1 / len) : lookOfNearestCaster(s.start);
                // Spheres of radius 12 every 8 blocks from u = 0 while u < len + 40; a 20-block
                // beam gets spheres at 0, 8, up to 56, eight in all.
                if (dir != null)
                    // Extends 40 blocks past the head.
                    for (double u = 0; u < len + 40; u += 8)
                        PATHS.add(new Zone(s.start.m_82549_(dir.m_82490_(u)), 144));
            }
        // Every 3 ticks, let JjcHide suppress the listed JJC effects in the zones.
        if (ticks % 3 == 0)
            for (Zone z : ZONES) JjcHide.mark(z.c, Math.sqrt(z.r2), 15, JJC_TAIL);
        // The beam corridor is marked as well.
        if (ticks % 3 == 0)
            for (Zone z : PATHS) JjcHide.mark(z.c, Math.sqrt(z.r2), 15, JJC_TAIL);
    }

    /** Effect names passed to JjcHide. */
    static final Set<String> JJC_TAIL = Set.of("OverlayParticle", "HugeExplosion*",
            "PlayerCloudParticle", "ParticleThunderPurpleParticle", "SOUND");

    /**
     * These match the k values passed literally to hit() and flight() for blue, red and purple.
     */
    static final double BLUE_K = 0.6, RED_K = 0.6, PURPLE_K = 1.0;

    /** Spawns falling dust from ground blocks around the blue orb that drifts towards it. */
    private static void blueWorld(Minecraft mc, BlueShot b) {
        if (mc.f_91074_ == null) return;
        RandomSource rand = mc.f_91073_.f_46441_;
        for (int i = 0; i < 7; i++) {
            // Random point on a ring around the orb.
            double angle = rand.m_188500_() * Math.PI * 2;
            // The ring distance runs from 3 to 3 + 11 * scale, so at scale 2 it reaches 25 blocks.
            double dist = 3 + rand.m_188500_() * 11 * b.scale;
            // Ground height from the heightmap.
            int x = Mth.m_14107_(b.pos.f_82479_ + Math.cos(angle) * dist);
            int z = Mth.m_14107_(b.pos.f_82481_ + Math.sin(angle) * dist);
            int y = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            BlockState state = mc.f_91073_.m_8055_(new BlockPos(x, y - 1, z));
            // Columns whose top block reports m_60795_ spawn nothing, so fewer than 7 particles
            // may appear.
            if (state.m_60795_()) continue;
            // Dust flies towards the orb with a small upward push.
            Vec3 vel = b.pos.m_82492_(x + 0.5, y, z + 0.5).m_82490_(0.09 + rand.m_188500_() * 0.08);
            mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    x + 0.5, y + 0.1, z + 0.5, vel.f_82479_, vel.f_82480_ + 0.25, vel.f_82481_);
        }
    }

    /** Look direction of the nearest caster within 8 blocks, or null. */
    private static Vec3 lookOfNearestCaster(Vec3 at) {
        LivingEntity best = null;
        // 64 is 8 squared; m_20238_ values are compared against it, and the smallest below it
        // wins.
        double bd = 64;
        for (LivingEntity c : casters(Minecraft.m_91087_().f_91073_)) {
            double d = c.m_20238_(at);
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best == null ? null : best.m_20154_();
    }

    /** Inside a corridor zone widened to 1.5 times its radius. */
    private static boolean inPath(Vec3 p) {
        for (Zone z : PATHS)
            if (z.c.m_82557_(p) < z.r2 * 2.25) return true;
        return false;
    }

    private static boolean inZone(Vec3 p) {
        for (Zone z : ZONES)
            if (z.c.m_82557_(p) < z.r2) return true;
        return false;
    }

    /** Particle queues of the engine, read once by reflection. */
    @SuppressWarnings("unchecked")
    private static Map<ParticleRenderType, Queue<Particle>> particleMap(Minecraft mc) {
        return particles == null
                ? particles = ObfuscationReflectionHelper.getPrivateValue(ParticleEngine.class, mc.f_91061_, "f_107289_")
                : particles;
    }

    /** Removes JJC particles inside the zones and explosion particles along the beam corridor. */
    private static void removeJjcParticles(Minecraft mc) {
        // Along the corridor, only the two huge-explosion particle types are removed, using the
        // widened test.
        if (!PATHS.isEmpty())
            for (Queue<Particle> q : particleMap(mc).values())
                q.removeIf(p -> (p instanceof HugeExplosionParticle || p instanceof HugeExplosionSeedParticle)
                        && inPath(p.m_107277_().m_82399_()));
        if (ZONES.isEmpty()) return;
        // Inside zones, crit, firework overlay, huge explosion, player cloud and
        // ParticleThunderPurpleParticle instances are removed; the last is matched by simple class
        // name.
        for (Queue<Particle> q : particleMap(mc).values())
            q.removeIf(p -> (p instanceof CritParticle || p instanceof FireworkParticles.OverlayParticle
                    || p instanceof HugeExplosionParticle || p instanceof PlayerCloudParticle
                    || p.getClass().getSimpleName().equals("ParticleThunderPurpleParticle"))
                    && inZone(p.m_107277_().m_82399_()));
    }

    /** Drops JJC sounds played inside a zone or near a tracked JJC entity whose effects are replaced. */
    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Does nothing until the types are resolved or while VFX is globally off.
        if (event.getSound() == null || blueT == null || !VfxJjkuAddon.VFX_ENABLED.get())
            return;
        if (!JJC_SOUNDS.contains(event.getSound().m_7904_().toString()))
            return;
        Vec3 at = new Vec3(event.getSound().m_7772_(), event.getSound().m_7780_(), event.getSound().m_7778_());
        // The corridor test here uses the plain radius, not inPath's 1.5x widening.
        if (inZone(at) || PATHS.stream().anyMatch(z -> z.c.m_82557_(at) < z.r2)) {
            event.setSound(null);
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Otherwise the sound is dropped when a tracked-type entity not marked IGNORE lies in the
        // box m_82400_(6) builds around the point and its switch is on. Blue and red entities also
        // count when purple is on.
        if (level != null && !level.m_6249_(null, new AABB(at, at).m_82400_(6), e -> {
            EntityType<?> t = e.m_6095_();
            // Entities marked as ignored do not count.
            if (KIND.get(e) != null && KIND.get(e) == IGNORE) return false;
            return t == blueT && (on(BLUE) || on(PURPLE)) || t == redT && (on(RED) || on(PURPLE))
                    || t == purpleT && on(PURPLE);
        }).isEmpty()) event.setSound(null);
    }

    /** Hides JJC entities whose effects are replaced. */
    @SubscribeEvent
    public static void hide(RenderLivingEvent.Pre<?, ?> event) {
        Entity e = event.getEntity();
        // Only entities in SEEN or of the three tracked types reach the decision.
        if (!SEEN.containsKey(e) && (blueT == null || e.m_6095_() != blueT && e.m_6095_() != redT && e.m_6095_() != purpleT))
            return;
        // Unclassified entities are hidden if any matching effect is on.
        Integer k = KIND.get(e);
        // A classified entity hides when its kind's switch is on, so ANIM hides with purple.
        // Before classification, purple needs PURPLE, while blue and red hide when purple or their
        // own switch is on.
        boolean hide = k != null ? on(k) : (e.m_6095_() == purpleT ? on(PURPLE) : on(PURPLE) || on(e.m_6095_() == blueT ? BLUE : RED));
        if (hide) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // AFTER_WEATHER only flushes BlueFx; the tracked effects are drawn at AFTER_PARTICLES.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            BlueFx.flush();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (CHARGES.isEmpty() && BLUES.isEmpty() && REDS.isEmpty() && CASTS.isEmpty() && PURPLES.isEmpty()) return;
        float pt = event.getPartialTick();
        GojoFx.Frame frame = new GojoFx.Frame(event.getPoseStack(), event.getCamera().m_90583_());
        // Draw calls collect into the alpha and add lists and are submitted together by
        // GojoFx.flush at the end.
        List<Runnable> alpha = new ArrayList<>(), add = new ArrayList<>();
        if (on(BLUE)) {
            for (var en : CHARGES.entrySet())
                // Charge age counts from the first hit.
                if (en.getValue().hits >= 4)
                    GojoFx.blueCharge(alpha, add, frame, en.getKey(), pt, ticks - en.getValue().first + pt, growSmooth(ticks - en.getValue().first + pt, 3));
            for (BlueShot b : BLUES) {
                // Age is capped just under 50 while alive and counts on from 50 after the end, so
                // a shot 5 ticks past gone renders at 55 plus the partial tick.
                float age = b.gone < 0 ? Math.min(ticks - b.start + pt, 49.99f) : 50 + ticks - b.gone + pt;
                GojoFx.blueOrb(alpha, add, frame, b.gone < 0 ? b.prev.m_165921_(b.pos, pt) : b.pos, b.trail, age, (ticks - b.start + pt) / 20.0, b.id, b.scale);
            }
        }
        if (on(RED)) {
            for (RedShot r : REDS)
                if (r.launch < 0) {
                    // A charge with no caster draws nothing.
                    if (r.caster != null) GojoFx.redCharge(alpha, add, frame, r.caster, pt, ticks - r.seen + pt, growSmooth(ticks - r.seen + pt, 3));
                } else
                    // Interpolated until the explosion, then fixed at its point.
                    GojoFx.redOrb(alpha, add, frame, r.boom >= 0 ? r.pos : r.prev.m_165921_(r.pos, pt), r.trail, ticks - r.launch + pt,
                            r.boom < 0 ? -1f : r.boom - r.launch, r.jjc.m_19879_(), r.scale);
        }
        if (on(PURPLE)) {
            for (PurpleCast c : CASTS)
                GojoFx.purpleCharge(alpha, add, frame, c.caster, pt, (ticks - c.seen + pt) * PURPLE_TIME, growSmooth(ticks - c.seen - 18 + pt, 4));
            for (PurpleShot s : PURPLES) {
                // Same aging as blue, with the live cap just under 62.
                float age = s.gone < 0 ? Math.min(ticks - s.seen + pt, 61.99f) : 62 + ticks - s.gone + pt;
                GojoFx.purpleOrb(alpha, add, frame, s.gone < 0 ? s.prev.m_165921_(s.pos, pt) : s.pos, s.trail, age, (ticks - s.seen + pt) / 20.0, s.jjc.m_19879_(), s.radius);
            }
        }
        GojoFx.flush(alpha, add);
    }

    /**
     * Sound event for the name in the jujutsucraftaddon namespace.
     */
    static SoundEvent event(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", name));
    }

    /** Charge sound that follows its source while keep holds. */
    static void sound(String name, Supplier<Vec3> at, BooleanSupplier keep, boolean loop) {
        FugaClient.play(new Snd(name, at, keep, loop, FugaClient.CHARGE, 1, false));
    }

    /** Replacement detonation in the near, mid and far layers. */
    static void hit(String near, String mid, String far, Vec3 at, double k) {
        Supplier<Vec3> point = () -> at;
        // gated only by the global VFX switch
        BooleanSupplier on = () -> VfxJjkuAddon.VFX_ENABLED.get();
        FugaClient.play(new Snd(near, point, on, false, FugaClient.NEAR, k, true));
        FugaClient.play(new Snd(mid, point, on, false, FugaClient.MID, k, true));
        FugaClient.play(new Snd(far, point, on, false, FugaClient.FAR, k, true));
    }

    /** Replacement flight sound in the near and mid layers, following the projectile. */
    static void flight(String near, String mid, Supplier<Vec3> at, BooleanSupplier keep, double k) {
        FugaClient.play(new Snd(near, at, keep, false, FugaClient.NEAR, k, false));
        FugaClient.play(new Snd(mid, at, keep, false, FugaClient.MID, k, false));
    }

    /** Positioned sound that follows its source and fades out over 4 ticks once keep turns false. */
    static final class Snd extends FugaClient.DistSnd {
        private final Supplier<Vec3> at;
        private final BooleanSupplier keep;
        private final double[] curve;
        private final double k;
        /**
         * -1 until keep first fails, then counts down from 4.
         */
        private int fade = -1;

        Snd(String name, Supplier<Vec3> at, BooleanSupplier keep, boolean loop, double[] curve, double k, boolean late) {
            // The superclass gets a keep that is always true, so fading is left to m_7788_ here.
            super(name, at, () -> true, loop, curve, k, late);
            this.at = at;
            this.keep = keep;
            this.curve = curve;
            this.k = k;
        }

        @Override
        public void m_7788_() {
            Vec3 src = at.get();
            Vec3 ear = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            // FugaClient.place builds the emitted position from the source, the camera point and
            // k.
            Vec3 pos = FugaClient.place(src, ear, k);
            f_119575_ = pos.f_82479_;
            f_119576_ = pos.f_82480_;
            f_119577_ = pos.f_82481_;
            // Gain uses the distance from the ear to the real source.
            float gain = (float) FugaClient.gain(curve, k, ear.m_82554_(src));
            // When keep first fails, fade becomes 4; the gain then runs 1, 3/4, 1/2, 1/4 and 0
            // over five ticks, and m_119609_ is called on the fifth.
            if (fade < 0 && !keep.getAsBoolean()) fade = 4;
            f_119573_ = fade < 0 ? gain : gain * fade / 4f;
            if (fade >= 0 && fade-- == 0) m_119609_();
        }
    }
}
