/*
 * Runs a dash attack that lasts about three and a half seconds and damages each enemy it passes
 * through once. The attack only starts for a living server player who is outside a protected
 * region, has the infused-domain flag set and is in Sukuna form. execute applies a short combat
 * cooldown, stores a scaled aim vector and then queues one runTick task for each tick from 0 to
 * RUSH_DURATION_TICKS. All of those tasks share one set of UUIDs that have already been hit. A
 * final task then resets the counters in the player's persistent data and replaces the short
 * cooldown with a longer one.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.ImpactFrames;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.GradeScaling;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.SukunaFormUtil;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SukunaCleaveRushProcedure {

	// ===== Timing (tick-based, 20 ticks = 1 sec) =====
	private static final int RUSH_DURATION_TICKS = 70;

	// ===== Damage =====
	private static final float BASE_HIT_DAMAGE = 40.0f;

	/**
	 * Resolved from the damage-type registry on every hit. If the lookup throws, runTick falls
	 * back to an ordinary player-attack source.
	 */
	private static final ResourceKey<DamageType> DAMAGE_CURSE_KEY = ResourceKey.create(
			Registries.DAMAGE_TYPE, new ResourceLocation("jujutsucraft", "damage_curse"));
	private static final boolean SHOW_CASTER_FX = false;
	private static final String ABILITY_ID = "sukuna_cleave_rush";

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return;
		// The check uses the caster's position only at cast time. Later ticks of the dash are not
		// checked again.
		if (ProtectedRegionRegistry.isProtected(level, player.getX(), player.getY(), player.getZ())) return;

		JujutsucraftaddonModVariables.PlayerVariables addonVars =
				player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// When the addon capability is absent, a freshly built default PlayerVariables is read
		// instead, so the gate depends on that default value.
		if (!addonVars.InfusedDomain) return;

		JujutsucraftModVariables.PlayerVariables jjcVars =
				player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());

		if (!SukunaFormUtil.isSukunaForm(player)) return;

		// The cooldown is 40 ticks times the ability's multiplier, rounded and kept at 1 or more.
		// A multiplier of 0.5 gives 20 ticks, and a multiplier of 0.01 rounds to 0, which the
		// floor lifts to 1.
		int cdTicks = Math.max(1, Math.round(40 * GameChangeManager.getCooldownMult(ABILITY_ID)));
		// This short combat cooldown only covers the rush itself. endRush removes it and applies
		// the longer cooldown.
		player.addEffect(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
				cdTicks, 0, false, false));

		ExtensionAnimPlayPacket.sendToTrackers(player, ABILITY_ID);

		player.setSprinting(true);

		// Store aim direction for dash movement
		Vec3 look = player.getLookAngle();
		// The look vector's components are stored at half strength under the shared
		// persistent-data keys. For example, a look of (0, 0, 1) stores z_power 0.5.
		player.getPersistentData().putDouble("x_power", look.x * 0.5);
		player.getPersistentData().putDouble("y_power", look.y * 0.5);
		player.getPersistentData().putDouble("z_power", look.z * 0.5);

		doCastFX(level, player);

		// The particle types are resolved once and handed to every tick, so the per-tick tasks do
		// not repeat the registry lookups.
		SimpleParticleType sukunaSlash = JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();
		SimpleParticleType cursedSukuna = JujutsucraftaddonModParticleTypes.CURSED_POWER_SUKUNA.get();
		SimpleParticleType kai4 = JujutsucraftaddonModParticleTypes.KAI_4.get();

		// This set is captured by every queued task and lives for one cast only. Once a UUID is
		// added, that entity is excluded from later tick searches, so each victim is damaged at
		// most once per rush.
		Set<UUID> visualHitTracker = new HashSet<>();

		for (int tick = 0; tick <= RUSH_DURATION_TICKS; tick++) {
			// The lambda needs an effectively final copy of the loop variable, which this line
			// provides.
			int t = tick;
			JujutsucraftaddonMod.queueServerWork(t, () -> {
				// If the player dies partway through, the remaining tick tasks do nothing, but
				// they are still queued.
				if (!player.isAlive()) return;
				runTick(level, player, t, visualHitTracker, sukunaSlash, cursedSukuna, kai4);
			});
		}

		// This is queued one tick after the last rush tick, so the cleanup runs after all damage
		// ticks.
		JujutsucraftaddonMod.queueServerWork(RUSH_DURATION_TICKS + 1, () -> endRush(player, level));
	}

	/**
	 * Runs one tick of the dash. It bumps the counters, pushes the player along their current
	 * horizontal facing, damages any enemies in range not yet hit, and plays sound and hit effects
	 * only on ticks where someone new was hit.
	 */
	private static void runTick(ServerLevel level, ServerPlayer player,
								int tick, Set<UUID> hitTracker,
								SimpleParticleType sukunaSlash,
								SimpleParticleType cursedSukuna,
								SimpleParticleType kai4) {
		// Advance the per-tick counters
		player.getPersistentData().putDouble("cnt1",
				player.getPersistentData().getDouble("cnt1") + 1.0);
		// cnt1 and cnt5 rise by 1 each tick, and cnt2 is cleared each tick. endRush later zeroes
		// all three.
		double cnt5 = player.getPersistentData().getDouble("cnt5") + 1.0;
		player.getPersistentData().putDouble("cnt5", cnt5);
		player.getPersistentData().putDouble("cnt2", 0.0);

		player.setSprinting(true);
		// Short speed boost, refreshed every tick of the rush
		player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 2, 2, false, false));

		// --- Dash forward ---
		Vec3 lookDir = player.getLookAngle();
		// Pitch is dropped so that looking up or down does not slow the dash. Looking almost
		// straight up leaves a near-zero vector, which is not normalized, so there is almost no
		// horizontal push.
		Vec3 horiz = new Vec3(lookDir.x, 0.0D, lookDir.z);
		if (horiz.lengthSqr() > 0.0001D) horiz = horiz.normalize();

		Vec3 cur = player.getDeltaMovement();
		// Horizontal speed is fixed at 0.55 blocks per tick. Vertical speed is capped at 0.1, so
		// the player can fall normally but cannot climb faster than that.
		player.setDeltaMovement(new Vec3(horiz.x * 0.55D, Math.min(cur.y, 0.1D), horiz.z * 0.55D));
		// Setting hurtMarked makes the server send the changed velocity to the client, so the
		// player's own view moves with the dash.
		player.hurtMarked = true;

		// The search box is the player's bounding box grown by 3 blocks on every side. Entities
		// already in the hit set are filtered out here rather than in the damage loop.
		List<LivingEntity> fresh = level.getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(3.0),
				e -> e != player && e.isAlive() && !e.isSpectator()
						&& !hitTracker.contains(e.getUUID())
						&& AwakeningTargetFilter.isValidEnemyTarget(player, e));

		if (fresh.isEmpty()) return;

		// Damage is recomputed every tick, so a multiplier that changes mid-rush affects later
		// victims.
		float dmg = (float) (BASE_HIT_DAMAGE * GameChangeManager.getDamageMult(ABILITY_ID)
				* GradeScaling.damageMultFor(player));
		DamageSource source;
		try {
			Holder<DamageType> holder = level.registryAccess()
					.registryOrThrow(Registries.DAMAGE_TYPE)
					.getHolderOrThrow(DAMAGE_CURSE_KEY);
			source = new DamageSource(holder, player, player);
		} catch (Exception e) {
			source = level.damageSources().playerAttack(player);
		}

		// Each victim is recorded before it is hurt, so it is not picked again even if hurt fails
		// or the target survives.
		for (LivingEntity victim : fresh) {
			hitTracker.add(victim.getUUID());
			// Clearing the invulnerability window keeps a recent hit from another source from
			// swallowing this damage.
			victim.invulnerableTime = 0;
			victim.hurt(source, dmg);
		}

		// These two sweep sounds play once per tick that has new victims, not once per victim.
		level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 1.3f, 0.9f);
		level.playSound(null, player.blockPosition(),
				JujutsucraftaddonModSounds.SWORDSWEEEP.get(),
				SoundSource.PLAYERS, 0.8f, 1.0f);

		doTrailFX(level, player, sukunaSlash, cursedSukuna, true);
		doHitFX(level, fresh, sukunaSlash, cursedSukuna, kai4);
	}

	// ================================================================
	// FX HELPERS
	// ================================================================

	private static void doCastFX(ServerLevel level, ServerPlayer player) {
		SimpleParticleType cursed = JujutsucraftaddonModParticleTypes.CURSED_POWER_SUKUNA.get();
		SimpleParticleType flash = JujutsucraftaddonModParticleTypes.FLASH_BANG.get();
		SimpleParticleType slash = JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();

		level.playSound(null, player.blockPosition(), JujutsucraftaddonModSounds.DISMANTLE.get(),
				SoundSource.PLAYERS, 1.4f, 0.85f);
		level.playSound(null, player.blockPosition(), JujutsucraftaddonModSounds.KAI.get(),
				SoundSource.PLAYERS, 1.0f, 0.7f);

	}

	private static void doTrailFX(ServerLevel level, ServerPlayer player,
								  SimpleParticleType sukunaSlash,
								  SimpleParticleType cursedSukuna,
								  boolean isStrong) {

	}

	/**
	 * Plays the per-victim effects: three particle bursts at mid-body height, two blade sounds
	 * with a slight random pitch, and an impact-frame call for each victim. Several victims in one
	 * tick therefore trigger the impact frames several times.
	 */
	private static void doHitFX(ServerLevel level, List<LivingEntity> victims,
								SimpleParticleType sukunaSlash,
								SimpleParticleType cursedSukuna,
								SimpleParticleType kai4) {
		int impactFrames = 120;
		float soundVol = 1.3f;
		for (LivingEntity victim : victims) {
			double vx = victim.getX();
			double vy = victim.getY() + victim.getBbHeight() * 0.5;
			double vz = victim.getZ();

			// Each particle type is null-checked separately, so a missing type only skips its own
			// burst.
			if (sukunaSlash != null) {
				level.sendParticles(sukunaSlash, vx, vy, vz,
						20, 0.4, 0.4, 0.4, 0.15);
			}
			if (cursedSukuna != null) {
				level.sendParticles(cursedSukuna, vx, vy, vz,
						12, 0.3, 0.3, 0.3, 0.10);
			}
			if (kai4 != null) {
				level.sendParticles(kai4, vx, vy, vz, 8, 0.3, 0.3, 0.3, 0.12);
			}

			level.playSound(null, victim.blockPosition(),
					JujutsucraftaddonModSounds.SLASH2.get(),
					SoundSource.PLAYERS, soundVol,
					0.95f + level.random.nextFloat() * 0.2f);

			level.playSound(null, victim.blockPosition(),
					JujutsucraftaddonModSounds.HITBLADE3.get(),
					SoundSource.PLAYERS, soundVol * 0.8f, 1.0f);

			ImpactFrames.execute(impactFrames);
		}
	}

	// ================================================================
	// END
	// ================================================================

	private static void endRush(ServerPlayer player, ServerLevel level) {
		// A dead player keeps the short cooldown and the counter values, because nothing below
		// runs.
		if (!player.isAlive()) return;

		player.setSprinting(false);
		// Zeroes the shared persistent-data keys used during the rush, together with the attack
		// and skill keys.
		player.getPersistentData().putDouble("cnt1", 0.0);
		player.getPersistentData().putDouble("cnt2", 0.0);
		player.getPersistentData().putDouble("cnt5", 0.0);
		player.getPersistentData().putDouble("cnt6", 0.0);
		player.getPersistentData().putDouble("attack", 0.0);
		player.getPersistentData().putDouble("skill", 0.0);

		// The long cooldown is 400 ticks times the ability's multiplier, kept at 1 or more. A
		// multiplier of 0.5 gives 200 ticks.
		int endCd = Math.max(1, Math.round(400 * GameChangeManager.getCooldownMult(ABILITY_ID)));
		// Removing the effect first makes the new instance replace the running one outright
		// instead of being merged with it.
		player.removeEffect(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		player.addEffect(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
				endCd, 0, false, false));
	}
}
