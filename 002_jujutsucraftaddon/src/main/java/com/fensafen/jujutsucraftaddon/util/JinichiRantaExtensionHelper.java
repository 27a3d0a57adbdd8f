/*
 * Drives two technique extensions for entities whose addon capability flags an infused domain: a
 * charged fist attack for technique value 22 and a focus-and-dash kit for value 45. All state
 * lives in entity persistent data under the keys below. startJinichiMaximum arms a charge;
 * tickJinichiMaximum grows it while PRESS_Z stays set, releases it once the flag clears, then
 * steps phases 1 (launch), 2 (volley) and 3 (finisher). tickRantaFocus must run every tick to pick
 * a look target, build up to five stacks, drain cursed energy and mark, and performRantaHunterDash
 * and onRantaMeleeHit read that state for extra damage.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Domain-extension behavior for the Jinichi (technique 22) and Ranta (technique 45)
 * extensions, available to users with an infused domain.
 *
 * Jinichi gets the "Nuclear Fist" technique: the player charges by holding Z,
 * then releases to launch, fire a volley of fists and end with one large fist.
 *
 * Ranta gets "Predator Focus": look-lock on a target, build damage stacks,
 * mark the target after a sustained lock, and spend CE on a dash-strike.
 */
public final class JinichiRantaExtensionHelper {

	// =========================================================================
	// NBT Keys
	// =========================================================================

	// Jinichi Maximum Barrage
	private static final String JINICHI_ACTIVE_KEY = "JJKU_JinichiMaxActive";
	/**
	 * Set from startJinichiMaximum until release; tickJinichiMaximum runs its hold/release branch
	 * only while this is set and the active flag is not.
	 */
	private static final String JINICHI_CHARGE_ACTIVE_KEY = "JJKU_JinichiMaxChargeActive";
	/**
	 * Held charge ticks, capped at 40; it drives the rising pitch of the charge sound, while the
	 * charge power itself comes from cnt6.
	 */
	private static final String JINICHI_CHARGE_TICKS_KEY = "JJKU_JinichiMaxChargeTicks";
	/**
	 * Charge power copied from cnt6, in 0..5; the later phases clamp it to at least 0.5 whenever
	 * they read it.
	 */
	private static final String JINICHI_CHARGE_POWER_KEY = "JJKU_JinichiMaxChargePower";
	/**
	 * Countdown for the current phase: 16 for the launch, 34 + round(power × 10) for the volley,
	 * 12 for the finisher.
	 */
	private static final String JINICHI_TICKS_KEY = "JJKU_JinichiMaxTicks";
	/**
	 * Reset to 0 by executeFinisherExplosion; tickJinichiMaximum ignores any value other than 1, 2
	 * or 3.
	 */
	private static final String JINICHI_PHASE_KEY = "JJKU_JinichiMaxPhase"; // 1=launch, 2=barrage, 3=finisher
	/**
	 * Counts fists spawned during the volley, not confirmed hits; the finisher reads it to raise
	 * its health and damage, each with a cap.
	 */
	private static final String JINICHI_HIT_COUNT_KEY = "JJKU_JinichiHitCount";

	// Ranta Focus
	private static final String RANTA_TARGET_KEY = "JJKU_RantaTarget";
	/**
	 * Focus stacks 0..5, one per 20 lock ticks; reset whenever the looked-at target changes.
	 */
	private static final String RANTA_STACKS_KEY = "JJKU_RantaStacks";
	/**
	 * Ticks spent looking at the current target; rises by 1 per tick on target and falls by 2 per
	 * tick off target.
	 */
	private static final String RANTA_LOCK_TICKS_KEY = "JJKU_RantaLockTicks";
	/**
	 * Stored on the target: the UUID string of the user who marked it; blanked when the mark
	 * expires.
	 */
	private static final String RANTA_MARK_OWNER_KEY = "JJKU_RantaMarkOwner";
	/**
	 * Stored on the target: remaining mark ticks, set to 200 by applyMark and counted down by
	 * tickMarkedTargets.
	 */
	private static final String RANTA_MARK_TICKS_KEY = "JJKU_RantaMarkTicks";
	/**
	 * Stored on the target, set only for the duration of the bonus damage call in onRantaMeleeHit.
	 */
	private static final String RANTA_BONUS_GUARD_KEY = "JJKU_RantaBonusGuard";

	// =========================================================================
	// Particle Dust
	// =========================================================================
	private static final DustParticleOptions RED_DUST = new DustParticleOptions(
			new Vector3f(0.85f, 0.08f, 0.08f), 1.2f);
	private static final DustParticleOptions DARK_RED_DUST = new DustParticleOptions(
			new Vector3f(0.55f, 0f, 0f), 1.5f);
	private static final DustParticleOptions ORANGE_DUST = new DustParticleOptions(
			new Vector3f(1.0f, 0.5f, 0.1f), 1.0f);

	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private JinichiRantaExtensionHelper() {
	}

	// =========================================================================
	// JINICHI EXTENSION — Nuclear Fist Maximum Technique
	// =========================================================================

