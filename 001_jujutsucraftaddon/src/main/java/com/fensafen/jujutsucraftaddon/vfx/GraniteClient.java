/*
 * Client-side effects for one caster technique, driven by Forge events. A beacon-activate sound
 * opens a Cast for the nearest matching entity. Each unpaused END client tick then advances a
 * shared tick counter. It assigns nearby bullet and white-ball projectiles to the closest cast,
 * turns balls into Comets with trails, and records Impacts when a comet vanishes or a beam hits a
 * block. It also fades a colour-grade strength and hides some particles. At AFTER_PARTICLES,
 * render queues a closure on BlueFx.QUEUE that applies the grade and calls draw, which reads the
 * same static CASTS, COMETS and IMPACTS. Leaving the level clears them all. Census handlers only
 * print when the selftest system property is set.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

import software.bernie.geckolib.event.GeoRenderEvent;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class GraniteClient {
    private GraniteClient() {
    }

    /**
     * Requires both config values to be true; sound, renderBall, the tick grade and the periodic
     * JjcHide marking all check it.
     */
    static boolean on() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.GRANITE_VFX.get();
    }

    /**
     * Colour constants passed as the colour argument of shell, tube and related draws.
     */
    static final int RIM = 0x9EF7F4, DEEP = 0x518D8F,
            BEAM_A = 0x36CCEB, BEAM_B = 0x75D8EE, BEAM_C = 0xC5EEF4,
            COMET_GLOW = 0x217DD8, TRAIL = 0x2371C3, DUST_A = 0x93714B, DUST_B = 0x685238;
    /**
     * Exact simple class names of particles that hideParticles removes while any cast is live.
     */
    static final Set<String> HIDE = Set.of("HugeExplosionParticle", "CritParticle", "PlayerCloudParticle");
    /**
     * Durations in client ticks. CHARGE_MAX drops an unfired cast, CHARGE_FULL is the age that
     * drives orbSize, BALL_UP is how many tracked ticks a comet's head offset takes to shrink
     * away, FIRE_TAIL and BEAM_TAIL keep a fired cast after its last seen shot, TRAIL_LEN caps
     * trail points, and IMPACT_LIFE is when an impact is discarded.
     */
    static final int CHARGE_MAX = 160, CHARGE_FULL = 60, BALL_UP = 16, FIRE_TAIL = 20, BEAM_TAIL = 22,
            TRAIL_LEN = 26, IMPACT_LIFE = 50, BALL_SHOOTING = 20;
    /**
     * Channel weights handed to BlueFx.grade together with the interpolated strength computed in
     * render.
     */
    static final float GRADE_R = 0.33f, GRADE_G = 0.44f, GRADE_B = 0.66f;

    /**
     * A non-living entity returns false before its class name is inspected; otherwise a name match
     * or GojoClient.technique(e, 12.0) qualifies it.
     */
    static boolean ryu(Entity e) {
        if (!(e instanceof LivingEntity)) {
            return false;
        }
        String n = e.getClass().getSimpleName();
        return n.contains("Ishigori") || n.startsWith("Ryu") || GojoClient.technique(e, 12.0);
    }

    /**
     * String.valueOf turns a missing registry key into "null", so the endsWith checks simply fail
     * instead of throwing.
     */
    static String typeId(Entity e) {
        return String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.getType()));
    }

    /**
     * Per-caster state keyed by entity id. start is the tick of the sound, fire stays -1 while
     * charging and is then the tick of the first attributed projectile, lastShot is the latest
     * tick one was attributed, and beam records whether that first projectile was a bullet.
     */
    static final class Cast {
        final int id, start;
        int fire = -1;
        int lastShot;
        boolean beam;

        Cast(int id, int start) {
            this.id = id;
            this.start = start;
        }
    }

    /**
     * One per ball entity id. trail keeps at most TRAIL_LEN displayed positions with the newest
     * last. last is the newest displayed position and real the true entity position used for
     * impacts. seen marks a match in the current tick, and spawn and offset are set once.
     */
    static final class Comet {
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();
        Vec3 last;
        boolean seen;
        int owner = -1;
        int shots;
        Vec3 spawn, offset;
        Vec3 real;
    }

    /**
     * seed drives the hash-based layout of sparks and dust; it is either the comet's entity id or
     * the tick of a beam hit.
     */
    record Impact(Vec3 p, int born, boolean dust, int seed) {
    }

    static final Map<Integer, Cast> CASTS = new HashMap<>();
    static final Map<Integer, Comet> COMETS = new HashMap<>();
    static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * Counts unpaused client ticks while a level exists; every age in this class is a difference
     * against it.
     */
    static int ticks;
    /**
     * Current and previous grade, kept so render can interpolate by partial tick.
     */
    static float grade, gradeOld;
    /**
     * Last result of sourceDist that found a source, reused once no source is left.
     */
    static double lastSourceDist;

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        Minecraft mc = Minecraft.getInstance();
        SoundInstance s = event.getOriginalSound();
        if (s == null || mc.level == null || !on()) {
            return;
        }
        if (s.getLocation().getPath().equals("block.beacon.activate")) {
            Vec3 at = new Vec3(s.getX(), s.getY(), s.getZ());
            Entity best = null;
            // 16 is 4 squared, so only entities within 4 blocks of the sound are considered, and
            // the closest qualifying one wins.
            double bd = 16;
            for (Entity e : mc.level.entitiesForRendering()) {
                double d = e.position().distanceToSqr(at);
                if (d < bd && ryu(e)) {
                    bd = d;
                    best = e;
                }
            }
            if (best != null) {
                // put replaces an existing entry for the same id; for example, a repeat at tick
                // 100 restarts charging with start 100 and fire -1.
                CASTS.put(best.getId(), new Cast(best.getId(), ticks));
            }
            return;
        }
    }

    @SubscribeEvent
    public static void renderBall(RenderLivingEvent.Pre<?, ?> event) {
        if (CASTS.isEmpty() || !on()) {
            return;
        }
        if (!typeId(event.getEntity()).endsWith("energy_ball_white")) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no level, all state is dropped so entity ids from a previous level are never
        // matched again.
        if (mc.level == null) {
            CASTS.clear();
            COMETS.clear();
            IMPACTS.clear();
            return;
        }
        // Returning before ticks++ freezes every age and the grade while the game is paused.
        if (mc.isPaused()) {
            return;
        }
        ticks++;
        gradeOld = grade;
        // Drops straight to 0 when disabled. Otherwise it rises 0.12 per tick while a cast or
        // impact exists, reaching 1 on the ninth tick, and falls 0.06 per tick otherwise, taking
        // 17 ticks from 1 to 0.
        grade = !on() ? 0f
                : CASTS.isEmpty() && IMPACTS.isEmpty()
                ? Math.max(0f, grade - 0.06f) : Math.min(1f, grade + 0.12f);
        // Runs before the early return below, so impacts still expire with no cast or comet left.
        IMPACTS.removeIf(i -> ticks - i.born() > IMPACT_LIFE);
        if (CASTS.isEmpty() && COMETS.isEmpty()) {
            return;
        }
        // A cast ends when its entity is gone, after 160 ticks of charging without a shot, or once
        // no shot was seen for 22 ticks (beam) or 20 ticks (balls). A beam whose last shot was at
        // 230 is dropped at tick 253.
        CASTS.values().removeIf(c -> {
            Entity e = mc.level.getEntity(c.id);
            return e == null || (c.fire < 0 && ticks - c.start > CHARGE_MAX)
                    || (c.fire >= 0 && ticks - c.lastShot > (c.beam ? BEAM_TAIL : FIRE_TAIL));
        });
        // Cleared first so comets not matched in this scan count as ended in the removal below.
        for (Comet c : COMETS.values()) {
            c.seen = false;
        }
        // With no casts, nothing is matched and every comet turns into an impact this tick.
        if (!CASTS.isEmpty()) {
            for (Entity e : mc.level.entitiesForRendering()) {
                String id = typeId(e);
                boolean bullet = id.endsWith("bullet_cannon_projectile");
                boolean ball = id.endsWith("energy_ball_white");
                if (!bullet && !ball) {
                    continue;
                }
                Cast owner = null;
                // 120 squared: projectiles more than 120 blocks from every caster are ignored, and
                // the nearest caster owns the rest.
                double bd = 120 * 120;
                for (Cast c : CASTS.values()) {
                    Entity o = mc.level.getEntity(c.id);
                    if (o == null) {
                        continue;
                    }
                    double d = o.position().distanceToSqr(e.position());
                    if (d < bd) {
                        bd = d;
                        owner = c;
                    }
                }
                if (owner == null) {
                    continue;
                }
                // Only the first projectile sets the fire tick and the kind; later projectiles of
                // the other kind do not change beam.
                if (owner.fire < 0) {
                    owner.fire = ticks;
                    owner.beam = bullet;
                }
                owner.lastShot = ticks;
                // Bullets are hidden client-side and not tracked, because the beam is drawn from
                // the caster instead.
                if (bullet) {
                    if (!e.isInvisible()) {
                        e.setInvisible(true);
                    }
                    continue;
                }
                Comet c = COMETS.computeIfAbsent(e.getId(), k -> new Comet());
                Entity caster = mc.level.getEntity(owner.id);
                // Set once, so the offset is the gap from the ball's spawn point to the caster's
                // head point at that moment.
                if (c.spawn == null) {
                    c.spawn = e.position();
                    c.offset = caster != null ? head(caster, 1f).subtract(c.spawn) : Vec3.ZERO;
                }
                // Offset weight is (1 - au)^2 with au = shots / 16, using the count before this
                // tick's increment: full offset on the first tick, 0.25 at shots 8, 0 from shots
                // 16 on.
                double au = Math.min(1, c.shots / (double) BALL_UP);
                Vec3 vis = e.position().add(c.offset.scale((1 - au) * (1 - au)));
                c.seen = true;
                c.last = vis;
                c.real = e.position();
                c.owner = owner.id;
                c.shots++;
                // Trail holds displayed positions, so it starts at the caster's head rather than
                // at the real spawn.
                c.trail.addLast(vis);
                if (c.trail.size() > TRAIL_LEN) {
                    c.trail.removeFirst();
                }
            }
        }
        // Each unmatched comet becomes an impact at its last real position and is removed. The
        // impact counts as ground when the block at that point or the one below is not air.
        COMETS.entrySet().removeIf(en -> {
            if (en.getValue().seen) {
                return false;
            }
            Vec3 p = en.getValue().real;
            if (p != null) {
                boolean solid = !mc.level.getBlockState(BlockPos.containing(p).below()).isAir()
                        || !mc.level.getBlockState(BlockPos.containing(p)).isAir();
                impact(mc, p, en.getKey(), solid);
            }
            return true;
        });
        // Every sixth tick, each beam cast that shot within the last 3 ticks ray-casts 70 blocks
        // along its view. A block hit adds an impact 0.1 above the hit point, seeded with the
        // current tick.
        if (ticks % 6 == 0) {
            for (Cast c : CASTS.values()) {
                if (c.fire < 0 || !c.beam || ticks - c.lastShot >= 3) {
                    continue;
                }
                Entity o = mc.level.getEntity(c.id);
                if (o == null) {
                    continue;
                }
                Vec3 from = o.getEyePosition();
                Vec3 dir = o.getViewVector(1);
                BlockHitResult hit = mc.level.clip(new ClipContext(from,
                        from.add(dir.scale(70)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, o));
                if (hit.getType() != HitResult.Type.MISS) {
                    impact(mc, hit.getLocation().add(0, 0.1, 0), ticks, true);
                }
            }
        }
        // Runs every tick while a cast exists, because new matching particles keep spawning.
        if (!CASTS.isEmpty()) {
            hideParticles(mc);
        }
        // Every fifth tick, each live caster's position is passed with the JJC patterns to
        // JjcHide.mark.
        if (ticks % 5 == 0 && on()) {
            for (Cast c : CASTS.values()) {
                Entity o = mc.level.getEntity(c.id);
                if (o != null) {
                    JjcHide.mark(o.position(), 80, 30, JJC);
                }
            }
        }
    }

    /**
     * Name patterns handed only to JjcHide.mark; this class itself never matches against them.
     */
    static final Set<String> JJC = Set.of("HugeExplosion*", "CritParticle",
            "PlayerCloudParticle", "ParticleCursePowerBlueParticle");

    /**
     * Dust is only enabled for ground impacts with no other dust impact within 7 blocks. Past 60
     * stored impacts no record is added, but block particles are still emitted.
     */
    static void impact(Minecraft mc, Vec3 p, int seed, boolean ground) {
        boolean room = IMPACTS.stream().noneMatch(i -> i.dust()
                && i.p().distanceToSqr(p) < 7 * 7);
        if (IMPACTS.size() < 60) {
            IMPACTS.add(new Impact(p, ticks, room && ground, seed));
        }
        BlockPos pos = BlockPos.containing(p).below();
        BlockState st = mc.level.getBlockState(pos);
        if (!ground || st.isAir()) {
            return;
        }
        RandomSource r = mc.level.random;
        // 28 particles of the block below, spread ±1 block horizontally, with upward speed between
        // 0.35 and 1.05 and sideways speed up to ±0.45.
        for (int k = 0; k < 28; k++) {
            mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                    p.x + (r.nextDouble() - 0.5) * 2, p.y + 0.3, p.z + (r.nextDouble() - 0.5) * 2,
                    (r.nextDouble() - 0.5) * 0.9, 0.35 + r.nextDouble() * 0.7,
                    (r.nextDouble() - 0.5) * 0.9);
        }
    }

    /**
     * Shrinks matching particles to zero and removes them; matching is by exact simple class name.
     */
    static void hideParticles(Minecraft mc) {
        eachParticle(mc, pa -> {
            if (HIDE.contains(pa.getClass().getSimpleName())
                    || pa.getClass().getSimpleName().equals("ParticleCursePowerBlueParticle")) {
                pa.scale(0).remove();
            }
        });
    }

    /**
     * Per-type counts of drawn, visible, non-vanilla entities since the last census line; TreeMap
     * keeps the printed keys sorted.
     */
    private static final Map<String, Integer> DRAWN = new TreeMap<>();
    /**
     * Read once at class load from a JVM system property.
     */
    private static final boolean CENSUS = Boolean.getBoolean("vfxjjkuaddon.selftest");

    private static void drawn(Entity e) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.getType());
        if (CENSUS && id != null && !id.getNamespace().equals("minecraft")
                && !e.isInvisible()) {
            DRAWN.merge(id.toString(), 1, Integer::sum);
        }
    }

    @SubscribeEvent
    public static void drawnLiving(RenderLivingEvent.Post<?, ?> event) {
        drawn(event.getEntity());
    }

    @SubscribeEvent
    public static void drawnGeo(GeoRenderEvent.Entity.Post event) {
        drawn(event.getEntity());
    }

    /**
     * Lowest priority, so getSound reflects what earlier handlers did; a null sound is printed as
     * muted ("STUMM").
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void censusSound(PlaySoundEvent event) {
        if (!CENSUS || event.getOriginalSound() == null) {
            return;
        }
        String id = event.getOriginalSound().getLocation().toString();
        // Umgebungsgeräusche und Musik auslassen.
        if (!id.contains("ambient") && !id.contains("music")) {
            System.out.println("SELFTEST ton " + id
                    + (event.getSound() == null ? " STUMM" : " gespielt"));
        }
    }

    @SubscribeEvent
    public static void census(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!CENSUS || event.phase != TickEvent.Phase.END
                || mc.level == null || mc.level.getGameTime() % 5 != 0) {
            return;
        }
        Map<String, Integer> seen = new TreeMap<>();
        eachParticle(mc, pa -> {
            if (pa.isAlive()) {
                seen.merge(pa.getClass().getSimpleName(), 1, Integer::sum);
            }
        });
        System.out.println("SELFTEST zensus vfx=" + VfxJjkuAddon.VFX_ENABLED.get()
                + " partikel=" + seen + " objekte=" + DRAWN);
        DRAWN.clear();
    }

    /**
     * Cached on first success; while it is null the search is repeated on every call.
     */
    static Field particleMap;

    static final boolean READY = true;

    @SuppressWarnings("unchecked")
    static void eachParticle(Minecraft mc, Consumer<Particle> action) {
        try {
            if (particleMap == null) {
                for (Field fd : ParticleEngine.class.getDeclaredFields()) {
                    if (!Map.class.isAssignableFrom(fd.getType())) {
                        continue;
                    }
                    fd.setAccessible(true);
                    Map<?, ?> m = (Map<?, ?>) fd.get(mc.particleEngine);
                    if (m.isEmpty() || !(m.values().iterator().next() instanceof Queue)) {
                        continue;
                    }
                    particleMap = fd;
                    break;
                }
            }
            if (particleMap == null) {
                return;
            }
            for (Object q : ((Map<?, ?>) particleMap.get(mc.particleEngine)).values()) {
                for (Object o : (Iterable<?>) q) {
                    if (o instanceof Particle pa) {
                        action.accept(pa);
                    }
                }
            }
        } catch (IllegalAccessException | RuntimeException x) {
            System.out.println("[vfxjjkuaddon] Partikel durchgehen fehlgeschlagen: " + x);
        }
    }

    /**
     * In first person on the camera entity, the point is 9 blocks ahead and 2.9 up so it stays in
     * view. Otherwise it sits just ahead of the eyes, raised by a fifth of the bounding-box
     * height.
     */
    static Vec3 head(Entity e, float pt) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = e.getEyePosition(pt), look = e.getViewVector(pt);
        return own(e) ? eye.add(look.scale(9)).add(0, 2.9, 0)
                : eye.add(look.scale(0.18)).add(0, e.getBbHeight() * 0.2, 0);
    }

    /**
     * True only for the current camera entity while the camera is in first person.
     */
    static boolean own(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        return e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (grade <= 0 && gradeOld <= 0 && CASTS.isEmpty() && COMETS.isEmpty() && IMPACTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(), event.getCamera().getPosition());
        float pt = event.getPartialTick();
        // Grade strength interpolated by partial tick and scaled by BlueFx.sight of the nearest
        // source distance. For example, gradeOld 0.48, grade 0.6 and pt 0.5 give 0.54 before
        // scaling.
        float k = (gradeOld + (grade - gradeOld) * pt) * BlueFx.sight(sourceDist(mc, f.cam()));
        BlueFx.QUEUE.add(() -> {
            BlueFx.grade(f, k, GRADE_R, GRADE_G, GRADE_B);
            draw(mc, f, pt);
        });
    }

    /**
     * Minimum camera distance to any impact or live caster. When none exist, the previous value is
     * returned so the scaled grade fades smoothly instead of jumping.
     */
    static double sourceDist(Minecraft mc, Vec3 cam) {
        double best = Double.MAX_VALUE;
        for (Impact i : IMPACTS) {
            best = Math.min(best, i.p().distanceTo(cam));
        }
        for (Cast c : CASTS.values()) {
            Entity e = mc.level.getEntity(c.id);
            if (e != null) {
                best = Math.min(best, e.position().distanceTo(cam));
            }
        }
        return best < Double.MAX_VALUE ? (lastSourceDist = best) : lastSourceDist;
    }

    /**
     * Draws dust, then flashes, comet glows, ball bodies and per-cast beam bodies or orbs. Sparks,
     * trails and beam details are then batched into one additive GLOW buffer ended at the close.
     */
    static void draw(Minecraft mc, GojoFx.Frame f, float pt) {
        for (Impact i : IMPACTS) {
            if (i.dust()) {
                dust(f, i, ticks - i.born() + pt);
            }
        }
        for (Impact i : IMPACTS) {
            flash(f, i, ticks - i.born() + pt);
        }
        for (Comet c : COMETS.values()) {
            // near returns 0 within 3 blocks of the camera, so a comet that close gets no glow
            // shell.
            if (c.last != null && near(f, cometPos(c, pt)) > 0) {
                BlueFx.shell(f, cometPos(c, pt), 3 * near(f, cometPos(c, pt)), COMET_GLOW, 0.65f, 2.8,
                        GojoFx.FINE);
            }
        }
        ballBodies(f, pt);
        for (Cast c : CASTS.values()) {
            Entity e = mc.level.getEntity(c.id);
            if (e == null) {
                continue;
            }
            if (c.fire >= 0 && c.beam) {
                beamHalo(f, e, c, pt);
                beamBody(mc, f, e, c, pt);
                continue;
            }
            // After a ball cast fires, its orb stays at a fixed age of 14 and disappears FIRE_TAIL
            // ticks after the fire tick. Beam casts never reach this line.
            if (c.fire >= 0 && ticks - c.fire >= FIRE_TAIL) {
                continue;
            }
            orb(f, head(e, pt), c.fire < 0 ? ticks - c.start + pt : 14.0, ticks + pt);
        }
        BufferBuilder b = BlueFx.begin(BlueFx.add, BlueFx.GLOW);
        for (Impact i : IMPACTS) {
            sparks(b, f, i, ticks - i.born() + pt);
        }
        for (Comet c : COMETS.values()) {
            if (c.trail.size() > 1) {
                trail(b, f, c, pt);
            }
        }
        for (Cast c : CASTS.values()) {
            Entity e = mc.level.getEntity(c.id);
            if (e == null || c.fire < 0 || !c.beam) {
                continue;
            }
            beam(b, f, e, c, pt);
        }
        BlueFx.end(b);
    }

    /**
     * Each point's alpha is a times smooth(u / fadeIn) times smooth((1 - u) / fadeOut), with u
     * running 0 to 1 along the points. The .001 floor avoids division by zero, and every caller
     * passes at least three points, so n - 1 is never 0.
     */
    static void tube(BufferBuilder b, GojoFx.Frame f, Vec3[] p, double[] r, int col, float a,
                     int sides, double soft, double fadeIn, double fadeOut) {
        int n = p.length;
        int[] cols = new int[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            cols[i] = col;
            al[i] = a * (float) (DomainClient.smooth(u / Math.max(.001, fadeIn))
                    * DomainClient.smooth((1 - u) / Math.max(.001, fadeOut)));
        }
        BlueFx.tube(b, f, p, r, cols, al, sides, soft);
    }

    /**
     * Base radius grows from 0.07 at age 0 by up to 0.23 as smooth(age / 60) rises, times a ±5%
     * sine wobble.
     */
    static double orbSize(double age) {
        return (0.07 + 0.23 * DomainClient.smooth(age / CHARGE_FULL)) * (1 + 0.05 * Math.sin(age * .7));
    }

    /**
     * Three layers at 3.2, 1.9 and 1 times the orb size.
     */
    static void orb(GojoFx.Frame f, Vec3 c, double age, double time) {
        double s = orbSize(age);
        BlueFx.shell(f, c, s * 3.2, 0x1F5AA8, 0.45f, 2.6, GojoFx.FINE);
        BlueFx.shell(f, c, s * 1.9, RIM, 0.6f, 2.4, GojoFx.FINE);
        BlueFx.sphere(f, c, s, time / 20.0, 0);
    }

    /**
     * Builds a smooth tube through the comet's recent positions, thickening toward the head.
     */
    static void trail(BufferBuilder b, GojoFx.Frame f, Comet c, float pt) {
        List<Vec3> raw = new ArrayList<>();
        for (Vec3 p : c.trail) {
            // Points within 4 blocks (16 squared) of the camera are dropped so the trail does not
            // fill the view.
            // The newest point is left out because the interpolated head below stands in for it.
            if (p != c.trail.peekLast() && p.distanceToSqr(f.cam()) > 16) {
                raw.add(p);
            }
        }
        Vec3 hd = cometPos(c, pt);
        if (hd.distanceToSqr(f.cam()) > 16) {
            raw.add(hd);
        }
        // Fewer than two points would give no segment to spline.
        if (raw.size() < 2) {
            return;
        }
        int n = raw.size();
        // Four samples per segment plus the exact last point; for example, 5 raw points give 17
        // output points.
        Vec3[] out = new Vec3[(n - 1) * 4 + 1];
        for (int i = 0; i < n - 1; i++) {
            // Catmull-Rom spline with the neighbours clamped at both ends, so the first and last
            // segments reuse their end point as the missing neighbour.
            Vec3 p0 = raw.get(Math.max(i - 1, 0));
            Vec3 p1 = raw.get(i);
            Vec3 p2 = raw.get(i + 1);
            Vec3 p3 = raw.get(Math.min(i + 2, n - 1));
            for (int k = 0; k < 4; k++) {
                double u = k / 4.0;
                double u2 = u * u;
                double u3 = u2 * u;
                // Standard Catmull-Rom form: 0.5 times (2p1 + (p2 - p0)u + (2p0 - 5p1 + 4p2 -
                // p3)u^2 + (3p1 - p0 - 3p2 + p3)u^3).
                out[i * 4 + k] = p1.scale(2).add(p2.subtract(p0).scale(u))
                        .add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(u2))
                        .add(p1.scale(3).subtract(p0).subtract(p2.scale(3)).add(p3).scale(u3))
                        .scale(0.5);
            }
        }
        out[out.length - 1] = raw.get(n - 1);
        double[] thin = new double[out.length];
        double[] wide = new double[out.length];
        // Radii grow linearly from tail (u = 0) to head (u = 1): 0.025 to 0.07 for the core and
        // 0.08 to 0.28 for the glow.
        for (int i = 0; i < out.length; i++) {
            double u = i / (out.length - 1.0);
            thin[i] = 0.025 + 0.045 * u;
            wide[i] = 0.08 + 0.2 * u;
        }
        // A soft wide tube first, then a thin bright core through the same points.
        tube(b, f, out, wide, 0x1E78F0, 0.5f, 8, 1.5, 0.25, 0.02);
        tube(b, f, out, thin, 0x9CCBFF, 0.95f, 6, 0.4, 0.25, 0.02);
    }

    /**
     * Interpolates between the last two trail points by partial tick; with fewer points it returns
     * last, which may be null.
     */
    static Vec3 cometPos(Comet c, float pt) {
        if (c.trail.size() < 2) {
            return c.last;
        }
        Vec3[] p = c.trail.toArray(new Vec3[0]);
        return p[p.length - 2].lerp(p[p.length - 1], pt);
    }

    /**
     * Falls back to +Z when fewer than two points exist or the last step is shorter than 0.001
     * blocks (length squared below 1e-6).
     */
    static Vec3 cometDir(Comet c) {
        if (c.trail.size() < 2) {
            return new Vec3(0, 0, 1);
        }
        Vec3[] p = c.trail.toArray(new Vec3[0]);
        Vec3 d = p[p.length - 1].subtract(p[p.length - 2]);
        return d.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /**
     * Draws each comet as a lumpy closed body of 16 rings of 21 points, stretched along its
     * movement direction and scaled by near.
     */
    static void ballBodies(GojoFx.Frame f, float pt) {
        if (COMETS.isEmpty()) {
            return;
        }
        Vec3 cam = f.cam();
        // Hands (ticks + pt) / 20 under the name "Time" to graniteBeam via m_173356_ and m_5985_
        // before the buffer begins.
        BlueFx.graniteBeam.m_173356_("Time").m_5985_((ticks + pt) / 20.0f);
        BufferBuilder b = BlueFx.begin(BlueFx.graniteBeam, BlueFx.GLOW);
        Matrix4f pose = f.ps().m_85850_().m_252922_();
        final int n = 16, m = 20;
        for (var en : COMETS.entrySet()) {
            Comet c = en.getValue();
            if (c.last == null) {
                continue;
            }
            Vec3 at = cometPos(c, pt);
            Vec3 dir = cometDir(c);
            double k = near(f, at);
            double time = (ticks + pt) * 0.3;
            // Scaling the entity id gives each comet its own lump phase.
            double seed = en.getKey() * 1.7;
            if (k <= 0) {
                continue;
            }
            Vec3[] P = GojoFx.basis(dir);
            Vec3[][] p = new Vec3[n][m + 1];
            float[][] face = new float[n][m + 1];
            for (int i = 0; i < n; i++) {
                double u = i / (n - 1.0);
                // Ring radius profile sin(pi * u^0.55)^0.8: zero at both ends and widest where
                // u^0.55 = 0.5, about u = 0.28.
                double prof = Math.pow(Math.sin(Math.PI * Math.pow(u, 0.55)), 0.8);
                for (int j = 0; j <= m; j++) {
                    double an = j * 2 * Math.PI / m;
                    double lump = 0.24 * Math.sin(an * 3 + u * 5 + time + seed)
                            + 0.13 * Math.sin(an * 5 - u * 9 - time * 1.5 + seed * 2);
                    Vec3 nr = P[0].scale(Math.cos(an)).add(P[1].scale(Math.sin(an)));
                    // Along the axis the body spans from 0.9k ahead of the head to 1.6k behind it;
                    // j = m repeats the angle 0 point, closing the ring.
                    p[i][j] = at.add(dir.scale((0.9 - 2.5 * u) * k))
                            .add(nr.scale(0.8 * k * prof * (1 + lump)));
                    face[i][j] = (float) nr.dot(cam.subtract(p[i][j]).normalize());
                }
            }
            // Quads whose first corner faces away from the camera go in pass 0 and facing quads in
            // pass 1, so the near side is emitted after the far side.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < n - 1; ++i) {
                    for (int j = 0; j < m; ++j) {
                        if ((face[i][j] > 0) != (pass == 1)) {
                            continue;
                        }
                        int[][] v = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                        for (int[] q : v) {
                            Vec3 q0 = p[q[0]][q[1]];
                            float axis = (float) Math.abs(dir.dot(cam.subtract(q0).normalize()));
                            float nd = Math.max(Math.abs(face[q[0]][q[1]]), axis);
                            // Colour word: red full, green the larger of facing and axis alignment
                            // scaled to 255, and blue the axis alignment alone.
                            BlueFx.vert(b, pose, q0.x - cam.x, q0.y - cam.y, q0.z - cam.z,
                                    q[0] * 0.3f,
                                    (float) (q[1] * 2 * Math.PI / m),
                                    0xFF0000 | Math.round(nd * 255) << 8 | Math.round(axis * 255),
                                    1f);
                        }
                    }
                }
            }
        }
        BlueFx.end(b);
    }

    /**
     * 0 within 3 blocks, otherwise distance / 12 capped at 1; for example, 6 blocks gives 0.5.
     */
    static double near(GojoFx.Frame f, Vec3 p) {
        double dist = p.distanceTo(f.cam());
        return dist < 3 ? 0 : Math.min(1, dist / 12.0);
    }

    /**
     * Outer shell grows from radius 3 to 8 over 12 ticks with depth test off, so it shows through
     * terrain. A white core grows from 1.2 to 3 during the first 5 ticks.
     */
    static void flash(GojoFx.Frame f, Impact i, double age) {
        if (age >= 12) {
            return;
        }
        double u = age / 12.0;
        Vec3 c = i.p().add(0, 0.8, 0);
        RenderSystem.disableDepthTest();
        BlueFx.shell(f, c, 3 + 5 * u, COMET_GLOW, (float) (0.6 * (1 - u)), 1.5, GojoFx.FINE);
        RenderSystem.enableDepthTest();
        if (age < 5) {
            BlueFx.shell(f, c, 1.2 + 1.8 * age / 5, 0xE8FCFF, (float) (1 - age / 5), 1.1, GojoFx.FINE);
        }
    }

    /**
     * 22 streaks over 14 ticks. Hashed directions are forced upward, with y at least 0.1 before
     * normalising. Distance grows with sqrt(u) and the streaks sink by 3u^2.
     */
    static void sparks(BufferBuilder b, GojoFx.Frame f, Impact i, double age) {
        if (age >= 14) {
            return;
        }
        double u = age / 14.0;
        Vec3 c = i.p().add(0, 0.5, 0);
        for (int r = 0; r < 22; r++) {
            int q = i.seed() + r * 7;
            Vec3 d = DomainClient.hashDir(q, 410);
            d = new Vec3(d.x, Math.abs(d.y) * 0.9 + 0.1, d.z).normalize();
            double dist = (2.0 + 7 * DomainClient.hash(q, 411)) * Math.sqrt(u);
            Vec3 h = c.add(d.scale(dist)).add(0, -3 * u * u, 0);
            Vec3 tl = c.add(d.scale(dist * 0.72)).add(0, -3 * u * u * 0.7, 0);
            tube(b, f, new Vec3[]{tl, tl.lerp(h, 0.5), h}, new double[]{0.010, 0.050, 0.020},
                    r % 3 == 0 ? 0xFFFFFF : BEAM_B, (float) (1 - u), 5, 0.3, 0.01, 0.01);
        }
    }

    static void dust(GojoFx.Frame f, Impact i, double age) {
        // Alpha is smooth(age / 3) times 1 - smooth((age - 18) / 32); nothing is drawn once it is
        // not above zero.
        double a = DomainClient.smooth(age / 3) * (1 - DomainClient.smooth((age - 18) / 32));
        if (a <= 0) {
            return;
        }
        int[] cols = {DUST_A, DUST_B, 0xB3936E};
        for (int k = 0; k < 11; k++) {
            int s = i.seed() + k * 7;
            double h = DomainClient.hash(s, 321);
            Vec3 d = new Vec3(DomainClient.hash(s, 320) - .5, 0.9 * h * h,
                    DomainClient.hash(s, 322) - .5);
            // Spread eases out as 1 - (1 - age / 30)^2 and is held after 30 ticks, so puffs reach
            // 1.5 + 5.5 = 7 times their hashed offset. They also rise 0.025 blocks per tick.
            Vec3 c = i.p().add(d.scale(1.5 + 5.5 * (1 - Math.pow(1 - Math.min(1, age / 30), 2))))
                    .add(0, 0.4 + age * 0.025, 0);
            BlueFx.shell(BlueFx.alpha, f, c, (0.9 + 1.5 * DomainClient.hash(s, 323)) * (1 + age * 0.045),
                    cols[k % 3], (float) (a * 0.5), 0.9, GojoFx.FINE);
        }
    }

    /**
     * In first person the beam starts 7 blocks ahead and 1.9 up; otherwise it starts 0.7 beyond
     * the head point.
     */
    static Vec3 beamFrom(Entity e, float pt) {
        Vec3 dir = e.getViewVector(pt);
        return own(e) ? e.getEyePosition(pt).add(dir.scale(7)).add(0, 1.9, 0)
                : head(e, pt).add(dir.scale(0.7));
    }

    /**
     * Fades in over the first 2 ticks after firing. The fade-out argument is (ticks - lastShot +
     * pt - 10) / 12, so it starts 10 ticks after the last shot and runs to 22, the same BEAM_TAIL
     * at which tick drops the cast.
     */
    static float beamAlpha(Cast c, float pt) {
        return (float) (DomainClient.smooth((ticks - c.fire + pt) / 2f)
                * (1 - DomainClient.smooth((ticks - c.lastShot + pt - (BEAM_TAIL - 12)) / 12f)));
    }

    static void beamHalo(GojoFx.Frame f, Entity e, Cast c, float pt) {
        float alpha = beamAlpha(c, pt);
        if (alpha <= 0) {
            return;
        }
        Vec3 from = beamFrom(e, pt);
        // Halo scale is camera distance / 24 clamped to 0.14..1, e.g. 0.5 at 12 blocks. The
        // flicker value changes only every second tick.
        double w = Math.max(0.14, Math.min(1.0, f.cam().distanceTo(from) / 24.0));
        double flick = 0.94 + 0.12 * DomainClient.hash(ticks / 2, 350);
        RenderSystem.disableDepthTest();
        BlueFx.shell(f, from, 7 * w * flick, 0x1F5AA8, 0.5f * alpha, 1.7, GojoFx.FINE);
        BlueFx.shell(f, from, 2.5 * w * flick, BEAM_A, 0.5f * alpha, 1.7, GojoFx.FINE);
        BlueFx.shell(f, from, 0.9 * w * flick, 0xE8FCFF, 0.85f * alpha, 1.4, GojoFx.FINE);
        RenderSystem.enableDepthTest();
    }

    /**
     * Length to the first collider within 70 blocks, but never under 4. A miss uses the ray's end
     * point, giving 70.
     */
    static double beamLen(Minecraft mc, Entity e, Vec3 from, Vec3 dir) {
        return Math.max(4, mc.level.clip(new ClipContext(from, from.add(dir.scale(70)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e))
                .getLocation().distanceTo(from));
    }

    static void beamBody(Minecraft mc, GojoFx.Frame f, Entity e, Cast c, float pt) {
        float alpha = beamAlpha(c, pt);
        if (alpha <= 0) {
            return;
        }
        double t = ticks - c.fire + pt;
        double w = own(e) ? 0.45 : 1.0;
        Vec3 dir = e.getViewVector(pt);
        Vec3 from = beamFrom(e, pt);
        Vec3 cam = f.cam();
        double len = beamLen(mc, e, from, dir);
        Vec3[] P = GojoFx.basis(dir);
        // 64 rings of 37 points. Radius (0.3 + 3.4u^0.55) * w widens away from the source, and w
        // is 0.45 in first person. The four sine lumps move with beam age t.
        final int n = 64, m = 36;
        Vec3[][] p = new Vec3[n][m + 1];
        float[][] face = new float[n][m + 1];
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            double d = u * len;
            double base = (0.3 + 3.4 * Math.pow(u, 0.55)) * w;
            for (int j = 0; j <= m; j++) {
                double an = j * 2 * Math.PI / m;
                double lump = 0.10 * Math.sin(an * 3 + d * 0.35 - t * 1.1)
                        + 0.07 * Math.sin(an * 5 - d * 0.6 - t * 1.7)
                        + 0.05 * Math.sin(an * 9 + d * 1.1 - t * 2.6)
                        + 0.08 * Math.sin(d * 0.5 - t * 1.25);
                Vec3 nr = P[0].scale(Math.cos(an)).add(P[1].scale(Math.sin(an)));
                p[i][j] = from.add(dir.scale(d)).add(nr.scale(base * (1 + lump)));
                face[i][j] = (float) nr.dot(cam.subtract(p[i][j]).normalize());
            }
        }
        BlueFx.graniteBeam.m_173356_("Time").m_5985_((float) (t / 20.0));
        BufferBuilder b = BlueFx.begin(BlueFx.graniteBeam, BlueFx.GLOW);
        Matrix4f pose = f.ps().m_85850_().m_252922_();
        // Same back-then-front pass split as ballBodies. Vertex alpha fades in over the first 2%
        // of length and out over the last 6% plus 70% of axis alignment, so end-on views fade
        // sooner.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n - 1; ++i) {
                for (int j = 0; j < m; ++j) {
                    if ((face[i][j] > 0) != (pass == 1)) {
                        continue;
                    }
                    int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                    for (int[] v : q) {
                        double u = v[0] / (n - 1.0);
                        double an = v[1] * 2 * Math.PI / m;
                        Vec3 at = p[v[0]][v[1]];
                        float axis = (float) Math.abs(dir.dot(cam.subtract(at).normalize()));
                        float nd = Math.max(Math.abs(face[v[0]][v[1]]), 0.55f * axis);
                        BlueFx.vert(b, pose, at.x - cam.x, at.y - cam.y, at.z - cam.z,
                                (float) (u * len), (float) an,
                                Math.round(nd * 255) << 8 | Math.round(axis * 255),
                                alpha * (float) (DomainClient.smooth(u / 0.02)
                                        * DomainClient.smooth((1 - u) / (0.06 + 0.7 * axis))));
                    }
                }
            }
        }
        BlueFx.end(b);
    }

    static void beam(BufferBuilder b, GojoFx.Frame f, Entity e, Cast c, float pt) {
        Minecraft mc = Minecraft.getInstance();
        double t = ticks - c.fire + pt;
        float alpha = beamAlpha(c, pt);
        if (alpha <= 0) {
            return;
        }
        double w = own(e) ? 0.45 : 1.0;
        Vec3 dir = e.getViewVector(pt);
        Vec3 from = beamFrom(e, pt);
        // Same distance scale as beamHalo, applied to lightning and root sizes.
        double sc = Math.max(0.14, Math.min(1.0, f.cam().distanceTo(from) / 24.0));
        double len = beamLen(mc, e, from, dir);
        Vec3[] P = GojoFx.basis(dir);
        int n = 44;
        Vec3[] pts = new Vec3[n];
        double[] glow = new double[n];
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            pts[i] = from.add(dir.scale(len * u));
            glow[i] = (0.6 + 6.5 * Math.pow(u, 0.55)) * w;
        }
        tube(b, f, pts, glow, 0x1F5AA8, 0.4f * alpha, 14, 2.2, 0.02, 0.05);
        // Blitze und Wurzeln wechseln nur alle zwei Ticks
        int two = ticks / 2;
        // Blitze vom Auslasspunkt aus
        for (int i = 0; i < 16; i++) {
            // two changes every second tick, reseeding all 16 lightning arcs together.
            int q = i + two * 53;
            Vec3 d = DomainClient.hashDir(q, 358);
            double l = (1.2 + 6.0 * Math.pow(DomainClient.hash(q, 359), 2.2)) * sc;
            Vec3 tip = from.add(d.scale(l));
            tube(b, f, new Vec3[]{from, from.lerp(tip, 0.3), tip},
                    new double[]{0.04 * sc, (0.09 + 0.1 * DomainClient.hash(q, 360)) * sc, 0.004},
                    i % 3 == 0 ? BEAM_A : 0xF4F7FA, alpha, 6, 0.35, 0.01, 0.01);
        }
        // Funken wandern den Strahl entlang nach außen
        for (int i = 0; i < 50; i++) {
            // frac wraps each spark's position back to the source, moving it outward at its own
            // hashed rate. Alpha sin(pi * u) is zero at both ends of the beam.
            double u = DomainClient.frac(DomainClient.hash(i, 338) + t * (0.05 + 0.07 * DomainClient.hash(i, 339)));
            double an = 2 * Math.PI * DomainClient.hash(i, 340);
            double rad = (0.3 + 4.2 * DomainClient.hash(i, 341)) * Math.pow(u, 0.7) * w;
            Vec3 h = pts[0].add(dir.scale(len * u))
                    .add(P[0].scale(Math.cos(an) * rad)).add(P[1].scale(Math.sin(an) * rad));
            // Sparks within 5 blocks of the camera (25 squared) are skipped.
            if (h.distanceToSqr(f.cam()) < 25) {
                continue;
            }
            Vec3 tl = h.subtract(dir.scale(0.8 + 2.2 * DomainClient.hash(i, 342)));
            tube(b, f, new Vec3[]{tl, tl.lerp(h, 0.6), h}, new double[]{0.008, 0.040, 0.012},
                    i % 5 == 0 ? 0xE2E492 : i % 3 == 0 ? 0xFFFFFF : BEAM_B,
                    alpha * (float) Math.sin(Math.PI * u), 5, 0.3, 0.01, 0.01);
        }
        // Wurzeln: verzweigen vom Auslasspunkt aus
        for (int i = 0; i < 5; i++) {
            Vec3 out = DomainClient.hashDir(i + 3, 370);
            // Removes 70% of each root's along-beam component so roots spread sideways; in first
            // person, 1.2 along the beam pushes them away from the camera.
            out = out.subtract(dir.scale(out.dot(dir) * 0.7)).add(dir.scale(own(e) ? 1.2 : 0)).normalize();
            Vec3 ax = GojoFx.basis(out)[0], ay = GojoFx.basis(out)[1];
            Vec3 cur = from;
            Vec3[] z = new Vec3[30];
            // A 30-step random walk: each step moves 0.55 * sc outward plus up to ±0.35 * sc
            // jitter on both side axes, reseeded every second tick.
            for (int k = 0; k < 30; k++) {
                int q = k + (two + i) * 97 + i * 1000;
                z[k] = cur;
                cur = cur.add(out.scale(0.55 * sc))
                        .add(ax.scale((DomainClient.hash(q, 371) - 0.5) * 0.7 * sc))
                        .add(ay.scale((DomainClient.hash(q, 372) - 0.5) * 0.7 * sc));
            }
            double[] thin = new double[30], wide = new double[30];
            for (int k = 0; k < 30; k++) {
                thin[k] = 0.022 * sc;
                wide[k] = 0.110 * sc;
            }
            tube(b, f, z, wide, 0x8FA4FF, 0.28f * alpha, 6, 1.5, 0.02, 0.3);
            tube(b, f, z, thin, 0xE4EEFF, alpha, 5, 0.0, 0.02, 0.3);
        }
    }
}
