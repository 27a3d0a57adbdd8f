/*
 * Performs a charged close-range slash. execute applies both cooldowns, turns the charge level
 * into damage and visual scale, and looks for the nearest valid enemy in a forward cone. If it
 * finds one, it teleports the player to 2 blocks short of that target, turns the player to face
 * the target's center and deals direct damage. A SukunaCloseDismantleEntity is then always
 * launched along the final aim direction, carrying the same damage, scale and charge. When there
 * was a direct target, that target is marked so the projectile does not hit it a second time.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.ImpactFrames;
import com.fensafen.jujutsucraftaddon.entity.SukunaCloseDismantleEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.GradeScaling;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SukunaCloseRangeDismantleProcedure {

	/**
	 * Unscaled hit damage. It is multiplied by the charge multiplier, the game-change multiplier
	 * and the grade multiplier, and the result is used both for the direct hit and for the
	 * projectile.
	 */
	private static final float BASE_DAMAGE = 125.0f;
	// Scale grows from BASE_SCALE to MAX_SCALE at full charge (level 5)
	private static final float BASE_SCALE = 1.0f;
	private static final float MAX_SCALE = 1.5f;

	/**
	 * Used to grow the player's bounding box, so the search covers a box rather than a sphere
	 * before the cone test.
	 */
	private static final double TARGET_SEARCH_RADIUS = 10.0;
	/**
	 * Both vectors are unit length, and 0.5 is the cosine of 60°. A target therefore qualifies
	 * when its center lies within 60° of the look direction on any side.
	 */
	private static final double FORWARD_CONE_DOT = 0.5;   // ~60° forward cone
	// Distance kept from the target after the dash
	private static final double DASH_STOP_DISTANCE = 2.0;
	/**
	 * Distance in blocks in front of the eye at which the projectile spawns.
	 */
	private static final double SPAWN_FORWARD = 1.5;

	/**
	 * If this registry lookup fails, the direct hit falls back to generic magic damage.
	 */
	private static final ResourceKey<DamageType> DAMAGE_CURSE_KEY = ResourceKey.create(
			Registries.DAMAGE_TYPE, new ResourceLocation("jujutsucraft", "damage_curse"));

	private static final String ABILITY_ID = "sukuna_close_dismantle";

	private static final boolean SHOW_FX = false;

	/**
	 * Cooldowns are applied before any target is searched, so they apply even when the slash hits
	 * nothing.
	 */
	public static void execute(ServerPlayer player, int chargeLevel) {
		if (player == null) return;
		if (!(player.level() instanceof ServerLevel level)) return;
		if (ProtectedRegionRegistry.isProtected(level, player.getX(), player.getY(), player.getZ())) return;

		float cdMult = GameChangeManager.getCooldownMult(ABILITY_ID);
		// With a multiplier of 1, the combat cooldown is 30 ticks and the technique cooldown is
		// 100 ticks. Both are rounded and kept at 1 or more.
		int combatCd = Math.max(1, Math.round(30f * cdMult));
		// Full base cooldown regardless of charge
		int ctCd = Math.max(1, Math.round(100f * cdMult));
		player.addEffect(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), combatCd, 0, false, false));
		player.addEffect(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ctCd, 0, false, false));

		float multiplier = SukunaDismantleChargeProcedure.getChargeMultiplier(chargeLevel);
		float damage = BASE_DAMAGE * multiplier
				* GameChangeManager.getDamageMult(ABILITY_ID)
				* ((float) GradeScaling.damageMultFor(player));
		// Charge is clamped at level 5. Level 2 gives a progress of 0.4 and a scale of 1.0 + 0.5 ×
		// 0.4 = 1.2, and any level of 5 or more gives a scale of 1.5.
		float chargeProgress = Math.min(1.0f, chargeLevel / 5.0f);
		float scale = BASE_SCALE + (MAX_SCALE - BASE_SCALE) * chargeProgress;

		ExtensionAnimPlayPacket.sendToTrackers(player, ABILITY_ID);

		doWindupFX(level, player, chargeProgress);

		Vec3 look = player.getLookAngle();
		Vec3 eye = player.getEyePosition();

		// Find best target in forward cone
		LivingEntity target = findTargetInCone(level, player, eye, look);

		// Dash to just short of the target, face it and hit it directly
		if (target != null) {
			// The direction is measured between foot positions. dashPos lies on that line,
			// DASH_STOP_DISTANCE blocks before the target, at a height that follows that line.
			Vec3 dirToTarget = target.position().subtract(player.position()).normalize();
			Vec3 dashPos = target.position().subtract(dirToTarget.scale(DASH_STOP_DISTANCE));
			player.teleportTo(dashPos.x, dashPos.y, dashPos.z);

			// Face the target's center
			Vec3 belly = target.position().add(0, target.getBbHeight() * 0.5, 0);
			// Aiming is computed from the eye after the teleport, so the new pitch accounts for
			// the player's changed height.
			Vec3 aim = belly.subtract(player.getEyePosition());
			double horizontal = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
			// Uses Minecraft's rotation convention. An aim straight along +Z gives a yaw of 0, an
			// aim along +X gives -90, and pitch is negative when the target is above the eye.
			float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
			float pitch = (float) Math.toDegrees(-Math.atan2(aim.y, horizontal));
			player.setYRot(yaw);
			player.setXRot(pitch);
			// Sends the new position and rotation to the client. Setting them on the server alone
			// would leave the player's camera facing the old way.
			player.connection.teleport(player.getX(), player.getY(), player.getZ(), yaw, pitch);

			// Replacing look makes the projectile fly toward the target's center instead of along
			// the original gaze.
			look = aim.normalize();
			applyDirectDamage(level, player, target, damage, chargeProgress);
		}

		// Spawn the slash entity in front of the player, facing the attack direction.
		Vec3 spawnPos = player.getEyePosition().add(look.scale(SPAWN_FORWARD));

		SukunaCloseDismantleEntity entity =
				new SukunaCloseDismantleEntity(
						JujutsucraftaddonModEntities.SUKUNA_CLOSE_DISMANTLE.get(), level);
		entity.setOwner(player);
		entity.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
		// The projectile starts at 3.5 blocks per tick along the attack direction.
		entity.setDeltaMovement(look.scale(3.5D));
		// Rotation follows the attack direction
		float yawRot = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
		double hLen = Math.sqrt(look.x * look.x + look.z * look.z);
		float pitchRot = (float) Math.toDegrees(-Math.atan2(look.y, hLen));
		entity.setYRot(yawRot);
		entity.setXRot(pitchRot);
		// Setting the previous-tick rotations to the same values keeps the first rendered frame
		// from interpolating from a zero rotation.
		entity.yRotO = yawRot;
		entity.xRotO = pitchRot;
		entity.setAimAngles(yawRot, pitchRot);
		entity.setDamage(damage);
		entity.setScale(scale);
		entity.setChargeFactor(chargeProgress);
		// The target already took the direct hit; the slash skips it
		if (target != null) {
			entity.markTargetAlreadyHit(target.getUUID());
		}
		level.addFreshEntity(entity);

		doReleaseFX(level, player, spawnPos, look, chargeProgress);
		doAftermathFX(level, player, look, chargeProgress);
	}

	// ================================================================
	// FX — windup
	// ================================================================

	private static void doWindupFX(ServerLevel level, ServerPlayer player, float charge) {
	}

	// ================================================================
	// FX — release
	// ================================================================

	private static void doReleaseFX(ServerLevel level, ServerPlayer player,
									Vec3 spawnPos, Vec3 look, float charge) {
	}

	// ================================================================
	// FX — aftermath
	// ================================================================

	private static void doAftermathFX(ServerLevel level, ServerPlayer player,
									  Vec3 look, float charge) {
	}

	// ================================================================
	// Target finding
	// ================================================================

	private static LivingEntity findTargetInCone(ServerLevel level, ServerPlayer player,
												 Vec3 eye, Vec3 look) {
		// The candidate filter matches the rush's enemy rules. The cone test then uses each
		// target's mid-height point as seen from the eye, and the nearest survivor by squared
		// distance from the player's position is returned, or null when none remain.
		List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(TARGET_SEARCH_RADIUS),
				t -> t != player && t.isAlive() && !t.isSpectator()
						&& AwakeningTargetFilter.isValidEnemyTarget(player, t));

		return candidates.stream()
				.filter(t -> {
					Vec3 toTarget = t.position().add(0, t.getBbHeight() * 0.5, 0)
							.subtract(eye).normalize();
					return look.dot(toTarget) > FORWARD_CONE_DOT;
				})
				.min(Comparator.comparingDouble(t -> t.distanceToSqr(player)))
				.orElse(null);
	}

	/**
	 * Deals the direct hit. Protection and target validity are rechecked at the target's current
	 * position, and if either check fails there is no damage, fatigue or impact frames.
	 */
	private static void applyDirectDamage(ServerLevel level, ServerPlayer attacker,
										  LivingEntity target, float dmg,
										  float charge) {
		if (ProtectedRegionRegistry.isProtected(level,
				target.getX(), target.getY(), target.getZ())) return;
		if (!AwakeningTargetFilter.isValidEnemyTarget(attacker, target)) return;

		DamageSource source;
		try {
			Holder<DamageType> holder = level.registryAccess()
					.registryOrThrow(Registries.DAMAGE_TYPE)
					.getHolderOrThrow(DAMAGE_CURSE_KEY);
			source = new DamageSource(holder, attacker, attacker);
		} catch (Exception e) {
			source = level.damageSources().magic();
		}

		target.invulnerableTime = 0;
		target.hurt(source, dmg);
		// Fatigue lasts 60 ticks (3 seconds) at amplifier 1.
		target.addEffect(new MobEffectInstance(
				JujutsucraftModMobEffects.FATIGUE.get(), 60, 1, false, false));

		double tx = target.getX(), ty = target.getY() + target.getBbHeight() * 0.5, tz = target.getZ();
		spawnHitParticles(level, tx, ty, tz, charge);

		playHitSounds(level, target, charge);

		// Impact frames grow with charge.
		if (charge >= 0.25f) {
			// The integer cast truncates, so a charge of 0.6 gives 3 + 4 = 7 ticks. Below 0.25
			// this block is skipped entirely.
			int shakeTicks = 3 + (int)(charge * 8);  // 5→11 ticks across charge
			ImpactFrames.execute(shakeTicks);
		}
	}

	private static void spawnHitParticles(ServerLevel level, double x, double y, double z,
										  float charge) {
	}

	private static void playHitSounds(ServerLevel level, LivingEntity target, float charge) {
	}

	/**
	 * Lays down 3 + ⌊charge × 4⌋ slash particles, which is 3 at no charge and 7 at full charge.
	 * They start 1 block ahead and are spaced 0.5 blocks apart along the look direction, with
	 * random jitter, 1 block above the player's feet.
	 */
	private static void spawnAftermathSlashes(float charge, Vec3 look, ServerLevel level,
											  SimpleParticleType sukunaSlash, ServerPlayer player) {
		for (int i = 0; i < 3 + (int)(charge * 4); i++) {
			Vec3 off = look.scale(1.0 + i * 0.5).add(
					(Math.random() - 0.5) * 0.5,
					(Math.random() - 0.5) * 0.3,
					(Math.random() - 0.5) * 0.5);
			level.sendParticles(sukunaSlash,
					player.getX() + off.x, player.getY() + 1.0 + off.y, player.getZ() + off.z,
					1, 0.1, 0.1, 0.1, 0.05);
		}
	}

	private static void spawnFadeBurst(ServerPlayer player, Vec3 look, float charge,
									   ServerLevel level, SimpleParticleType cursedSukuna) {
		// The burst is centered 3 blocks ahead and 1 block up. Its count goes from 6 to 18 with
		// charge, and its horizontal spread widens from 0.6 to 1.6.
		Vec3 fadePos = player.position().add(look.scale(3.0));
		int fadeCount = 6 + (int)(charge * 12);
		level.sendParticles(cursedSukuna,
				fadePos.x, fadePos.y + 1.0, fadePos.z,
				fadeCount, 0.6 + charge, 0.6, 0.6 + charge, 0.02);
	}

	/**
	 * Draws one frame of a spiral that rises and closes in. Height goes from 0.3 at tick 0 to 1.5
	 * at tick 8, and the radius shrinks linearly to zero at tick 16. For example, tick 4 with a
	 * radius of 2 gives a height of 0.9 and a ring radius of 1.5. The ring rotates by 0.8 radians
	 * per tick.
	 */
	private static void spawnWindupRing(ServerPlayer player, int tick, double radius, int particles,
										ServerLevel level, SimpleParticleType cursedSukuna) {
		if (!player.isAlive()) return;
		double yLayer = 0.3 + (tick / 8.0) * 1.2;
		double r = radius * (1.0 - tick / 16.0);
		for (int i = 0; i < particles; i++) {
			double angle = ((double)i / particles) * Math.PI * 2.0 + tick * 0.8;
			double px = player.getX() + Math.cos(angle) * r;
			double pz = player.getZ() + Math.sin(angle) * r;
			level.sendParticles(cursedSukuna, px, player.getY() + yLayer, pz,
					1, 0.05, 0.05, 0.05, 0.02);
		}
	}
}
