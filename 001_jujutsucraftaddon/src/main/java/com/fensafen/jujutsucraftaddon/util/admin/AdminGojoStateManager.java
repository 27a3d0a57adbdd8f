package com.fensafen.jujutsucraftaddon.util.admin;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.network.AdminGojoEffectMessage;
import com.fensafen.jujutsucraftaddon.network.AdminGojoStateSyncMessage;
import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class AdminGojoStateManager {
    /**
     * NBT keys written onto a held projectile: the marker flag, the owner UUID string, the expiry
     * tick, the three stop-point coordinates and the tick from which beam ticks may be suppressed.
     * clearManagedProjectileMarker removes exactly these seven, while the recapture key below is
     * handled separately so that it outlives the release.
     */
    private static final String MANAGED_PROJECTILE = "jjku_admin_gojo_authority_managed_projectile";
    private static final String MANAGED_PROJECTILE_OWNER =
            "jjku_admin_gojo_authority_projectile_owner";
    private static final String MANAGED_PROJECTILE_EXPIRES_AT =
            "jjku_admin_gojo_authority_projectile_expires_at";
    private static final String MANAGED_PROJECTILE_STOP_X =
            "jjku_admin_gojo_authority_projectile_stop_x";
    private static final String MANAGED_PROJECTILE_STOP_Y =
            "jjku_admin_gojo_authority_projectile_stop_y";
    private static final String MANAGED_PROJECTILE_STOP_Z =
            "jjku_admin_gojo_authority_projectile_stop_z";
    private static final String MANAGED_PROJECTILE_SUPPRESS_BEAM_AT =
            "jjku_admin_gojo_authority_projectile_suppress_beam_at";
    private static final String PROJECTILE_RECAPTURE_AFTER =
            "jjku_admin_gojo_authority_projectile_recapture_after";
    /**
     * Tunable keys, read through value and valueInt on each use, so a changed setting takes effect
     * on the next tick without any reactivation.
     */
    private static final String BOUNDARY_RADIUS_KEY = "admin_gojo.infinity.boundary_radius";
    private static final String PROJECTILE_HOLD_BAND_KEY = "admin_gojo.infinity.hold_band";
    private static final String PROJECTILE_SLOW_FACTOR_KEY =
            "admin_gojo.infinity.projectile_slow_factor";
    private static final String HOSTILE_HOLD_SPEED_KEY = "admin_gojo.infinity.hostile_hold_speed";
    private static final String PROJECTILE_HOLD_TICKS_KEY =
            "admin_gojo.infinity.hold_ticks";
    private static final String PROJECTILE_RECAPTURE_LOCKOUT_TICKS_KEY =
            "admin_gojo.infinity.recapture_lockout_ticks";
    private static final String PROJECTILE_EJECT_STRENGTH_KEY =
            "admin_gojo.infinity.eject_strength";
    private static final String ACTIVATION_DURATION_KEY =
            "admin_gojo.activation.sequence_duration_ticks";
    private static final String CONTACT_VFX_DURATION_KEY =
            "admin_gojo.infinity.contact_vfx_duration_ticks";
    private static final String CONTACT_VFX_RADIUS_KEY =
            "admin_gojo.infinity.contact_vfx_radius";
    private static final String CONTACT_VFX_COLOR_KEY =
            "admin_gojo.infinity.contact_vfx_color";

    // Damage types registered by JJC.
    private static final ResourceKey<DamageType> JJC_DAMAGE_CURSE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_curse"));
    private static final ResourceKey<DamageType> JJC_DAMAGE_COMBAT = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_combat"));
    // Source-less JJC combat damage up to this amount is treated as a probe rather than an attack.
    private static final float JJC_SOURCELESS_PROBE_MAX_DAMAGE = 0.1001F;
    // Tolerance when matching JJC's reverse cursed technique self-damage.
    private static final float JJC_DAMAGE_SIGNATURE_EPSILON = 0.0010F;

    /**
     * One entry per player UUID, created by the first activate and removed only by reset or
     * shutdown, so blockedMeleeTechniqueHits carries over across mode changes and re-activations
     * but not across a reset.
     */
    private static final Map<UUID, MutableState> STATES = new HashMap<>();
    /**
     * Stack of the damage sources currently being applied on this thread. Nested hurt calls push
     * on top, so shouldBlockCurrentDamageForce always looks at the innermost hit.
     */
    private static final ThreadLocal<Deque<DamageSource>> DAMAGE_FORCE_CONTEXT =
            new ThreadLocal<>();

    private AdminGojoStateManager() {
    }

    /**
     * Reuses existing state, so the hit counter carries over. Any projectiles still held from an
     * earlier session are released before enabling, so none stays frozen with stale data. The
     * intro end tick is the current game time plus the configured duration: at tick 5000 with the
     * fallback 30 it ends at 5030, which tick compares against. The mode always restarts as
     * PASSIVE, whatever it was before.
     */
    public static ActivationResult activate(ServerPlayer player) {
        if (!AdminGojoPermissions.canUse(player)) {
            return ActivationResult.NOT_AUTHORIZED;
        }

        MutableState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new MutableState());
        if (state.adminGojoEnabled) {
            return ActivationResult.ALREADY_ACTIVE;
        }

        releaseManagedProjectiles(state, player, player.m_9236_().m_46467_());
        state.adminGojoEnabled = true;
        state.sixEyesActive = true;
        state.infinityMode = AdminGojoInfinityMode.PASSIVE;
        state.activationSequenceRunning = true;
        int duration = valueInt(ACTIVATION_DURATION_KEY, 30);
        state.activationSequenceEndsAt = player.m_9236_().m_46467_() + duration;
        AdminGojoStateSyncMessage.sendStateToTrackers(player);
        return ActivationResult.ACTIVATED;
    }

    /**
     * Checks run in a fixed order: permission, then null or unimplemented mode (both reported as
     * NOT_IMPLEMENTED), then enabled state, then whether anything changes. Only a switch to
     * DISABLED releases held projectiles; switching between other modes keeps them held, and
     * tickManagedProjectiles keeps updating them.
     */
    public static InfinityModeResult setInfinityMode(
            ServerPlayer player,
            AdminGojoInfinityMode requestedMode) {
        if (!AdminGojoPermissions.canUse(player)) {
            return InfinityModeResult.NOT_AUTHORIZED;
        }
        if (requestedMode == null) {
            return InfinityModeResult.NOT_IMPLEMENTED;
        }
        if (!requestedMode.isImplemented()) {
            return InfinityModeResult.NOT_IMPLEMENTED;
        }

        MutableState state = STATES.get(player.m_20148_());
        if (state == null || !state.adminGojoEnabled) {
            return InfinityModeResult.ADMIN_GOJO_DISABLED;
        }
        if (state.infinityMode == requestedMode) {
            return InfinityModeResult.UNCHANGED;
        }
        if (requestedMode == AdminGojoInfinityMode.DISABLED) {
            releaseManagedProjectiles(state, player, player.m_9236_().m_46467_());
        }
        state.infinityMode = requestedMode;
        AdminGojoStateSyncMessage.sendStateToTrackers(player);
        return InfinityModeResult.CHANGED;
    }

    public static CancelResult cancelActivationSequence(ServerPlayer player) {
        if (!AdminGojoPermissions.canUse(player)) {
            return CancelResult.NOT_AUTHORIZED;
        }
        MutableState state = STATES.get(player.m_20148_());
        if (state == null || !state.activationSequenceRunning) {
            return CancelResult.NOTHING_TO_CANCEL;
        }

        // Cancelling the intro sequence leaves admin Gojo enabled.
        state.activationSequenceRunning = false;
        // Zero marks "no sequence", the same value the state starts with.
        state.activationSequenceEndsAt = 0L;
        AdminGojoStateSyncMessage.sendStateToTrackers(player);
        return CancelResult.CANCELED;
    }

    /**
     * Removing the entry first means every later lookup in tick and the damage hooks sees the
     * player as disabled. The held projectiles are then released with the player passed in, so
     * beam carriers get a release effect, and all clients are told to drop the state.
     */
    public static void reset(ServerPlayer player) {
        if (player == null) {
            return;
        }
        MutableState removed = STATES.remove(player.m_20148_());
        if (removed == null) {
            return;
        }
        releaseManagedProjectiles(removed, player, player.m_9236_().m_46467_());
        AdminGojoStateSyncMessage.sendRemovalToAll(player);
    }

    /**
     * Players without state return at once. The state is torn down as soon as the enabled flag,
     * the permission check or AdminGojoCommand.isAdminGojoActive fails, so revoking any of them
     * ends the ability on the next tick. Held projectiles are updated before new ones are
     * captured, so a projectile captured on tick T is first advanced on tick T + 1, which is
     * exactly the stopAt that manageProjectile gives a slowed projectile.
     */
    public static void tick(ServerPlayer player) {
        MutableState state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        if (!state.adminGojoEnabled
                || !AdminGojoPermissions.canUse(player)
                || !AdminGojoCommand.isAdminGojoActive(player)) {
            reset(player);
            return;
        }

        long gameTime = player.m_9236_().m_46467_();
        // The intro sequence finishes on its own once the end tick is reached, and clients are
        // resynced so they see it end.
        if (state.activationSequenceRunning && gameTime >= state.activationSequenceEndsAt) {
            state.activationSequenceRunning = false;
            state.activationSequenceEndsAt = 0L;
            AdminGojoStateSyncMessage.sendStateToTrackers(player);
        }
        // Held projectiles are updated whatever the current mode, so they can still expire or be
        // released by distance after interception stops.
        tickManagedProjectiles(state, player, gameTime);
        // New captures and hostile pushing happen only in a mode that intercepts hostile attacks,
        // and only on a ServerLevel, which the entity queries below need.
        if (!state.infinityMode.interceptsHostileAttacks() || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        interceptApproachingProjectiles(level, player, state, gameTime);
        // Hostile entities are pushed back only in BLOCK_HOSTILE; other intercepting modes stop
        // projectiles alone.
        if (state.infinityMode == AdminGojoInfinityMode.BLOCK_HOSTILE) {
            holdHostileEntities(level, player);
        }
    }

    /**
     * Returns true when the caller should cancel the hit. Only MELEE_OR_TECHNIQUE raises the
     * counter. A JJC_PROBE hit is blocked silently, while every other blocking kind sends a
     * contact effect at the boundary point facing the source.
     */
    public static boolean blockDamageIfNeeded(
            ServerPlayer player,
            DamageSource source,
            float amount) {
        DamageBlockKind kind = classifyDamage(player, source, amount);
        if (kind == DamageBlockKind.NONE) {
            return false;
        }
        if (kind == DamageBlockKind.MELEE_OR_TECHNIQUE) {
            MutableState state = STATES.get(player.m_20148_());
            if (state != null) {
                state.blockedMeleeTechniqueHits++;
            }
        }
        if (kind != DamageBlockKind.JJC_PROBE) {
            showDamageContact(player, source);
        }
        return true;
    }

    public static boolean shouldBlockDamage(ServerPlayer player, DamageSource source) {
        // NaN as the amount makes the Float.isFinite check in classifyDamage fail, so source-less
        // damage is never reported as blockable here; only hits with an entity attributed can be.
        return classifyDamage(player, source, Float.NaN) != DamageBlockKind.NONE;
    }

    public static boolean shouldBlockExternalForce(Entity target, Entity source) {
        // The single source entity stands in for both direct and attacker. The result is true only
        // for a ServerPlayer target whose defence is active, against a non-friendly source that is
        // not the player itself.
        return target instanceof ServerPlayer player
                && isAttributedHostileForce(player, source, source);
    }

    /**
     * Remembers the damage source being applied to a defended player so that the force it causes
     * can be checked by shouldBlockCurrentDamageForce. Must be paired with endDamageForceContext.
     */
    public static boolean beginDamageForceContext(Entity target, DamageSource source) {
        // Nothing is pushed when the target isn't a defended ServerPlayer. In that case calling
        // endDamageForceContext anyway would pop the source of an outer hit instead.
        if (!(target instanceof ServerPlayer player)
                || source == null
                || !isDamageDefenseActive(player)) {
            return false;
        }
        // The deque is created on first use for each thread, because endDamageForceContext removes
        // the thread-local again whenever the stack empties.
        Deque<DamageSource> sources = DAMAGE_FORCE_CONTEXT.get();
        if (sources == null) {
            sources = new ArrayDeque<>();
            DAMAGE_FORCE_CONTEXT.set(sources);
        }
        sources.push(source);
        return true;
    }

    /**
     * Pops the innermost source and drops the thread-local once the stack is empty, so no deque
     * stays attached to the thread. Extra calls on an absent or empty stack do nothing.
     */
    public static void endDamageForceContext() {
        Deque<DamageSource> sources = DAMAGE_FORCE_CONTEXT.get();
        if (sources == null) {
            return;
        }
        if (!sources.isEmpty()) {
            sources.pop();
        }
        if (sources.isEmpty()) {
            DAMAGE_FORCE_CONTEXT.remove();
        }
    }

    /**
     * Only the innermost source is checked, again with a NaN amount, so a source-less hit on top
     * of the stack never blocks force.
     */
    public static boolean shouldBlockCurrentDamageForce(ServerPlayer player) {
        Deque<DamageSource> sources = DAMAGE_FORCE_CONTEXT.get();
        DamageSource source = sources == null ? null : sources.peek();
        return source != null && classifyDamage(player, source, Float.NaN) != DamageBlockKind.NONE;
    }

    /**
     * True only while the state exists, is enabled and its mode intercepts hostile attacks; a null
     * player yields false.
     */
    public static boolean isDamageDefenseActive(ServerPlayer player) {
        MutableState state = player == null ? null : STATES.get(player.m_20148_());
        return state != null
                && state.adminGojoEnabled
                && state.infinityMode.interceptsHostileAttacks();
    }

    /** True when a held beam carrier has not moved since its recorded old position. */
    public static boolean shouldSuppressManagedBeamTick(Entity carrier) {
        if (carrier == null) return false;
        CompoundTag data = carrier.getPersistentData();
        // A carrier without the hold marker is never suppressed.
        if (!data.m_128471_(MANAGED_PROJECTILE)) return false;
        long suppressAt = data.m_128454_(MANAGED_PROJECTILE_SUPPRESS_BEAM_AT);
        // A missing suppress tick reads as 0, which skips the wait. Otherwise suppression starts
        // only at that tick: with suppressAt 1002, ticks 1000 and 1001 still run normally.
        if (suppressAt > 0L && carrier.m_9236_().m_46467_() < suppressAt) return false;

        // old_x, old_y and old_z are the carrier's recorded previous position in its persistent
        // data. A squared distance below 1e-8, which means under 0.0001 blocks, counts as unmoved.
        double oldDx = data.m_128459_("old_x") - carrier.m_20185_();
        double oldDy = data.m_128459_("old_y") - carrier.m_20186_();
        double oldDz = data.m_128459_("old_z") - carrier.m_20189_();
        return oldDx * oldDx + oldDy * oldDy + oldDz * oldDz < 0.00000001D;
    }

    /**
     * Client-side mirror of the server's hold marker for a beam carrier; once the suppress tick is
     * reached the carrier is locked at its stop position.
     */
    public static void markClientBeamHold(
            Entity carrier,
            Vec3 stopPosition,
            long suppressAt) {
        if (carrier == null || stopPosition == null) return;
        CompoundTag data = carrier.getPersistentData();
        // Writes the same keys the server uses, so lockManagedBeamAtBoundary and
        // shouldSuppressManagedBeamTick work the same on the client.
        data.m_128379_(MANAGED_PROJECTILE, true);
        data.m_128356_(MANAGED_PROJECTILE_SUPPRESS_BEAM_AT, suppressAt);
        data.m_128347_(MANAGED_PROJECTILE_STOP_X, stopPosition.f_82479_);
        data.m_128347_(MANAGED_PROJECTILE_STOP_Y, stopPosition.f_82480_);
        data.m_128347_(MANAGED_PROJECTILE_STOP_Z, stopPosition.f_82481_);
        // Before the suppress tick only the marker is written and the carrier keeps flying toward
        // the boundary. From that tick on, the recorded previous position is set to the stop point
        // so suppression sees zero movement, and the carrier is locked there.
        if (carrier.m_9236_().m_46467_() >= suppressAt) {
            data.m_128347_("old_x", stopPosition.f_82479_);
            data.m_128347_("old_y", stopPosition.f_82480_);
            data.m_128347_("old_z", stopPosition.f_82481_);
            lockManagedBeamAtBoundary(carrier);
        }
    }

    public static void clearClientBeamHold(Entity carrier) {
        // Releases with zero motion, leaving the carrier stationary until something else moves it.
        clearClientBeamHold(carrier, Vec3.f_82478_);
    }

    /**
     * Removes the marker and the Stop flag, applies the release motion (zero if null) and undoes
     * the flag that lockManagedBeamAtBoundary set. Unlike the server release, it writes no
     * recapture lockout and sends no message.
     */
    public static void clearClientBeamHold(Entity carrier, Vec3 releaseMovement) {
        if (carrier == null) return;
        CompoundTag data = carrier.getPersistentData();
        clearManagedProjectileMarker(data);
        data.m_128473_("Stop");
        carrier.m_20256_(releaseMovement == null ? Vec3.f_82478_ : releaseMovement);
        carrier.m_20242_(false);
        carrier.f_19812_ = true;
    }

    /**
     * When the marker is present the carrier is moved to its stored stop point, or left in place
     * if any coordinate is missing. Motion is zeroed and the flag is set even when there is no
     * marker.
     */
    public static void lockManagedBeamAtBoundary(Entity carrier) {
        if (carrier == null) return;
        CompoundTag data = carrier.getPersistentData();
        if (data.m_128471_(MANAGED_PROJECTILE)) {
            Vec3 stopPosition = readManagedStopPosition(data, carrier.m_20182_());
            carrier.m_6034_(stopPosition.f_82479_, stopPosition.f_82480_, stopPosition.f_82481_);
        }
        carrier.m_20256_(Vec3.f_82478_);
        carrier.m_20242_(true);
        carrier.f_19812_ = true;
    }

    public static boolean physicallyIntercepts(Entity entity) {
        // Depends only on the entity's registry namespace, not on any player's state: every
        // minecraft or jujutsucraft projectile qualifies.
        return entity instanceof Projectile projectile && isSupportedProjectile(projectile);
    }

    /**
     * Chooses how a hit is blocked. The result is NONE unless the player has enabled state with an
     * intercepting mode. After that the checks run in order: source-less damage, hostile
     * attribution, projectiles, vanilla melee, JJC attacks, and finally OTHER_HOSTILE for any
     * remaining attributed hostile hit.
     */
    private static DamageBlockKind classifyDamage(
            ServerPlayer player,
            DamageSource source,
            float amount) {
        MutableState state = player == null ? null : STATES.get(player.m_20148_());
        if (source == null
                || state == null
                || !state.adminGojoEnabled
                || !state.infinityMode.interceptsHostileAttacks()) {
            return DamageBlockKind.NONE;
        }

        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        // Source-less damage is only blocked when it is positive JJC combat damage that isn't
        // reverse cursed technique self-damage.
        if (direct == null && attacker == null) {
            // Worked case with 20 max health: a 5.0 source-less JJC combat hit on a CursedSpirit
            // player under reverse cursed technique matches the self-damage signature and passes
            // through. A hit of 0.05 becomes JJC_PROBE and a hit of 3.0 becomes
            // MELEE_OR_TECHNIQUE.
            if (source.m_276093_(JJC_DAMAGE_COMBAT)
                    && Float.isFinite(amount)
                    && amount > 0.0F
                    && !isJjcSourceLessSelfDamage(player, amount)) {
                return amount <= JJC_SOURCELESS_PROBE_MAX_DAMAGE
                        ? DamageBlockKind.JJC_PROBE
                        : DamageBlockKind.MELEE_OR_TECHNIQUE;
            }
            return DamageBlockKind.NONE; // fall, suffocation, etc.
        }
        // Self-inflicted hits and hits whose entity or owner chain is friendly pass through
        // unblocked.
        if (!isAttributedHostileForce(player, direct, attacker)) {
            return DamageBlockKind.NONE;
        }
        // Supported means the projectile type is in the minecraft or jujutsucraft namespace. A
        // projectile from any other namespace is still blocked, but is classified by whether the
        // attack is JJC.
        if (direct instanceof Projectile projectile) {
            if (isSupportedProjectile(projectile)) {
                return DamageBlockKind.PROJECTILE;
            }
            // Unsupported projectiles still count as techniques when the attack comes from JJC.
            return isJjcAttack(source, direct, attacker)
                    ? DamageBlockKind.MELEE_OR_TECHNIQUE
                    : DamageBlockKind.OTHER_HOSTILE;
        }

        // Melee arrives as a vanilla mob/player source whose direct entity is the attacker.
        boolean vanillaMelee = source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_);
        // These are three vanilla damage types. Requiring direct == attacker, with a living
        // attacker, separates a hand-to-hand hit from damage the attacker delivers through another
        // entity.
        if (vanillaMelee && attacker instanceof LivingEntity && direct == attacker) {
            return DamageBlockKind.MELEE_OR_TECHNIQUE;
        }
        if ((direct != null || attacker != null)
                && isJjcAttack(source, direct, attacker)) {
            return DamageBlockKind.MELEE_OR_TECHNIQUE;
        }
        return DamageBlockKind.OTHER_HOSTILE;
    }

    /**
     * A player with no entry gets a disabled snapshot rather than null.
     */
    public static Snapshot snapshot(UUID playerId) {
        MutableState state = STATES.get(playerId);
        return state == null ? Snapshot.disabled(playerId) : state.snapshot(playerId);
    }

    /**
     * Entries whose player, looked up through the server's player list, fails the permission check
     * or is disabled are skipped. Sorting by the UUID string gives a stable order, and List.copyOf
     * returns an unmodifiable list.
     */
    public static List<Snapshot> snapshots(MinecraftServer server) {
        List<Snapshot> snapshots = new ArrayList<>();
        for (Map.Entry<UUID, MutableState> entry : STATES.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (AdminGojoPermissions.canUse(player) && entry.getValue().adminGojoEnabled) {
                snapshots.add(entry.getValue().snapshot(entry.getKey()));
            }
        }
        snapshots.sort(Comparator.comparing(snapshot -> snapshot.playerId().toString()));
        return List.copyOf(snapshots);
    }

    /**
     * Prunes removed entities from the tracking map before counting, so the result reflects live
     * projectiles; this call therefore changes state as a side effect.
     */
    public static int stoppedProjectileCount(ServerPlayer player) {
        MutableState state = STATES.get(player.m_20148_());
        if (state == null) {
            return 0;
        }
        state.managedProjectiles.values().removeIf(managed -> managed.entity.m_213877_());
        return state.managedProjectiles.size();
    }

    /**
     * Reads only the persisted marker and expiry, so it answers without consulting any player's
     * state. A missing expiry reads as 0, so a marker without an expiry is never counted as held.
     */
    public static boolean isHeldProjectile(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_(MANAGED_PROJECTILE)
                && entity.m_9236_().m_46467_() < data.m_128454_(MANAGED_PROJECTILE_EXPIRES_AT);
    }

    public static long blockedMeleeTechniqueHitCount(ServerPlayer player) {
        MutableState state = STATES.get(player.m_20148_());
        return state == null ? 0L : state.blockedMeleeTechniqueHits;
    }

    /** Rebuilds runtime tracking from a projectile's persistent hold marker when it joins a level. */
    public static void onManagedProjectileJoined(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128471_(MANAGED_PROJECTILE)) {
            return;
        }
        // A marker on a non-projectile entity is simply removed.
        if (!(entity instanceof Projectile projectile)) {
            clearManagedProjectileMarker(data);
            return;
        }
        // Unsupported projectiles are released rather than tracked; with no player passed, no
        // release effect is sent.
        if (!isSupportedProjectile(projectile)) {
            releaseManagedProjectile(null, projectile, entity.m_9236_().m_46467_());
            return;
        }

        // A malformed owner string makes UUID.fromString throw IllegalArgumentException, and the
        // projectile is released.
        UUID ownerId;
        try {
            ownerId = UUID.fromString(data.m_128461_(MANAGED_PROJECTILE_OWNER));
        } catch (IllegalArgumentException ignored) {
            releaseManagedProjectile(null, projectile, entity.m_9236_().m_46467_());
            return;
        }
        // Since shutdown empties STATES, a projectile that joins before its owner activates again
        // finds no state and is released.
        MutableState state = STATES.get(ownerId);
        if (state == null
                || !state.adminGojoEnabled
                || !state.infinityMode.interceptsHostileAttacks()) {
            releaseManagedProjectile(null, projectile, entity.m_9236_().m_46467_());
            return;
        }
        // A hold that expired while the projectile was unloaded ends now instead of resuming.
        long expiresAt = data.m_128454_(MANAGED_PROJECTILE_EXPIRES_AT);
        if (expiresAt <= entity.m_9236_().m_46467_()) {
            releaseManagedProjectile(null, projectile, entity.m_9236_().m_46467_());
            return;
        }
        // The projectile is restored as already stopped, with stopAt 0, so tickManagedProjectiles
        // skips the snap step and only keeps it pinned until expiry or release by distance.
        Vec3 stopPosition = readManagedStopPosition(data, entity.m_20182_());
        entity.m_6034_(stopPosition.f_82479_, stopPosition.f_82480_, stopPosition.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        clearProjectileAcceleration(projectile);
        lockJjcProjectileDrive(projectile);
        entity.f_19812_ = true;
        state.managedProjectiles.put(entity.m_20148_(), new ManagedProjectile(
                projectile,
                true,
                0L,
                expiresAt,
                stopPosition));
    }

    /**
     * Releases every player's held projectiles using the game time of a single server level, then
     * forgets all state.
     */
    public static void shutdown(MinecraftServer server) {
        for (MutableState state : STATES.values()) {
            // No player is passed, so no release packets are sent.
            releaseManagedProjectiles(state, null, server.m_129783_().m_46467_());
        }
        STATES.clear();
    }

    /**
     * Captures projectiles that are entering the boundary sphere on this tick. The query cube is
     * at least 6 blocks in each direction, even when the boundary is smaller, so projectiles still
     * outside the sphere can be tested against their movement. It excludes removed, unsupported,
     * separately stopped, recapture-locked, already managed (by any player) and friendly-owned
     * projectiles.
     */
    private static void interceptApproachingProjectiles(
            ServerLevel level,
            ServerPlayer player,
            MutableState state,
            long gameTime) {
        // With the fallback radius 1.25 the scan radius is 6, and maxSweepDistance below becomes
        // 12.
        double radius = Math.max(0.1, value(BOUNDARY_RADIUS_KEY, 1.25D));
        Vec3 boundaryCenter = player.m_146892_();
        double scanRadius = Math.max(radius, 6.0D);
        AABB boundary = new AABB(boundaryCenter, boundaryCenter).m_82400_(scanRadius);
        List<Projectile> projectiles = level.m_6443_(
                Projectile.class,
                boundary,
                candidate -> !candidate.m_213877_()
                        && isSupportedProjectile(candidate)
                        && !candidate.getPersistentData().m_128471_("jjku_admin_gojo_infinity_stopped")
                        && !isRecaptureLocked(candidate, gameTime)
                        && !isManaged(candidate.m_20148_())
                        && !isFriendly(player, candidate.m_19749_()));

        for (Projectile projectile : projectiles) {
            Vec3 movement = projectile.m_20184_();
            Vec3 position = projectile.m_20182_();

            // Catches projectiles whose last completed move already crossed the boundary.
            Vec3 completedContact = completedBoundaryContact(
                    projectile,
                    boundaryCenter,
                    position,
                    movement,
                    radius,
                    scanRadius * 2.0D);
            // A projectile that already crossed or sits inside the boundary stops immediately.
            boolean stopImmediately =
                    completedContact != null || position.m_82557_(boundaryCenter) <= radius * radius;
            // A null stop point means the projectile is not approaching, or won't reach the sphere
            // within this tick's movement. It is skipped here and tested again on the next tick.
            Vec3 stopPosition = completedContact != null
                    ? completedContact
                    : boundaryContact(boundaryCenter, position, movement, radius);
            if (stopPosition == null) {
                continue;
            }

            manageProjectile(state, player, projectile, stopPosition, stopImmediately, gameTime);
        }
    }

    /**
     * Takes a projectile under control. Timing example with the fallback 600 hold ticks at game
     * tick 1000: an immediate stop gives stopAt 1000, expiry 1600 and beam suppression from 1000;
     * a slowed capture gives stopAt 1001, expiry 1601 and suppression from 1002. The contact
     * effect is always sent, and beam carriers also get a hold effect lasting holdTicks + 2.
     */
    private static void manageProjectile(
            MutableState state,
            ServerPlayer player,
            Projectile projectile,
            Vec3 stopPosition,
            boolean stopImmediately,
            long gameTime) {
        // The slow factor is clamped to [0, 1], so a misconfigured value can never speed a
        // projectile up or reverse it.
        double slowFactor = Math.max(0.0, Math.min(1.0, value(PROJECTILE_SLOW_FACTOR_KEY, 0.20D)));
        Vec3 movement = projectile.m_20184_();
        long stopAt = gameTime + (stopImmediately ? 0L : 1L);
        int holdTicks = valueInt(PROJECTILE_HOLD_TICKS_KEY, 600);
        long expiresAt = stopAt + holdTicks;
        AdminGojoEffectMessage.sendToTrackers(
                player,
                "infinity_contact:" + player.m_19879_() + ":" + projectile.m_19879_(),
                stopPosition,
                (float) value(CONTACT_VFX_RADIUS_KEY, 0.65D),
                valueInt(CONTACT_VFX_COLOR_KEY, 0x00DD_F7FF),
                valueInt(CONTACT_VFX_DURATION_KEY, 7));
        if (isJjcBeamCarrier(projectile)) {
            AdminGojoEffectMessage.sendToTrackers(
                    player,
                    "infinity_hold:" + player.m_19879_() + ":" + projectile.m_19879_(),
                    stopPosition,
                    stopImmediately ? 0.0F : 2.0F,
                    0,
                    holdTicks + 2);
        }

        // An immediate stop pins the projectile at the stop point, clears its motion and both
        // kinds of self-propulsion, and sets the flag cleared again on release.
        if (stopImmediately) {
            projectile.m_6034_(stopPosition.f_82479_, stopPosition.f_82480_, stopPosition.f_82481_);
            projectile.m_20256_(Vec3.f_82478_);
            projectile.m_20242_(true);
            clearProjectileAcceleration(projectile);
            lockJjcProjectileDrive(projectile);
            if (isJjcEntity(projectile)) {
                // Set JJC's recorded previous position to the stop point so it sees no movement.
                CompoundTag jjcData = projectile.getPersistentData();
                jjcData.m_128347_("old_x", stopPosition.f_82479_);
                jjcData.m_128347_("old_y", stopPosition.f_82480_);
                jjcData.m_128347_("old_z", stopPosition.f_82481_);
            }
        } else {
            // The slowed speed is capped at three quarters of the distance left, so the projectile
            // cannot overshoot before it is snapped. Example: speed 3 with factor 0.2 gives 0.6,
            // but 0.4 blocks from the stop point caps it at 0.3.
            double distanceToBoundary = projectile.m_20182_().m_82554_(stopPosition);
            double slowedSpeed = Math.min(
                    movement.m_82553_() * slowFactor,
                    Math.max(0.0, distanceToBoundary * 0.75D));
            // Near-zero motion stays zero instead of being normalised, which would have no defined
            // direction.
            projectile.m_20256_(movement.m_82556_() < 1.0E-8D
                    ? Vec3.f_82478_
                    : movement.m_82541_().m_82490_(slowedSpeed));
        }
        projectile.f_19812_ = true;

        // The hold is also written into the projectile's persistent data so isHeldProjectile, the
        // beam helpers and onManagedProjectileJoined can read it without this map.
        CompoundTag data = projectile.getPersistentData();
        data.m_128379_(MANAGED_PROJECTILE, true);
        data.m_128359_(MANAGED_PROJECTILE_OWNER, player.m_20149_());
        data.m_128356_(MANAGED_PROJECTILE_EXPIRES_AT, expiresAt);
        data.m_128347_(MANAGED_PROJECTILE_STOP_X, stopPosition.f_82479_);
        data.m_128347_(MANAGED_PROJECTILE_STOP_Y, stopPosition.f_82480_);
        data.m_128347_(MANAGED_PROJECTILE_STOP_Z, stopPosition.f_82481_);
        data.m_128356_(MANAGED_PROJECTILE_SUPPRESS_BEAM_AT,
                stopImmediately ? gameTime : stopAt + 1L);
        // JJC entities also get their Stop flag set on both capture paths, and
        // lockJjcProjectileDrive sets it again once the projectile is stopped.
        if (isJjcEntity(projectile)) {
            data.m_128379_("Stop", true);
            if (isJjcBeamCarrier(projectile) && data.m_128459_("cnt_life") > 0.0D) {
                // Cut a beam carrier's remaining life down to its last tick.
                data.m_128347_("cnt_life", 1.0D);
            }
        }
        // Keyed by projectile UUID. The isManaged filter during capture keeps a projectile from
        // being tracked twice.
        state.managedProjectiles.put(projectile.m_20148_(), new ManagedProjectile(
                projectile,
                stopImmediately,
                stopAt,
                expiresAt,
                stopPosition));
    }

    /**
     * Updates each held projectile once per tick. The stop point stays fixed while the boundary
     * centre follows the player. Release bands with the fallbacks 1.25 and 0.45: if the stop point
     * ends up closer than 0.8 or farther than 1.70 from the centre, the projectile is released.
     */
    private static void tickManagedProjectiles(
            MutableState state,
            ServerPlayer player,
            long gameTime) {
        Vec3 boundaryCenter = player.m_146892_();
        double boundaryRadius = Math.max(0.1, value(BOUNDARY_RADIUS_KEY, 1.25D));
        double holdBand = Math.max(0.0, value(PROJECTILE_HOLD_BAND_KEY, 0.45D));
        Iterator<ManagedProjectile> iterator = state.managedProjectiles.values().iterator();
        while (iterator.hasNext()) {
            ManagedProjectile managed = iterator.next();
            Projectile projectile = managed.entity;
            // Projectiles removed from the world are dropped from tracking without any release
            // handling.
            if (projectile.m_213877_()) {
                iterator.remove();
                continue;
            }

            double boundaryDistance = boundaryCenter.m_82554_(managed.stopPosition);
            boolean finiteDistance = Double.isFinite(boundaryDistance);
            boolean releasedInward = finiteDistance && boundaryDistance < boundaryRadius - holdBand;
            boolean releasedOutward = finiteDistance && boundaryDistance > boundaryRadius + holdBand;
            // A non-finite distance is treated like leaving the band and releases the projectile.
            if (!finiteDistance
                    || releasedInward
                    || releasedOutward
                    || gameTime >= managed.expiresAt) {
                // Released once the player has moved so the stop point leaves the hold band, or the
                // hold has expired; a stop point now inside the boundary is pushed outward.
                Vec3 releaseMovement = releasedInward
                        ? radialEjection(boundaryCenter, managed.stopPosition)
                        : Vec3.f_82478_;
                releaseManagedProjectile(player, projectile, gameTime, releaseMovement);
                iterator.remove();
                continue;
            }

            // The snap happens once, when stopAt is reached; afterwards the stopped flag keeps
            // this block from running again.
            if (!managed.stopped && gameTime >= managed.stopAt) {
                // A slowed projectile is snapped onto its stop point once its stop tick arrives.
                managed.stopped = true;
                projectile.m_6034_(
                        managed.stopPosition.f_82479_,
                        managed.stopPosition.f_82480_,
                        managed.stopPosition.f_82481_);
                projectile.m_20242_(true);
                clearProjectileAcceleration(projectile);
            }
            // Motion and the JJC drive values are zeroed again every tick the projectile is held,
            // not only at the moment it stops.
            if (managed.stopped) {
                projectile.m_20256_(Vec3.f_82478_);
                lockJjcProjectileDrive(projectile);
                projectile.f_19812_ = true;
            }
        }
    }

    /**
     * Pushes hostile living entities, then primed TNT and falling blocks, outward from the player.
     * The query box grows the player's bounding box by the radius, but holdEntityAtBoundary
     * measures horizontal distance from the player's centre, so entities in the box corners are
     * left alone. holdSpeed is clamped to [0, 0.25].
     */
    private static void holdHostileEntities(ServerLevel level, ServerPlayer player) {
        double radius = Math.max(0.1, value(BOUNDARY_RADIUS_KEY, 1.25D));
        double holdSpeed = Math.max(0.0, Math.min(0.25D,
                value(HOSTILE_HOLD_SPEED_KEY, 0.08D)));
        AABB boundary = player.m_20191_().m_82400_(radius);
        List<LivingEntity> hostiles = level.m_6443_(
                LivingEntity.class,
                boundary,
                target -> target != player
                        && target.m_6084_()
                        && isHostileTo(player, target)
                        && !isFriendly(player, target));
        double radiusSquared = radius * radius;
        for (LivingEntity hostile : hostiles) {
            holdEntityAtBoundary(player, hostile, radiusSquared, holdSpeed);
        }

        // The excluded entity is the player. Primed TNT counts as friendly when its owner is
        // friendly; a falling block has no responsible entity here, so it is never treated as
        // friendly.
        List<Entity> simpleSources = level.m_6249_(
                player,
                boundary,
                entity -> isSimpleMovingDamageSource(entity)
                        && !isFriendly(player, responsibleEntity(entity, null)));
        for (Entity simpleSource : simpleSources) {
            holdEntityAtBoundary(player, simpleSource, radiusSquared, holdSpeed);
        }
    }

    /**
     * Adds only the outward speed that is missing. Example: with holdSpeed 0.08 and an entity
     * already moving 0.1 toward the player (outward speed -0.1), the added push is 0.18 along the
     * outward direction, leaving it at exactly 0.08 outward. An entity already moving out faster
     * is left untouched.
     */
    private static void holdEntityAtBoundary(
            ServerPlayer player,
            Entity entity,
            double radiusSquared,
            double holdSpeed) {
        // Pushes the entity horizontally outward; vertical motion is left alone. At the exact centre
        // the push goes opposite the player's look direction.
        Vec3 horizontalAway = new Vec3(
                entity.m_20185_() - player.m_20185_(),
                0.0D,
                entity.m_20189_() - player.m_20189_());
        // The radius check is horizontal only, so an entity directly above or below within the
        // query box is still pushed.
        if (horizontalAway.m_82556_() > radiusSquared) {
            return;
        }
        if (horizontalAway.m_82556_() < 1.0E-8D) {
            Vec3 look = player.m_20154_();
            horizontalAway = new Vec3(-look.f_82479_, 0.0D, -look.f_82481_);
        }
        Vec3 away = horizontalAway.m_82541_();
        Vec3 velocity = entity.m_20184_();
        double outwardSpeed = velocity.m_82526_(away);
        if (outwardSpeed < holdSpeed) {
            velocity = velocity.m_82549_(away.m_82490_(holdSpeed - outwardSpeed));
            entity.m_20256_(velocity);
            entity.f_19812_ = true;
        }
    }

    /**
     * Every other player counts as hostile here, leaving allies to the separate isFriendly filter.
     * Enemy implementors always count as hostile, and any other mob only while its current target
     * is this player.
     */
    private static boolean isHostileTo(ServerPlayer player, LivingEntity target) {
        if (target instanceof Player) {
            return true;
        }
        if (target instanceof Enemy) {
            return true;
        }
        return target instanceof Mob mob && mob.m_5448_() == player;
    }

    /**
     * Null is never friendly. An entity is friendly if it is the player, passes the player's
     * allied check, is friendly by AoeTargetFilter, or shares the player's JJC ranged identity.
     */
    private static boolean isFriendly(ServerPlayer player, Entity entity) {
        return entity != null && (entity == player
                || player.m_7307_(entity)
                || AoeTargetFilter.isFriendly(player, entity)
                || hasSameJjcRangedIdentity(player, entity));
    }

    /** Treats entities that share the player's JJC NameRanged identity as friendly. */
    private static boolean hasSameJjcRangedIdentity(ServerPlayer player, Entity entity) {
        CompoundTag playerData = player.getPersistentData();
        CompoundTag entityData = entity.getPersistentData();
        // A value of 0 on the entity counts as unset and never matches. Example: a player with
        // NameRanged 12 and an entity with NameRanged_ranged 12 are friendly.
        double playerName = playerData.m_128459_("NameRanged");
        double playerRanged = playerData.m_128459_("NameRanged_ranged");
        double entityName = entityData.m_128459_("NameRanged");
        double entityRanged = entityData.m_128459_("NameRanged_ranged");
        return (entityRanged != 0.0D && (entityRanged == playerName || entityRanged == playerRanged))
                || (entityName != 0.0D && (entityName == playerName || entityName == playerRanged));
    }

    /**
     * A hit counts as friendly when either entity, or any owner along either entity's owner chain,
     * is friendly.
     */
    private static boolean isFriendlySource(ServerPlayer player, Entity direct, Entity attacker) {
        return isFriendly(player, direct)
                || isFriendly(player, attacker)
                || hasFriendlyOwnerChain(player, direct)
                || hasFriendlyOwnerChain(player, attacker);
    }

    /**
     * Requires active defence and at least one non-null entity. Neither entity may be the player,
     * so self-caused damage and force pass through, and the source must not be friendly.
     */
    private static boolean isAttributedHostileForce(
            ServerPlayer player,
            Entity direct,
            Entity attacker) {
        MutableState state = player == null ? null : STATES.get(player.m_20148_());
        return state != null
                && state.adminGojoEnabled
                && state.infinityMode.interceptsHostileAttacks()
                && (direct != null || attacker != null)
                && direct != player
                && attacker != player
                && !isFriendlySource(player, direct, attacker);
    }

    /** Follows up to five owner links looking for an owner friendly to the player. */
    private static boolean hasFriendlyOwnerChain(ServerPlayer player, Entity source) {
        Entity current = source;
        for (int depth = 0; current != null && depth < 5; depth++) {
            Entity owner = directOwner(current);
            // An entity that is its own owner, or has no owner, ends the walk; the depth cap of
            // five also bounds loops between entities that own each other.
            if (owner == null || owner == current) {
                return false;
            }
            if (isFriendly(player, owner)) {
                return true;
            }
            current = owner;
        }
        return false;
    }

    /**
     * Ownership is tried in three ways: TraceableEntity owner, then the PrimedTnt owner, then the
     * OWNER_UUID string resolved in the server level. The last path yields null on a client level,
     * for a malformed string, or when no entity with that UUID is found.
     */
    private static Entity directOwner(Entity source) {
        if (source instanceof TraceableEntity traceable && traceable.m_19749_() != null) {
            return traceable.m_19749_();
        }
        if (source instanceof PrimedTnt primedTnt && primedTnt.m_19749_() != null) {
            return primedTnt.m_19749_();
        }
        if (!(source.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // JJC entities may record their owner in OWNER_UUID instead.
        String rawOwner = source.getPersistentData().m_128461_("OWNER_UUID");
        if (rawOwner.isEmpty()) {
            return null;
        }
        try {
            return level.m_8791_(UUID.fromString(rawOwner));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A hit is JJC if its damage type is one of the two JJC keys, or if either entity's type is in
     * the jujutsucraft namespace.
     */
    private static boolean isJjcAttack(DamageSource source, Entity direct, Entity attacker) {
        return source.m_276093_(JJC_DAMAGE_CURSE)
                || source.m_276093_(JJC_DAMAGE_COMBAT)
                || isJjcEntity(direct)
                || isJjcEntity(attacker);
    }

    /**
     * Matches only when the player has the CursedSpirit flag and the reverse cursed technique
     * effect active. Example: with max health 20 the signature is 5.0, so any amount from 4.999 to
     * 5.001 matches.
     */
    private static boolean isJjcSourceLessSelfDamage(ServerPlayer player, float amount) {
        if (player.getPersistentData().m_128471_("CursedSpirit")
                && player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
            float rctSelfDamage = player.m_21233_() * 0.25F;
            return Math.abs(amount - rctSelfDamage) <= JJC_DAMAGE_SIGNATURE_EPSILON;
        }
        return false;
    }

    /**
     * An entity is JJC when its registry type id has the jujutsucraft namespace.
     */
    private static boolean isJjcEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return "jujutsucraft".equals(typeId.m_135827_());
    }

    /**
     * Places the contact effect on the boundary sphere, in the direction of the source's
     * bounding-box centre, falling back to the look direction when the source sits at the centre.
     * With no source entity at all, the effect id uses -1 and the point lies along the look
     * direction.
     */
    private static void showDamageContact(ServerPlayer player, DamageSource source) {
        Entity contactSource = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        Vec3 playerCenter = player.m_146892_();
        double boundaryRadius = Math.max(0.1, value(BOUNDARY_RADIUS_KEY, 1.25D));
        Vec3 contact;
        int contactEntityId;
        if (contactSource == null) {
            contact = playerCenter.m_82549_(player.m_20154_().m_82490_(boundaryRadius));
            contactEntityId = -1;
        } else {
            Vec3 towardSource =
                    contactSource.m_20191_().m_82399_().m_82546_(playerCenter);
            Vec3 direction = towardSource.m_82556_() >= 1.0E-8D
                    ? towardSource.m_82541_()
                    : player.m_20154_();
            contact = playerCenter.m_82549_(direction.m_82490_(boundaryRadius));
            contactEntityId = contactSource.m_19879_();
        }
        AdminGojoEffectMessage.sendToTrackers(
                player,
                "infinity_contact:" + player.m_19879_() + ":" + contactEntityId,
                contact,
                (float) value(CONTACT_VFX_RADIUS_KEY, 0.65D),
                valueInt(CONTACT_VFX_COLOR_KEY, 0x00DD_F7FF),
                valueInt(CONTACT_VFX_DURATION_KEY, 7));
    }

    private static boolean isSimpleMovingDamageSource(Entity entity) {
        return entity instanceof PrimedTnt || entity instanceof FallingBlockEntity;
    }

    /**
     * An attacker distinct from the direct entity wins. Otherwise primed TNT yields its owner, and
     * anything else yields the attacker, which may be null.
     */
    private static Entity responsibleEntity(Entity direct, Entity attacker) {
        if (attacker != null && attacker != direct) {
            return attacker;
        }
        if (direct instanceof PrimedTnt primedTnt) {
            return primedTnt.m_19749_();
        }
        return attacker;
    }

    /**
     * A projectile is supported when its type id namespace is minecraft or jujutsucraft.
     */
    private static boolean isSupportedProjectile(Projectile projectile) {
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        return "minecraft".equals(typeId.m_135827_())
                || "jujutsucraft".equals(typeId.m_135827_());
    }

    /**
     * Scans every player's map, so one player can't capture a projectile another player is already
     * holding.
     */
    private static boolean isManaged(UUID projectileId) {
        for (MutableState state : STATES.values()) {
            if (state.managedProjectiles.containsKey(projectileId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing key reads as 0 and means no lock. Once the lock has passed, the key is removed as
     * a side effect. Example: with recaptureAfter 2040 the projectile stays locked through tick
     * 2039 and is free again at 2040.
     */
    private static boolean isRecaptureLocked(Projectile projectile, long gameTime) {
        CompoundTag data = projectile.getPersistentData();
        long recaptureAfter = data.m_128454_(PROJECTILE_RECAPTURE_AFTER);
        if (recaptureAfter <= gameTime) {
            data.m_128473_(PROJECTILE_RECAPTURE_AFTER);
            return false;
        }
        return true;
    }

    private static void releaseManagedProjectile(
            ServerPlayer player,
            Projectile projectile,
            long gameTime) {
        releaseManagedProjectile(player, projectile, gameTime, Vec3.f_82478_);
    }

    /**
     * Clears the marker and the Stop flag, applies the release motion (zero if null) and starts
     * the recapture lockout, so a freshly released projectile isn't caught again on the very next
     * tick.
     */
    private static void releaseManagedProjectile(
            ServerPlayer player,
            Projectile projectile,
            long gameTime,
            Vec3 releaseMovement) {
        CompoundTag data = projectile.getPersistentData();
        clearManagedProjectileMarker(data);
        data.m_128473_("Stop");
        Vec3 movement = releaseMovement == null ? Vec3.f_82478_ : releaseMovement;
        projectile.m_20256_(movement);
        projectile.m_20242_(false);
        projectile.f_19812_ = true;

        // Unlike valueInt, this value may round to 0, which disables the lockout entirely.
        // Example: the fallback 40 released at tick 2000 allows recapture from tick 2040.
        int lockoutTicks = Math.max(0, (int) Math.round(
                value(PROJECTILE_RECAPTURE_LOCKOUT_TICKS_KEY, 40.0D)));
        if (lockoutTicks > 0) {
            data.m_128356_(PROJECTILE_RECAPTURE_AFTER, gameTime + lockoutTicks);
        } else {
            data.m_128473_(PROJECTILE_RECAPTURE_AFTER);
        }
        // The release effect needs a player to address trackers, so releases without a player, as
        // on join or shutdown, send none.
        if (player != null && isJjcBeamCarrier(projectile)) {
            AdminGojoEffectMessage.sendToTrackers(
                    player,
                    "infinity_release:" + player.m_19879_() + ":" + projectile.m_19879_(),
                    movement,
                    0.0F,
                    0,
                    1);
        }
    }

    /** Outward push for a released projectile; zero when its stop point is the centre itself. */
    private static Vec3 radialEjection(Vec3 boundaryCenter, Vec3 stopPosition) {
        Vec3 outward = stopPosition.m_82546_(boundaryCenter);
        if (outward.m_82556_() < 1.0E-8D) {
            return Vec3.f_82478_;
        }
        // Example: a stop point 0.5 from the centre along +x, with the fallback strength 0.6,
        // gives a release motion of (0.6, 0, 0); the push does not depend on how deep inside the
        // point lies.
        double strength = Math.max(0.0, value(PROJECTILE_EJECT_STRENGTH_KEY, 0.60D));
        return outward.m_82541_().m_82490_(strength);
    }

    /**
     * Removed entities are skipped, but every entry is cleared afterwards, so the map is always
     * empty when this returns.
     */
    private static void releaseManagedProjectiles(
            MutableState state,
            ServerPlayer player,
            long gameTime) {
        for (ManagedProjectile managed : state.managedProjectiles.values()) {
            if (!managed.entity.m_213877_()) {
                releaseManagedProjectile(player, managed.entity, gameTime);
            }
        }
        state.managedProjectiles.clear();
    }

    /**
     * The recapture key and the JJC Stop flag are not touched here.
     */
    private static void clearManagedProjectileMarker(CompoundTag data) {
        data.m_128473_(MANAGED_PROJECTILE);
        data.m_128473_(MANAGED_PROJECTILE_OWNER);
        data.m_128473_(MANAGED_PROJECTILE_EXPIRES_AT);
        data.m_128473_(MANAGED_PROJECTILE_STOP_X);
        data.m_128473_(MANAGED_PROJECTILE_STOP_Y);
        data.m_128473_(MANAGED_PROJECTILE_STOP_Z);
        data.m_128473_(MANAGED_PROJECTILE_SUPPRESS_BEAM_AT);
    }

    private static void clearProjectileAcceleration(Projectile projectile) {
        // The three per-axis fields of AbstractHurtingProjectile are zeroed; other projectile
        // types have no such fields and are left alone.
        if (projectile instanceof AbstractHurtingProjectile hurtingProjectile) {
            hurtingProjectile.f_36813_ = 0.0D;
            hurtingProjectile.f_36814_ = 0.0D;
            hurtingProjectile.f_36815_ = 0.0D;
        }
    }

    private static void lockJjcProjectileDrive(Projectile projectile) {
        // Zeroes JJC's own drive values so a held JJC projectile doesn't push itself onward.
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        // Projectiles from any other namespace keep their data untouched.
        if (!"jujutsucraft".equals(typeId.m_135827_())) {
            return;
        }
        CompoundTag data = projectile.getPersistentData();
        data.m_128379_("Stop", true);
        data.m_128347_("x_power", 0.0D);
        data.m_128347_("y_power", 0.0D);
        data.m_128347_("z_power", 0.0D);
        // Shortens a beam carrier's remaining life to 1 when it is positive, the same cut
        // manageProjectile makes.
        if (isJjcBeamCarrier(projectile) && data.m_128459_("cnt_life") > 0.0D) {
            data.m_128347_("cnt_life", 1.0D);
        }
    }

    /** JJC projectile types that carry a beam. */
    private static boolean isJjcBeamCarrier(Projectile projectile) {
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        if (!"jujutsucraft".equals(typeId.m_135827_())) {
            return false;
        }
        // Exactly two jujutsucraft type paths are treated as beam carriers.
        String path = typeId.m_135815_();
        return "bullet_curse_power_projectile".equals(path)
                || "bullet_flame_projectile".equals(path);
    }

    /**
     * All three coordinates must be present; if any one is missing, the fallback is returned.
     */
    private static Vec3 readManagedStopPosition(CompoundTag data, Vec3 fallback) {
        if (!data.m_128441_(MANAGED_PROJECTILE_STOP_X)
                || !data.m_128441_(MANAGED_PROJECTILE_STOP_Y)
                || !data.m_128441_(MANAGED_PROJECTILE_STOP_Z)) {
            return fallback;
        }
        return new Vec3(
                data.m_128459_(MANAGED_PROJECTILE_STOP_X),
                data.m_128459_(MANAGED_PROJECTILE_STOP_Y),
                data.m_128459_(MANAGED_PROJECTILE_STOP_Z));
    }

    /**
     * Reconstructs last tick's move from the previous position fields and checks whether it
     * entered the sphere. A first-tick entity or one with a non-finite previous position is
     * skipped. Example: previous (5,0,0) and current (0.5,0,0) around the origin with radius 1.25
     * give the entry point (1.25,0,0).
     */
    private static Vec3 completedBoundaryContact(
            Entity entity,
            Vec3 center,
            Vec3 position,
            Vec3 movement,
            double radius,
            double maxSweepDistance) {
        if (entity.f_19797_ <= 0
                || !Double.isFinite(entity.f_19854_)
                || !Double.isFinite(entity.f_19855_)
                || !Double.isFinite(entity.f_19856_)) {
            return null;
        }
        Vec3 previous = new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_);
        Vec3 completedMovement = position.m_82546_(previous);
        double completedLengthSquared = completedMovement.m_82556_();
        // Near-zero moves and moves longer than the sweep limit (12 blocks with a scan radius of
        // 6) are ignored, so a teleport is not treated as a crossing.
        if (completedLengthSquared < 1.0E-8D
                || completedLengthSquared > maxSweepDistance * maxSweepDistance) {
            return null;
        }
        // A completed move against the current motion direction is not treated as an approach.
        if (movement.m_82556_() >= 1.0E-8D && completedMovement.m_82526_(movement) <= 0.0D) {
            return null;
        }
        // A move that started inside the sphere has no entry point, so the stop point is placed on
        // the sphere facing back along the move.
        Vec3 previousOffset = previous.m_82546_(center);
        if (previousOffset.m_82556_() <= radius * radius) {
            return incomingBoundary(center, completedMovement, previousOffset, radius);
        }
        return segmentSphereEntry(center, previous, completedMovement, radius);
    }

    /**
     * Gives the stop point for a projectile approaching during this tick. An entity inside the
     * sphere gets the point facing against its motion. One that is stationary or moving away (dot
     * product >= 0) gets null, and otherwise the entry point along this tick's motion is used.
     */
    private static Vec3 boundaryContact(Vec3 center, Vec3 position, Vec3 movement, double radius) {
        Vec3 offset = position.m_82546_(center);
        double radiusSquared = radius * radius;
        if (offset.m_82556_() <= radiusSquared) {
            return incomingBoundary(center, movement, offset, radius);
        }
        if (movement.m_82556_() < 1.0E-8D || movement.m_82526_(offset) >= 0.0D) {
            return null;
        }
        return segmentSphereEntry(center, position, movement, radius);
    }

    /**
     * Returns the point on the sphere opposite the incoming direction. The fallbacks are the
     * offset direction and then straight up. Example: movement (-4,0,0) at centre C with radius
     * 1.25 gives C + (1.25,0,0).
     */
    private static Vec3 incomingBoundary(
            Vec3 center,
            Vec3 incomingMovement,
            Vec3 fallbackOffset,
            double radius) {
        Vec3 outward = incomingMovement.m_82556_() >= 1.0E-8D
                ? incomingMovement.m_82541_().m_82490_(-1.0D)
                : fallbackOffset.m_82556_() >= 1.0E-8D
                ? fallbackOffset.m_82541_()
                : new Vec3(0.0D, 1.0D, 0.0D);
        return center.m_82549_(outward.m_82490_(radius));
    }

    /** Point where the movement segment enters the sphere, or null if it doesn't within the segment. */
    private static Vec3 segmentSphereEntry(
            Vec3 center,
            Vec3 position,
            Vec3 movement,
            double radius) {
        Vec3 offset = position.m_82546_(center);
        double movementSquared = movement.m_82556_();
        if (movementSquared < 1.0E-8D) {
            return null;
        }
        // Solves |offset + t·movement|² = r² with the halved linear term. Example: offset (5,0,0),
        // movement (-4,0,0), r 1.25 gives movementSquared 16, halfB -20, discriminant 400 -
        // 16·23.4375 = 25, and entry (20 - 5) / 16 = 0.9375.
        double halfB = offset.m_82526_(movement);
        double discriminant = halfB * halfB
                - movementSquared * (offset.m_82556_() - radius * radius);
        if (discriminant < 0.0D) {
            return null;
        }
        // The smaller root is where the segment first meets the sphere, and it must lie within
        // this tick's movement, t in [0, 1].
        double entry = (-halfB - Math.sqrt(discriminant)) / movementSquared;
        if (entry < 0.0D || entry > 1.0D) {
            return null;
        }
        return position.m_82549_(movement.m_82490_(entry));
    }

    private static double value(String key, double fallback) {
        return GameChangeManager.getValue(key, fallback);
    }

    /**
     * Rounds and then floors at 1. For example 0.4 becomes 1 and 600.4 becomes 600, so durations,
     * radii in ticks and colours read here are never 0.
     */
    private static int valueInt(String key, int fallback) {
        return Math.max(1, (int) Math.round(value(key, fallback)));
    }

    public enum ActivationResult {
        ACTIVATED,
        ALREADY_ACTIVE,
        NOT_AUTHORIZED
    }

    public enum InfinityModeResult {
        CHANGED,
        UNCHANGED,
        ADMIN_GOJO_DISABLED,
        NOT_IMPLEMENTED,
        NOT_AUTHORIZED
    }

    public enum CancelResult {
        CANCELED,
        NOTHING_TO_CANCEL,
        NOT_AUTHORIZED
    }

    /**
     * Read-only view of a player's state, built by MutableState.snapshot or disabled.
     */
    public record Snapshot(
            UUID playerId,
            boolean adminGojoEnabled,
            boolean sixEyesActive,
            AdminGojoInfinityMode infinityMode,
            boolean activationSequenceRunning) {
        /**
         * The view reported for a player who has no state entry.
         */
        private static Snapshot disabled(UUID playerId) {
            return new Snapshot(
                    playerId,
                    false,
                    false,
                    AdminGojoInfinityMode.DISABLED,
                    false);
        }
    }

    /**
     * Per-player mutable state. Only this class's owner changes it, and callers outside see it
     * through Snapshot.
     */
    private static final class MutableState {
        private boolean adminGojoEnabled;
        private boolean sixEyesActive;
        private AdminGojoInfinityMode infinityMode = AdminGojoInfinityMode.DISABLED;
        private boolean activationSequenceRunning;
        /**
         * Game tick at which the intro ends; 0 while no sequence runs.
         */
        private long activationSequenceEndsAt;
        private long blockedMeleeTechniqueHits;
        /**
         * Held projectiles keyed by the projectile's UUID, filled by manageProjectile and
         * onManagedProjectileJoined and emptied by tick pruning or releaseManagedProjectiles.
         */
        private final Map<UUID, ManagedProjectile> managedProjectiles = new HashMap<>();

        private Snapshot snapshot(UUID playerId) {
            return new Snapshot(
                    playerId,
                    adminGojoEnabled,
                    sixEyesActive,
                    infinityMode,
                    activationSequenceRunning);
        }
    }

    /**
     * NONE lets the hit through. JJC_PROBE is blocked without an effect, MELEE_OR_TECHNIQUE is
     * blocked and counted, and the other kinds are blocked with a contact effect.
     */
    private enum DamageBlockKind {
        NONE,
        PROJECTILE,
        OTHER_HOSTILE,
        JJC_PROBE,
        MELEE_OR_TECHNIQUE
    }

    /**
     * Runtime record of one held projectile. stopped starts false only for a slowed capture and
     * turns true once stopAt is reached; projectiles restored on join start stopped with stopAt 0.
     */
    private static final class ManagedProjectile {
        private final Projectile entity;
        private boolean stopped;
        private final long stopAt;
        private final long expiresAt;
        private final Vec3 stopPosition;

        private ManagedProjectile(
                Projectile entity,
                boolean stopped,
                long stopAt,
                long expiresAt,
                Vec3 stopPosition) {
            this.entity = entity;
            this.stopped = stopped;
            this.stopAt = stopAt;
            this.expiresAt = expiresAt;
            this.stopPosition = stopPosition;
        }
    }
}
