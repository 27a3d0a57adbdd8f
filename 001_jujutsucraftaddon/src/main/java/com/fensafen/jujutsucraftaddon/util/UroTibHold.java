/*
 * Holds living targets hit by a player's native range attack in place, then either throws them
 * with a stored vector or restores their old velocity. nativeRange marks the calling thread with
 * the caster while RangeAttackProcedure runs. enterHurt and exitHurt keep a per-thread stack of
 * hurt calls, so suppressHurtKnockback and capture can tell which hits belong to that cast.
 * capture records a Hold per target in HELD and an OwnerHold per caster in OWNERS, freezing both
 * sides with speed, gravity and flying-speed changes that are later undone only where this class
 * made them. tick runs once per server level, keeps held entities still, and ends holds on timeout
 * (with a throw) or on invalid state (without one).
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class UroTibHold {
	/**
	 * Caster of the range attack now running on this thread; it is null outside nativeRange, and
	 * then the hurt hooks and capture do nothing.
	 */
	private static final ThreadLocal<ServerPlayer> NATIVE = new ThreadLocal<>();
	/**
	 * Nested hurt calls push over outer ones, so peek always yields the innermost hurt of the
	 * current cast.
	 */
	private static final ThreadLocal<ArrayDeque<HurtContext>> HURT = ThreadLocal.withInitial(ArrayDeque::new);
	/**
	 * Keyed by target UUID, so one target is held by at most one owner. Both maps are plain static
	 * HashMaps with no locking, shared by every level.
	 */
	private static final Map<UUID, Hold> HELD = new HashMap<>();
	private static final Map<UUID, OwnerHold> OWNERS = new HashMap<>();
	/**
	 * Fixed modifier ids let end and endOwner remove exactly the modifier added here, and let
	 * capture see one that is already present.
	 */
	private static final UUID SPEED_ID = UUID.fromString("c96c0d65-e34c-4268-a8c3-8e315df4e5e5");
	private static final UUID OWNER_SPEED_ID = UUID.fromString("70e4ee67-e839-43fd-b330-c991c56b33a8");
	private UroTibHold() {}

	public static void nativeRange(LevelAccessor world, double x, double y, double z, Entity caster) {
		if (caster instanceof ServerPlayer player && UroSkyVisualScope.isCurrent(player)) {
			// The previous caster is saved so that a nested call restores it rather than clearing
			// it.
			ServerPlayer old = NATIVE.get();
			NATIVE.set(player);
			try {
				RangeAttackProcedure.execute(world, x, y, z, caster);
			} finally {
				// Runs even on exception, so entries left by an unbalanced enterHurt cannot reach
				// a later cast.
				HURT.remove();
				if (old == null)
					NATIVE.remove();
				else
					NATIVE.set(old);
			}
		} else {
			// Non-player casters, and players outside the visual scope, run the procedure with no
			// capture hooks active.
			RangeAttackProcedure.execute(world, x, y, z, caster);
		}
	}

	/**
	 * Must be paired with exitHurt; it records only while nativeRange is active.
	 */
	public static void enterHurt(LivingEntity target, DamageSource source) {
		if (NATIVE.get() != null)
			HURT.get().push(new HurtContext(target, source));
	}

	public static void exitHurt() {
		if (NATIVE.get() == null)
			return;
		ArrayDeque<HurtContext> stack = HURT.get();
		// An exit with no matching push pops nothing instead of failing.
		if (!stack.isEmpty())
			stack.pop();
	}

	public static boolean suppressHurtKnockback(LivingEntity target) {
		ServerPlayer attacker = NATIVE.get();
		if (attacker == null)
			return false;
		HurtContext context = HURT.get().peek();
		DamageSource source = context == null ? null : context.source;
		// True only when the innermost hurt's causing entity is this caster, its message id
		// contains "curse", the hurt was aimed at this very target, the target is not the caster,
		// shares its level, passes m_6084_, and has m_20280_ to the caster of at most 1024.
		return attacker != null && source != null && source.m_7639_() == attacker && source.m_19385_().contains("curse")
				&& context.target == target && target != attacker && target.m_9236_() == attacker.m_9236_()
				&& target.m_6084_() && target.m_20280_(attacker) <= 1024D;
	}

	/**
	 * Returns true when the entity is held for this caster, either newly or already; false leaves
	 * the entity to normal handling. source must be the caster set by nativeRange.
	 */
	public static boolean capture(Entity entity, Vec3 nativeVector, Entity source) {
		ServerPlayer owner = NATIVE.get();
		if (owner == null || owner != source || !(entity instanceof LivingEntity living) || !living.m_6084_()
				|| living.m_9236_() != owner.m_9236_() || !UroSkyVisualScope.wasDamaged(living))
			return false;
		UUID targetId = living.m_20148_();
		Hold existing = HELD.get(targetId);
		// A target already held for another owner is never taken over.
		if (existing != null && !existing.ownerId.equals(owner.m_20148_()))
			return false;
		if (existing == null) {
			long current = owner.m_284548_().m_46467_();
			// Backdates the strike from the caster's "cnt1" counter: with now 1000 and cnt1 15 it
			// gives 1000 − max(0, 15 − 11) = 996, and any cnt1 of 11 or less gives now.
			long strikeTick = current - Math.max(0L, Math.round(owner.getPersistentData().m_128459_("cnt1")) - 11L);
			int duration = setting("uro.tib.hold_ticks");
			OwnerHold ownerHold = OWNERS.get(owner.m_20148_());
			// An owner hold on another level or with another strike tick is treated as an earlier
			// cast, so all its targets are released and a new cast token is made.
			if (ownerHold != null && (ownerHold.level != owner.m_284548_() || ownerHold.hitTick != strikeTick)) {
				cancelOwner(owner.m_20148_());
				ownerHold = null;
			}
			UUID castToken = ownerHold == null ? UUID.randomUUID() : ownerHold.castToken;
			double multiplier = UroTibGlassGeometry.throwMultiplier(UroSkySurfaceEntity.releaseCharge01(owner),
					GameChangeManager.getValue("uro.tib.throw_full_multiplier",
							ValueRegistry.find("uro.tib.throw_full_multiplier").def()));
			AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
			// ownsSpeed is false when the modifier already exists, so the release never removes a
			// modifier this hold did not add. A −1 MULTIPLY_TOTAL modifier scales speed to zero.
			boolean ownsSpeed = speed != null && speed.m_22111_(SPEED_ID) == null;
			if (ownsSpeed)
				speed.m_22118_(new AttributeModifier(SPEED_ID, "jjkur_uro_tib_hold", -1D,
						AttributeModifier.Operation.MULTIPLY_TOTAL));
			boolean ownsGravity = !living.m_20068_();
			if (ownsGravity)
				living.m_20242_(true);
			existing = new Hold(owner.m_20148_(), castToken, targetId, living, owner.m_284548_(), strikeTick, duration,
					living.m_20184_(), ownsGravity, ownsSpeed, nativeVector, multiplier);
			HELD.put(targetId, existing);
			// If registering the owner fails, the new target hold is undone before rethrowing, so
			// HELD never keeps a target with no owner state.
			try {
				OwnerHold current_owner = holdOwner(owner, strikeTick, castToken);
				current_owner.targets.add(targetId);
			} catch (RuntimeException e) {
				end(existing, false);
				throw e;
			}
		} else {
			// A repeat hit only refreshes the throw vector; hitTick and duration stay fixed, so
			// the hold is not extended.
			existing.nativeVector = nativeVector;
		}
		// Velocity is zeroed on every capture; for players f_19864_ is also set so that the change
		// reaches the client.
		living.m_20256_(Vec3.f_82478_);
		if (living instanceof ServerPlayer player)
			player.f_19864_ = true;
		return true;
	}

	/**
	 * Returns any existing owner hold as is, ignoring strikeTick and castToken; otherwise it
	 * freezes the caster the same way as a target and also zeroes flying speed.
	 */
	private static OwnerHold holdOwner(ServerPlayer owner, long strikeTick, UUID castToken) {
		OwnerHold existing = OWNERS.get(owner.m_20148_());
		if (existing != null)
			return existing;
		AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
		boolean ownsSpeed = speed != null && speed.m_22111_(OWNER_SPEED_ID) == null;
		boolean ownsGravity = !owner.m_20068_();
		float flySpeed = owner.m_150110_().m_35942_();
		// A flying speed already at 0 leaves nothing to restore.
		boolean ownsFlySpeed = flySpeed != 0F;
		try {
			if (ownsSpeed)
				speed.m_22118_(new AttributeModifier(OWNER_SPEED_ID, "jjkur_uro_tib_owner_hold", -1D,
						AttributeModifier.Operation.MULTIPLY_TOTAL));
			if (ownsGravity)
				owner.m_20242_(true);
			if (ownsFlySpeed) {
				owner.m_150110_().m_35943_(0F);
				owner.m_6885_();
			}
			OwnerHold hold = new OwnerHold(owner, owner.m_284548_(), castToken, strikeTick, ownsGravity, ownsSpeed,
					ownsFlySpeed, flySpeed);
			OWNERS.put(owner.m_20148_(), hold);
			owner.m_20256_(Vec3.f_82478_);
			owner.f_19864_ = true;
			return hold;
		} catch (RuntimeException e) {
			OWNERS.remove(owner.m_20148_());
			if (ownsSpeed && speed != null && speed.m_22111_(OWNER_SPEED_ID) != null)
				speed.m_22120_(OWNER_SPEED_ID);
			if (ownsGravity && owner.m_20068_())
				owner.m_20242_(false);
			if (ownsFlySpeed && owner.m_150110_().m_35942_() == 0F) {
				owner.m_150110_().m_35943_(flySpeed);
				owner.m_6885_();
			}
			throw e;
		}
	}

	/**
	 * HashMap order makes "first" arbitrary when several targets are held; targets not found or
	 * failing m_6084_ are skipped.
	 */
	public static LivingEntity firstTarget(ServerPlayer owner) {
		for (Hold hold : HELD.values())
			if (hold.ownerId.equals(owner.m_20148_()) && hold.level == owner.m_284548_()) {
				Entity entity = hold.level.m_8791_(hold.targetId);
				if (entity instanceof LivingEntity living && living.m_6084_())
					return living;
			}
		return null;
	}

	/**
	 * Returns the hit tick of the first matching hold found, or Long.MIN_VALUE when the owner has
	 * none on its current level.
	 */
	public static long strikeTick(ServerPlayer owner) {
		for (Hold hold : HELD.values())
			if (hold.ownerId.equals(owner.m_20148_()) && hold.level == owner.m_284548_())
				return hold.hitTick;
		return Long.MIN_VALUE;
	}

	/**
	 * A caster counts as held only while its owner hold points to this same player object on the
	 * same level.
	 */
	public static boolean held(LivingEntity entity) {
		if (HELD.containsKey(entity.m_20148_()))
			return true;
		if (entity instanceof ServerPlayer player) {
			OwnerHold hold = OWNERS.get(player.m_20148_());
			return hold != null && hold.ownerRef == player && hold.level == player.m_284548_();
		}
		return false;
	}

	/**
	 * Copies are iterated because ending a hold removes map entries. A failure is logged and only
	 * that hold is released, so the other holds still tick.
	 */
	public static void tick(ServerLevel level) {
		long now = level.m_46467_();
		for (Hold hold : new ArrayList<>(HELD.values())) {
			if (hold.level != level)
				continue;
			try {
				tickOne(level, now, hold);
			} catch (RuntimeException e) {
				JujutsucraftaddonMod.LOGGER.error("Uro Thin Ice hold failed; releasing owned target", e);
				end(hold, false);
			}
		}
		for (OwnerHold hold : new ArrayList<>(OWNERS.values())) {
			if (hold.level != level)
				continue;
			try {
				ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(hold.ownerId);
				// The owner hold ends when it has no targets left, the player looked up by id is
				// missing, is a different object, fails m_6084_, has changed level, or has
				// switched technique.
				if (hold.targets.isEmpty() || owner != hold.ownerRef || !owner.m_6084_()
						|| owner.m_284548_() != level || switchedTechnique(owner))
					cancelOwner(hold.ownerId);
				else {
					owner.m_20256_(Vec3.f_82478_);
					owner.f_19864_ = true;
				}
			} catch (RuntimeException e) {
				JujutsucraftaddonMod.LOGGER.error("Uro Thin Ice owner hold failed; releasing cast", e);
				cancelOwner(hold.ownerId);
			}
		}
	}

	private static void tickOne(ServerLevel level, long now, Hold hold) {
		Entity entity = level.m_8791_(hold.targetId);
		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(hold.ownerId);
		// Any invalid state releases the target without a throw and restores its pre-hold
		// velocity; the block coordinates are shifted by 4 bits to chunk coordinates for the
		// loaded check.
		if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_() || owner == null
				|| !owner.m_6084_() || owner.m_284548_() != level || living.m_9236_() != level
				|| !level.m_7726_().m_5563_(living.m_20183_().m_123341_() >> 4, living.m_20183_().m_123343_() >> 4)
				|| switchedTechnique(owner)) {
			end(hold, false);
			return;
		}
		// With hitTick 996 and duration 20, the throw happens at tick 1016.
		if (now - hold.hitTick >= hold.duration) {
			end(hold, true);
			return;
		}
		living.m_20256_(Vec3.f_82478_);
		if (living instanceof ServerPlayer player)
			player.f_19864_ = true;
	}

	public static boolean isUroTechnique(ServerPlayer owner) {
		JujutsucraftModVariables.PlayerVariables vars = owner
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
		// Reads the second technique slot when SecondTechnique is set, otherwise the first.
		return vars != null && (vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique) == 38D;
	}

	private static boolean switchedTechnique(ServerPlayer owner) {
		if (!isUroTechnique(owner))
			return true;
		double id = owner.getPersistentData().m_128459_("skill");
		// A skill value of 0 or 3810 keeps the hold; any other value counts as a switch.
		return id != 0D && id != 3810D;
	}

	/**
	 * Target holds are ended first, which usually ends the owner hold through end; the explicit
	 * endOwner covers an owner hold left without matching targets.
	 */
	public static void cancelOwner(UUID ownerId) {
		for (Hold hold : new ArrayList<>(HELD.values()))
			if (hold.ownerId.equals(ownerId))
				end(hold, false);
		OwnerHold hold = OWNERS.get(ownerId);
		if (hold != null)
			endOwner(hold);
	}

	public static void cancelTarget(UUID targetId) {
		Hold hold = HELD.get(targetId);
		if (hold != null)
			end(hold, false);
	}

	/**
	 * Releases everything without throws; only the calling thread's locals are cleared.
	 */
	public static void clearAll() {
		for (Hold hold : new ArrayList<>(HELD.values()))
			end(hold, false);
		for (OwnerHold hold : new ArrayList<>(OWNERS.values()))
			endOwner(hold);
		NATIVE.remove();
		HURT.remove();
	}

	private static void end(Hold hold, boolean throwProjectile) {
		// The two-argument remove makes end idempotent and ignores a stale Hold that is no longer
		// the mapped one.
		if (!HELD.remove(hold.targetId, hold))
			return;
		Entity entity = hold.level.m_8791_(hold.targetId);
		// Falls back to the stored reference when the level lookup misses, so the modifiers are
		// still removed.
		if (entity == null)
			entity = hold.targetRef;
		if (entity instanceof LivingEntity living) {
			AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
			if (hold.speedOwned && speed != null && speed.m_22111_(SPEED_ID) != null)
				speed.m_22120_(SPEED_ID);
			if (hold.gravityOwned && living.m_20068_())
				living.m_20242_(false);
			if (living.m_6084_()) {
				// A throw sets nativeVector × throwMultiplier, e.g. (0.5, 0.2, 0) × 2 = (1, 0.4,
				// 0); any other release restores the velocity saved at capture.
				living.m_20256_(throwProjectile ? hold.nativeVector.m_82490_(hold.throwMultiplier) : hold.beforeVelocity);
				// Logs only when both JVM system properties are set.
				if (throwProjectile && Boolean.getBoolean("jjkur.a141capture")
						&& "uro:tib".equals(System.getProperty("jjkur.autocapture")))
					JujutsucraftaddonMod.LOGGER.info(
							"A141 throw target={} tick={} age={} native={} multiplier={} applied={} position={}",
							living.m_19879_(), hold.level.m_46467_(), hold.level.m_46467_() - hold.hitTick,
							hold.nativeVector, hold.throwMultiplier, living.m_20184_(), living.m_20182_());
			}
			if (living instanceof ServerPlayer player)
				player.f_19864_ = true;
		}
		OwnerHold ownerHold = OWNERS.get(hold.ownerId);
		// Only an owner hold of the same cast drops this target; a newer cast's owner hold is left
		// alone.
		if (ownerHold != null && ownerHold.castToken.equals(hold.castToken)) {
			ownerHold.targets.remove(hold.targetId);
			if (ownerHold.targets.isEmpty())
				endOwner(ownerHold);
		}
		// When this was the owner's last hold and it ended without a throw, the owner's state in
		// UroSkySurfaceEntity is cancelled as well.
		boolean releaseCapture = HELD.values().stream().noneMatch(other -> other.ownerId.equals(hold.ownerId));
		if (releaseCapture && !throwProjectile)
			UroSkySurfaceEntity.cancelTib(hold.ownerId);
	}

	private static void endOwner(OwnerHold hold) {
		if (!OWNERS.remove(hold.ownerId, hold))
			return;
		ServerPlayer owner = hold.ownerRef;
		// Uses the stored player reference, so the restore also runs for a player who has since
		// left.
		AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
		if (hold.speedOwned && speed != null && speed.m_22111_(OWNER_SPEED_ID) != null)
			speed.m_22120_(OWNER_SPEED_ID);
		if (hold.gravityOwned && owner.m_20068_())
			owner.m_20242_(false);
		if (hold.flightSpeedOwned && owner.m_150110_().m_35942_() == 0F) {
			owner.m_150110_().m_35943_(hold.beforeFlyingSpeed);
			owner.m_6885_();
		}
		owner.m_20256_(Vec3.f_82478_);
		owner.f_19864_ = true;
	}

	/**
	 * Rounds the configured value to the nearest int, with the registry default as fallback; 19.6
	 * gives 20.
	 */
	public static int setting(String key) {
		return (int) Math.round(GameChangeManager.getValue(key, ValueRegistry.find(key).def()));
	}

	/**
	 * One held target, with the capture-time level, reference and values to restore or apply on
	 * release.
	 */
	private static final class Hold {
		private final UUID ownerId;
		private final UUID castToken;
		private final UUID targetId;
		private final ServerLevel level;
		private final LivingEntity targetRef;
		private final long hitTick;
		private final int duration;
		private final Vec3 beforeVelocity;
		private final boolean gravityOwned;
		private final boolean speedOwned;
		private final double throwMultiplier;
		/**
		 * The only mutable field; repeat captures overwrite it.
		 */
		private Vec3 nativeVector;
		private Hold(UUID ownerId, UUID castToken, UUID targetId, LivingEntity targetRef, ServerLevel level, long hitTick,
				int duration, Vec3 beforeVelocity, boolean gravityOwned, boolean speedOwned, Vec3 nativeVector,
				double throwMultiplier) {
			this.ownerId = ownerId;
			this.castToken = castToken;
			this.targetId = targetId;
			this.targetRef = targetRef;
			this.level = level;
			this.hitTick = hitTick;
			this.duration = duration;
			this.beforeVelocity = beforeVelocity;
			this.gravityOwned = gravityOwned;
			this.speedOwned = speedOwned;
			this.nativeVector = nativeVector;
			this.throwMultiplier = throwMultiplier;
		}
	}

	/**
	 * Per-caster freeze shared by every target of one cast, linked to them through castToken.
	 */
	private static final class OwnerHold {
		private final UUID ownerId;
		private final UUID castToken;
		private final ServerPlayer ownerRef;
		private final ServerLevel level;
		private final long hitTick;
		/**
		 * Target UUIDs still held for this cast; end removes the owner hold once this set is
		 * empty.
		 */
		private final Set<UUID> targets = new HashSet<>();
		private final boolean gravityOwned;
		private final boolean speedOwned;
		private final boolean flightSpeedOwned;
		private final float beforeFlyingSpeed;

		private OwnerHold(ServerPlayer ownerRef, ServerLevel level, UUID castToken, long hitTick,
				boolean gravityOwned, boolean speedOwned, boolean flightSpeedOwned, float beforeFlyingSpeed) {
			this.ownerId = ownerRef.m_20148_();
			this.ownerRef = ownerRef;
			this.level = level;
			this.castToken = castToken;
			this.hitTick = hitTick;
			this.gravityOwned = gravityOwned;
			this.speedOwned = speedOwned;
			this.flightSpeedOwned = flightSpeedOwned;
			this.beforeFlyingSpeed = beforeFlyingSpeed;
		}
	}

	private record HurtContext(LivingEntity target, DamageSource source) {}
}
