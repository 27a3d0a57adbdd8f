/*
 * Runs a flame arrow entity from another mod through a server-side state machine kept in its
 * persistent data: the arrow is held in front of its caster, then flies straight, then blasts. A
 * living-tick handler looks up the arrow type, the domain effect and a particle method once, finds
 * the arrow's owner and cancels the arrow's normal tick. It then sends the arrow to held, fly or
 * blast by the stored state. Each phase writes what the next one reads: held stores the direction
 * and hold time, and fly stores the ground point and the domain flag. Two synced booleans tell
 * clients when the arrow is launched and when the blast starts.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Serverseitige Fuga: der Flammenpfeil wird vor der Hand des Werfers gehalten, fliegt nach dem
 * Loslassen geradeaus und loest beim Block-/Entity-Treffer (oder nach Ablauf der Flugzeit)
 * Explosion, Windstoss und Feuer aus.
 *
 * State-Machine im Pfeil-NBT:
 *   -1 = nicht gesteuert, 0 = neu, 1 = gehalten, 2 = freier Flug, 3 = Explosion.
 * Die Flugrichtung wird beim Start gespeichert.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
final class FugaServer {

    private FugaServer() {
    }

    /**
     * NBT key for the phase; a missing key reads as 0, which the tick handler treats as a new
     * arrow.
     */
    static final String STATE = "vfxjjku_fuga";
    /**
     * Per-phase tick counter, reset to 0 at each phase change so every phase counts from 1.
     */
    static final String AGE = "vfxjjku_age";
    static final int JJC = -1, HELD = 1, FLY = 2, BLAST = 3;

    static final double SPEED = 3.0; // Distanz pro Tick
    static final double WIND_RADIUS = 22.0;
    static final double MAX_PUSH = 0.65;
    static final double DOMAIN_WIND = 2.0;
    /** Domain-Feuer: Obergrenze des Spread-Radius. */
    static final double DOMAIN_FIRE_MAX = 60.0;
    /**
     * With SPEED 3 this caps free flight at 300 blocks before the blast starts on its own.
     */
    static final int ARROW_LIFE = 100; // 5 s freier Flug, dann Auto-Blast
    /**
     * Blast timeline in blast ages: explosion and wind at 26, flame column 26–37, radial fire at
     * 85, arrow removed at 150.
     */
    static final int COLUMN = 26;
    static final int FIRE_AFTER = 85;
    static final int END = 150;
    static final int FIRE_COUNT = 160;
    static final int FIRE_RADIUS = 16;
    static final int RIVERS = 10;
    static final float POWER = 6.0f;
    static final float DOMAIN_POWER = 12.0f;

    /**
     * Set once, together with the next three fields, by the first server tick; null values switch
     * off the parts that need them.
     */
    private static net.minecraft.world.entity.EntityType<?> arrowT;
    private static net.minecraft.world.effect.MobEffect domainEffect;
    /**
     * Read by reflection from the arrow class's static DATA_sync field on the first arrow that
     * gets past the owner lookup.
     */
    private static net.minecraft.network.syncher.EntityDataAccessor<Boolean> sync; // launched
    private static net.minecraft.network.syncher.EntityDataAccessor<Boolean> sync2; // blast phase
    private static boolean looked;

    // ParticleGeneratorCircleProcedure.execute aus JujutsuCraft, per Reflection aufgeloest.
    private static java.lang.reflect.Method circle;

    // Dauer der Flammensaeule in Ticks.
    static final int JJC_FLAME_TICKS = 12;

    /**
     * After this many held ticks the owner's PRESS_Z flag is cleared.
     */
    private static final int MAX_HOLD = 600; // 30 s safety net

    /** Position vor der Hand in Blickrichtung. */
    static net.minecraft.world.phys.Vec3 launch(LivingEntity p) {
        // Adding 90 degrees to the yaw turns cos/sin into the facing direction. At yaw 0 and pitch
        // 0 the point lies reach blocks along +z, at 0.6 of the holder's height.
        double yaw = Math.toRadians(p.m_146908_() + 90.0F);
        double pitch = Math.toRadians(p.m_146909_());
        // The reach grows with the holder's width, so wide casters don't hold the arrow inside
        // their own box.
        double reach = 1.0F + p.m_20205_();
        return new net.minecraft.world.phys.Vec3(
                p.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * reach,
                p.m_20186_() + p.m_20206_() * 0.6 - Math.sin(pitch) * reach,
                p.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * reach);
    }

    /** Staerkefaktor 1.0 bis 1.5, linear zwischen 30 und 80 Ticks Haltedauer. */
    static float scale(int held) {
        // Clamped linear ramp: held 10 gives 1.0, held 55 gives (25/50) → 1.25, and held 100 or
        // more gives 1.5.
        return 1f + 0.5f * net.minecraft.util.Mth.m_14036_((held - 30) / 50f, 0f, 1f);
    }

    /**
     * Highest priority lets the handler cancel the arrow's tick before lower-priority listeners
     * see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (!(e.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The lookups run once, on the first living tick on any server level, whether or not the
        // ticking entity is an arrow.
        if (!looked) {
            looked = true;
            arrowT = VfxJjkuAddon.jjcType("flame_arrow");
            domainEffect = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS
                    .getValue(new ResourceLocation("jujutsucraft", "domain_expansion"));
            // Partikelgenerator von JujutsuCraft per Reflection suchen; fehlt er, bleiben die Flammen aus.
            try {
                circle = Class.forName(
                        "net.mcreator.jujutsucraft.procedures.ParticleGeneratorCircleProcedure",
                        false, FugaServer.class.getClassLoader()).getMethod("execute",
                        net.minecraft.world.level.LevelAccessor.class,
                        double.class, double.class, double.class, double.class, double.class, double.class,
                        double.class, double.class, double.class, double.class, double.class, double.class,
                        String.class);
            } catch (ReflectiveOperationException ignored) {
                circle = null;
            }
        }
        // Only the looked-up flame arrow type is handled; if it isn't registered, nothing is ever
        // handled.
        if (arrowT == null || e.m_6095_() != arrowT) {
            return;
        }
        var data = e.getPersistentData();
        int state = data.m_128451_(STATE);
        if (state == JJC) {
            return; // vom Addon nicht gesteuert
        }
        // The owner is looked up every tick before the state branch, so held and fly see an owner
        // that dies or leaves.
        LivingEntity owner = owner(level, e, data);
        // The accessors come from the first arrow's class that ticks here, a new one or one
        // loaded in a held or flying state, and are kept in static fields. If the lookup fails,
        // only that arrow is dropped to JJC, and the next arrow tries again.
        if (sync == null) {
            try {
                sync = (net.minecraft.network.syncher.EntityDataAccessor<Boolean>) e.getClass()
                        .getField("DATA_sync").get(null);
                sync2 = (net.minecraft.network.syncher.EntityDataAccessor<Boolean>) e.getClass()
                        .getField("DATA_sync2").get(null);
            } catch (ReflectiveOperationException | ClassCastException ex) {
                data.m_128405_(STATE, JJC);
                return;
            }
        }
        // New arrows are taken over only if an owner is casting skill 107 and vfxTiming agrees;
        // otherwise they are marked JJC and never checked again.
        if (state == 0) {
            if (owner == null || owner.getPersistentData().m_128459_("skill") != 107) {
                data.m_128405_(STATE, JJC);
                return;
            }
            if (!vfxTiming(level)) {
                data.m_128405_(STATE, JJC);
                return;
            }
            state = HELD;
            data.m_128405_(STATE, HELD);
            e.m_20331_(true); // unverwundbar
            e.m_20242_(true); // ohne Schwerkraft
        }

        // Normales Tick-Verhalten des Pfeils unterdruecken.
        event.setCanceled(true);
        e.f_19812_ = true;

        int age = data.m_128451_(AGE) + 1;
        data.m_128405_(AGE, age);

        if (state == HELD) {
            held(e, data, owner, age);
        } else if (state == FLY) {
            fly(level, e, data, owner, age);
        } else {
            blast(level, e, data, owner, age);
        }
    }

    /** Owner per OWNER_UUID, sonst der naechste Wirker von Skill 107 im Umkreis. */
    private static LivingEntity owner(ServerLevel level, Entity e, net.minecraft.nbt.CompoundTag data) {
        // An unparseable OWNER_UUID throws IllegalArgumentException and falls through to the
        // nearby search.
        try {
            if (level.m_8791_(java.util.UUID.fromString(data.m_128461_("OWNER_UUID"))) instanceof LivingEntity owner) {
                return owner;
            }
        } catch (IllegalArgumentException ignored) {
        }
        LivingEntity best = null;
        // Squared distance, so a caster counts only if its hand point is within 3 blocks of the
        // arrow; the nearest one wins.
        double bestDistance = 9.0;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class,
                e.m_20191_().m_82400_(4.0),
                candidateMob -> candidateMob != e
                        && candidateMob.getPersistentData().m_128459_("skill") == 107)) {
            double distance = launch(candidate).m_82557_(e.m_20182_());
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Haelt den Pfeil vor der Hand, bis der Skill losgelassen wird; danach startet der Flug. */
    private static void held(LivingEntity e, net.minecraft.nbt.CompoundTag data, LivingEntity owner, int age) {
        // Without a living owner the held arrow is removed at once rather than left floating.
        if (owner == null || !owner.m_6084_()) {
            e.m_146870_();
            return;
        }
        var ownerData = owner.getPersistentData();
        if (age > MAX_HOLD && ownerData.m_128471_("PRESS_Z")) {
            System.out.println("[VFX-Fuga] Pfeil " + e.m_19879_() + " nach " + age
                    + " Ticks gehalten: Z zurueckgesetzt");
            ownerData.m_128379_("PRESS_Z", false);
        }
        // Release happens when the owner leaves skill 107 or its cnt1 is no longer at most 30. The
        // hold time is saved for scale(), and AGE restarts so fly's first tick is age 1.
        if (ownerData.m_128459_("skill") != 107 || !(ownerData.m_128459_("cnt1") <= 30)) {
            // The direction is fixed here; fly reads only these stored values, so later turning by
            // the owner has no effect.
            var dir = owner.m_20154_().m_82541_(); // Flugrichtung beim Start speichern
            data.m_128405_(STATE, FLY);
            data.m_128405_("vfxjjku_held", age);
            data.m_128405_(AGE, 0);
            data.m_128347_("vfxjjku_dx", dir.f_82479_);
            data.m_128347_("vfxjjku_dy", dir.f_82480_);
            data.m_128347_("vfxjjku_dz", dir.f_82481_);
            e.m_20088_().m_135381_(sync, true);
        } else {
            // While held, the arrow is moved each tick to the owner's hand point with zero
            // velocity, and clients are told it is not yet launched.
            var p = launch(owner); // vor der Hand halten
            e.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, owner.m_146908_(), owner.m_146909_());
            e.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            e.m_20088_().m_135381_(sync, false);
        }
    }

    private static void fly(ServerLevel level, LivingEntity e, net.minecraft.nbt.CompoundTag data, LivingEntity owner,
            int age) {
        var ddir = new net.minecraft.world.phys.Vec3(data.m_128459_("vfxjjku_dx"),
                data.m_128459_("vfxjjku_dy"), data.m_128459_("vfxjjku_dz"));
        var from = e.m_20182_();
        // Each tick the arrow moves up to SPEED blocks, cut short by the first block hit or entity
        // hit.
        var to = from.m_82549_(ddir.m_82490_(SPEED));
        // If the next point fails the level check, the step collapses to zero length and hitAny
        // forces the blast this tick.
        boolean edge = !level.m_143340_(net.minecraft.core.BlockPos.m_274446_(to)); // Weltrand erreicht
        if (edge) {
            to = from; // nicht weiterfliegen, sofort explodieren
        }
        var hit = level.m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, e));
        var end = hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? to : hit.m_82450_();
        boolean hitAny = edge || hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS;
        // Treffer auf Wesen entlang des Weges.
        for (var victim : level.m_6249_(e,
                new net.minecraft.world.phys.AABB(from, end).m_82400_(1.0),
                victim -> victim instanceof LivingEntity v && v.m_6084_() && victim != owner
                        && victim.m_6095_() != arrowT && !victim.m_5833_())) {
            // Each candidate's box, grown by 0.3, is clipped against the path. Because end shrinks
            // to each closer hit, the nearest entity on the path sets the stop point.
            var vh = victim.m_20191_().m_82400_(0.3).m_82371_(from, end);
            if (vh.isPresent() && vh.get().m_82557_(from) <= end.m_82557_(from)) {
                end = vh.get();
                hitAny = true;
            }
        }
        e.m_7678_(end.f_82479_, end.f_82480_, end.f_82481_, e.m_146908_(), e.m_146909_());

        // Partikelstoss beim ersten Flugtick, danach Flammenspur.
        if (age == 1) {
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_, end.f_82479_, end.f_82480_,
                    end.f_82481_, 50, 0.3, 0.3, 0.3, 0.5);
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_, end.f_82479_, end.f_82480_,
                    end.f_82481_, 50, 0.3, 0.3, 0.3, 0.5);
        }
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_, end.f_82479_, end.f_82480_,
                end.f_82481_, 3, 0.2, 0.2, 0.2, 0.1);
        if (level.f_46441_.m_188500_() < 0.05) {
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_, end.f_82479_, end.f_82480_,
                    end.f_82481_, 1, 0.2, 0.2, 0.2, 0.1);
        }
        // The ground point is found by stepping 0.2 back along the flight direction and casting
        // from 2 above to 64 below. It is lifted 0.02, or stays at the end point if nothing is
        // hit.
        if (hitAny || age >= ARROW_LIFE) {
            data.m_128405_(STATE, BLAST);
            data.m_128405_(AGE, 0);
            var probe = end.m_82546_(ddir.m_82490_(0.2));
            var down = level.m_45547_(new net.minecraft.world.level.ClipContext(probe.m_82520_(0, 2, 0),
                    probe.m_82520_(0, -64, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, e));
            var ground = down.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? end
                    : down.m_82450_().m_82520_(0, 0.02, 0);
            data.m_128347_("vfxjjku_gx", ground.f_82479_);
            data.m_128347_("vfxjjku_gy", ground.f_82480_);
            data.m_128347_("vfxjjku_gz", ground.f_82481_);
            // Domain mode is fixed at impact from the owner's effect and is not re-checked during
            // the blast.
            data.m_128379_("vfxjjku_domain", owner != null && domainEffect != null && owner.m_21023_(domainEffect));
            e.m_20088_().m_135381_(sync2, true); // Blast-Phase an Clients melden
            e.m_6842_(true); // Pfeil unsichtbar
        }
    }

    private static void blast(ServerLevel level, LivingEntity e, net.minecraft.nbt.CompoundTag data,
            LivingEntity owner, int age) {
        boolean domain = data.m_128471_("vfxjjku_domain");
        // The mob-griefing result controls block damage from the explosion and all fire placement.
        boolean grief = net.minecraftforge.event.ForgeEventFactory.getMobGriefingEvent(level, e);
        var ground = new net.minecraft.world.phys.Vec3(data.m_128459_("vfxjjku_gx"),
                data.m_128459_("vfxjjku_gy"), data.m_128459_("vfxjjku_gz"));

        // Einschlag: Explosion und Windstoss.
        if (age == COLUMN) {
            // Power is base power times hold scale: a 55-tick hold gives 6 × 1.25 = 7.5, or 15 in
            // domain mode.
            level.m_254877_(e, level.m_269111_().m_269036_(e, owner), null,
                    e.m_20185_(), e.m_20186_(), e.m_20189_(),
                    (domain ? DOMAIN_POWER : POWER) * scale(data.m_128451_("vfxjjku_held")), grief,
                    net.minecraft.world.level.Level.ExplosionInteraction.MOB);
            wind(level, e, owner, ground, domain);
        }
        // Flammensaeule direkt nach der Explosion.
        if (age >= COLUMN && age < COLUMN + JJC_FLAME_TICKS) {
            jjcFlames(level, e.m_20185_(), e.m_20186_(), e.m_20189_());
        }
        // Domain fire grows every tick from age 26 through 120, the same 94-tick span spreadFire
        // uses for its radius.
        if (domain && grief && age >= COLUMN && age <= 120) {
            spreadFire(level, e, ground, age);
        }
        if (grief && age == FIRE_AFTER) { // Feuer im Umkreis des Einschlags
            var rng = level.f_46441_;
            for (int i = 0; i < FIRE_COUNT; i++) {
                double a = rng.m_188500_() * Math.PI * 2;
                // The square root of a uniform draw spreads the 160 fires evenly by area over a
                // 16-block disc, not clumped at the centre.
                double d = Math.sqrt(rng.m_188500_()) * FIRE_RADIUS;
                placeFire(level, net.minecraft.core.BlockPos.m_274561_(ground.f_82479_ + Math.cos(a) * d,
                        ground.f_82480_, ground.f_82481_ + Math.sin(a) * d));
            }
        }
        if (age >= END) {
            // The domain effect is removed only if inDomain still holds at age 150.
            if (domain && inDomain(owner)) {
                owner.m_21195_(domainEffect); // Domain endet mit der Technik
            }
            e.m_146870_();
        }
    }

    /**
     * Gate for taking over new arrows; its result decides whether a state-0 arrow gets HELD or
     * JJC.
     */
    static boolean vfxTiming(ServerLevel level) {
        return false;
    }

    private static boolean inDomain(LivingEntity p) {
        // Requires an amplifier above 0 and no Failed flag on the owner, besides simply having the
        // effect.
        return p != null && domainEffect != null && p.m_21023_(domainEffect)
                && p.m_21124_(domainEffect).m_19564_() > 0
                && !p.getPersistentData().m_128471_("Failed");
    }

    /** Big Fuga flames: dense thin wisps plus a flat flame base. */
    private static void jjcFlames(ServerLevel level, double x, double y, double z) {
        // If the particle method was not found or failed before, the flame column is skipped.
        if (circle == null) {
            return;
        }
        double dust = 0.25;
        // With dust 0.25 the first loop runs round(25) = 25 times and the second round(45) = 45
        // times.
        double scale = 1 + dust * 0.1;
        var random = level.f_46441_;
        try {
            for (int index = 0; index < Math.round(20 * dust + 20); index++) {
                // The product of two random draws favours small values, so most wisps stay near
                // the centre, up to about 4.3.
                double current = 8.4 * scale * (dust + 0.25) * random.m_188500_()
                        * random.m_188500_();
                double size = current * 1.25;
                circle.invoke(null, level, 1, 90, current, size, random.m_188500_() * 12 * (1 + dust),
                        x, x, y - current, y + current, 0, z, z, "jujutsucraft:particle_flame");
            }
            for (int index = 0; index < Math.round(36 * (1 + dust)); index++) {
                circle.invoke(null, level, 1, 90, 0, 4, 2 * (1 + dust), x, x, y, y + random.m_188500_(),
                        0, z, z, random.m_188500_() < 0.5 ? "cloud" : "flame");
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Reflection failed: retrying every tick cannot help.
            circle = null;
        }
    }

    /**
     * The query box is WIND_RADIUS grown by DOMAIN_WIND in domain mode, which matches the halved
     * offset passed to impulse there.
     */
    private static void wind(ServerLevel level, Entity e, LivingEntity owner,
            net.minecraft.world.phys.Vec3 ground, boolean domain) {
        // Lebewesen und Items; Owner, Zuschauer und Kreativ-Spieler ausgenommen.
        var movable = level.m_6249_(e, e.m_20191_().m_82400_(WIND_RADIUS * (domain ? DOMAIN_WIND : 1.0)),
                other -> other.m_6084_()
                        && (other instanceof LivingEntity || other instanceof net.minecraft.world.entity.item.ItemEntity));
        for (var o : movable) {
            if (o == owner || o.m_5833_()) {
                continue;
            }
            // Players with this ability flag set are skipped along with the owner and spectators.
            if (o instanceof net.minecraft.world.entity.player.Player pl && pl.m_150110_().f_35937_) {
                continue;
            }
            var rel = o.m_20182_().m_82546_(ground);
            // In domain mode the offset is halved before the falloff, so the reach doubles to 44
            // blocks and the push is then scaled by 1.5.
            var push = domain ? impulse(rel.m_82490_(0.5)).m_82490_(1.5) : impulse(rel);
            if (push.m_82556_() < 1.0E-12) {
                continue;
            }
            // Deckung: nur Ziele mit freier Sicht zum Einschlagpunkt werden weggestossen.
            var sight = level.m_45547_(new net.minecraft.world.level.ClipContext(ground.m_82520_(0, 0.8, 0),
                    o.m_146892_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, e));
            if (sight.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
                continue;
            }
            // Horizontale Geschwindigkeit auf 1.2 begrenzen, vertikale auf MAX_PUSH.
            var cur = o.m_20184_().m_82549_(push);
            double horizontalV = Math.hypot(cur.f_82479_, cur.f_82481_);
            double velScale = horizontalV > 1.2 ? 1.2 / horizontalV : 1;
            o.m_20256_(new net.minecraft.world.phys.Vec3(cur.f_82479_ * velScale,
                    Math.min(MAX_PUSH, cur.f_82480_), cur.f_82481_ * velScale));
            o.f_19864_ = true;
            o.f_19812_ = true;
        }
    }

    private static net.minecraft.world.phys.Vec3 impulse(net.minecraft.world.phys.Vec3 rel) {
        // A height difference above 12 blocks (24 in domain mode, after halving) gives no push.
        if (!Double.isFinite(rel.m_82556_()) || Math.abs(rel.f_82480_) > 12.0) {
            // Ungueltige Werte oder zu grosser Hoehenunterschied: kein Impuls.
            return net.minecraft.world.phys.Vec3.f_82478_;
        }
        double h = Math.hypot(rel.f_82479_, rel.f_82481_);
        if (h >= WIND_RADIUS) {
            return net.minecraft.world.phys.Vec3.f_82478_;
        }
        // Quadratic falloff: at 11 blocks f = 0.5² = 0.25, giving a horizontal strength of 0.1625
        // and an upward push of 0.025.
        double f = 1 - h / WIND_RADIUS;
        f *= f; // quadratischer Abfall
        double strength = MAX_PUSH * f;
        // Near-zero horizontal distance can't be normalised, so only a fixed upward push is
        // returned.
        if (h < 1.0E-8) { // direkt ueber dem Einschlag: nur nach oben
            return new net.minecraft.world.phys.Vec3(0, 0.10, 0);
        }
        return new net.minecraft.world.phys.Vec3(rel.f_82479_ / h * strength, 0.10 * f,
                rel.f_82481_ / h * strength);
    }

    // Domain-Feuer: wachsender Feuerring um den Einschlagpunkt.
    private static void spreadFire(ServerLevel level, Entity e, net.minecraft.world.phys.Vec3 ground, int age) {
        var rng = level.f_46441_;
        // Radius waechst von 6 Bloecken auf DOMAIN_FIRE_MAX.
        double frac = (age - COLUMN) / 94.0;
        double spread = 6 + (DOMAIN_FIRE_MAX - 6) * Math.sqrt(frac);
        for (int r = 0; r < RIVERS; r++) { // Feuerstroeme nach aussen
            for (int s = 0; s < 2; s++) {
                // The jitter depends only on the entity id and river index, so each river keeps
                // its angle from tick to tick. The sine term makes it wobble as the radius grows.
                double azimut = (r + 0.37 * Math.sin(e.m_19879_() * 12.9898 + r * 78.233)) * Math.PI * 2 / RIVERS
                        + Math.sin(spread * 0.15 + r) * 0.12;
                // River fires land 2 to 8 blocks beyond the current radius, ahead of the rim
                // fires.
                double d = spread + 2 + rng.m_188500_() * 6;
                placeFire(level, net.minecraft.core.BlockPos.m_274561_(ground.f_82479_ + Math.cos(azimut) * d,
                        ground.f_82480_, ground.f_82481_ + Math.sin(azimut) * d));
            }
        }
        // From age 40, four more fires per tick land at random 20 to 64 blocks out.
        if (age >= COLUMN + 14) { // verstreute Einzelfeuer weiter aussen
            for (int i = 0; i < 4; i++) {
                double a = rng.m_188500_() * Math.PI * 2;
                double d = 20 + rng.m_188500_() * 44;
                placeFire(level, net.minecraft.core.BlockPos.m_274561_(ground.f_82479_ + Math.cos(a) * d,
                        ground.f_82480_, ground.f_82481_ + Math.sin(a) * d));
            }
        }
        // Each tick 28 fires land in a band up to 3 blocks inside the current radius.
        for (int i = 0; i < RIVERS * 2 + 8; i++) { // Feuer am Ringrand
            double a = rng.m_188500_() * Math.PI * 2;
            double d = spread - rng.m_188500_() * 3;
            placeFire(level, net.minecraft.core.BlockPos.m_274561_(ground.f_82479_ + Math.cos(a) * d,
                    ground.f_82480_, ground.f_82481_ + Math.sin(a) * d));
        }
    }

    /**
     * Setzt Feuer auf die oberste geeignete Luftposition im Bereich von 4 Bloecken ueber bis
     * 5 Bloecken unter der Basis.
     */
    private static void placeFire(ServerLevel level, net.minecraft.core.BlockPos p) {
        // The scan goes top-down, so the highest valid spot in the ten-block column is used and
        // the method stops after one fire.
        for (int y = 4; y >= -5; y--) {
            var pos = p.m_6630_(y);
            // Unloaded or non-air positions are skipped, so no existing block is replaced.
            if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60795_()) {
                continue;
            }
            var below = pos.m_7495_();
            // Fire needs a sturdy upward face below it and must be able to survive at the spot.
            if (level.m_8055_(below).m_60783_(level, below, net.minecraft.core.Direction.UP)
                    && net.minecraft.world.level.block.Blocks.f_50083_.m_49966_().m_60710_(level, pos)) {
                level.m_46597_(pos, net.minecraft.world.level.block.Blocks.f_50083_.m_49966_());
                return;
            }
        }
    }

}
