/*
 * Client-side handling of flame-arrow shots. Once per client tick it finds new entities of the
 * arrow type and links each to a caster by distance from that caster's launch point. It then
 * drives each Shot through charging, release, flight and impact, spawning FugaFx instances and
 * distance-based sounds along the way. All state lives in static fields (SHOTS, IGNORED, ZONES,
 * ticks), which are wiped when the level changes or the effects are switched off. Zones rebuilt at
 * the end of every tick tell the sound handler which original sounds to mute. Other handlers hide
 * tracked arrows and cancel their client-side tick.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.PlayerCloudParticle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Clientseitige Fuga-Effekte: erkennt die Flammenpfeile, spielt Laden, Schuss, Flug und
 * Einschlag als eigene VFX und Klaenge ab und unterdrueckt die Originalgeraeusche.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class FugaClient {

    /**
     * Held ticks at which the release scale starts to grow. release divides the excess by 50, so
     * the bonus reaches its maximum at 80 held ticks.
     */
    static final int JJC_MIN = 30;
    static final int JJC_FULL = 80;
    /**
     * Turns elapsed ticks into charge-animation time, e.g. 40 ticks become 65.
     */
    static final float CHARGE_SPEED = 1.625F;
    static final int RIVERS = 10;
    /**
     * Ticks after the arrow is first seen before the looping hold sound replaces the one-shot
     * charge sound.
     */
    static final int V10_CHARGE_TICKS = 62;
    /**
     * Ticks after release before the looping flight sound starts.
     */
    static final int SHOOT_TICKS = 14;

    /**
     * Per-arrow state. release and impact stay -1 until that phase begins, and step chooses its
     * branch from these two values.
     */
    static final class Shot {
        final Entity jjc;
        final LivingEntity caster;
        final int seen;
        final long seed;
        int release = -1;
        int impact = -1;
        boolean domain;
        boolean charging;
        boolean immediate;
        boolean holding;
        boolean flying;
        float scale = 1.0F;
        int flameSeen;
        Vec3 pos;
        Vec3 prev;
        Vec3 dir;
        Vec3 ground;

        /**
         * The charge sounds use this as their keep-alive. A shot that was already flying when seen
         * (immediate) keeps its charge sound after release, while any other shot goes silent at
         * release.
         */
        boolean chargeSound() {
            return FugaClient.on() && charging && (release < 0 || immediate);
        }

        /**
         * fx holds the arrow instances until impact and the explosion instances after it. cfx
         * holds only the charge instances, which endCharge removes.
         */
        final List<FugaFx.VfxInstance> fx = new ArrayList<>();
        final List<FugaFx.VfxInstance> cfx = new ArrayList<>();

        Shot(Entity jjc, LivingEntity caster, int seen) {
            this.jjc = jjc;
            this.caster = caster;
            this.seen = seen;
            // Derived from the entity's m_19879_ value, so each arrow gets a fixed seed.
            // Individual effects XOR it with different constants to get separate random streams.
            seed = jjc.m_19879_() * 0x9E3779B97F4A7C15L;
        }

        /** Alter seit Einschlag, sonst seit Abschuss, sonst seit dem ersten Sehen. */
        float age(float pt) {
            // Example: release at tick 100, current tick 105, partial tick 0.5 gives 5.5. Impact
            // resets the clock, so explosion animations start at zero.
            return impact >= 0 ? FugaClient.ticks - impact + pt
                    : release >= 0 ? FugaClient.ticks - release + pt : FugaClient.ticks - seen + pt;
        }
    }

    /** Bereich, in dem Originalgeraeusche unterdrueckt werden; {@code r2} ist der quadrierte Radius. */
    record Zone(Vec3 c, double r2) {}

    /**
     * Keyed by the arrow entity. An arrow stays here until step reports it finished or clear runs.
     */
    static final Map<Entity, Shot> SHOTS = new HashMap<>();
    /**
     * Arrows for which no caster was found. They are never retried and are only dropped once
     * m_213877_ reports true or the level is cleared.
     */
    static final Set<Entity> IGNORED = new HashSet<>();
    static final List<Zone> ZONES = new ArrayList<>();
    /**
     * Sound ids that the sound handler may mute. Ids outside this set are never touched.
     */
    private static final Set<String> JJC_SOUNDS = Set.of("minecraft:entity.blaze.shoot", "minecraft:block.fire.ambient",
            "jujutsucraft:flame_explode", "minecraft:block.end_gateway.spawn", "jujutsucraftaddon:fugasummon",
            "minecraft:entity.generic.explode");
    /**
     * Cache keyed only by field name, so the first entity class looked up decides the accessor. A
     * failed lookup returns null, which HashMap.computeIfAbsent does not store, so the reflection
     * is repeated on every call.
     */
    private static final Map<String, EntityDataAccessor<Boolean>> FLAGS = new HashMap<>();
    /**
     * Advances only on unpaused ticks with effects on and the arrow type resolved. All Shot
     * timestamps are measured against it.
     */
    static int ticks;
    private static ClientLevel lastLevel;
    private static EntityType<?> arrowT;
    private static EntityType<?> shrineT;
    private static EntityType<?> shrine2T;
    private static MobEffect domainEffect;
    private static boolean looked;
    /**
     * Reflected particle queues of the particle engine, fetched once and reused.
     */
    private static Map<ParticleRenderType, Queue<Particle>> particles;
    /**
     * Interpolation fields, resolved lazily by target and reset there on failure.
     */
    private static Field lerpSteps;
    private static Field lerpX;
    private static Field lerpY;
    private static Field lerpZ;
    private static double localSkill;
    /**
     * Ticks a caster other than the local single-player player may hold the pose without releasing
     * before the charge visuals end.
     */
    private static final int MAX_POSE = 640;
    /**
     * After release, the charge visuals of such casters end this many ticks after the arrow was
     * first seen.
     */
    static final int MAX_CHARGE = 160;

    static { FugaPlayerAnims.init(); }

    // Lautstaerkekurven: Einblenden ab [0] bis [1], voll bis [2], ausgeblendet bei [3] (Bloecke).
    static final double[] CHARGE   = {-1, 0,  12,  40};
    static final double[] SHOOT    = {-1,   0,  16,  56};
    static final double[] FLIGHT   = {-1,   0,   8,  48};
    static final double[] NEAR     = {-1,   0,  30,  70};
    /**
     * Unlike the curves that begin with -1, this one has a real fade-in: silent up to 30 blocks,
     * rising to full at 70, full up to 130, gone at 190.
     */
    static final double[] MID      = { 30,  70, 130, 190};
    static final double[] FAR      = {130, 190, 400, 520};
    /** Schall in Bloecken pro Tick (343 m/s bei 20 Ticks). */
    static final double SOUND_PER_TICK = 343 / 20.0;
    /**
     * Radius in blocks, scaled by k, within which place pulls a sound source toward the listener.
     */
    static final double INNER = 8;

    private FugaClient() {}

    /**
     * Both config switches must be on. Sounds and instances also use this as their keep-alive, so
     * turning it off stops them.
     */
    static boolean on() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.FUGA_VFX.get();
    }

    /**
     * Technique id 1 marks the casters that the fallback and muting rules treat specially.
     */
    static boolean sukuna(Entity e) {
        return GojoClient.technique(e, 1);
    }

    /**
     * Returns the first charging shot of this caster. HashMap order decides if there are several.
     */
    static Shot charge(LivingEntity p) {
        for (Shot s : SHOTS.values()) if (s.caster == p && s.charging) return s;
        return null;
    }

    static boolean charging(LivingEntity p) { return on() && charge(p) != null; }

    /**
     * Example: seen at tick 100, now tick 120, partial 0 gives 20 × 1.625 = 32.5. Returns 0 when
     * nothing is charging.
     */
    static float useTime(LivingEntity p, float pt) {
        Shot s = charge(p);
        return s == null ? 0 : (ticks - s.seen + pt) * CHARGE_SPEED;
    }

    /** Ganze Ladetakte. */
    static int useTicks(LivingEntity p) { return (int) useTime(p, 0); }

    /** Gehaltener Pfeil ohne sichtbaren Schuss. */
    static boolean forming(LivingEntity p) {
        // Only true while the effects are on and the caster has a charging shot.
        Shot s = charge(p);
        return s != null && s.charging && on();
    }

    /** Liest ein synchronisiertes Boolean-Feld der Entity, das per Namen als statisches Feld gesucht wird. */
    @SuppressWarnings("unchecked")
    static boolean flag(Entity e, String name) {
        // Looks for a public static field with this name on the entity's runtime class.
        EntityDataAccessor<Boolean> a = FLAGS.computeIfAbsent(name, n -> {
            try { return (EntityDataAccessor<Boolean>) e.getClass().getField(n).get(null); }
            catch (ReflectiveOperationException x) { return null; }
        });
        // A missing field counts as false.
        return a != null && e.m_20088_().m_135370_(a);
    }

    /**
     * Compares squared distances, so max 8 means closer than 64 squared, i.e. under 8 blocks. Only
     * casters with technique 1 qualify.
     */
    static LivingEntity nearestSukuna(Entity arrow, double max) {
        LivingEntity best = null;
        double bd = max * max;
        for (LivingEntity c : GojoClient.casters(arrow.m_9236_())) {
            double d = c.m_20280_(arrow);
            if (d < bd && sukuna(c)) { bd = d; best = c; }
        }
        return best;
    }

    /**
     * Diagnostic log line. For each caster under 8 blocks away (squared 64) it appends the
     * distance from that caster's launch point to the arrow.
     */
    private static void log(Entity e, boolean flying, LivingEntity p) {
        StringBuilder b = new StringBuilder();
        for (LivingEntity c : GojoClient.casters(e.m_9236_())) {
            if (c.m_20280_(e) < 64) b.append(String.format(" | %s Startpunkt %.2f m, Sukuna=%s",
                    c.getClass().getSimpleName(), Math.sqrt(jjcLaunch(c).m_82557_(e.m_20182_())), sukuna(c)));
        }
        FugaFx.LOGGER.info("[VFX-Fuga] Pfeil {} bei {} Flug={} -> Werfer {} | Shader {}{}", e.m_19879_(), e.m_20182_(),
                flying, p == null ? "KEINER" : p.getClass().getSimpleName(), FugaFx.shader != null, b);
    }

    /**
     * Picks the caster whose launch point is closest to the arrow. A technique-1 caster counts
     * within 2.5 blocks, any other caster only within 1.5. For example, a caster without the
     * technique at 2.0 blocks is rejected, while one with it at 2.0 is accepted.
     */
    static LivingEntity caster(Entity arrow) {
        LivingEntity best = null;
        double bd = 2.5 * 2.5;
        for (LivingEntity c : GojoClient.casters(arrow.m_9236_())) {
            double d = jjcLaunch(c).m_82557_(arrow.m_20182_());
            if (d < bd && (sukuna(c) || d < 1.5 * 1.5)) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    static Vec3 jjcLaunch(LivingEntity p) { return FugaServer.launch(p); }

    /** Zielposition der Client-Interpolation, falls gerade interpoliert wird, sonst die aktuelle Position. */
    static Vec3 target(Entity e) {
        // If any reflective lookup or read fails, lerpX is reset so the next call looks the fields
        // up again, and the current position is returned.
        try {
            if (lerpX == null) {
                lerpSteps = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20903_");
                lerpX = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20904_");
                lerpY = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20905_");
                lerpZ = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20906_");
            }
            // A positive step count means an interpolation target is pending, and that target is
            // returned instead of the rendered position.
            if (e instanceof LivingEntity le && lerpSteps.getInt(le) > 0) {
                return new Vec3(lerpX.getDouble(le), lerpY.getDouble(le), lerpZ.getDouble(le));
            }
        } catch (ReflectiveOperationException | RuntimeException x) {
            lerpX = null;
        }
        return e.m_20182_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clears before the bloom and screen ticks, so a level change or disabling the effects
        // drops every shot at once.
        if (mc.f_91073_ != lastLevel || !on()) clear(mc.f_91073_);
        FugaFx.VfxBloom.tick(event);
        FugaFx.ScreenFx.tick(event);
        // Bloom and screen effects above still tick while paused. Shot logic does not.
        if (mc.f_91073_ == null || mc.m_91104_() || !on()) return;

        // Entity types and the effect are looked up only once. If a type is missing then, it stays
        // null and the shot logic stays idle.
        if (!looked) {
            arrowT = VfxJjkuAddon.jjcType("flame_arrow");
            shrineT = VfxJjkuAddon.jjcType("entity_malevolent_shrine");
            shrine2T = VfxJjkuAddon.jjcType("entity_malevolent_shrine_2");

            domainEffect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "domain_expansion"));
            looked = true;
        }
        // Read every tick, before the arrow-type check, because the charge logic compares it with
        // 107.
        readLocalSkill(mc);
        if (arrowT == null) return;

        ticks++;

        // Entities of the arrow type that are neither tracked nor ignored start a new Shot.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e.m_6095_() == arrowT && !SHOTS.containsKey(e) && !IGNORED.contains(e)) start(e);
        }
        IGNORED.removeIf(Entity::m_213877_);

        Iterator<Shot> it = SHOTS.values().iterator();
        while (it.hasNext()) if (!step(mc, it.next())) it.remove();
        // Built after the steps so the zones match this tick's positions.
        zones();
    }

    /**
     * The skill value comes from the server-side copy of the local player, which exists only with
     * an integrated server. Otherwise it is 0.
     */
    private static void readLocalSkill(Minecraft mc) {
        IntegratedServer srv = mc.m_91092_();
        ServerPlayer me = srv != null && mc.f_91074_ != null
                ? srv.m_6846_().m_11259_(mc.f_91074_.m_20148_()) : null;
        localSkill = me == null ? 0 : me.getPersistentData().m_128459_("skill");
    }

    /**
     * The global VFX and screen effects are reset only if shots existed. The level is stored so
     * the next change can be detected.
     */
    private static void clear(ClientLevel level) {
        if (!SHOTS.isEmpty()) { FugaFx.VfxManager.clear(); FugaFx.ScreenFx.reset(); }
        SHOTS.clear();
        IGNORED.clear();
        ZONES.clear();
        lastLevel = level;
    }

    /**
     * DATA_sync set on first sight means the arrow is already flying.
     */
    private static void start(Entity e) {
        boolean flying = flag(e, "DATA_sync");
        LivingEntity p = caster(e);
        // Only for arrows already flagged as flying, a fallback takes the nearest technique-1
        // caster within 8 blocks.
        if (p == null && flying) p = nearestSukuna(e, 8);
        log(e, flying, p);
        // With no caster the arrow is remembered as ignored and no Shot is created.
        if (p == null) { IGNORED.add(e); return; }

        Shot s = new Shot(e, p, ticks);
        SHOTS.put(e, s);

        // Charging visuals and sound start only if the arrow appears within 2.5 blocks of the
        // caster's launch point.
        if (jjcLaunch(p).m_82557_(e.m_20182_()) < 2.5 * 2.5) {
            s.charging = true;
            s.flameSeen = ticks;
            s.cfx.addAll(FugaFx.FugaEffects.chargeInstances(p, s.seed ^ 0xc4a2L, 0, false));
            play(new GojoClient.Snd("fuga_v10_charge", p::m_20182_, () -> s.chargeSound(), false, CHARGE, 1, false));
        }
        // Schon fliegende Pfeile werden sofort freigegeben.
        if (flying) {
            // Marked so that chargeSound keeps the charge sound running after this immediate
            // release.
            s.immediate = true;
            release(Minecraft.m_91087_(), s);
        }
    }

    /** @return {@code false} sobald der Eintrag abgeraeumt werden kann */
    private static boolean step(Minecraft mc, Shot s) {
        // Charge upkeep runs every tick while charging, including after release for immediate
        // shots.
        if (s.charging) chargeTick(mc, s);

        if (s.release < 0) {
            // If the arrow or caster disappears before release, the charge ends without a burst
            // and the shot is dropped.
            if (s.jjc.m_213877_() || s.caster.m_213877_()) { endCharge(s, false); return false; }
            // The shot is released once the arrow's DATA_sync flag turns on.
            if (flag(s.jjc, "DATA_sync")) release(mc, s);
            return true;
        }

        // Starts the flight loop SHOOT_TICKS after release. Its keep-alive ends it at impact.
        if (s.impact < 0 && !s.flying && ticks - s.release >= SHOOT_TICKS) {
            s.flying = true;
            play(new GojoClient.Snd("fuga_flight", () -> s.pos, () -> on() && s.impact < 0, true, FLIGHT, 1, false));
        }
        if (s.impact < 0) {
            s.prev = s.pos;
            boolean stop = flag(s.jjc, "DATA_sync2");
            boolean hit = false;
            // While the arrow entity exists, the shot follows its interpolation target. Once
            // m_213877_ reports true, the shot continues on its own at 3 blocks per tick unless
            // DATA_sync2 is set.
            if (!s.jjc.m_213877_()) s.pos = FugaClient.target(s.jjc); else if (!stop) hit = advance(mc, s);
            // Impact happens on DATA_sync2, a block hit, or after 100 ticks of flight.
            if (stop || hit || ticks - s.release > 100) impact(mc, s);
            return true;
        }

        // Ticks since impact. The shot is removed once this exceeds 150.
        int t = ticks - s.impact;
        blastTick(mc, s, t);
        return t <= 150;
    }

    private static void chargeTick(Minecraft mc, Shot s) {
        // The hold loop starts at most once, V10_CHARGE_TICKS after first sight, and only while
        // the charge sound is still wanted.
        if (!s.holding && ticks - s.seen >= V10_CHARGE_TICKS && s.chargeSound()) {
            s.holding = true;
            play(new GojoClient.Snd("fuga_v10_hold", s.caster::m_20182_, s::chargeSound, true, CHARGE, 1, false));
        }
        FugaFx.FugaEffects.swingTrail(s.caster);
        FugaFx.FugaEffects.arrowShaft(s.caster);

        // Before release, the charge ends without a burst once the pose runs out.
        if (s.release < 0) {
            // Eigener Spieler im Einzelspieler: Skill 107 haelt die Pose am Leben, fremde Werfer laufen nach MAX_POSE ab.
            boolean own = s.caster == mc.f_91074_ && mc.m_91092_() != null;
            // For the local single-player caster, skill 107 refreshes flameSeen. The pose then
            // ends 10 ticks after the skill changes. Other casters end after MAX_POSE ticks.
            if (own && localSkill == 107) s.flameSeen = ticks;
            if (own ? ticks - s.flameSeen > 10 : ticks - s.seen > MAX_POSE) {
                FugaFx.LOGGER.info("[VFX-Fuga] Pose beendet, Pfeil noch gehalten: {} Ticks", ticks - s.seen);
                endCharge(s, false);
            }
            return;
        }
        // After release, only immediate shots are still charging, because release ends the charge
        // of the others. Their charge ends with a burst when the caster is removed, when fuga
        // activity has been absent for more than 4 ticks, or when a caster other than the local
        // player passes MAX_CHARGE.
        if (fugaActive(mc, s)) s.flameSeen = ticks;
        boolean exact = s.caster == mc.f_91074_ && mc.m_91092_() != null;
        if (s.caster.m_213877_() || ticks - s.flameSeen > 4 || !exact && ticks - s.seen > MAX_CHARGE) {
            endCharge(s, true);
        }
    }

    /**
     * For other casters, activity is inferred from flame or cloud particles whose box centre lies
     * within 10 blocks of the caster (squared distance 100). This walks every live particle.
     */
    private static boolean fugaActive(Minecraft mc, Shot s) {
        // Eigener Spieler: Skill ablesen; sonst Flammen- oder Wolkenpartikel im Umkreis von 10 Bloecken.
        if (s.caster == mc.f_91074_ && mc.m_91092_() != null) return localSkill == 107;
        Vec3 c = s.caster.m_20182_();
        for (Queue<Particle> q : particleMap(mc).values()) for (Particle p : q) {
            if ((p instanceof FlameParticle || p instanceof PlayerCloudParticle)
                    && p.m_107277_().m_82399_().m_82557_(c) < 100) return true;
        }
        return false;
    }

    /**
     * The burst instances are spawned but not kept, so only the charge instances in cfx are
     * removed here.
     */
    private static void endCharge(Shot s, boolean burst) {
        s.charging = false;
        s.cfx.forEach(FugaFx.VfxInstance::remove);
        s.cfx.clear();
        if (burst) FugaFx.FugaEffects.releaseInstances(s.caster, s.seed, 0, false);
    }

    /**
     * Fetched from the particle engine on first use and cached for all later calls.
     */
    private static Map<ParticleRenderType, Queue<Particle>> particleMap(Minecraft mc) {
        if (particles == null) {
            particles = ObfuscationReflectionHelper.getPrivateValue(ParticleEngine.class, mc.f_91061_, "f_107289_");
        }
        return particles;
    }

    /** Fuehrt den Schuss nach dem Verschwinden des Pfeils weiter; {@code true} bei Blocktreffer. */
    private static boolean advance(Minecraft mc, Shot s) {
        // Moves 3 blocks along dir. On a block hit, pos stops at the hit location instead of the
        // full step.
        Vec3 next = s.pos.m_82549_(s.dir.m_82490_(3));
        HitResult block = mc.f_91073_.m_45547_(new ClipContext(s.pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, s.caster));
        s.pos = block.m_6662_() == HitResult.Type.MISS ? next : block.m_82450_();
        return block.m_6662_() != HitResult.Type.MISS;
    }

    private static void release(Minecraft mc, Shot s) {
        int held = ticks - s.seen;
        // Example: held 55 ticks gives (55 - 30) / 50 = 0.5, so scale is 1.25 times
        // GojoClient.size. Held 20 gives 0, held 90 gives 1.
        float level = Mth.m_14036_((held - JJC_MIN) / 50.0F, 0, 1);
        s.scale = (1 + 0.5F * level) * (float) GojoClient.size(s.jjc);
        // At least 130. Held 100 ticks gives 162.
        int chargeTick = Math.max(130, (int) (held * CHARGE_SPEED));
        s.fx.forEach(FugaFx.VfxInstance::remove);
        s.fx.clear();
        s.release = ticks;
        s.dir = s.caster.m_20154_().m_82541_();
        // prev equals pos, so the first interpolated frame has zero length.
        s.pos = s.prev = target(s.jjc);
        LivingEntity ap = s.caster;
        // Immediate shots keep their charge visuals here. chargeTick ends them later.
        if (s.charging && !s.immediate) endCharge(s, true);
        if (ap instanceof AbstractClientPlayer c) FugaPlayerAnims.releasedProjectile(c, 0);
        Vec3 span = FugaFx.FugaAim.heldSpan(ap, 1, chargeTick);
        // Copied once, so the arrow visuals keep the release direction.
        Vec3 dir = s.dir;
        // Before impact, the arrow position is interpolated from prev to pos by partial tick. The
        // instances stay alive only until impact or until the effects are switched off.
        s.fx.addAll(FugaFx.FugaEffects.arrowInstances(span,
                pt -> s.impact >= 0 ? s.pos : s.prev.m_165921_(s.pos, pt.floatValue()), pt -> dir, s.seed, 0,
                chargeTick, false, () -> s.impact < 0 && on()));
        // Arrow animations run on age, which counts from release.
        s.fx.forEach(i -> i.followTime(pt -> s.age(pt)).scaled(s.scale));
        Vec3 from = s.caster.m_20182_();
        // The shoot sound stays at the caster's position at the moment of release.
        play(new DistSnd("fuga_v10_shoot", () -> from, FugaClient::on, false, SHOOT, 1, false));
    }

    private static void impact(Minecraft mc, Shot s) {
        s.impact = ticks;
        s.fx.forEach(FugaFx.VfxInstance::remove);
        s.fx.clear();
        s.domain = domain(mc, s.caster);
        // Backs off 0.2 along the direction, then casts from 2 blocks above down to 64 blocks
        // below to find the floor under the hit point.
        Vec3 probe = s.pos.m_82546_(s.dir.m_82490_(0.2));
        HitResult floor = mc.f_91073_.m_45547_(new ClipContext(probe.m_82520_(0, 2, 0),
                probe.m_82520_(0, -64, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, s.caster));
        // Raised by 0.02 above the floor. With no floor found, the hit position itself is used.
        s.ground = floor.m_6662_() == HitResult.Type.MISS ? s.pos : floor.m_82450_().m_82520_(0, 0.02, 0);
        List<FugaFx.VfxInstance> list = FugaFx.FugaEffects.impactInstances(s.pos, s.ground, s.seed, 0, false);
        // A domain doubles the explosion scale on top of the release scale.
        float k = s.scale * (s.domain ? 2 : 1);
        list.forEach(i -> i.scaled(k));
        if (s.domain) {
            double[] rivers = new double[RIVERS];
            // Ten fixed-per-arrow angles for the domain rivers, spawned together with the domain
            // fire at ground level.
            for (int r = 0; r < RIVERS; r++) rivers[r] = riverAngle(s.jjc.m_19879_(), r);
            list.add(FugaFx.VfxManager.spawn(new FugaFx.VfxInstance(FugaFx.FugaExplosionRecipe.domainRivers(rivers),
                    s.ground, new Vec3(0, 0, 1), s.seed ^ 0xf10aL)));
            list.add(FugaFx.VfxManager.spawn(new FugaFx.VfxInstance(FugaFx.FugaEffects.DOMAIN_FIRE, s.ground,
                    new Vec3(0, 0, 1), s.seed ^ 0xd0a1L)));
        }
        // Explosion instances count time from impact and stop when the effects are switched off.
        list.forEach(i -> i.followTime(pt -> s.age(pt)).whileAlive(FugaClient::on));
        s.fx.addAll(list);
    }

    /** Werfer steht in einer Domaene: Effekt aktiv oder ein Schrein innerhalb von 64 Bloecken. */
    static boolean domain(Minecraft mc, LivingEntity caster) {
        if (domainEffect != null && caster.m_21023_(domainEffect)) return true;
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Compares squared distance with 64 × 64, i.e. a shrine under 64 blocks away.
            if ((e.m_6095_() == shrineT || e.m_6095_() == shrine2T) && e.m_20280_(caster) < 64 * 64) return true;
        }
        return false;
    }

    /** Gleichmaessig verteilte Winkel mit pro Pfeil fester Streuung. */
    static double riverAngle(int id, int k) {
        // Each angle stays within ±0.37 of its slot k of 36 degrees, i.e. at most about 13.3
        // degrees away. Because 0.37 is less than 0.5, neighbouring rivers never swap order. The
        // offset depends only on the entity id and k.
        return (k + 0.37 * Math.sin(id * 12.9898 + k * 78.233)) * Math.PI * 2 / RIVERS;
    }

    /**
     * Timeline in ticks since impact: hit at 1, negative at 23, column at 26, peak at 30, end at
     * 96.
     */
    private static void blastTick(Minecraft mc, Shot s, int t) {
        Vec3 c = s.pos;
        int column = 26;
        int peak   = 30;
        int end    = 96;
        int negative = 23;

        // In a domain k = 2, which doubles every distance of the sound curves.
        double k = s.domain ? 2 : 1;
        if (t == 1) play(new DistSnd("fuga_v10_impact", () -> c, FugaClient::on, false, NEAR, k, true));
        if (t == column) {
            play(new DistSnd("fuga_v10_blast", () -> c, FugaClient::on, false, NEAR, k, true));
            play(new DistSnd("fuga_far_blast", () -> c, FugaClient::on, false, MID, k, true));
            play(new DistSnd("fuga_far_rumble", () -> c, FugaClient::on, false, FAR, k, true));
            if (s.domain) play(new DistSnd("fuga_domain_storm", () -> c, FugaClient::on, false, NEAR, k, true));
        }
        // With no local player, the distance is set to 999, which drives near to 0.
        double distance = mc.f_91074_ == null ? 999 : mc.f_91074_.m_20182_().m_82554_(c);
        // Example: 60 blocks away gives 0.5 normally and 0.75 in a domain (range 240).
        float near = (float) Math.max(0, 1 - distance / (s.domain ? 240 : 120));
        float look = BlueFx.sight(distance);
        FugaFx.ScreenFx.impactAccent(t, c, Math.min(near, look), look);
        if (near > 0) {
            if (t == 1) { ClientShake.add(1.5f * near); ClientShake.kick(8 * near); ClientShake.punchFov(-10 * near); }
            // Rumble ramps from t = 4 to 22. At t = 13 it is 0.35 × near × 10/20 × 2 = 0.35 ×
            // near.
            if (t >= 4 && t < negative) ClientShake.rumble(0.35f * near * (t - 3) / (negative - 3f) * 2);
            if (t == negative) { ClientShake.add(0.9f * near); ClientShake.kick(4 * near); }
            if (t == column)   { ClientShake.add(1.5f * near); ClientShake.kick(11 * near); ClientShake.punchFov(11 * near); }
            if (t == peak)     { ClientShake.add(1.5f * near); ClientShake.kick(6 * near); }
            // Decays linearly from 1.1 × near at the column to 0.44 × near at the end.
            if (t >= column && t <= end) ClientShake.rumble(1.1f * near * (1 - 0.6f * (t - column) / (end - column)));
            // Domains add 44 more ticks of fading rumble, up to t = 140.
            if (s.domain && t > end && t <= 140) ClientShake.rumble(0.8f * near * (1 - (t - end) / 44f));
            if (t == end) { ClientShake.add(0.9f * near); ClientShake.kick(5 * near); }
        }

        if (t == column) {
            // Bis zu 8 Bloecke nach unten nach festem Boden fuer die Bruchstueck-Partikel suchen.
            BlockPos ground = BlockPos.m_274446_(s.ground.m_82520_(0, -0.1, 0));
            BlockState state = mc.f_91073_.m_8055_(ground);
            int depth = 0;
            // Steps down one block at a time while the state reports m_60795_, up to 8 blocks.
            while (state.m_60795_() && depth < 8) { depth++; state = mc.f_91073_.m_8055_(ground.m_6625_(depth)); }
            if (!state.m_60795_()) {
                // Seeded from the entity id and t, so the debris pattern for an arrow is always
                // the same.
                RandomSource random = RandomSource.m_216335_(((long) s.jjc.m_19879_() << 32) ^ t * 2654435769L);
                // 420 block particles spawn within 9 blocks of the ground point, each with an
                // outward and upward velocity.
                for (int i = 0; i < 420; i++) {
                    double a = random.m_188500_() * Math.PI * 2;
                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                            s.ground.f_82479_ + Math.cos(a) * random.m_188500_() * 9,
                            s.ground.f_82480_ + 0.2,
                            s.ground.f_82481_ + Math.sin(a) * random.m_188500_() * 9,
                            Math.cos(a) * (0.8 + random.m_188500_() * 1.8),
                            1 + random.m_188500_() * 2.4,
                            Math.sin(a) * (0.8 + random.m_188500_() * 1.8));
                }
            }
        }
    }

    /** Lautstaerke aus der Kurve {@code c}, Entfernungen mit {@code k} skaliert, weich ein- und ausgeblendet. */
    static double gain(double[] c, double k, double d) {
        // Example with the NEAR curve, k = 1, d = 50: in the fade-out between 30 and 70, r = (70 -
        // 50) / 40 = 0.5, giving sqrt(0.25 × 2) ≈ 0.71. A first entry of -1 skips the fade-in
        // cutoff.
        if ((c[0] >= 0 && d <= c[0] * k) || d >= c[3] * k) return 0;
        double r = d < c[1] * k ? (d - c[0] * k) / ((c[1] - c[0]) * k)
                : d <= c[2] * k ? 1 : (c[3] * k - d) / ((c[3] - c[2]) * k);
        return Math.sqrt(r * r * (3 - 2 * r));
    }

    /** Innerhalb von {@code INNER * k} wandert die Quelle zum Hoerer, damit sie nicht seitlich springt. */
    static Vec3 place(Vec3 src, Vec3 ear, double k) {
        // Example: INNER 8, k = 1, listener 4 blocks away gives t = 0.5. The smoothstep of 0.5 is
        // 0.5, so the source sits halfway toward a point 4 blocks above the listener.
        double t = 1 - ear.m_82554_(src) / (INNER * k);
        if (t <= 0) return src;
        return src.m_165921_(ear.m_82520_(0, 4, 0), t * t * (3 - 2 * t));
    }

    static void play(SoundInstance s) { Minecraft.m_91087_().m_91106_().m_120367_(s); }

    /**
     * Attenuation is NONE, so loudness comes only from gain. The position is recomputed every tick
     * through place.
     */
    static class DistSnd extends AbstractTickableSoundInstance {
        private final Supplier<Vec3> at;
        private final BooleanSupplier keep;
        private final double[] curve;
        private final double k;
        final float vol0;

        DistSnd(String id, Supplier<Vec3> at, BooleanSupplier keep, boolean loop, double[] curve, double k, boolean late) {
            super(GojoClient.event(id), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.at = at;
            this.keep = keep;
            this.curve = curve;
            this.k = k;
            this.f_119578_ = loop;
            this.f_119582_ = false;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Distance from the camera at creation. It sets both the start volume and the delay.
            double d = listener().m_82554_(at.get());
            // Verzoegerung nach Schalllaufzeit
            this.f_119579_ = late ? (int) (d / SOUND_PER_TICK) : 0;
            // vol0 keeps the volume at creation. Later ticks overwrite the current volume.
            this.f_119573_ = vol0 = (float) gain(curve, k, d);
            Vec3 p = place(at.get(), listener(), k);
            f_119575_ = p.f_82479_;
            f_119576_ = p.f_82480_;
            f_119577_ = p.f_82481_;
        }

        private static Vec3 listener() {
            return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        }

        @Override public boolean m_7784_() { return true; }

        @Override public void m_7788_() {
            // When keep reports false, m_119609_ is called and this tick makes no update.
            if (!keep.getAsBoolean()) { m_119609_(); return; }
            Vec3 src = at.get(), ear = listener();
            Vec3 p = place(src, ear, k);
            f_119575_ = p.f_82479_;
            f_119576_ = p.f_82480_;
            f_119577_ = p.f_82481_;
            // Volume uses the real distance to the source, not the pulled position.
            f_119573_ = (float) gain(curve, k, ear.m_82554_(src));
        }
    }

    /**
     * Zones per shot: from charging until 6 ticks after release, radius 10 around the caster and 3
     * around the launch point. During flight, 4 around the current and previous positions. For 40
     * ticks after impact, 48 around the hit point.
     */
    private static void zones() {
        ZONES.clear();
        for (Shot s : SHOTS.values()) {
            if (s.charging || s.release < 0 || ticks - s.release < 6) {
                ZONES.add(new Zone(s.caster.m_20182_(), 10 * 10));
                ZONES.add(new Zone(jjcLaunch(s.caster), 3 * 3));
            }
            if (s.release >= 0 && s.impact < 0) {
                ZONES.add(new Zone(s.pos, 4 * 4)); ZONES.add(new Zone(s.prev, 4 * 4));
            }
            if (s.impact >= 0 && ticks - s.impact < 40)
                ZONES.add(new Zone(s.pos, 48 * 48));
        }
    }

    private static boolean inZone(Vec3 p) {
        // Compares squared distances with r2.
        for (Zone z : ZONES) if (z.c.m_82557_(p) < z.r2) return true;
        return false;
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Only sounds listed in JJC_SOUNDS are considered, and only once the arrow type is known
        // and the effects are on.
        if (event.getSound() == null || arrowT == null || !on()
                || !JJC_SOUNDS.contains(event.getSound().m_7904_().toString())) return;
        Vec3 at = new Vec3(event.getSound().m_7772_(), event.getSound().m_7780_(), event.getSound().m_7778_());
        // Setting the sound to null mutes it.
        if (inZone(at)) { event.setSound(null); return; }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        for (LivingEntity p : GojoClient.casters(level)) {
            // Outside the zones, a sound is also muted if it lies within 5 blocks of a technique-1
            // caster and within 2 blocks of that caster's launch point (squared 25 and 4).
            if (p.m_20238_(at) < 25 && jjcLaunch(p).m_82557_(at) < 4 && sukuna(p)) {
                event.setSound(null);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void arrowTick(LivingEvent.LivingTickEvent event) {
        Entity e = event.getEntity();
        // Cancels the living tick of non-ignored arrow entities, only in levels whose f_46443_ is
        // set.
        if (e.m_9236_().f_46443_ && arrowT != null && e.m_6095_() == arrowT && on() && !IGNORED.contains(e)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hide(RenderLivingEvent.Pre<?, ?> event) {
        Entity e = event.getEntity();
        // Ignored arrows and all arrows while the effects are off render normally.
        if (arrowT == null || e.m_6095_() != arrowT || !on() || IGNORED.contains(e)) return;
        if (SHOTS.containsKey(e)) { event.setCanceled(true); return; }
        // An untracked arrow that is not flying yet is still hidden if caster finds an owner,
        // which covers the frames before start picks it up.
        if (!flag(e, "DATA_sync") && caster(e) != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void fireLight(RenderPlayerEvent.Pre event) {
        // Player fire lighting is drawn only while the effects are on.
        if (on()) FugaFx.FugaEffects.fireLitPlayer(event);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Bloom is rendered only while the effects are on.
        if (on()) FugaFx.VfxBloom.render(event);
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    static final class Setup {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Each registered shader is stored in its FugaFx field once loaded.
            event.registerShader(shader(event, "vfx_tex"), s -> FugaFx.shader = s);
            event.registerShader(shader(event, "vfx_tex_alpha"), s -> FugaFx.alphaShader = s);
            event.registerShader(shader(event, "vfx_tex_soft"), s -> FugaFx.softShader = s);
            event.registerShader(shader(event, "vfx_tex_distort"), s -> FugaFx.distortShader = s);
            BlueFx.shaders(event);
        }

        private static ShaderInstance shader(RegisterShadersEvent event, String name) throws IOException {
            // Loads the named shader from the jujutsucraftaddon namespace with vertex format
            // f_85818_.
            return new ShaderInstance(event.getResourceProvider(), new ResourceLocation("jujutsucraftaddon", name),
                    DefaultVertexFormat.f_85818_);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Registers the bloom reload listener.
            FugaFx.VfxBloom.Reload.register(event);
        }
    }
}
