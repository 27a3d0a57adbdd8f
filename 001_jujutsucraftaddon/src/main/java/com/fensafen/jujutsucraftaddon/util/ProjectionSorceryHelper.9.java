package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import java.util.UUID;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Projection Sorcery helpers. State lives in persistent-data keys on the user and on the target,
 * and every start has a matching clear or release.
 */
public final class ProjectionSorceryHelper {

	private static void clearBarrageOrigin(LivingEntity user) {
		user.getPersistentData().m_128473_("JJKU_BarrageOriginX");
		user.getPersistentData().m_128473_("JJKU_BarrageOriginY");
		user.getPersistentData().m_128473_("JJKU_BarrageOriginZ");
		user.getPersistentData().m_128473_("JJKU_BarrageOriginDimension");
		user.getPersistentData().m_128473_("JJKU_BarrageRingX");
		user.getPersistentData().m_128473_("JJKU_BarrageRingY");
		user.getPersistentData().m_128473_("JJKU_BarrageRingZ");
		user.getPersistentData().m_128473_("JJKU_BarrageRingYaw");
		user.getPersistentData().m_128473_("JJKU_BarragePlayerSlot");
	}

	/**
	 * Worked example: grade_1 base 160 at rebirth 2 with 0.15 per level gives 160 * 1.30 = 208.
	 * With shares 0.40/0.60, each clone strike gets 208 * 0.6 / 24 = 5.2 and the finisher gets
	 * 83.2.
	 */
	private static void configureBarrageDamage(LivingEntity user) {
		double gradeBaseDamage = barrageTotalDamage(user);
		int rebirthLevel = user instanceof Player
				? user.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).rebirthLevel
				: 0;
		// Non-players count as rebirth 0, and a stored level outside 0..max is clamped.
		rebirthLevel = Mth.m_14045_(rebirthLevel, 0, RebirthManager.getMaxRebirthLevel());
		double rebirthDamagePerLevel = limitlessValue("naoya.barrage.rebirth_damage_per_level", 0.15D, 0.0D);
		double totalDamage = gradeBaseDamage * (1.0D + rebirthLevel * rebirthDamagePerLevel);
		double playerShare = limitlessValue("naoya.barrage.player_damage_share", 0.40D, 0.0D);
		double cloneShare = limitlessValue("naoya.barrage.clone_damage_share", 0.60D, 0.0D);
		// Shares are normalised by their sum, so they need not add up to 1. A sum of zero or less
		// falls back to 0.40/0.60 rather than dividing by zero.
		double shareTotal = playerShare + cloneShare;
		if (shareTotal <= 0.0D) {
			playerShare = 0.40D;
			cloneShare = 0.60D;
			shareTotal = playerShare + cloneShare;
		}
		// The clone share is divided by 24, so this key holds one 24th of it.
		user.getPersistentData().m_128347_("JJKU_BarrageCloneStrikeDamage",
				totalDamage * (cloneShare / shareTotal) / 24.0D);
		user.getPersistentData().m_128347_("JJKU_BarragePlayerFinisherDamage",
				totalDamage * (playerShare / shareTotal));
	}

	/**
	 * Grades are checked from highest to lowest and the first match wins, so a player holding
	 * several grade advancements gets the highest value. Anything that is not a ServerPlayer gets
	 * the grade 4 value.
	 */
	private static double barrageTotalDamage(LivingEntity user) {
		if (user instanceof ServerPlayer player) {
			if (hasAdvancement(player, "jujutsucraftaddon:grade_ryomen_sage"))
				return limitlessValue("naoya.barrage.total_damage_ryomen_sage", 400.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraftaddon:grade_wu"))
				return limitlessValue("naoya.barrage.total_damage_wu", 360.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraftaddon:grade_yin_yang"))
				return limitlessValue("naoya.barrage.total_damage_yin_yang", 320.0D, 0.0D);

			if (hasAdvancement(player, "jujutsucraftaddon:special_grade_one"))
				return limitlessValue("naoya.barrage.total_damage_special_grade_one", 280.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraftaddon:strong_sorcerer_grade"))
				return limitlessValue("naoya.barrage.total_damage_strong_sorcerer", 240.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_special"))
				return limitlessValue("naoya.barrage.total_damage_grade_special", 200.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1"))
				return limitlessValue("naoya.barrage.total_damage_grade_1", 160.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1_semi"))
				return limitlessValue("naoya.barrage.total_damage_grade_1_semi", 130.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2"))
				return limitlessValue("naoya.barrage.total_damage_grade_2", 100.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2_semi"))
				return limitlessValue("naoya.barrage.total_damage_grade_2_semi", 80.0D, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_3"))
				return limitlessValue("naoya.barrage.total_damage_grade_3", 60.0D, 0.0D);
		}
		return limitlessValue("naoya.barrage.total_damage_grade_4", 40.0D, 0.0D);
	}

	/**
	 * Returns false when there is no server or the advancement id does not resolve.
	 */
	private static boolean hasAdvancement(ServerPlayer player, String advancementId) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return false;
		Advancement advancement = server.m_129889_().m_136041_(new ResourceLocation(advancementId));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	private static void clearBarrageDamage(LivingEntity user) {
		user.getPersistentData().m_128473_("JJKU_BarrageCloneStrikeDamage");
		user.getPersistentData().m_128473_("JJKU_BarragePlayerFinisherDamage");
	}

	/**
	 * Returns false, without moving the user, when the ring X key is absent or the box at the ring
	 * position fails the level check.
	 */
	private static boolean holdBarrageUser(LivingEntity user) {
		if (user instanceof ServerPlayer player && user.m_9236_() instanceof ServerLevel level
				&& user.getPersistentData().m_128441_("JJKU_BarrageRingX")) {
			double x = user.getPersistentData().m_128459_("JJKU_BarrageRingX");
			double y = user.getPersistentData().m_128459_("JJKU_BarrageRingY");
			double z = user.getPersistentData().m_128459_("JJKU_BarrageRingZ");
			float yaw = user.getPersistentData().m_128457_("JJKU_BarrageRingYaw");
			AABB destination = user.m_20191_().m_82386_(x - user.m_20185_(), y - user.m_20186_(), z - user.m_20189_());
			if (!level.m_45756_(user, destination))
				return false;
			// Squared-distance threshold: 1.0E-6 is about 0.001 blocks. The first call is used
			// only when position, yaw (wrapped, 0.1 degree tolerance) or pitch is off; otherwise
			// the position is set directly.
			if (player.m_20275_(x, y, z) > 1.0E-6D
					|| Math.abs(Mth.m_14177_(player.m_146908_() - yaw)) > 0.1F
					|| Math.abs(player.m_146909_()) > 0.1F) {
				player.f_8906_.m_9774_(x, y, z, yaw, 0.0F);
			} else {
				player.m_6034_(x, y, z);
			}
			player.m_146922_(yaw);
			player.m_146926_(0.0F);
			player.m_5616_(yaw);
			player.m_5618_(yaw);
			player.m_20256_(Vec3.f_82478_);
			player.m_6853_(true);
			player.f_19789_ = 0.0F;
			player.f_19864_ = true;
			return true;
		}
		return false;
	}

	private static boolean isBarrageOriginInCurrentDimension(LivingEntity user) {
		if (!user.getPersistentData().m_128441_("JJKU_BarrageOriginX"))
			return false;
		String originDimension = safeString(user.getPersistentData().m_128461_("JJKU_BarrageOriginDimension"));
		// An empty stored dimension counts as a match.
		return originDimension.isEmpty()
				|| originDimension.equals(user.m_9236_().m_46472_().m_135782_().toString());
	}

	private static LivingEntity resolveBarrageTargetAcrossDimensions(LivingEntity user) {
		String targetId = safeString(user.getPersistentData().m_128461_("JJKU_BarrageTarget"));
		if (!(user.m_9236_() instanceof ServerLevel serverLevel) || targetId.isEmpty())
			return null;
		// A malformed UUID string ends in null, as does an entity with that UUID that is not
		// living. Levels are searched in order and the first living match is returned.
		try {
			UUID targetUuid = UUID.fromString(targetId);
			for (ServerLevel level : serverLevel.m_7654_().m_129785_()) {
				Entity entity = level.m_8791_(targetUuid);
				if (entity instanceof LivingEntity living)
					return living;
			}
		} catch (IllegalArgumentException ignored) {
		}
		return null;
	}

	private static void stopProjectionActions(LivingEntity user) {
		stopFrameImpact(user);
		resetFrameDashCharge(user);
		stopFrameDash(user);
		stopBackPushPunch(user, true);
		stopBarrage(user);
	}

	private static boolean hasActiveProjectionAction(LivingEntity user) {
		return user.getPersistentData().m_128451_("JJKU_FrameImpactWindupTicks") > 0
				|| user.getPersistentData().m_128451_("JJKU_FrameImpactTicks") > 0
				|| user.getPersistentData().m_128451_("JJKU_FrameImpactSequenceTicks") > 0
				|| user.getPersistentData().m_128471_("JJKU_FrameImpactTopSpeedSkill")
				|| user.getPersistentData().m_128471_("JJKU_FrameDashChargeActive")
				|| user.getPersistentData().m_128459_("skill") == 1940.0D
				|| user.getPersistentData().m_128451_("JJKU_BackPushPhase") > 0
				|| user.getPersistentData().m_128451_("JJKU_BarrageTick") > 0
				|| isLimitlessAccelerationActive(user);
	}

	private static boolean isFrameRooted(LivingEntity target) {
		if (!isFramed(target))
			return false;
		double x = target.getPersistentData().m_128459_("JJKU_FramedX");
		double y = target.getPersistentData().m_128459_("JJKU_FramedY");
		double z = target.getPersistentData().m_128459_("JJKU_FramedZ");
		// Squared length below 1.0E-8, i.e. a stored vector shorter than 1.0E-4, counts as zero.
		return x * x + y * y + z * z < 1.0E-8D;
	}

	private static boolean isActiveBarrageTarget(LivingEntity user, LivingEntity target) {
		return user.getPersistentData().m_128451_("JJKU_BarrageTick") > 0
				&& target.m_20149_().equals(safeString(user.getPersistentData().m_128461_("JJKU_BarrageTarget")));
	}

	private static boolean isBarrageTargetHoldEnabled() {
		return GameChangeManager.getValueInt("naoya.barrage.target_hold", 1) != 0;
	}

	private static void applyBarrageStun(LivingEntity target, int durationTicks) {
		MobEffect stun = nn(JujutsucraftModMobEffects.STUN.get());
		// Does nothing on the client, for non-positive durations, or while any stun is present, so
		// an existing stun is never overwritten or claimed.
		if (target.m_9236_().m_5776_() || target.m_21023_(stun) || durationTicks <= 0)
			return;
		// Each lock key records true only when that effect was absent before the barrage stun.
		// Release then removes only locks that this stun could have caused.
		if (!target.getPersistentData().m_128471_("JJKU_BarrageOwnStun")) {
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "JJKU_BarrageOwnCursedTechniqueLock");
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), "JJKU_BarrageOwnTechniqueCooldown");
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), "JJKU_BarrageOwnCombatCooldown");
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get()), "JJKU_BarrageOwnBackStepCooldown");
		}
		if (target.m_7292_(new MobEffectInstance(stun, durationTicks, 0, false, false, false))) {
			target.getPersistentData().m_128379_("JJKU_BarrageOwnStun", true);
			target.getPersistentData().m_128356_("JJKU_BarrageStunExpiry", target.m_9236_().m_46467_() + durationTicks);
		} else {
			// If the stun is not applied, no ownership is kept, so the release step will remove
			// nothing.
			clearBarrageStunOwnership(target);
		}
	}

	private static void markBarrageOwnedLockIfAbsent(LivingEntity target, MobEffect effect, String ownershipKey) {
		target.getPersistentData().m_128379_(ownershipKey, !target.m_21023_(effect));
	}

	private static void releaseBarrageStun(LivingEntity target) {
		if (target.getPersistentData().m_128471_("JJKU_BarrageOwnStun")) {
			MobEffect stun = nn(JujutsucraftModMobEffects.STUN.get());
			MobEffectInstance current = target.m_21124_(stun);
			long remaining = Math.max(0L, target.getPersistentData().m_128454_("JJKU_BarrageStunExpiry")
					- target.m_9236_().m_46467_());
			// Removes the stun only while it still looks like ours: amplifier at most 1 and
			// duration no longer than max(remaining + 1, 60). For example, 100 ticks left allows
			// 101, and 10 left allows 60. A longer or stronger stun from elsewhere stays.
			if (current != null && current.m_19564_() <= 1 && current.m_19557_() <= Math.max(remaining + 1L, 60L)) {
				target.m_21195_(stun);
			}
		}
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),
				"JJKU_BarrageOwnCursedTechniqueLock", 4, 0);
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()),
				"JJKU_BarrageOwnTechniqueCooldown", 60, 0);
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()),
				"JJKU_BarrageOwnCombatCooldown", 4, 1);
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get()),
				"JJKU_BarrageOwnBackStepCooldown", 2, 9);
		clearBarrageStunOwnership(target);
	}

	private static void removeBarrageOwnedLock(LivingEntity target, MobEffect effect, String ownershipKey,
			int maxDuration, int maxAmplifier) {
		// Lock effects are removed only under their own duration and amplifier caps. The ownership
		// key is dropped either way.
		if (target.getPersistentData().m_128471_(ownershipKey)) {
			MobEffectInstance current = target.m_21124_(effect);
			if (current != null && current.m_19564_() <= maxAmplifier && current.m_19557_() <= maxDuration)
				target.m_21195_(effect);
		}
		target.getPersistentData().m_128473_(ownershipKey);
	}

	private static void clearBarrageStunOwnership(LivingEntity target) {
		target.getPersistentData().m_128473_("JJKU_BarrageOwnStun");
		target.getPersistentData().m_128473_("JJKU_BarrageStunExpiry");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnCursedTechniqueLock");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnTechniqueCooldown");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnCombatCooldown");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnBackStepCooldown");
	}

	private static void startBarrageTargetHold(ServerLevel level, LivingEntity user, LivingEntity target) {
		if (!isBarrageTargetHoldEnabled())
			return;
		// A config value of 0 disables the hold. A negative lift height is treated as 0.
		double liftHeight = Math.max(0.0D, GameChangeManager.getValue("naoya.barrage.target_lift_height", 2.0D));
		Double holdY = findBarrageHoldY(level, target, liftHeight);
		// Without a ground position within reach, the target is left untouched and no hold keys
		// are written.
		if (holdY == null)
			return;
		target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
		target.getPersistentData().m_128379_("JJKU_BarrageHoldActive", true);
		target.getPersistentData().m_128359_("JJKU_BarrageHoldOwner", user.m_20149_());
		// The prior gravity setting is stored so release can restore it rather than force gravity
		// back on.
		target.getPersistentData().m_128379_("JJKU_BarrageHoldOriginalNoGravity", target.m_20068_());
		target.getPersistentData().m_128347_("JJKU_BarrageHoldX", target.m_20185_());
		target.getPersistentData().m_128347_("JJKU_BarrageHoldY", holdY);
		target.getPersistentData().m_128347_("JJKU_BarrageHoldZ", target.m_20189_());
		target.m_20242_(true);
		moveBarrageTarget(target, target.m_20185_(), holdY, target.m_20189_());
		// The effect is claimed only when this call applies it. An effect already present from
		// another source is left unowned.
		if (!target.m_21023_(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()))) {
			int effectDuration = 26;
			if (target.m_7292_(new MobEffectInstance(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()),
					effectDuration, 0, false, false, false))) {
				target.getPersistentData().m_128379_("JJKU_BarrageHoldOwnEffect", true);
				target.getPersistentData().m_128356_("JJKU_BarrageHoldEffectExpiry",
						level.m_46467_() + effectDuration);
			}
		}
	}

	/**
	 * Starts 0.01 below the feet so a target standing on a block top finds that block, then scans
	 * down 13 positions (depth 0..12).
	 */
	private static Double findBarrageHoldY(ServerLevel level, LivingEntity target, double liftHeight) {
		BlockPos start = BlockPos.m_274561_(target.m_20185_(), target.m_20186_() - 0.01D, target.m_20189_());
		for (int depth = 0; depth <= 12; depth++) {
			BlockPos groundPos = start.m_6625_(depth);
			BlockState state = level.m_8055_(groundPos);
			VoxelShape collision = state.m_60812_(level, groundPos);
			if (state.m_60795_() || !state.m_60819_().m_76178_() || collision.m_83281_())
				continue;
			// The ground top is the block Y plus the collision shape's top. For example, a full
			// block at 64 gives 65.
			double groundY = groundPos.m_123342_() + collision.m_83297_(Direction.Axis.Y);
			double desiredY = groundY + liftHeight;
			// Tries the lift height first, then lowers in 0.25 steps down to the ground top. With
			// a lift of 2 over ground 65, that is 67, 66.75, ... 65. The first free box wins.
			for (double lower = 0.0D; lower <= liftHeight; lower += 0.25D) {
				double candidateY = desiredY - lower;
				AABB candidate = target.m_20191_().m_82386_(0.0D, candidateY - target.m_20186_(), 0.0D);
				if (level.m_45756_(target, candidate))
					return candidateY;
			}
			// Only the first solid position is considered. If nothing fits above it, the result is
			// null rather than a lower position.
			return null;
		}
		return null;
	}

	private static void holdBarrageTarget(LivingEntity target) {
		target.m_20242_(true);
		moveBarrageTarget(target, target.getPersistentData().m_128459_("JJKU_BarrageHoldX"),
				target.getPersistentData().m_128459_("JJKU_BarrageHoldY"),
				target.getPersistentData().m_128459_("JJKU_BarrageHoldZ"));
	}

	private static void moveBarrageTarget(LivingEntity target, double x, double y, double z) {
		if (target instanceof ServerPlayer player) {
			if (player.m_20275_(x, y, z) > 1.0E-6D) {
				player.f_8906_.m_9774_(x, y, z, player.m_146908_(), player.m_146909_());
			} else {
				player.m_6034_(x, y, z);
			}
		} else {
			// Non-players are positioned directly. Velocity is zeroed every hold tick so the
			// target stays put.
			target.m_6034_(x, y, z);
		}
		target.m_20256_(Vec3.f_82478_);
		target.m_6853_(false);
		target.f_19789_ = 0.0F;
		target.f_19864_ = true;
	}

	private static void releaseBarrageTargetHold(LivingEntity target, LivingEntity expectedOwner,
			boolean landingFx) {
		if (!target.getPersistentData().m_128471_("JJKU_BarrageHoldActive"))
			return;
		// A null expected owner releases any hold. Otherwise only the recorded owner can release
		// it.
		if (expectedOwner != null && !expectedOwner.m_20149_().equals(
				target.getPersistentData().m_128461_("JJKU_BarrageHoldOwner")))
			return;
		boolean originalNoGravity = target.getPersistentData().m_128471_("JJKU_BarrageHoldOriginalNoGravity");
		if (target.getPersistentData().m_128471_("JJKU_BarrageHoldOwnEffect")) {
			MobEffectInstance current = target.m_21124_(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()));
			long remaining = Math.max(0L, target.getPersistentData().m_128454_("JJKU_BarrageHoldEffectExpiry")
					- target.m_9236_().m_46467_());
			// The hold effect is removed only if its amplifier is 0 and it has not outlasted our
			// expiry by more than one tick, so a refreshed effect from elsewhere survives.
			if (current != null && current.m_19564_() == 0 && current.m_19557_() <= remaining + 1L)
				target.m_21195_(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()));
		}
		target.m_20242_(originalNoGravity);
		target.f_19789_ = 0.0F;
		// Only living targets that originally had gravity get the landing push: downward speed of
		// at least 0.18 and an 80-tick effects window.
		if (landingFx && target.m_6084_() && !originalNoGravity) {
			Vec3 motion = target.m_20184_();
			target.m_20334_(motion.f_82479_, Math.min(-0.18D, motion.f_82480_), motion.f_82481_);
			target.m_6853_(false);
			target.getPersistentData().m_128356_("JJKU_BarrageLandingFxExpiry",
					target.m_9236_().m_46467_() + 80L);
		} else {
			target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
		}
		target.f_19864_ = true;
		// Cleared last, because the steps above still read the hold keys.
		clearBarrageHoldData(target);
	}

	private static void clearBarrageHoldData(Entity target) {
		target.getPersistentData().m_128473_("JJKU_BarrageHoldActive");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldOwner");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldX");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldY");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldZ");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldOriginalNoGravity");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldOwnEffect");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldEffectExpiry");
	}

}