	/**
	 * Starts the charge phase of Nuclear Fist.
	 */
	public static boolean startJinichiMaximum(LevelAccessor world, LivingEntity user) {
		// The extension check and any cooldown effect both block a new charge; no cursed energy is
		// spent until release.
		if (!isJinichiExtension(user) || hasCooldown(user))
			return false;
		// A technique already in progress blocks a new charge until the finisher clears the active
		// flag.
		if (user.getPersistentData().m_128471_(JINICHI_ACTIVE_KEY))
			return false;

		user.getPersistentData().m_128379_(JINICHI_CHARGE_ACTIVE_KEY, true);
		// PRESS_Z starts set so the next tick keeps charging; once it is no longer set,
		// tickJinichiMaximum calls the release instead.
		user.getPersistentData().m_128379_("PRESS_Z", true);
		user.getPersistentData().m_128405_(JINICHI_CHARGE_TICKS_KEY, 0);
		user.getPersistentData().m_128347_(JINICHI_CHARGE_POWER_KEY, 0.0D);
		// cnt6 is the live charge accumulator that tickJinichiHoldCharge raises by 0.1 per tick;
		// zeroing it here keeps an earlier charge from carrying over.
		user.getPersistentData().m_128347_("cnt6", 0.0D);

		if (world instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 1, 0, 0, 0, 0);
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 8, 0.2, 0.25, 0.2, 0.03);
		}
		playSound(world, user, SoundEvents.f_11871_, 0.35f, 0.7f);
		return true;
	}

	/**
	 * Releases the charged Nuclear Fist. If charged enough and the user has
	 * enough cursed energy, starts the Maximum Technique (launch, barrage, finisher).
	 */
	public static boolean releaseJinichiMaximum(LevelAccessor world, LivingEntity user) {
		// Only a charge armed by startJinichiMaximum can be released, and not while a technique is
		// already running.
		if (!user.getPersistentData().m_128471_(JINICHI_CHARGE_ACTIVE_KEY))
			return false;
		if (user.getPersistentData().m_128471_(JINICHI_ACTIVE_KEY))
			return false;

		int chargeTicks = Math.max(0, user.getPersistentData().m_128451_(JINICHI_CHARGE_TICKS_KEY));
		// cnt6 is clamped to 0..5; at 0.1 per held tick, the 0.5 minimum below needs about five
		// ticks of holding.
		double chargePower = Math.max(0.0D, Math.min(5.0D, user.getPersistentData().m_128459_("cnt6")));

		// Any failure wipes the charge, so a rejected release cannot be retried without charging
		// again. consumeCursedEnergy sits last in the chain, so the 900 is only deducted once
		// every other check has passed.
		if (chargePower < 0.5D || !isJinichiExtension(user) || hasCooldown(user) || !consumeCursedEnergy(user, 900.0D)) {
			clearJinichiCharge(user);
			return false;
		}

		// Clearing the charge flags means tickJinichiMaximum stops taking the hold/release branch
		// and goes straight to the phase dispatch.
		user.getPersistentData().m_128379_(JINICHI_CHARGE_ACTIVE_KEY, false);
		user.getPersistentData().m_128379_("PRESS_Z", false);
		user.getPersistentData().m_128379_(JINICHI_ACTIVE_KEY, true);
		user.getPersistentData().m_128405_(JINICHI_TICKS_KEY, 16); // Duration of the launch phase
		user.getPersistentData().m_128405_(JINICHI_PHASE_KEY, 1); // Start with the launch phase
		user.getPersistentData().m_128405_(JINICHI_HIT_COUNT_KEY, 0);
		user.getPersistentData().m_128405_(JINICHI_CHARGE_TICKS_KEY, Math.min(chargeTicks, 40));
		user.getPersistentData().m_128347_(JINICHI_CHARGE_POWER_KEY, chargePower);

		// Activation burst
		if (world instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 1, 0, 0, 0, 0);
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 16, 0.35, 0.4, 0.35, 0.04);
			serverLevel.m_8767_(nn(ParticleTypes.f_175830_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 12, 0.3, 0.3, 0.3, 0.06);
		}
		playSound(world, user, SoundEvents.f_215772_, 0.7f, 1.4f);
		playSound(world, user, SoundEvents.f_12317_, 0.9f, 0.65f);
		return true;
	}

	/**
	 * Ticks the Nuclear Fist Maximum Technique through its phases.
	 * - Launch phase: propels the user upward and forward
	 * - Barrage phase: fires a volley of fists
	 * - Finisher phase: charges and fires one large fist
	 */
	public static void tickJinichiMaximum(LevelAccessor world, LivingEntity user) {
		// The hold/release branch runs before the phase dispatch, so on the tick a release
		// succeeds the launch phase also takes its first step in the same call.
		if (user.getPersistentData().m_128471_(JINICHI_CHARGE_ACTIVE_KEY)
				&& !user.getPersistentData().m_128471_(JINICHI_ACTIVE_KEY)) {
			if (user.getPersistentData().m_128471_("PRESS_Z"))
				tickJinichiHoldCharge(world, user);
			else
				releaseJinichiMaximum(world, user);
		}

		// Everything below runs only while a technique is in progress.
		if (!user.getPersistentData().m_128471_(JINICHI_ACTIVE_KEY))
			return;

		// Each phase reads the countdown left by the previous step; a phase helper either
		// decrements it or, at 0 or below, switches to the next phase and returns without acting
		// further on that tick.
		int phase = user.getPersistentData().m_128451_(JINICHI_PHASE_KEY);
		int ticks = user.getPersistentData().m_128451_(JINICHI_TICKS_KEY);

		if (phase == 1) {
			tickChargePhase(world, user, ticks);
		} else if (phase == 2) {
			tickBarragePhase(world, user, ticks);
		} else if (phase == 3) {
			tickFinisherPhase(world, user, ticks);
		}
	}

	/**
	 * Advances the hold by one tick: charge ticks up to 40 and cnt6 by 0.1 up to 5, mirrored into
	 * JINICHI_CHARGE_POWER_KEY. Motion is scaled to 8% horizontally and 60% vertically every tick,
	 * so the user nearly stops while charging.
	 */
	private static void tickJinichiHoldCharge(LevelAccessor world, LivingEntity user) {
		int ticks = Math.min(40, user.getPersistentData().m_128451_(JINICHI_CHARGE_TICKS_KEY));
		int next = Math.min(40, ticks + 1);
		double nextPower = Math.min(5.0D, user.getPersistentData().m_128459_("cnt6") + 0.1D);
		user.getPersistentData().m_128405_(JINICHI_CHARGE_TICKS_KEY, next);
		user.getPersistentData().m_128347_("cnt6", nextPower);
		user.getPersistentData().m_128347_(JINICHI_CHARGE_POWER_KEY, nextPower);
		user.m_20256_(nn(user.m_20184_().m_82542_(0.08D, 0.6D, 0.08D)));
		user.f_19864_ = true;

		// progress is power over 5; e.g. at cnt6 2.5 it is 0.5, giving 4 + 6 = 10 aura particles,
		// 5 of 10 bars and 50% on the bar.
		double progress = nextPower / 5.0D;

		// Progressive charge visuals — gets more intense as charge increases
		if (world instanceof ServerLevel serverLevel) {
			// Base charge aura — grows with charge level
			double pulse = 0.15D + progress * 0.35D;
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_),
					user.m_20185_(), user.m_20186_() + 1, user.m_20189_(),
					4 + (int) (progress * 12), pulse, 0.35, pulse, 0.02 + progress * 0.03);

			// Spiral of orange dust orbiting — only at higher charge
			if (nextPower >= 1.5D && next % 2 == 0) {
				// The spiral angle cycles every 20 charge ticks and is drawn only on even ticks,
				// as two arms half a turn apart whose radius shrinks from 1.8 at no charge to 1.0
				// at full power.
				double spiralAngle = (next % 20) / 20.0D * Math.PI * 2.0D;
				double spiralRadius = 1.8D - progress * 0.8D; // spirals inward as charge builds
				for (int arm = 0; arm < 2; arm++) {
					double armAngle = spiralAngle + arm * Math.PI;
					double sx = user.m_20185_() + Math.cos(armAngle) * spiralRadius;
					double sz = user.m_20189_() + Math.sin(armAngle) * spiralRadius;
					serverLevel.m_8767_(ORANGE_DUST, sx, user.m_20186_() + 0.8 + progress * 0.5, sz, 1, 0.02, 0.02, 0.02, 0);
				}
			}

			// Sparks at higher charge
			if (nextPower >= 2.0D) {
				int sparkCount = 2 + (int) (progress * 6);
				serverLevel.m_8767_(nn(ParticleTypes.f_175830_),
						user.m_20185_(), user.m_20186_() + 1, user.m_20189_(),
						sparkCount, 0.15 + progress * 0.15, 0.2, 0.15 + progress * 0.15, 0.03 + progress * 0.04);
			}

			// Ground particles at high charge
			if (nextPower >= 3.0D && next % 3 == 0) {
				serverLevel.m_8767_(nn(ParticleTypes.f_123777_),
						user.m_20185_(), user.m_20186_() + 0.05, user.m_20189_(),
						3 + (int) (progress * 5), 0.5, 0.02, 0.5, 0.005);
			}

			// Full charge burst particles
			if (nextPower >= 5.0D && next % 4 == 0) {
				serverLevel.m_8767_(nn(ParticleTypes.f_123747_),
						user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 1, 0, 0, 0, 0);
			}
		}

		// Progressive charge sounds — pitch rises over time
		if (next % 5 == 0) {
			// Pitch follows charge ticks rather than power, so it tops out at tick 40 while power
			// keeps climbing to 5 until tick 50.
			float pitch = 0.65f + (next / 40.0f) * 0.9f; // 0.65 → 1.55
			playSound(world, user, SoundEvents.f_11871_, 0.3f, pitch);
		}
		if (nextPower >= 3.0D && next % 8 == 0) {
			playSound(world, user, SoundEvents.f_11737_, 0.25f, 1.5f + (float) (progress * 0.5));
		}

		// The bar is only sent from the server side and only every fourth charge tick.
		if (user instanceof Player player && !player.m_9236_().m_5776_() && next % 4 == 0) {
			// Charge percentage indicator
			int bars = (int) (progress * 10);
			StringBuilder sb = new StringBuilder();
			sb.append("§6§lNuclear Fist §r§7[");
			for (int i = 0; i < 10; i++) {
				sb.append(i < bars ? "§e█" : "§8░");
			}
			sb.append("§7] §e").append((int) (progress * 100)).append("%");
			if (nextPower >= 5.0D) sb.append(" §c§lMAX!");
			player.m_5661_(Component.m_237113_(sb.toString()), true);
		}
	}

	/**
	 * Runs the launch phase: 16 countdown ticks of forced motion, then one more call that moves to
	 * the volley and returns.
	 */
	private static void tickChargePhase(LevelAccessor world, LivingEntity user, int ticks) {
		if (ticks <= 0) {
			// Transition from launch to the barrage
			user.getPersistentData().m_128405_(JINICHI_PHASE_KEY, 2);
			// Barrage length scales with the held charge
			double heldCharge = Math.max(0.5D, Math.min(5.0D, user.getPersistentData().m_128459_(JINICHI_CHARGE_POWER_KEY)));
			// Volley length is 34 + round(power × 10): power 0.5 gives 39 ticks, power 5 gives 84.
			user.getPersistentData().m_128405_(JINICHI_TICKS_KEY, 34 + (int) Math.round(heldCharge * 10.0D));

			if (world instanceof ServerLevel serverLevel) {
				serverLevel.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 2, 0, 0, 0, 0);
				serverLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(), user.m_20186_() + 0.5, user.m_20189_(), 20, 0.5, 0.3, 0.5, 0.06);
			}
			playSound(world, user, SoundEvents.f_215771_, 0.6f, 1.6f);
			return;
		}

		user.getPersistentData().m_128405_(JINICHI_TICKS_KEY, ticks - 1);

		// The stored power is clamped to 0.5..5 whenever a phase reads it, so a zero or missing
		// value still gives the minimum strength.
		double heldCharge = Math.max(0.5D, Math.min(5.0D, user.getPersistentData().m_128459_(JINICHI_CHARGE_POWER_KEY)));
		Vec3 hLook = horizontalLook(user);
		// Launch distance scales with charge
		double launchScale = 0.18D + heldCharge * 0.04D;    // 0.20 at min charge → 0.38 at max charge
		// For countdown 16 down to 4 (13 ticks) vertical speed is set to 0.85 + power × 0.12, e.g.
		// 1.45 at power 5; for the last three ticks it keeps 82% of the current vertical speed but
		// at least 0.22, easing the climb.
		double launchY = ticks >= 4 ? (0.85D + heldCharge * 0.12D) : Math.max(0.22D, user.m_20184_().f_82480_ * 0.82D);
		// Speed is replaced rather than added each tick, with the horizontal part following the
		// flat look direction taken on that tick.
		user.m_20334_(hLook.f_82479_ * launchScale, launchY, hLook.f_82481_ * launchScale);
		user.f_19864_ = true;

		// ── Launch VFX over the 16-tick phase ──
		if (world instanceof ServerLevel serverLevel) {
			// ticks is the value before this tick's decrement, so launchProgress runs from 0 at 16
			// to 15/16 at 1.
			double launchProgress = 1.0 - (ticks / 16.0); // 0 → 1 over the phase

			if (ticks >= 14) // First ticks of the launch
				serverLevel.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 1, 0, 0, 0, 0);

			// Ground particles during the first half
			if (ticks >= 8) {
				// Ground particles appear only while the countdown is 8 or more, their count
				// falling from 16 at the start to 11 at countdown 8.
				serverLevel.m_8767_(nn(ParticleTypes.f_123796_), user.m_20185_(), user.m_20186_() + 0.1, user.m_20189_(),
						6 + (int)((1.0 - launchProgress) * 10), 0.5, 0.06, 0.5, 0.04);
				serverLevel.m_8767_(nn(ParticleTypes.f_123777_), user.m_20185_(), user.m_20186_() + 0.05, user.m_20189_(),
						4, 0.6, 0.02, 0.6, 0.01);
			}

			// Rising energy aura — grows with launch progress
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(), user.m_20186_() + 0.3, user.m_20189_(),
					8 + (int)(launchProgress * 10), 0.2, 0.5, 0.2, 0.03 + launchProgress * 0.03);

			// Orange power dust rising — shows energy building
			serverLevel.m_8767_(ORANGE_DUST, user.m_20185_(), user.m_20186_() + 0.5, user.m_20189_(),
					3 + (int)(launchProgress * 5), 0.15, 0.4, 0.15, 0);

			// Sparks at high charge
			if (heldCharge >= 2.0) {
				serverLevel.m_8767_(nn(ParticleTypes.f_175830_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(),
						4 + (int)(heldCharge), 0.2, 0.3, 0.2, 0.05);
			}

			// One-time ring at the start of the launch
			if (ticks == 15) {
				// Ring radius grows with charge
				for (int angle = 0; angle < 360; angle += 15) {
					double rad = Math.toRadians(angle);
					// Ring radius is 1.5 + power × 0.3, e.g. 3.0 at power 5, with one particle
					// every 15 degrees, 24 in all.
					double radius = 1.5 + heldCharge * 0.3;
					serverLevel.m_8767_(nn(ParticleTypes.f_123796_),
							user.m_20185_() + Math.cos(rad) * radius, user.m_20186_() + 0.1, user.m_20189_() + Math.sin(rad) * radius,
							1, 0.03, 0.01, 0.03, 0.01);
				}
			}
		}

		// Launch sounds
		if (ticks == 15) {
			playSound(world, user, SoundEvents.f_215772_, 0.7f, 1.5f);
			playSound(world, user, SoundEvents.f_12317_, 0.8f, 0.55f);
		}
		if (ticks == 8) {
			playSound(world, user, SoundEvents.f_11932_, 0.5f, 0.7f);
		}

		// Launch UI
		if (user instanceof Player player && !player.m_9236_().m_5776_()) {
			player.m_5661_(Component.m_237113_("§6§lNuclear Fist Machinegun §r§e§l↑ LAUNCHING ↑"), true);
		}
	}

	/**
	 * Runs the volley phase: slows the user and holds them aloft, spawns fists on countdown values
	 * divisible by 3, and on reaching 0 switches to the finisher with a 12-tick countdown.
	 */
	private static void tickBarragePhase(LevelAccessor world, LivingEntity user, int ticks) {
		if (ticks <= 0) {
			// Transition to finisher charge
			user.getPersistentData().m_128405_(JINICHI_PHASE_KEY, 3);
			user.getPersistentData().m_128405_(JINICHI_TICKS_KEY, 12); // 12 ticks to charge the finisher

			if (world instanceof ServerLevel serverLevel) {
				// Finisher charge preparation VFX
				serverLevel.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 2, 0, 0, 0, 0);
				serverLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(), user.m_20186_() + 0.8, user.m_20189_(), 24, 0.5, 0.5, 0.5, 0.06);
				serverLevel.m_8767_(ORANGE_DUST, user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 10, 0.3, 0.3, 0.3, 0);

				// Expanding ring
				for (int angle = 0; angle < 360; angle += 20) {
					double rad = Math.toRadians(angle);
					serverLevel.m_8767_(nn(ParticleTypes.f_123797_),
							user.m_20185_() + Math.cos(rad) * 2, user.m_20186_() + 1, user.m_20189_() + Math.sin(rad) * 2,
							3, 0.02, 0.02, 0.02, 0.08);
				}
			}
			playSound(world, user, SoundEvents.f_215772_, 0.8f, 0.8f);
			playSound(world, user, SoundEvents.f_12313_, 0.6f, 0.6f);
			return;
		}

		user.getPersistentData().m_128405_(JINICHI_TICKS_KEY, ticks - 1);

		// Keep the user airborne and slowed while the barrage fires
		Vec3 currentMotion = nn(user.m_20184_());
		// Vertical speed is held between 0.10 and 0.35 while horizontal speed keeps 35% of itself
		// each tick, so the user hovers and decelerates instead of falling.
		double liftedY = currentMotion.f_82480_ < 0.10D ? 0.10D : Math.min(currentMotion.f_82480_, 0.35D);
		user.m_20334_(currentMotion.f_82479_ * 0.35D, liftedY, currentMotion.f_82481_ * 0.35D);
		user.f_19864_ = true;

		// hitCount is read once, raised for each fist spawned, and written back at the end of the
		// method.
		int hitCount = user.getPersistentData().m_128451_(JINICHI_HIT_COUNT_KEY);
		double chargePower = Math.max(0.5D, Math.min(5.0D, user.getPersistentData().m_128459_(JINICHI_CHARGE_POWER_KEY)));

		// Fist volley every third tick
		if (ticks % 3 == 0 && world instanceof ServerLevel serverLevel) {
			// One fist per volley, one more when the countdown is a multiple of 6, and one more at
			// power 4 or above; e.g. countdown 36 at power 4.5 fires three.
			int fistCount = 1 + (ticks % 6 == 0 ? 1 : 0) + (chargePower >= 4.0D ? 1 : 0);
			float attackDamage = (float) getAttackDamage(user);
			// Fist health: e.g. attack 4 and power 5 give 20 + 12 + 40 = 72.
			float fistHp = (float) (20.0F + attackDamage * 3.0F + chargePower * 8.0D);

			for (int f = 0; f < fistCount; f++) {
				// Small random spread per fist
				float spreadYaw = (float) ((Math.random() - 0.5D) * 8.0D);
				float spreadPitch = (float) ((Math.random() - 0.5D) * 6.0D);

				Entity fistEntity = nn(JujutsucraftModEntities.FIST.get()).m_262496_(serverLevel,
						BlockPos.m_274561_(user.m_20185_(), user.m_20186_() + 1.0D, user.m_20189_()),
						MobSpawnType.MOB_SUMMONED);
				// A null spawn result skips that fist entirely, and it is not counted.
				if (fistEntity != null) {
					SetRangedAmmoProcedure.execute(user, fistEntity);
					fistEntity.m_146922_(user.m_146908_() + spreadYaw);
					fistEntity.m_146926_(user.m_146909_() + spreadPitch);
					fistEntity.f_19859_ = fistEntity.m_146908_();
					fistEntity.f_19860_ = fistEntity.m_146909_();
					if (fistEntity instanceof LivingEntity livingFist) {
						livingFist.f_20883_ = fistEntity.m_146908_();
						livingFist.f_20885_ = fistEntity.m_146908_();
					}

					if (fistEntity instanceof LivingEntity livingFist) {
						AttributeInstance maxHpAttr = livingFist.m_21051_(nn(Attributes.f_22276_));
						if (maxHpAttr != null)
							maxHpAttr.m_22100_(fistHp);
						livingFist.m_21153_(fistHp);
					}

					// Volley damage: e.g. attack 4 and power 5 give 8 + 6 + 15 = 29, with
					// knockback fixed at 0.3.
					double barrageDamage = 8.0D + attackDamage * 1.5D + chargePower * 3.0D;
					// The scale becomes the fist's cnt6 and the speed feeds its velocity through
					// initFlyingFist; at power 5 they are 4.0 and 1.0.
					double fistScale = 1.5D + chargePower * 0.5D;
					double fistSpeed = 0.6D + chargePower * 0.08D;
					initFlyingFist(user, fistEntity, fistScale, fistSpeed, 0.35D, 1.15D);
					fistEntity.getPersistentData().m_128347_("Damage", barrageDamage);
					fistEntity.getPersistentData().m_128347_("knockback", 0.3D);
					fistEntity.getPersistentData().m_128379_("attack", true);

					// Fist size scales with charge
					if (fistEntity instanceof LivingEntity livingFist) {
						// SIZE is set to 2.0 + power × 0.7, so 5.5 at power 5.
						AttributeInstance sizeAttr = livingFist.m_21051_(nn(JujutsucraftModAttributes.SIZE.get()));
						if (sizeAttr != null)
							sizeAttr.m_22100_(2.0D + chargePower * 0.7D);
					}
					hitCount++;
				}
			}
		}

		// ── Barrage VFX ──
		if (world instanceof ServerLevel barrageLevel) {
			// maxTicks recomputes the length the launch phase stored, so the progress fractions
			// below run from 0 at the first volley tick up toward 1 at the end.
			int maxTicks = 34 + (int) Math.round(chargePower * 10.0D);

			if (ticks % 2 == 0) {
				double barrageProgress = 1.0 - ((double) ticks / maxTicks);
				// More particles as we near end of volley
				int flameCount = 2 + (int)(barrageProgress * 6);
				barrageLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(),
						user.m_20186_() + 0.8, user.m_20189_(), flameCount, 0.2 + barrageProgress * 0.15, 0.35, 0.2 + barrageProgress * 0.15, 0.01 + barrageProgress * 0.02);
			}

			if (ticks % 3 == 0) {
				barrageLevel.m_8767_(nn(ParticleTypes.f_123796_), user.m_20185_(),
						user.m_20186_() + 0.5, user.m_20189_(), 2 + (int)((1.0 - (double) ticks / maxTicks) * 3), 0.12, 0.15, 0.12, 0.008);
			}

			// Orange ring in the second half of the volley
			if ((1.0 - (double) ticks / maxTicks) > 0.5 && ticks % 4 == 0) {
				// Three arms a third of a turn apart, drawn every fourth tick and only after half
				// the volley has passed, with radius growing from 1.0 to 1.2.
				double ringAngle = (ticks % 16) / 16.0 * Math.PI * 2.0;
				for (int arm = 0; arm < 3; arm++) {
					double armAngle = ringAngle + arm * (Math.PI * 2.0 / 3.0);
					double r = 0.8 + (1.0 - (double) ticks / maxTicks) * 0.4;
					barrageLevel.m_8767_(ORANGE_DUST,
							user.m_20185_() + Math.cos(armAngle) * r, user.m_20186_() + 1.0, user.m_20189_() + Math.sin(armAngle) * r,
							1, 0.02, 0.02, 0.02, 0);
				}
			}

			// Sparks at high charge
			if (chargePower >= 3.0 && ticks % 3 == 0) {
				barrageLevel.m_8767_(nn(ParticleTypes.f_175830_), user.m_20185_(),
						user.m_20186_() + 1.0, user.m_20189_(), 2 + (int)(chargePower), 0.25, 0.3, 0.25, 0.04);
			}

			// Particle just in front of the user's eyes
			if (ticks % 3 == 0) {
				Vec3 look = nn(user.m_20154_().m_82541_());
				Vec3 fistPos = nn(user.m_146892_().m_82549_(nn(look.m_82490_(1.0))));
				barrageLevel.m_8767_(nn(ParticleTypes.f_123766_), fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
						1, 0, 0, 0, 0);
			}
		}

		// Sounds
		if (ticks % 2 == 0) {
			playSound(world, user, SoundEvents.f_12316_, 0.35f, 1.1f + (float) (Math.random() * 0.4));
		}
		if (ticks % 3 == 0) {
			playSound(world, user, SoundEvents.f_12317_, 0.2f, 1.2f + (float) (Math.random() * 0.4));
		}
		if (ticks % 10 == 0) {
			playSound(world, user, SoundEvents.f_12313_, 0.3f, 0.9f + (float) (Math.random() * 0.3));
		}

		// Barrage UI
		if (user instanceof Player player && !player.m_9236_().m_5776_() && ticks % 4 == 0) {
			// firedPercent is the share of the countdown already spent; e.g. 20 ticks left of 84
			// shows 76%.
			int maxTicks = 34 + (int) Math.round(chargePower * 10.0D);
			int firedPercent = (int) (((1.0 - (double) ticks / maxTicks) * 100));
			StringBuilder sb = new StringBuilder();
			sb.append("§6§lNuclear Fist §r§e");
			// Four frames are defined, but the bar refreshes only when the countdown is a multiple
			// of 4, so ticks / 2 is even and only frames 0 and 2 ever show.
			int animFrame = (ticks / 2) % 4;
			String[] frames = {"✦ ✦ ✦", "✧ ✦ ✦", "✦ ✧ ✦", "✦ ✦ ✧"};
			sb.append(frames[animFrame]);
			sb.append(" §7").append(firedPercent).append("% §8| §eFists: ").append(hitCount);
			player.m_5661_(Component.m_237113_(sb.toString()), true);
		}

		user.getPersistentData().m_128405_(JINICHI_HIT_COUNT_KEY, hitCount);
	}

	/**
	 * Runs the finisher countdown of 12 ticks, nearly freezing horizontal motion and limiting fall
	 * speed to 0.02, then fires on the call that finds the countdown at 0 or below.
	 */
	private static void tickFinisherPhase(LevelAccessor world, LivingEntity user, int ticks) {
		if (ticks <= 0) {
			// Finisher charge complete — fire the large fist
			executeFinisherExplosion(world, user);
			return;
		}

		user.m_9236_();
		user.getPersistentData().m_128405_(JINICHI_TICKS_KEY, ticks - 1);

		// Keep the caster suspended mid-air while charging — slow drift only.
		double chargePower = Math.max(0.5D, Math.min(5.0D, user.getPersistentData().m_128459_(JINICHI_CHARGE_POWER_KEY)));
		Vec3 motion = nn(user.m_20184_());
		user.m_20334_(motion.f_82479_ * 0.05D, Math.max(motion.f_82480_, -0.02D), motion.f_82481_ * 0.05D);
		user.f_19864_ = true;

		// ── Finisher charge VFX — energy converges forward ──
		double progress = (12 - ticks) / 12.0; // 0 → 1 over 12 ticks

		if (world instanceof ServerLevel serverLevel) {
			// Energy sphere in front of player
			Vec3 look = nn(user.m_20154_().m_82541_());
			Vec3 fistPos = nn(user.m_146892_().m_82549_(nn(look.m_82490_(1.2))));

			// Convergence particles — get denser as progress increases
			int convergingCount = (int)(6 + progress * 16);
			double convergingRadius = 2.5 - progress * 2.0;
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_), fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
					convergingCount, convergingRadius * 0.3, convergingRadius * 0.3, convergingRadius * 0.3, 0.01 + progress * 0.04);

			// Orange energy core, tightening as progress increases
			serverLevel.m_8767_(ORANGE_DUST, fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
					3 + (int)(progress * 8), 0.1 + (1.0 - progress) * 0.15, 0.1 + (1.0 - progress) * 0.15, 0.1 + (1.0 - progress) * 0.15, 0);

			// Sparks scaling with progress and charge
			serverLevel.m_8767_(nn(ParticleTypes.f_175830_), fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
					(int)(progress * 12 + chargePower * 2), 0.15, 0.15, 0.15, 0.03 + progress * 0.05);

			// Random particles around the fist position
			if (ticks % 2 == 0) {
				for (int i = 0; i < 3; i++) {
					double angle = Math.random() * Math.PI * 2;
					double r = (convergingRadius + 0.5);
					serverLevel.m_8767_(nn(ParticleTypes.f_123797_),
							fistPos.f_82479_ + Math.cos(angle) * r, fistPos.f_82480_ + (Math.random() - 0.5) * r, fistPos.f_82481_ + Math.sin(angle) * r,
							2, 0.02, 0.02, 0.02, 0.06);
				}
			}

			// Aura around the user
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(), user.m_20186_() + 0.5, user.m_20189_(),
					4 + (int)(chargePower * 2), 0.2, 0.4, 0.2, 0.015);

			// Final flash before release
			if (ticks <= 3) {
				// Drawn only on the last three countdown ticks.
				serverLevel.m_8767_(nn(ParticleTypes.f_123747_), fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
						1, 0, 0, 0, 0);
			}
		}

		// Charge sounds — rising tension
		if (ticks % 3 == 0) {
			// Played at countdown 12, 9, 6 and 3 with pitches 0.5, 0.875, 1.25 and 1.625.
			float pitch = 0.5f + (12 - ticks) / 12.0f * 1.5f;
			playSound(world, user, SoundEvents.f_11871_, 0.4f, pitch);
		}
		if (ticks == 10) {
			playSound(world, user, SoundEvents.f_215772_, 0.6f, 1.0f);
		}
		if (ticks == 4) {
			playSound(world, user, SoundEvents.f_11736_, 0.5f, 2.0f);
		}

		// Finisher charge UI
		if (user instanceof Player player && !player.m_9236_().m_5776_() && ticks % 2 == 0) {
			int totalHits = user.getPersistentData().m_128451_(JINICHI_HIT_COUNT_KEY);
			player.m_5661_(Component.m_237113_("§c§l☠ FINISHER ☠ §r§6Hits: " + totalHits + " §8| §eCharging..."), true);
		}
	}

	/**
	 * Ends the technique and fires the finisher: clears the active flag, the charge and the phase
	 * state, dashes the user forward, spawns one large fist and applies a 300-tick cooldown.
	 */
	private static void executeFinisherExplosion(LevelAccessor world, LivingEntity user) {
		user.getPersistentData().m_128379_(JINICHI_ACTIVE_KEY, false);
		// Read the held charge before the charge state is cleared
		double chargePower = Math.max(0.5D, Math.min(5.0D, user.getPersistentData().m_128459_(JINICHI_CHARGE_POWER_KEY)));
		clearJinichiCharge(user);
		user.getPersistentData().m_128405_(JINICHI_TICKS_KEY, 0);
		user.getPersistentData().m_128405_(JINICHI_PHASE_KEY, 0);
		// The spawn count is read before it is zeroed, since the fist's health and damage below
		// depend on it.
		int totalHits = user.getPersistentData().m_128451_(JINICHI_HIT_COUNT_KEY);
		user.getPersistentData().m_128405_(JINICHI_HIT_COUNT_KEY, 0);

		// Dash forward on release
		Vec3 hLook = horizontalLook(user);
		// Horizontal speed 1.8 along the flat look direction with a small lift of 0.15 replaces
		// the hovering motion of the finisher phase.
		user.m_20334_(hLook.f_82479_ * 1.8D, 0.15D, hLook.f_82481_ * 1.8D);
		user.f_19864_ = true;

		float attackDamage = (float) getAttackDamage(user);
		// e.g. attack 4, 30 fists and power 5: 80 + 24 + 40 (the cap, reached at 20 fists) + 75 =
		// 219.
		float fistHp = (float) (80.0F + attackDamage * 6.0F + Math.min(totalHits * 2.0F, 40.0F) + chargePower * 15.0D);

		// Spawn one large fist entity
		if (world instanceof ServerLevel serverLevel) {
			Entity bigFist = nn(JujutsucraftModEntities.FIST.get()).m_262496_(serverLevel,
					BlockPos.m_274561_(user.m_20185_(), user.m_20186_() + 1.2D, user.m_20189_()),
					MobSpawnType.MOB_SUMMONED);
			if (bigFist != null) {
				SetRangedAmmoProcedure.execute(user, bigFist);
				bigFist.m_146922_(user.m_146908_());
				bigFist.m_146926_(user.m_146909_());
				bigFist.f_19859_ = bigFist.m_146908_();
				bigFist.f_19860_ = bigFist.m_146909_();
				if (bigFist instanceof LivingEntity livingFist) {
					livingFist.f_20883_ = bigFist.m_146908_();
					livingFist.f_20885_ = bigFist.m_146908_();
				}

				if (bigFist instanceof LivingEntity livingFist) {
					AttributeInstance maxHpAttr = livingFist.m_21051_(nn(Attributes.f_22276_));
					if (maxHpAttr != null)
						maxHpAttr.m_22100_(fistHp);
					livingFist.m_21153_(fistHp);
				}

				// Damage scales with attack damage, barrage hits and charge
				double finisherDamage = 35.0D + attackDamage * 3.0D + Math.min(totalHits * 1.5D, 30.0D) + chargePower * 10.0D;
				// With the same inputs damage is 35 + 12 + 30 (the cap, reached at 20 fists) + 50
				// = 127; the fist gets scale 6 + power and speed 0.4 + power × 0.04, and the
				// spreads passed here are raised to 1.0 and 2.0 inside initFlyingFist.
				initFlyingFist(user, bigFist, 6.0D + chargePower, 0.4D + chargePower * 0.04D, 0.2D, 1.35D);
				bigFist.getPersistentData().m_128347_("Damage", finisherDamage);
				bigFist.getPersistentData().m_128347_("knockback", 2.0D);
				bigFist.getPersistentData().m_128379_("attack", true);

				// Big size attribute
				if (bigFist instanceof LivingEntity livingFist) {
					// SIZE is set to 8 + power × 1.2, e.g. 14 at power 5.
					AttributeInstance sizeAttr = livingFist.m_21051_(nn(JujutsucraftModAttributes.SIZE.get()));
					if (sizeAttr != null)
						sizeAttr.m_22100_(8.0D + chargePower * 1.2D);
				}
			}

			// Release burst around the user
			serverLevel.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 3, 0, 0, 0, 0);
			serverLevel.m_8767_(nn(ParticleTypes.f_235902_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 1, 0, 0, 0, 0);
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 24, 0.5, 0.5, 0.5, 0.06);
			serverLevel.m_8767_(nn(ParticleTypes.f_175830_), user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 14, 0.4, 0.4, 0.4, 0.08);
			serverLevel.m_8767_(ORANGE_DUST, user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 12, 0.4, 0.3, 0.4, 0);
			for (int angle = 0; angle < 360; angle += 10) {
				double rad = Math.toRadians(angle);
				// Three rings at radii 1, 2 and 3 with a point every 10 degrees, 108 particles in
				// all.
				for (double r = 1.0; r <= 3.0; r += 1.0) {
					serverLevel.m_8767_(nn(ParticleTypes.f_123797_),
							user.m_20185_() + Math.cos(rad) * r, user.m_20186_() + 0.5, user.m_20189_() + Math.sin(rad) * r,
							1, 0.03, 0.02, 0.03, 0.04);
				}
			}
			serverLevel.m_8767_(nn(ParticleTypes.f_123796_), user.m_20185_(), user.m_20186_() + 0.1, user.m_20189_(),
					16, 1.2, 0.1, 1.2, 0.04);
			serverLevel.m_8767_(nn(ParticleTypes.f_123777_), user.m_20185_(), user.m_20186_() + 0.3, user.m_20189_(),
					8, 0.8, 0.15, 0.8, 0.02);

			// Particle behind the user, opposite the dash direction
			Vec3 behind = nn(user.m_20182_().m_82549_(nn(hLook.m_82490_(-2.0))));
			serverLevel.m_8767_(nn(ParticleTypes.f_123813_), behind.f_82479_, user.m_20186_() + 1, behind.f_82481_, 1, 0, 0, 0, 0);
		}

		// Sounds
		playSound(world, user, SoundEvents.f_11913_, 1.2f, 0.7f);
		playSound(world, user, SoundEvents.f_215771_, 0.9f, 1.0f);
		playSound(world, user, SoundEvents.f_11668_, 0.6f, 0.5f);
		playSound(world, user, SoundEvents.f_11928_, 0.5f, 0.6f);

		if (!user.m_9236_().m_5776_()) {
			// Server side only, for 60 ticks at amplifier 0.
			user.m_7292_(new MobEffectInstance(nn(MobEffects.f_19591_), 60, 0, false, false));
		}

		if (user instanceof Player player && !player.m_9236_().m_5776_()) {
			player.m_5661_(Component.m_237113_("§c§l☠ NUCLEAR FIST ☠ §r§6" + totalHits + " hits!"), true);
		}

		// applyCooldown also adds a combat cooldown, capped at 120 ticks.
		applyCooldown(user, 300);
	}

	// =========================================================================
	// RANTA EXTENSION — Predator Focus Hunter
	// =========================================================================

	/**
	 * Main tick loop for Ranta's passive focus system.
	 * Handles target acquisition, stack building, energy drain, and marking.
	 */
	public static void tickRantaFocus(LevelAccessor world, LivingEntity user) {
		// UNSTABLE wipes the focus state on every tick it is present, so stacks cannot be kept
		// through it.
		if (!isRantaExtension(user) || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))) {
			resetRantaFocus(user);
			return;
		}

		// Marks count down before the target search, on every nearby entity.
		tickMarkedTargets(world, user);

		// Only an entity within 20 blocks, inside the narrow look cone and passing the visibility
		// check counts; see findLookTarget.
		LivingEntity target = findLookTarget(user, 20.0D);
		if (target == null) {
			// Off target the lock falls by 2 per tick, e.g. 30 lock ticks give 15 ticks before a
			// full reset; stored target and stacks stay until then, so looking back at the same
			// entity resumes them.
			int lockTicks = user.getPersistentData().m_128451_(RANTA_LOCK_TICKS_KEY);
			if (lockTicks > 0) {
				user.getPersistentData().m_128405_(RANTA_LOCK_TICKS_KEY, lockTicks - 2);
				if (lockTicks - 2 <= 0) {
					resetRantaFocus(user);
				}
			}
			return;
		}

		// Looking at a different entity restarts stacks and lock from zero, even if the previous
		// one was marked.
		String current = safe(user.getPersistentData().m_128461_(RANTA_TARGET_KEY));
		String targetUuid = safe(target.m_20149_());
		if (!targetUuid.equals(current)) {
			user.getPersistentData().m_128359_(RANTA_TARGET_KEY, targetUuid);
			user.getPersistentData().m_128405_(RANTA_STACKS_KEY, 0);
			user.getPersistentData().m_128405_(RANTA_LOCK_TICKS_KEY, 0);
		}

		// Build lock duration
		int lockTicks = user.getPersistentData().m_128451_(RANTA_LOCK_TICKS_KEY) + 1;
		user.getPersistentData().m_128405_(RANTA_LOCK_TICKS_KEY, lockTicks);

		// Build stacks every second
		int stacks = user.getPersistentData().m_128451_(RANTA_STACKS_KEY);
		// A stack is gained at lock ticks 20, 40, 60, 80 and 100, reaching the cap of 5 after five
		// seconds of steady looking.
		if (lockTicks % 20 == 0 && stacks < 5) {
			stacks++;
			user.getPersistentData().m_128405_(RANTA_STACKS_KEY, stacks);

			// Feedback when gaining a focus stack
			if (world instanceof ServerLevel serverLevel) {
				serverLevel.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1.8, user.m_20189_(), 1, 0, 0, 0, 0);
				serverLevel.m_8767_(RED_DUST, user.m_20185_(), user.m_20186_() + 2.0, user.m_20189_(), 6, 0.15, 0.1, 0.15, 0);
			}
			playSound(world, user, SoundEvents.f_11871_, 0.3f, 0.8f + stacks * 0.2f);
		}

		// Slow CE drain per focus stack
		drainEnergy(user, stacks);

		// Check if we ran out of energy
		double ce = user.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower;
		// The energy value is read after the drain, so a drain that reaches 0 ends focus on the
		// same tick.
		if (ce <= 0D) {
			resetRantaFocus(user);
			return;
		}

		// Apply marking after 4 seconds of sustained focus
		if (lockTicks >= 80 && !isMarkedBy(target, user)) {
			// Lock tick 80 marks the target; a mark owned by another user is replaced, while this
			// user's active mark is not refreshed until it expires.
			applyMark(target, user, world);
		}

		// Focus UI — predator vision indicator
		if (user instanceof Player player && !player.m_9236_().m_5776_() && lockTicks % 4 == 0) {
			boolean marked = isMarkedBy(target, user);
			StringBuilder sb = new StringBuilder();
			sb.append("§c§lPredator Focus §r§7");
			for (int s = 1; s <= 5; s++) {
				sb.append(s <= stacks ? "§c■" : "§8□");
			}
			// The percentage shown is stacks × 10, matching the 0.1 per stack scale used in
			// onRantaMeleeHit.
			sb.append(" §7(").append(stacks * 10).append("% DMG)");
			sb.append(" §8| §f").append(target.m_7755_().getString());
			if (marked) {
				sb.append(" §4§l[MARKED]");
			} else if (lockTicks >= 3 * 20) {
				// Marking progress shows from lock tick 60 and goes from 0 to 100 over the next 20
				// ticks, capped at 99 since the mark lands at 80; e.g. lock tick 70 shows 50%.
				int markProgress = (int)(((lockTicks - 3.0 * 20) / 20.0) * 100);
				sb.append(" §8[§cMarking " + Math.min(markProgress, 99) + "%§8]");
			}
			player.m_5661_(Component.m_237113_(sb.toString()), true);
		}

		// ── Focus VFX ──
		if (world instanceof ServerLevel serverLevel) {
			Vec3 eye = nn(user.m_146892_());
			Vec3 look = nn(user.m_20154_().m_82541_());

			// Two red dots at the user's eyes
			Vec3 rightEye = nn(eye.m_82549_(nn(new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_().m_82490_(0.15))));
			Vec3 leftEye = nn(eye.m_82549_(nn(new Vec3(look.f_82481_, 0, -look.f_82479_).m_82541_().m_82490_(0.15))));
			serverLevel.m_8767_(RED_DUST, rightEye.f_82479_, rightEye.f_82480_, rightEye.f_82481_, 1, 0.02, 0.02, 0.02, 0);
			serverLevel.m_8767_(RED_DUST, leftEye.f_82479_, leftEye.f_82480_, leftEye.f_82481_, 1, 0.02, 0.02, 0.02, 0);

			// Dark particles behind the eyes at 2+ stacks
			if (stacks >= 2 && lockTicks % 3 == 0) {
				Vec3 behind = nn(eye.m_82546_(nn(look.m_82490_(0.3))));
				serverLevel.m_8767_(DARK_RED_DUST, behind.f_82479_ + (Math.random() - 0.5) * 0.3,
						behind.f_82480_ + 0.05, behind.f_82481_ + (Math.random() - 0.5) * 0.3,
						1, 0, 0, 0, 0);
			}

			// Marker above the target
			double markerY = target.m_20186_() + target.m_20206_() + 0.4;
			serverLevel.m_8767_(RED_DUST, target.m_20185_(), markerY, target.m_20189_(),
					1, 0.08, 0.03, 0.08, 0);

			// Rotating ring around the target at 3+ stacks
			if (stacks >= 3 && lockTicks % 4 == 0) {
				double ringRadius = target.m_20205_() + 0.5;
				// The ring point turns once every 20 lock ticks, and a second point is drawn
				// directly opposite it.
				double ringAngle = (lockTicks % 20) / 20.0 * Math.PI * 2.0;
				double rx = target.m_20185_() + Math.cos(ringAngle) * ringRadius;
				double rz = target.m_20189_() + Math.sin(ringAngle) * ringRadius;
				serverLevel.m_8767_(RED_DUST, rx, target.m_20186_() + 0.5, rz, 1, 0, 0, 0, 0);
				serverLevel.m_8767_(RED_DUST, target.m_20185_() - Math.cos(ringAngle) * ringRadius,
						target.m_20186_() + 0.5, target.m_20189_() - Math.sin(ringAngle) * ringRadius,
						1, 0, 0, 0, 0);
			}

			// Mark VFX — red X appears above marked target
			if (isMarkedBy(target, user) && lockTicks % 5 == 0) {
				// Five points form an X: four corners 0.15 from the center plus the center itself.
				double mY = target.m_20186_() + target.m_20206_() + 0.6;
				serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_() + 0.15, mY + 0.15, target.m_20189_(),
						1, 0, 0, 0, 0);
				serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_() - 0.15, mY + 0.15, target.m_20189_(),
						1, 0, 0, 0, 0);
				serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_() + 0.15, mY - 0.15, target.m_20189_(),
						1, 0, 0, 0, 0);
				serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_() - 0.15, mY - 0.15, target.m_20189_(),
						1, 0, 0, 0, 0);
				serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_(), mY, target.m_20189_(),
						1, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Triggers the Ranta Hunter Dash — a gap-closer into the focused target.
	 * If the target is marked, deals bonus damage.
	 */
	public static boolean performRantaHunterDash(LevelAccessor world, LivingEntity user) {
		// The 220 cost is paid before the target is looked up, so the dash without a target also
		// pays it.
		if (!isRantaExtension(user) || hasCooldown(user) || !consumeCursedEnergy(user, 220.0D))
			return false;

		// The dash uses the stored target UUID, not the current look, so a target can still be
		// struck after the user looks away, until focus resets.
		LivingEntity target = resolveTarget(user);
		if (target == null) {
			// Without a target, dash forward
			Vec3 look = horizontalLook(user);
			user.m_20334_(look.f_82479_ * 2.5, 0.15, look.f_82481_ * 2.5);
			user.f_19864_ = true;
			applyCooldown(user, 60);
			playSound(world, user, SoundEvents.f_11852_, 0.6f, 1.4f);
			return true;
		}

		int stacks = user.getPersistentData().m_128451_(RANTA_STACKS_KEY);
		boolean marked = isMarkedBy(target, user);

		// Close distance rapidly
		Vec3 delta = nn(target.m_20182_().m_82546_(user.m_20182_()));
		// If user and target share a position, the flat look direction stands in for the
		// normalised offset.
		Vec3 dir = delta.m_82556_() < 0.0001D ? horizontalLook(user) : nn(delta.m_82541_());
		double dist = user.m_20270_(target);
		// Beyond 2 blocks the user is placed short of the target by 1.2 times dir's x and z parts,
		// at the target's height; closer than that only the velocity changes.
		if (dist > 2.0D) {
			user.m_6021_(target.m_20185_() - dir.f_82479_ * 1.2, target.m_20186_(), target.m_20189_() - dir.f_82481_ * 1.2);
		}
		user.m_20334_(dir.f_82479_ * 1.5, 0.1, dir.f_82481_ * 1.5);
		user.f_19864_ = true;

		// Damage calculation — base + focus stack bonus + marked bonus
		float damage = 12.0f + (float) getAttackDamage(user) * 0.6f + stacks * 4.0f;
		if (marked) {
			damage *= 1.25f;
		}
		target.f_19802_ = 0;
		target.m_6469_(nn(target.m_269291_().m_269333_(user)), damage);

		// Knockback
		target.m_5997_(dir.f_82479_ * 0.9, 0.3, dir.f_82481_ * 0.9);
		target.f_19864_ = true;

		if (world instanceof ServerLevel serverLevel) {
			// ── Trail along the dash path ──
			Vec3 origin = nn(target.m_20182_().m_82546_(delta));
			for (int i = 0; i < 8; i++) {
				Vec3 trailPoint = nn(origin.m_82549_(nn(delta.m_82490_(i / 8.0))));
				serverLevel.m_8767_(RED_DUST, trailPoint.f_82479_, trailPoint.f_82480_ + 1.0, trailPoint.f_82481_,
						2, 0.05, 0.1, 0.05, 0);
				serverLevel.m_8767_(nn(ParticleTypes.f_123810_), trailPoint.f_82479_, trailPoint.f_82480_ + 0.8, trailPoint.f_82481_,
						1, 0.03, 0.05, 0.03, 0);
			}

			// Impact — burst at target
			serverLevel.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
					12, 0.25, 0.25, 0.25, 0.08);
			serverLevel.m_8767_(nn(ParticleTypes.f_123766_), target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
					3, 0.1, 0.1, 0.1, 0);
			if (marked) {
				serverLevel.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
						1, 0, 0, 0, 0);
				serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
						10, 0.3, 0.3, 0.3, 0);
			}
		}

		playSound(world, user, SoundEvents.f_11852_, 0.7f, 1.3f);
		playSound(world, user, SoundEvents.f_12313_, 0.8f, 1.0f);
		// A dash that hits costs 100 cooldown ticks, against 60 for a dash with no target.
		applyCooldown(user, 100);
		return true;
	}

	/**
	 * Called on melee hits to apply Ranta's focus-based bonus damage.
	 * Only affects the currently locked target.
	 */
	public static void onRantaMeleeHit(LevelAccessor world, Entity targetEntity, Entity sourceEntity) {
		if (!(sourceEntity instanceof LivingEntity user) || !(targetEntity instanceof LivingEntity target))
			return;
		if (!isRantaExtension(user))
			return;

		// Only hits on the entity stored as the focus target get the bonus; every other entity
		// returns here.
		LivingEntity locked = resolveTarget(user);
		if (locked == null || locked != target)
			return;
		// Guard keeps the bonus hit from triggering another bonus hit
		if (target.getPersistentData().m_128471_(RANTA_BONUS_GUARD_KEY))
			return;

		int stacks = user.getPersistentData().m_128451_(RANTA_STACKS_KEY);
		// Bonus scale is 0.1 per stack plus 0.2 if marked, e.g. 3 stacks and a mark give 0.5; with
		// attack 10 that is 5 bonus damage, and never less than 1.
		double scale = stacks * 0.1D;
		if (isMarkedBy(target, user))
			scale += 0.2D;
		// No stacks and no mark means no bonus at all.
		if (scale <= 0.0D)
			return;

		target.getPersistentData().m_128379_(RANTA_BONUS_GUARD_KEY, true);
		float bonusDamage = (float) Math.max(1.0D, user.m_21133_(nn(Attributes.f_22281_)) * scale);
		target.f_19802_ = 0;
		target.m_6469_(nn(target.m_269291_().m_269333_(user)), bonusDamage);
		// Cleared right after the bonus, so the next real hit on this target can get its own
		// bonus.
		target.getPersistentData().m_128379_(RANTA_BONUS_GUARD_KEY, false);

		if (world instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
					5, 0.15, 0.2, 0.15, 0.03);
			if (stacks >= 3) {
				serverLevel.m_8767_(RED_DUST, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
						3, 0.1, 0.15, 0.1, 0);
			}
			if (isMarkedBy(target, user)) {
				serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(),
						2, 0.08, 0.1, 0.08, 0);
			}
		}
	}

	// =========================================================================
	// Marking system
	// =========================================================================

	private static void applyMark(LivingEntity target, LivingEntity owner, LevelAccessor world) {
		// The mark is tied to the owner's UUID string, so only that owner's isMarkedBy checks see
		// it.
		target.getPersistentData().m_128359_(RANTA_MARK_OWNER_KEY, safe(owner.m_20149_()));
		// 10 × 20 = 200 ticks, counted down by tickMarkedTargets.
		target.getPersistentData().m_128405_(RANTA_MARK_TICKS_KEY, 10 * 20);
		if (!target.m_9236_().m_5776_()) {
			// Both effects last the same 200 ticks as the mark; the second has amplifier 1.
			target.m_7292_(new MobEffectInstance(nn(MobEffects.f_19619_), 10 * 20, 0, false, false));
			target.m_7292_(new MobEffectInstance(nn(MobEffects.f_19597_), 10 * 20, 1, false, false));
		}

		if (world instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.5, target.m_20189_(),
					1, 0, 0, 0, 0);
			serverLevel.m_8767_(DARK_RED_DUST, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.5, target.m_20189_(),
					12, 0.2, 0.15, 0.2, 0);
			serverLevel.m_8767_(nn(ParticleTypes.f_123745_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
					8, 0.3, 0.4, 0.3, 0.01);
			// Ring of red dust around the target
			for (int angle = 0; angle < 360; angle += 30) {
				double rad = Math.toRadians(angle);
				double px = target.m_20185_() + Math.cos(rad) * 1.2;
				double pz = target.m_20189_() + Math.sin(rad) * 1.2;
				serverLevel.m_8767_(RED_DUST, px, target.m_20186_() + 0.5, pz, 1, 0, 0, 0, 0);
			}
		}
		playSound(world, owner, SoundEvents.f_215772_, 0.5f, 2.0f);
	}

	/**
	 * A mark counts only while its ticks are positive and the stored owner string equals this
	 * owner's UUID string.
	 */
	private static boolean isMarkedBy(LivingEntity target, LivingEntity owner) {
		return target.getPersistentData().m_128451_(RANTA_MARK_TICKS_KEY) > 0
				&& owner.m_20149_().equals(safe(target.getPersistentData().m_128461_(RANTA_MARK_OWNER_KEY)));
	}

	private static void tickMarkedTargets(LevelAccessor world, LivingEntity user) {
		// Counts down marks on every living entity within 24 blocks of this user, whoever owns
		// them, so each focusing user in range ticks the same mark; entities outside the box keep
		// their mark ticks unchanged.
		List<LivingEntity> nearby = user.m_9236_().m_6443_(LivingEntity.class,
				nn(user.m_20191_().m_82400_(24.0D)),
				entity -> entity != user && entity.m_6084_());

		for (LivingEntity entity : nearby) {
			int markTicks = entity.getPersistentData().m_128451_(RANTA_MARK_TICKS_KEY);
			if (markTicks > 0) {
				entity.getPersistentData().m_128405_(RANTA_MARK_TICKS_KEY, markTicks - 1);
				// An expired mark also has its owner blanked.
				if (markTicks - 1 <= 0)
					entity.getPersistentData().m_128359_(RANTA_MARK_OWNER_KEY, "");
			}
		}
	}

	// =========================================================================
	// Target management
	// =========================================================================

	private static LivingEntity resolveTarget(LivingEntity user) {
		String uuid = safe(user.getPersistentData().m_128461_(RANTA_TARGET_KEY));
		// An empty key or a non-server level yields no target.
		if (uuid.isEmpty() || !(user.m_9236_() instanceof ServerLevel serverLevel))
			return null;
		try {
			// A malformed UUID string throws, and the catch turns that, like any other failure in
			// the lookup, into null.
			Entity entity = serverLevel.m_8791_(nn(UUID.fromString(uuid)));
			// Non-living or dead entities are rejected.
			return entity instanceof LivingEntity livingEntity && livingEntity.m_6084_() ? livingEntity : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Clears target, stacks and lock; marks already placed on targets are left to run out on their
	 * own.
	 */
	private static void resetRantaFocus(LivingEntity user) {
		user.getPersistentData().m_128359_(RANTA_TARGET_KEY, "");
		user.getPersistentData().m_128405_(RANTA_STACKS_KEY, 0);
		user.getPersistentData().m_128405_(RANTA_LOCK_TICKS_KEY, 0);
	}

	private static LivingEntity findLookTarget(LivingEntity user, double range) {
		Vec3 eye = nn(user.m_146892_());
		Vec3 look = nn(user.m_20154_().m_82541_());
		LivingEntity best = null;
		// Squared distances are compared throughout; range 20 allows up to 400.
		double bestDist = range * range;

		List<LivingEntity> nearby = user.m_9236_().m_6443_(LivingEntity.class,
				nn(user.m_20191_().m_82400_(range)),
				entity -> entity != user && entity.m_6084_());

		for (LivingEntity target : nearby) {
			Vec3 toTarget = nn(target.m_146892_().m_82546_(eye));
			double dist = toTarget.m_82556_();
			// Skips entities whose eye sits at the user's eye, where no direction can be formed.
			if (dist > bestDist || dist < 0.0001D)
				continue;
			Vec3 normalizedToTarget = nn(toTarget.m_82541_());
			// A dot product of at least 0.97 keeps only entities within roughly 14 degrees of the
			// look direction.
			if (look.m_82526_(normalizedToTarget) < 0.97D)
				continue;
			// bestDist shrinks with each accepted entity, so the result is the nearest visible
			// entity in the cone, or null if none qualifies.
			if (user.m_142582_(target)) {
				best = target;
				bestDist = dist;
			}
		}
		return best;
	}

	// =========================================================================
	// Energy management
	// =========================================================================

	private static void drainEnergy(LivingEntity user, int stacks) {
		// Per-tick drain of 0.5 + 0.4 per stack, e.g. 2.5 at five stacks; cursed energy is floored
		// at 0.
		double drain = 0.5D + stacks * 0.4D;
		// Without the capability nothing is drained.
		user.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
			cap.PlayerCursePower = Math.max(0.0D, cap.PlayerCursePower - drain);
			cap.syncPlayerVariables(user);
		});
	}

	private static boolean consumeCursedEnergy(LivingEntity user, double amount) {
		// A one-element array lets the lambda report success back to the caller.
		final boolean[] success = {false};
		user.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
			// Energy is only taken when the full amount is available; a shortfall or a missing
			// capability returns false and takes nothing.
			if (cap.PlayerCursePower >= amount) {
				cap.PlayerCursePower -= amount;
				cap.syncPlayerVariables(user);
				success[0] = true;
			}
		});
		return success[0];
	}

	// =========================================================================
	// Cooldown helpers
	// =========================================================================

	private static boolean hasCooldown(LivingEntity user) {
		// UNSTABLE counts as a cooldown here, alongside both cooldown effects.
		return user.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
				|| user.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
				|| user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()));
	}

	private static void applyCooldown(LivingEntity user, int ticks) {
		if (!user.m_9236_().m_5776_()) {
			user.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), ticks, 0, false, false));
			// The combat cooldown is capped at 120 ticks, e.g. 300 gives 300 and 120, while 60
			// gives 60 and 60.
			user.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), Math.min(120, ticks), 0, false, false));
		}
	}

	// =========================================================================
	// Shared helpers
	// =========================================================================

	private static double getAttackDamage(LivingEntity living) {
		AttributeInstance instance = living.m_21051_(nn(Attributes.f_22281_));
		// Falls back to 4.0 when the attribute lookup returns null.
		return instance != null ? instance.m_22135_() : 4.0D;
	}

	private static boolean isJinichiExtension(Entity entity) {
		return hasInfusedDomain(entity) && hasTechnique(entity, 22.0D);
	}

	private static boolean isRantaExtension(Entity entity) {
		return hasInfusedDomain(entity) && hasTechnique(entity, 45.0D);
	}

	private static boolean hasInfusedDomain(Entity entity) {
		// A missing capability falls back to a freshly built addon PlayerVariables.
		return entity.getCapability(nn(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
	}

	private static boolean hasTechnique(Entity entity, double technique) {
		// Either technique slot may hold the value; a missing capability falls back to a fresh
		// PlayerVariables.
		JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return vars.PlayerCurseTechnique == technique || vars.PlayerCurseTechnique2 == technique;
	}

	private static Vec3 horizontalLook(LivingEntity user) {
		Vec3 look = nn(user.m_20154_());
		Vec3 horizontal = nn(new Vec3(look.f_82479_, 0, look.f_82481_));
		// Looking straight up or down leaves the flat vector with no length, so +Z is used
		// instead.
		return horizontal.m_82556_() < 0.0001D ? nn(new Vec3(0, 0, 1)) : nn(horizontal.m_82541_());
	}

	/**
	 * Prepares a spawned fist: positions it 1.45 blocks ahead of the user's eye along a direction
	 * derived from the fist's own angles, writes movement and ownership values to its persistent
	 * data, and sets its velocity to look × (0.7 + speed).
	 */
	private static void initFlyingFist(LivingEntity user, Entity fistEntity, double cnt6, double speed, double lateralSpread, double verticalSpread) {
		Vec3 look = nn(Vec3.m_82498_(fistEntity.m_146909_(), fistEntity.m_146908_()).m_82541_());
		Vec3 sideways = nn(new Vec3(-look.f_82481_, 0.0D, look.f_82479_));
		// A straight-up or straight-down direction gives a zero sideways vector, so +X is used.
		if (sideways.m_82556_() < 0.000001D)
			sideways = nn(new Vec3(1.0D, 0.0D, 0.0D));
		else
			sideways = nn(sideways.m_82541_());

		// With the 0.35 and 0.2 the callers pass, the max raises the spread to 1.0, so side and
		// forward offsets fall within ±0.5; vertical spread is raised to at least 2.0, giving an
		// up offset in 0..2.
		double sideOffset = (Math.random() - 0.5D) * Math.max(1.0D, lateralSpread);
		double upOffset = Math.random() * Math.max(2.0D, verticalSpread);
		double forwardOffset = (Math.random() - 0.5D) * Math.max(1.0D, lateralSpread);
		// The same random token is written under both NameRanged keys.
		double token = Math.random() * 1_000_000.0D;

		// Only the side offset moves the spawn point; the up and forward offsets are just stored.
		Vec3 spawnPos = nn(user.m_146892_().m_82549_(nn(look.m_82490_(1.45D)))
				.m_82549_(nn(sideways.m_82490_(sideOffset))));
		fistEntity.m_6021_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

		fistEntity.getPersistentData().m_128347_("cnt6", cnt6);
		fistEntity.getPersistentData().m_128347_("move", 1.0D);
		fistEntity.getPersistentData().m_128347_("speed", speed);
		fistEntity.getPersistentData().m_128347_("x_power", look.f_82479_);
		fistEntity.getPersistentData().m_128347_("y_power", look.f_82480_);
		fistEntity.getPersistentData().m_128347_("z_power", look.f_82481_);
		fistEntity.getPersistentData().m_128347_("x_pos", sideOffset);
		fistEntity.getPersistentData().m_128347_("y_pos", upOffset);
		fistEntity.getPersistentData().m_128347_("z_pos", forwardOffset);
		fistEntity.getPersistentData().m_128359_("OWNER_UUID", safe(user.m_20149_()));
		fistEntity.getPersistentData().m_128347_("NameRanged", token);
		fistEntity.getPersistentData().m_128347_("NameRanged_ranged", token);

		// e.g. barrage speed 1.0 at power 5 gives a velocity of 1.7 × look.
		fistEntity.m_20334_(look.f_82479_ * (0.7D + speed), look.f_82480_ * (0.7D + speed), look.f_82481_ * (0.7D + speed));
		fistEntity.f_19864_ = true;
	}

	/**
	 * Resets every charge value, including the stored power that the later phases read.
	 */
	private static void clearJinichiCharge(LivingEntity user) {
		user.getPersistentData().m_128379_(JINICHI_CHARGE_ACTIVE_KEY, false);
		user.getPersistentData().m_128379_("PRESS_Z", false);
		user.getPersistentData().m_128405_(JINICHI_CHARGE_TICKS_KEY, 0);
		user.getPersistentData().m_128347_(JINICHI_CHARGE_POWER_KEY, 0.0D);
		user.getPersistentData().m_128347_("cnt6", 0.0D);
	}

	private static void playSound(LevelAccessor world, LivingEntity user, SoundEvent sound, float volume, float pitch) {
		// No sound is played for accessors that are not a Level.
		if (world instanceof Level level) {
			level.m_5594_(
					null,
					nn(BlockPos.m_274561_(user.m_20185_(), user.m_20186_(), user.m_20189_())),
					nn(sound),
					SoundSource.PLAYERS,
					volume,
					pitch);
		}
	}

	@Nonnull
	private static String safe(String value) {
		// Turns a null string into an empty one so equals and isEmpty checks need no null guard.
		return value == null ? "" : value;
	}

	@Nonnull
	private static <T> T nn(T value) {
		// Throws NullPointerException on null and otherwise returns the argument; the typed
		// overloads below do the same and are chosen over this generic one for their types.
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static SimpleParticleType nn(SimpleParticleType value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static MobEffect nn(MobEffect value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static Attribute nn(Attribute value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static AABB nn(AABB value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static Vec3 nn(Vec3 value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static BlockPos nn(BlockPos value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static SoundEvent nn(SoundEvent value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static UUID nn(UUID value) {
		return Objects.requireNonNull(value);
	}

	@Nonnull
	private static DamageSource nn(DamageSource value) {
		return Objects.requireNonNull(value);
	}
}
