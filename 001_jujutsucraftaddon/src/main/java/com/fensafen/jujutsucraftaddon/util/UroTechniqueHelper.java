/*
 * Runs a player's sky technique on the server as four kinds of timed session: a fold window that
 * catches and redirects incoming projectiles, an instant pull, a flight with a following mantle,
 * and a rise-then-slam shatter. runSlot starts a session and stores it in a static map keyed by
 * the player's UUID; projectile bends are keyed by the projectile's UUID. tick(ServerLevel) then
 * advances flights, shatters, fold expiry, running bends and new catches, in that order, for the
 * level it is given. Each session is revalidated every tick against the player's technique slot,
 * liveness and unlock state, and is torn down through clear, clearAll or its own end method. cast
 * currently only posts a WIP message to the action bar.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.EntityVectorProcedure;
import net.mcreator.jujutsucraft.procedures.GetDistanceIteratorProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.RotateEntityProcedure;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class UroTechniqueHelper {
    public static final boolean EXTENSION_WIP = true;
    /**
     * Live fold windows, one per player UUID. A fold is removed from this map as soon as it
     * catches a projectile, so each fold window catches at most one projectile.
     */
    private static final Map<UUID, Fold> FOLDS = new HashMap<>();
    /**
     * Projectile bends in progress, keyed by the projectile's UUID, so the same projectile cannot
     * be caught twice while it is being bent.
     */
    private static final Map<UUID, Bend> BENDS = new HashMap<>();
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    private static final Map<UUID, Shatter> SHATTERS = new HashMap<>();
    /**
     * Persistent-data key that holds the string UUID of the player whose fold caught a projectile;
     * protects reads it back.
     */
    public static final String FOLD_OWNER = "jjku_uro_sky_fold_owner";
    /**
     * Entity-type tags used to widen the catch to tagged ammo that is not a Projectile subclass
     * (AMMO) and to exclude entities that must not be moved (NO_MOVE).
     */
    private static final TagKey<EntityType<?>> AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:ranged_ammo"));
    private static final TagKey<EntityType<?>> NO_MOVE = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:ranged_ammo_no_move"));
    private UroTechniqueHelper() {}

    /**
     * Unpacks a vector into the x, y, z arrays that the Uro math helpers take.
     */
    private static double[] array(Vec3 vector) {
        return new double[]{vector.f_82479_, vector.f_82480_, vector.f_82481_};
    }

    // Half of the combined box size on each axis plus a clearance margin.
    private static double[] envelope(AABB player, AABB projectile) {
        // Worked example: a 0.6 × 1.8 × 0.6 player and a 0.5-block cube projectile give x and z of
        // (0.6 + 0.5) × 0.5 + 1.32 = 1.87 and y of (1.8 + 0.5) × 0.5 + 1.32 = 2.47.
        return new double[]{(player.m_82362_() + projectile.m_82362_()) * 0.5 + 1.32,
                (player.m_82376_() + projectile.m_82376_()) * 0.5 + 1.32,
                (player.m_82385_() + projectile.m_82385_()) * 0.5 + 1.32};
    }

    /**
     * True when the target is a player whose string UUID equals the fold-owner tag written on the
     * projectile at catch time.
     */
    public static boolean protects(Entity projectile, Entity target) {
        return target instanceof Player
                && target.m_20149_().equals(projectile.getPersistentData().m_128461_(FOLD_OWNER));
    }

    /**
     * Reads a tunable from GameChangeManager, falling back to the default registered in
     * ValueRegistry. ValueRegistry.find must know the id.
     */
    private static double value(String id) {
        return GameChangeManager.getValue(id, ValueRegistry.find(id).def());
    }

    /**
     * The extension is unlocked only when the active technique slot (second if SecondTechnique is
     * set, otherwise first) holds technique 38, the addon capability reports InfusedDomain, and
     * the player has the extension advancement. A missing capability counts as false.
     */
    public static boolean extensionEnabled(ServerPlayer player) {
        var variables = CtRadialService.variables(player);
        return ((variables.SecondTechnique ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique) == 38d
                && player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
                .map(value -> value.InfusedDomain).orElse(false))
                && AdvancementHelper.hasAdvancement(player, "jujutsucraftaddon:extension_technique");
    }

    /**
     * Shared gate for every session: alive, not spectating, extension unlocked, and not under the
     * neutralization effect.
     */
    private static boolean available(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && extensionEnabled(player)
                && !player.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
    }

    /**
     * Also requires the player to still be on the technique slot that was active when the fold
     * started, so switching slots voids the fold and its bends.
     */
    public static boolean foldOwnerValid(ServerPlayer player, boolean second) {
        return available(player) && CtRadialService.variables(player).SecondTechnique == second;
    }

    /**
     * Returns the player's fold only while it is still valid. A fold is stale if the player
     * changed level, the window's game time passed, the slot flag flipped or the player is no
     * longer available; any of these triggers clear, which ends every session of that player, not
     * just the fold.
     */
    private static Fold activeFold(ServerPlayer player) {
        var fold = FOLDS.get(player.m_20148_());
        if (fold == null) {
            return null;
        }
        if (fold.level != player.m_284548_() || fold.expires <= fold.level.m_46467_()
                || fold.second != CtRadialService.variables(player).SecondTechnique || !available(player)) {
            clear(player);
            return null;
        }
        return fold;
    }

    /**
     * Resolves the slot to an ability id and silently ignores unknown slots or unavailable
     * players. Otherwise it only displays the ability's name with a WIP suffix; runSlot is not
     * called here.
     */
    public static void cast(ServerPlayer player, int slot) {
        var ability = UroSkySelection.abilityId(slot);
        if (ability == null || !available(player)) {
            return;
        }
        player.m_5661_(Component.m_237113_(AbilityRegistry.find(ability).displayName() + ": WIP"), true);
    }

    /**
     * Ends everything owned by one player: fold, fold and pull scenes, bends, flight and shatter.
     * Bends are matched by owner UUID rather than by fold, because a fold that has caught
     * something is no longer in FOLDS but its bend still is.
     */
    public static void clear(Entity player) {
        var fold = FOLDS.remove(player.m_20148_());
        if (fold != null) {
            endFold(fold);
        }
        UroSkySurfaceEntity.clearFoldScenes(player.m_20148_());
        UroSkySurfaceEntity.clearPullScenes(player.m_20148_());
        // removeIf on the map's value view drops matching bends from BENDS while iterating.
        BENDS.values().removeIf(bend -> {
            if (!bend.fold.player.m_20148_().equals(player.m_20148_())) return false;
            finishBend(bend, "owner-cleared");
            return true;
        });
        var flight = FLIGHTS.remove(player.m_20148_());
        if (flight != null) {
            endFlight(flight);
        }
        var shatter = SHATTERS.remove(player.m_20148_());
        if (shatter != null) {
            endShatter(shatter);
        }
    }

    /**
     * Server-wide teardown. Every session is ended through its normal end method, so flight
     * abilities and gravity are restored and pending cooldown callbacks run before the maps are
     * emptied.
     */
    public static void clearAll() {
        for (var fold : FOLDS.values()) endFold(fold);
        FOLDS.clear();
        // Grip surfaces of running bends are discarded here explicitly; finishBend itself only
        // logs.
        for (var bend : BENDS.values()) {
            bend.grip.surface.m_146870_();
            finishBend(bend, "server-stopped");
        }
        BENDS.clear();
        UroSkySurfaceEntity.clearFoldScenes(null);
        UroSkySurfaceEntity.clearPullScenes(null);
        for (var flight : FLIGHTS.values()) endFlight(flight);
        FLIGHTS.clear();
        for (var shatter : SHATTERS.values()) endShatter(shatter);
        SHATTERS.clear();
    }

    /**
     * Runs the cooldown callback, closes the mantle scene and restores flight abilities so that
     * flight granted by this session does not outlive it.
     */
    private static void endFlight(Flight flight) {
        flight.finish.run();
        flight.mantle.closeScene();
        var player = flight.player;
        // Flight the player is still entitled to from creative, spectator or either fly effect.
        boolean stillFlight = player.m_7500_() || player.m_5833_()
                || player.m_21023_(JujutsucraftaddonModMobEffects.ADMIN_GOJO.get())
                || player.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get());
        // mayfly ends up true if a known source still grants flight, or if the player could fly
        // before for some other reason. Example: a player whose earlier mayfly came only from the
        // fly effect, which has since worn off, had oldKnownFlight true and now has stillFlight
        // false, so mayfly becomes false.
        player.m_150110_().f_35936_ = stillFlight || (flight.oldMayfly && !flight.oldKnownFlight);
        // Flying is restored only if the player was flying before and may still fly. It is also
        // required that the old flight did not come from a known source that has since gone away.
        player.m_150110_().f_35935_ = flight.oldFlying && player.m_150110_().f_35936_
                && (!flight.oldKnownFlight || stillFlight);
        // Pushes the changed abilities to the client. The fall-distance reset and the 40-tick
        // effect below cushion the drop after flight ends.
        player.m_6885_();
        player.f_19789_ = 0f;
        if (player.m_6084_()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, false, false));
        }
    }

    /**
     * The finish callback runs here only if the strike never fired, because firing already ran it.
     * Gravity goes back to what it was before the shatter began.
     */
    private static void endShatter(Shatter shatter) {
        if (!shatter.fired) shatter.finish.run();
        shatter.surface.closeScene();
        shatter.player.m_20242_(shatter.oldNoGravity);
        shatter.player.f_19789_ = 0f;
    }

    /**
     * Closes the parry window and removes the grip surface if the fold caught something. Bends
     * tied to this exact fold instance are dropped with a fold-ended log entry.
     */
    private static void endFold(Fold fold) {
        fold.window.close();
        if (fold.grip != null) fold.grip.surface.m_146870_();
        BENDS.values().removeIf(bend -> {
            if (bend.fold != fold) return false;
            logBend(bend, "fold-ended");
            return true;
        });
    }

    /**
     * The message is built only when debug logging is on, so the vector normalisation costs
     * nothing otherwise.
     */
    private static void logBend(Bend bend, String status) {
        if (JujutsucraftaddonMod.LOGGER.isDebugEnabled()) {
            JujutsucraftaddonMod.LOGGER.debug("Uro Sky Fold {} in={} out={} bend_ticks={} end={} status={}",
                    bend.projectile.m_6095_(), bend.incoming.m_82541_(), bend.outgoing.m_82541_(), bend.ticks,
                    bend.projectile.m_20182_(), status);
        }
    }

    private static void finishBend(Bend bend, String status) {
        logBend(bend, status);
    }

    /**
     * Called per server level. Flights and shatters advance first, then every player's fold is
     * revalidated through activeFold, then running bends step, and last new catches are looked
     * for.
     */
    public static void tick(ServerLevel level) {
        // Cheap exit when no session of any kind exists anywhere.
        if (FOLDS.isEmpty() && BENDS.isEmpty() && FLIGHTS.isEmpty() && SHATTERS.isEmpty()) return;
        tickFlight(level);
        tickShatter(level);
        // Revalidation pass only; the return value is ignored. Its purpose is the clear side
        // effect for stale folds.
        for (var player : level.m_6907_()) activeFold(player);
        BENDS.values().removeIf(bend -> {
            var projectile = bend.projectile;
            // Bends belonging to another level are kept untouched; that level's own tick call
            // advances them.
            if (bend.fold.level != level) return false;
            if (!projectile.m_6084_() || projectile.m_213877_() || projectile.m_9236_() != level
                    || bend.fold.player.m_9236_() != level || !foldOwnerValid(bend.fold.player, bend.fold.second)) {
                finishBend(bend, "aborted");
                return true;
            }
            // With bend_ticks 4, apply runs once at creation with step 0 and then on four later
            // ticks with steps 1 to 4. It is removed as complete on the sixth tick, so it is
            // applied five times in total.
            if (bend.step >= bend.ticks) {
                finishBend(bend, "complete");
                return true;
            }
            bend.step++;
            bend.apply();
            return false;
        });
        for (var player : level.m_6907_()) {
            var fold = activeFold(player);
            if (fold == null) continue;
            // Only the first projectile that gets through the checks below is caught per player
            // per tick; every path that reaches a catch ends in break.
            for (var projectile : level.m_8583_()) {
                if (BENDS.containsKey(projectile.m_20148_())
                        || !eligibleProjectile(player, projectile)) continue;
                var previous = projectile.m_20182_();
                var motion = projectile.m_20184_();
                // Motionless entities are skipped because contact time and the catch direction
                // both depend on their velocity.
                if (motion.m_82556_() < 1.0E-8) {
                    continue;
                }
                // Positions go in relative to the player's eyes. The player's half-width, eye
                // height and the height above the eyes describe the player's body to the contact
                // calculation; a negative result means the projectile will not reach the player.
                double contactTime = UroSkyGripMath.contactTime(array(previous.m_82546_(player.m_146892_())),
                        array(motion), array(player.m_20154_()), value("uro.fold.cone_deg"),
                        value("uro.fold.react_ticks"), value("uro.fold.threat_radius"), player.m_20205_() * 0.5,
                        player.m_20192_(), player.m_20206_() - player.m_20192_(),
                        value("uro.fold.grab_distance"));
                if (contactTime < 0.0) continue;
                // If the parry window rejects the block at this game time, this player gets no
                // catch this tick.
                if (!fold.window.tryBlock(level.m_46467_())) break;
                // The two-argument remove deletes only this exact fold instance, so a newer fold
                // stored for the same player is not removed by mistake.
                FOLDS.remove(player.m_20148_(), fold);
                var look = player.m_20154_();
                // Horizontal perpendicular to the look vector. Looking along +z, (0, 0, 1), gives
                // (-1, 0, 0), so the outgoing velocity becomes (-3, 0, 0).
                var lateral = new Vec3(-look.f_82481_, 0d, look.f_82479_).m_82541_();
                // The catch point lies along this tick's motion, scaled by the contact time but
                // never by more than one full tick. A contact time of 0.5 puts it halfway along
                // the step, while a contact time of 3 is clamped to the full step.
                var center = previous.m_82549_(motion.m_82490_(Math.min(1d, contactTime)));
                var grip = new Grip(player, center, look.m_82541_(), value("uro.fold.grab_width"),
                        value("uro.fold.grab_height"), level.m_46467_() + 18L, 0);
                fold.grip = grip;
                // Ownership is transferred and the projectile is rotated before it is moved. The
                // returned direction is not used, because the bend sets the velocity itself.
                nativeDirection(player, projectile, center);
                var outgoing = lateral.m_82490_(3d);
                // Tags the projectile so that protects can later recognise its new owner.
                projectile.getPersistentData().m_128359_(FOLD_OWNER, player.m_20149_());
                var playerBox = player.m_20191_();
                var projectileBox = projectile.m_20191_();
                // The projectile's box centre, not its feet, is moved to a contact point computed
                // against the player box and the envelope. The half-height is then subtracted
                // again to get the entity position for setPos.
                var safeCenter = fromArray(UroSkyBendMath.safeRightContact(
                        array(center.m_82520_(0.0, projectileBox.m_82376_() * 0.5, 0.0)),
                        array(playerBox.m_82399_()), array(lateral), envelope(playerBox, projectileBox)));
                projectile.m_6034_(safeCenter.f_82479_, safeCenter.f_82480_ - projectileBox.m_82376_() * 0.5,
                        safeCenter.f_82481_);
                // The first bend step runs immediately, so the projectile turns on the catch tick
                // itself. It is registered only afterwards, so the bend loop above does not also
                // step it on this tick.
                var bend = new Bend(fold, grip, projectile, motion, outgoing);
                bend.apply();
                BENDS.put(projectile.m_20148_(), bend);
                grip.surface.contact(projectile, center, bend.ticks);
                break;
            }
        }
    }

    private static Vec3 fromArray(double[] value) {
        return new Vec3(value[0], value[1], value[2]);
    }

    /**
     * An enemy is a different, living, non-allied entity that the jujutsu attack logic also allows
     * the player to hit.
     */
    private static boolean enemy(ServerPlayer player, Entity target) {
        return target != player && target.m_6084_() && !player.m_7307_(target)
                && LogicAttackProcedure.execute(player.m_9236_(), player, target);
    }

    // Skips allies, entities far larger than the player and shots fired by non-enemies.
    private static boolean eligibleProjectile(ServerPlayer player, Entity entity) {
        // Worked size check: a 0.6 × 1.8 player scores 0.36 + 1.8 = 2.16, so the limit is 17.28. A
        // 0.25-block arrow scores 0.0625 + 0.25 = 0.3125 and passes.
        if (!(entity instanceof Projectile || entity.m_6095_().m_204039_(AMMO))
                || entity.m_6095_().m_204039_(NO_MOVE) || !entity.m_6084_() || player.m_7307_(entity)
                || entity.m_20205_() * entity.m_20205_() + entity.m_20206_() > 8f
                * (player.m_20205_() * player.m_20205_() + player.m_20206_())) return false;
        // Two ownership sources are checked: the vanilla Projectile owner, and the OWNER_UUID
        // string kept in persistent data. A projectile is skipped if either one resolves to a
        // non-enemy.
        var owner = entity instanceof Projectile projectile ? projectile.m_19749_() : null;
        if (owner != null && !enemy(player, owner)) return false;
        var tracked = entity.getPersistentData().m_128461_("OWNER_UUID");
        // Projectiles already re-owned by this player, for example by an earlier catch, are never
        // caught again by the same player.
        if (player.m_20149_().equals(tracked)) return false;
        // Lookup happens only when a tracked owner string is present. An owner that cannot be
        // resolved does not block the catch.
        if (!tracked.isEmpty()) {
            var trackedEntity = GetEntityFromUUIDProcedure.execute(player.m_9236_(), tracked);
            if (trackedEntity != null && !enemy(player, trackedEntity)) return false;
        }
        return true;
    }

    /**
     * Walks the look ray outward in 6-block steps up to 48, eight probes in all. Each probe clips
     * against visible blocks and takes the block position hit (or the block at the ray's end). The
     * first enemy that is not tagged ammo within 6 blocks of that point is returned at its
     * mid-height; otherwise the last probe's block position is returned.
     */
    private static Vec3 nativeTarget(ServerPlayer player) {
        var target = player.m_146892_();
        for (int distance = 6; distance <= 48; distance += 6) {
            var block = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
                    player.m_146892_().m_82549_(player.m_20154_().m_82490_(distance)),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player)).m_82425_();
            target = new Vec3(block.m_123341_(), block.m_123342_(), block.m_123343_());
            for (var entity : player.m_9236_().m_45976_(Entity.class,
                    new AABB(target, target).m_82400_(6.0))) {
                if (enemy(player, entity) && !entity.m_6095_().m_204039_(AMMO)) {
                    return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
                }
            }
        }
        return target;
    }

    // Hands the projectile over to the player and turns it toward the target, or swings it aside.
    private static Vec3 nativeDirection(ServerPlayer player, Entity projectile, Vec3 target) {
        // Marks the projectile as turned, makes the player its vanilla owner when it is a
        // Projectile, and records the player's UUID in OWNER_UUID.
        projectile.getPersistentData().m_128379_("betrayal", true);
        if (projectile instanceof Projectile value) value.m_5602_(player);
        // Java's % keeps the sign of the yaw, so the difference can range up to almost 720
        // degrees. Example: player yaw 10 and projectile yaw 190 give 180, which falls in the 135
        // to 315 band and counts as coming head-on.
        double angle = Math.abs((player.m_146908_() % 360f) - (projectile.m_146908_() % 360f));
        projectile.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        // The projectile is aimed at the target unless the player is sneaking or it came roughly
        // head-on; in those two cases it is deflected sideways instead.
        if (!player.m_6144_() && !(angle > 135d && angle < 315d)) {
            RotateEntityProcedure.execute(target.f_82479_, target.f_82480_, target.f_82481_, projectile);
        } else {
            // It first faces the player's upper body at 0.9 of the player's height. It then turns
            // a further 90 degrees of yaw, or 45 degrees when it is more than 5 blocks away.
            RotateEntityProcedure.execute(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.9, player.m_20189_(), projectile);
            // Current and previous yaw and pitch (head and body too, for living entities) are all
            // set to the same values, so the client does not interpolate a spin across the turn.
            projectile.m_146922_(projectile.m_146908_() + (GetDistanceIteratorProcedure.execute(player, projectile) > 5d ? 45f : 90f));
            projectile.m_5616_(projectile.m_146908_());
            projectile.m_5618_(projectile.m_146908_());
            projectile.f_19859_ = projectile.m_146908_();
            projectile.f_19860_ = projectile.m_146909_();
            if (projectile instanceof LivingEntity living) {
                living.f_20884_ = projectile.m_146908_();
                living.f_20886_ = projectile.m_146908_();
            }
        }
        return projectile.m_20154_().m_82490_(3d);
    }

    /**
     * Pulls enemies inside a capsule along the look ray: an enemy counts if its box centre
     * projects between 0 and range along the look and lies within radius of the ray. Entities
     * under the infinity effect are skipped.
     */
    private static void pull(ServerPlayer player) {
        double range = value("uro.pull.range"), radius = value("uro.pull.radius");
        var start = player.m_146892_();
        var look = player.m_20154_();
        var end = start.m_82549_(look.m_82490_(range));
        for (var entity : player.m_9236_().m_45976_(LivingEntity.class,
                new AABB(start, end).m_82400_(radius))) {
            var offset = entity.m_20191_().m_82399_().m_82546_(start);
            double along = offset.m_82526_(look);
            if (along < 0d || along > range || offset.m_82546_(look.m_82490_(along)).m_82556_() > radius * radius
                    || !enemy(player, entity) || entity.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()))
                continue;
            // Knockback resistance damps the pull through a square root. Resistance 1 gives a
            // divisor of √2 ≈ 1.41, so an impulse of 2 shrinks to about 1.41.
            double resistance = Math.sqrt(1d + Math.max(0d, entity.m_21133_(Attributes.f_22278_)));
            var toPlayer = player.m_20182_().m_82546_(entity.m_20182_());
            // The impulse points at the player and is capped at the current distance. An enemy 1.5
            // blocks away receives at most 1.5, even if the impulse is larger.
            var impulse = toPlayer.m_82541_().m_82490_(Math.min(value("uro.pull.impulse") / resistance,
                    toPlayer.m_82553_()));
            EntityVectorProcedure.execute(entity, impulse.f_82479_, impulse.f_82480_, impulse.f_82481_);
        }
        // The particle burst and the pull scene play even when no entity was pulled.
        burst(player.m_284548_(), end, 10);
        UroSkySurfaceEntity.createPull(player);
    }

    /**
     * Iterates over a snapshot so that sessions can be removed from FLIGHTS inside the loop.
     */
    private static void tickFlight(ServerLevel level) {
        for (var flight : List.copyOf(FLIGHTS.values())) {
            if (flight.level != level) continue;
            var player = flight.player;
            // The flight ends if the player left or changed level, became unavailable, or switched
            // technique slot.
            if (player.m_213877_() || player.m_284548_() != level || !available(player)
                    || flight.second != CtRadialService.variables(player).SecondTechnique) {
                FLIGHTS.remove(player.m_20148_(), flight);
                endFlight(flight);
                continue;
            }
            // Re-grants flight if something else turned mayfly off while the session is running.
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_150110_().f_35935_ = true;
                player.m_6885_();
            }
            flight.mantle.followMantle(player);
            player.f_19789_ = 0f;
            // One charge falls due every 20 game ticks, beginning 20 ticks after the start. Each
            // charge costs 1 curse power outside creative, and the flight ends at the first charge
            // the player cannot pay.
            if (UroSkySceneMath.chargeDue(level.m_46467_(), flight.nextCharge)) {
                var variables = CtRadialService.variables(player);
                if (!player.m_7500_() && variables.PlayerCursePower < 1d) {
                    FLIGHTS.remove(player.m_20148_(), flight);
                    endFlight(flight);
                    continue;
                }
                // Creative players fly without spending power.
                if (!player.m_7500_()) JJKURCEMath.safeSpendJJC(player, 1d);
                flight.nextCharge += 20L;
            }
        }
    }

    /**
     * Each tick moves through three phases: rise (up to rise_ticks), windup (up to rise + windup),
     * then strike followed by a 12-tick tail before cleanup. With rise 10 and windup 8, the strike
     * fires at age 18 and the session ends at age 30.
     */
    private static void tickShatter(ServerLevel level) {
        for (var shatter : List.copyOf(SHATTERS.values())) {
            if (shatter.level != level) continue;
            var player = shatter.player;
            if (player.m_213877_() || player.m_284548_() != level || !available(player)
                    || shatter.second != CtRadialService.variables(player).SecondTechnique) {
                SHATTERS.remove(player.m_20148_(), shatter);
                endShatter(shatter);
                continue;
            }
            long age = level.m_46467_() - shatter.start;
            // Both durations are rounded and clamped to at least 1 tick. This prevents a division
            // by zero in the rise step and makes the phase boundaries well defined.
            int rise = Math.max(1, (int) Math.round(value("uro.shatter.rise_ticks")));
            int windup = Math.max(1, (int) Math.round(value("uro.shatter.windup_ticks")));
            if (!shatter.riseStopped) {
                double currentY = player.m_20186_();
                var riseAmount = Math.max(0d, value("uro.shatter.rise"));
                var progress = Math.max(0d, currentY - shatter.startY);
                // Rising continues only inside the rise phase and until the target height is
                // reached within 0.001.
                if (age <= rise && !(progress >= riseAmount - 0.001)) {
                    // The rise is spread evenly over the ticks, and the last step is trimmed to
                    // the height still missing. A height of 3 over 10 ticks rises 0.3 per tick; at
                    // progress 2.9 the final step is 0.1.
                    double step = Math.min(riseAmount - progress, riseAmount / rise);
                    // The player's box is extended upward by the step. If that space is not clear,
                    // rising stops for good and motion is zeroed, so the player is never pushed
                    // into a ceiling.
                    if (!player.m_9236_().m_45756_(player, player.m_20191_().m_82363_(0d, step, 0d))) {
                        shatter.riseStopped = true;
                        player.m_20334_(0d, 0d, 0d);
                    } else {
                        player.m_20334_(0d, step, 0d);
                    }
                } else {
                    shatter.riseStopped = true;
                    player.m_20334_(0d, 0d, 0d);
                }
                // Marks the velocity change so it reaches the client.
                player.f_19864_ = true;
            }
            player.f_19789_ = 0f;
            shatter.surface.followShatter(player);
            // The cue sound plays on exactly the tick the rise phase ends.
            if (age == rise) level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.35f, 0.6f);
            // The fired flag makes the strike and the finish callback run once, even though the
            // loop keeps ticking through the tail.
            if (!shatter.fired && age >= rise + windup) {
                shatter.fired = true;
                shatter.surface.breakScene();
                strikeShatter(shatter);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false));
                shatter.finish.run();
            }
            // The session is removed here after the tail. endShatter will not run finish again,
            // because fired is already set.
            if (age >= rise + windup + 12L) {
                SHATTERS.remove(player.m_20148_(), shatter);
                endShatter(shatter);
            }
        }
    }

    /**
     * Damages enemies in a vertical cylinder below the shatter surface, from the surface down to
     * the rise height plus 3 blocks (but never below the world's minimum build height). A target
     * is hit only if a block-collider ray from the surface centre to the target's centre meets
     * nothing.
     */
    private static void strikeShatter(Shatter shatter) {
        var player = shatter.player;
        var level = shatter.level;
        var center = shatter.surface.m_20182_();
        double radius = value("uro.shatter.radius");
        double bottom = Math.max(level.m_141937_(), center.f_82480_ - value("uro.shatter.rise") - 3.0);
        var source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
                        new ResourceLocation("jujutsucraft:damage_curse"))), player);
        var box = new AABB(center.f_82479_ - radius, bottom, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_, center.f_82481_ + radius);
        float amount = AbilityRegistry.find("uro_sky_shatter").vanillaDamage();
        // A square box pre-selects candidates, which are then filtered to the cylinder by
        // UroSkySceneMath.
        level.m_6443_(LivingEntity.class, box, target -> enemy(player, target)).forEach(target -> {
            var position = target.m_20182_();
            double horizontal = position.f_82479_ - center.f_82479_, depth = position.f_82481_ - center.f_82481_;
            if (!UroSkySceneMath.inShatterCylinder(horizontal, depth, target.m_20186_(), center.f_82480_, radius)) return;
            var targetCenter = target.m_20191_().m_82399_();
            // Targets hidden behind solid blocks are spared.
            if (level.m_45547_(new ClipContext(center, targetCenter, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) return;
            JJKURDamageHelper.dealDamage(target, source, amount, player, "uro_sky_shatter");
            // The push is outward and horizontal with a small lift. A target exactly below the
            // centre gets a zero horizontal direction and is only lifted 0.2.
            var away = new Vec3(horizontal, 0d, depth).m_82541_();
            target.m_5997_(away.f_82479_ * 0.7d, 0.2d, away.f_82481_ * 0.7d);
            target.f_19864_ = true;
        });
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11983_,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.3f, 0.65f);
        // Camera shake is applied only when the tunable is positive.
        if (value("uro.camera_shake") > 0d) CinematicQuestHelper.screenShake(player, 0.22f, 4);
        // Probes up to 24 blocks straight down for ground, where block particles are spread over
        // 0.45 of the radius, lifted 0.06 above the hit point.
        var hit = level.m_45547_(new ClipContext(center, center.m_82520_(0.0, -24.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            var hitPosition = hit.m_82450_().m_82520_(0.0, 0.06, 0.0);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                            Blocks.f_50058_.m_49966_()), hitPosition.f_82479_, hitPosition.f_82480_,
                    hitPosition.f_82481_, 12, radius * 0.45, 0.04, radius * 0.45, 0.02);
        }
        burst(level, center, 16);
    }

    /**
     * Sets the two animation attributes and triggers the animation procedure. It does nothing for
     * entities lacking either attribute.
     */
    private static void pose(ServerPlayer player, double animation) {
        var first = player.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get());
        var second = player.m_21051_(JujutsucraftModAttributes.ANIMATION_2.get());
        if (first == null || second == null) return;
        first.m_22100_(animation);
        second.m_22100_(1d);
        PlayAnimationProcedure.execute(player.m_9236_(), player);
    }

    private static void burst(ServerLevel level, Vec3 position, int count) {
        level.m_8767_(ParticleTypes.f_123796_, position.f_82479_, position.f_82480_, position.f_82481_, count, 0.3, 0.3, 0.3, 0.04);
    }

    /**
     * Slot 30 opens a fold and 32 starts a flight, 33 starts a shatter; each of these holds on to
     * finish until its session ends or fires. Slot 31 pulls at once, running finish before the
     * pull. Any other slot throws.
     */
    private static void runSlot(int slot, ServerPlayer player, Runnable finish) {
        switch (slot) {
            case 30 -> {
                FOLDS.put(player.m_20148_(), new Fold(player, finish));
            }
            case 31 -> {
                finish.run();
                pull(player);
            }
            case 32 -> {
                FLIGHTS.put(player.m_20148_(), new Flight(player, finish));
            }
            case 33 -> {
                SHATTERS.put(player.m_20148_(), new Shatter(player, finish));
            }
            default -> throw new IllegalArgumentException("Unknown Uro sky slot");
        }
    }

    /**
     * A fold window. It records the level and the technique slot that were active when it opened,
     * so that activeFold and foldOwnerValid can detect changes; grip stays null until a projectile
     * is caught.
     */
    private static final class Fold {
        final ServerLevel level;
        final long expires;
        final boolean second;
        final ServerPlayer player;
        final UroSkyParryWindow window;
        Grip grip;
        Fold(ServerPlayer player, Runnable finishCooldown) {
            this.level = player.m_284548_();
            this.player = player;
            // The window length is rounded to whole ticks. The expiry time is copied from the
            // window so that activeFold can check it without asking the window.
            this.window = new UroSkyParryWindow(level.m_46467_(),
                    Math.round(value("uro.fold.window_ticks")), finishCooldown);
            this.expires = window.expiresAt();
            this.second = CtRadialService.variables(player).SecondTechnique;
        }
    }

    /**
     * A rectangular plane built around a catch point, together with its visible surface entity. It
     * keeps an orthonormal frame: normal along the look, right horizontal, up perpendicular to
     * both.
     */
    private static final class Grip {
        final Vec3 center, normal, right, up;
        final double halfWidth, halfHeight;
        final UroSkySurfaceEntity surface;
        Grip(ServerPlayer player, Vec3 center, Vec3 normal, double width, double height, long expires, int side) {
            this.center = center;
            this.normal = normal;
            // When the normal is nearly vertical its horizontal part vanishes, so right falls back
            // to +x. Otherwise right is the normal's horizontal part rotated a quarter turn: a
            // normal of (0, 0, 1) gives right (1, 0, 0).
            this.right = Math.hypot(normal.f_82479_, normal.f_82481_) < 1.0E-6 ? new Vec3(1d, 0d, 0d)
                    : new Vec3(normal.f_82481_, 0d, -normal.f_82479_).m_82541_();
            // up is the cross product of normal and right, which completes the frame.
            this.up = normal.m_82537_(right).m_82541_();
            this.halfWidth = width / 2d;
            this.halfHeight = height / 2d;
            this.surface = UroSkySurfaceEntity.createFold(player, center, normal, width, height, expires, side);
        }

        /**
         * Expresses both endpoints in the grip's frame. UroSkyMath decides whether the segment
         * passes through the plane inside the half-width and half-height rectangle.
         */
        boolean crosses(Vec3 from, Vec3 to) {
            var a = from.m_82546_(center);
            var b = to.m_82546_(center);
            return UroSkyMath.crosses(a.m_82526_(normal), b.m_82526_(normal), a.m_82526_(right), b.m_82526_(right),
                    a.m_82526_(up), b.m_82526_(up), halfWidth, halfHeight);
        }

        /**
         * Finds the crossing fraction t from the signed distances of both endpoints to the plane,
         * then interpolates between them.
         */
        Vec3 intersection(Vec3 from, Vec3 to) {
            double t = UroSkyBendMath.intersection(from.m_82546_(center).m_82526_(normal),
                    to.m_82546_(center).m_82526_(normal));
            return from.m_165921_(to, t);
        }
    }

    /**
     * A caught projectile being steered from its incoming velocity to its outgoing velocity over
     * bend_ticks steps; step counts the steps applied so far.
     */
    private static final class Bend {
        final Fold fold;
        final Grip grip;
        final Entity projectile;
        final Vec3 incoming, outgoing;
        final int ticks;
        int step;
        Bend(Fold fold, Grip grip, Entity projectile, Vec3 incoming, Vec3 outgoing) {
            this.fold = fold;
            this.grip = grip;
            this.projectile = projectile;
            this.incoming = incoming;
            this.outgoing = outgoing;
            // Read once at catch time, rounded and clamped to at least 1.
            this.ticks = Math.max(1, (int) Math.round(value("uro.fold.bend_ticks")));
            this.step = 0;
        }

        /**
         * Each step recomputes the velocity from the current boxes, so the curve follows the
         * player and the projectile as they move.
         */
        void apply() {
            var playerBox = fold.player.m_20191_();
            var projectileBox = projectile.m_20191_();
            double[] envelope = envelope(playerBox, projectileBox);
            // UroSkyBendMath blends incoming and outgoing velocity by step out of ticks, within
            // the player's envelope.
            double[] v = UroSkyBendMath.rightVelocity(array(projectileBox.m_82399_()),
                    array(playerBox.m_82399_()), array(incoming), array(outgoing), step, ticks, envelope);
            var velocity = new Vec3(v[0], v[1], v[2]);
            EntityVectorProcedure.execute(projectile, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
            projectile.m_20256_(velocity);
            projectile.getPersistentData().m_128347_("x_power", velocity.f_82479_);
            projectile.getPersistentData().m_128347_("y_power", velocity.f_82480_);
            projectile.getPersistentData().m_128347_("z_power", velocity.f_82481_);
            // Yaw and pitch are derived from the velocity, so the projectile faces where it flies.
            // (0, 0, 1) gives yaw 0, (-1, 0, 0) gives yaw 90, and straight up gives pitch -90.
            projectile.m_146922_((float) Math.toDegrees(Math.atan2(-velocity.f_82479_, velocity.f_82481_)));
            projectile.m_146926_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, Math.hypot(velocity.f_82479_, velocity.f_82481_))));
            projectile.f_19864_ = true;
            projectile.f_19812_ = true;
        }
    }

    /**
     * A flight session. It keeps the player's mayfly and flying state from before the flight, and
     * whether that flight came from a known source, so that endFlight can put them back.
     */
    private static final class Flight {
        final ServerPlayer player;
        final ServerLevel level;
        final boolean oldMayfly, oldFlying, oldKnownFlight, second;
        final Runnable finish;
        final UroSkySurfaceEntity mantle;
        long nextCharge;

        Flight(ServerPlayer player, Runnable finish) {
            this.player = player;
            this.level = player.m_284548_();
            this.second = CtRadialService.variables(player).SecondTechnique;
            this.finish = finish;
            this.oldMayfly = player.m_150110_().f_35936_;
            this.oldFlying = player.m_150110_().f_35935_;
            // Same known-flight test that endFlight repeats at the end; comparing the two results
            // decides what is restored.
            this.oldKnownFlight = player.m_7500_() || player.m_5833_()
                    || player.m_21023_(JujutsucraftaddonModMobEffects.ADMIN_GOJO.get())
                    || player.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get());
            // The first charge is due one second (20 ticks) after takeoff.
            this.nextCharge = level.m_46467_() + 20L;
            this.mantle = UroSkySurfaceEntity.createMantle(player,
                    value("uro.step.mantle_width"), value("uro.step.mantle_height"));
            // Flight is granted on construction and synced to the client.
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            player.f_19789_ = 0f;
        }
    }

    /**
     * A shatter session. It keeps the start tick and start height for the rise, and the gravity
     * setting from before so it can be put back.
     */
    private static final class Shatter {
        final ServerPlayer player;
        final ServerLevel level;
        final boolean second;
        final Runnable finish;
        final long start;
        final UroSkySurfaceEntity surface;
        /**
         * Captured before gravity is switched off below, so endShatter restores the real earlier
         * value.
         */
        final boolean oldNoGravity;
        final double startY;
        boolean riseStopped, fired;

        Shatter(ServerPlayer player, Runnable finish) {
            this.player = player;
            this.level = player.m_284548_();
            this.second = CtRadialService.variables(player).SecondTechnique;
            this.finish = finish;
            this.start = level.m_46467_();
            this.oldNoGravity = player.m_20068_();
            this.startY = player.m_20186_();
            this.surface = UroSkySurfaceEntity.createShatter(player,
                    value("uro.shatter.visual_diameter"), value("uro.shatter.radius"));
            // Gravity is switched off for the whole session, so the player hangs in the air
            // through the windup and the tail.
            player.m_20242_(true);
            pose(player, -7d);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11886_,
                    SoundSource.PLAYERS, 0.18f, 0.8f);
        }
    }
}
