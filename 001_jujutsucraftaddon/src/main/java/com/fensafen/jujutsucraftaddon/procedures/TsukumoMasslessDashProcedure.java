package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tsukumo "Massless Dash": a charged forward dash that ends in a punch
 * if a target was caught during the dash.
 *
 * <p>{@code chargeRatio} is clamped to {@code [0.25, 1.0]} and scales the
 * CE cost, the burst velocity, the punch damage and the knockback.
 */
public class TsukumoMasslessDashProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Fallback: dash with a default charge ratio.
		executeCharged(world, x, y, z, entity, 0.3);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z,
	                                  Entity entity, double chargeRatio) {
		if (!(entity instanceof LivingEntity caster))
			return;
		if (!(world instanceof Level level) || level.m_5776_())
			return;

		// Star Rage bonus: multiplier scales with the amplifier (1.0 + (amp + 1) * 0.1).
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));
		final double chargeProgress = chargeRatio;
		MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		final int srAmp = srEffect != null ? srEffect.m_19564_() : -1;
		// Worked example for the Star Rage damage multiplier: amplifier 0 gives 1.1, amplifier 2
		// gives 1.3, and no effect gives 1.0.
		double srMult = srEffect != null ? 1.0 + (srAmp + 1) * 0.1 : 1.0;

		// A missing key reads as 0, which leaves overload inactive.
		long overloadEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long nowGT = level.m_46467_();
		// Discard stale or corrupt end times that lie too far in the future,
		// which would otherwise yield a permanent boost.
		if (overloadEnd > nowGT + 7200L) {
			overloadEnd = 0L;
		}
		boolean overloadActive = nowGT < overloadEnd;
		if (overloadActive) {
			// Overload raises the damage multiplier to at least 3.0. A higher Star Rage value is
			// never lowered.
			srMult = Math.max(srMult, 3.0);
		}
		final double finalSrMult = srMult;
		double srBoost = 1.0;
		if (srAmp >= 0) {
			// The dash speed boost uses a steeper slope than the damage multiplier: amplifier 0
			// gives 1.15, amplifier 2 gives 1.45.
			srBoost = 1.0 + (srAmp + 1) * 0.15;
		}
		if (overloadActive) {
			srBoost = Math.max(srBoost, 2.8);
		}
		final double finalSrBoost = srBoost;

		entity.getPersistentData().m_128347_("skill", 0);
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		// The direction is captured once and normalised, so speed equals velocity magnitude.
		// Turning during the dash does not steer it.
		final Vec3 lockedDir = TechniqueVectorHelper.forward(caster).m_82541_();
		final Vec3 startPos  = new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_());

		// Pay the charge-scaled CE cost; abort if the attack can't be performed.
		if (!TsukumoExtensionTechniqueHelper.tryPhysicalAttack(
				world, caster, 25,
				TsukumoExtensionTechniqueHelper.chargedCeCost(150.0, chargeProgress),
				"Massless Dash"))
			return;

		caster.f_19789_ = 0f;

		// Extended fall-damage guard: 200 ticks ≈ 10 s @ 20 TPS, started after the dash ticks (0–8).
		JujutsucraftaddonMod.queueServerWork(9, () -> scheduleFallDamageGuard(caster, 200));

		if (caster instanceof ServerPlayer sp)
			ExtensionAnimPlayPacket.sendToTrackers(sp, "tsukumo_dash");
		if (caster instanceof Player p)
			p.m_21011_(InteractionHand.MAIN_HAND, true);

		// ── Launch SFX, scaled by Star Rage / overload ──
		//overload出刀音: 更响更低沉
		float launchVol   = overloadActive ? 2.0f : (srAmp >= 0 ? 1.7f : 1.5f);
		float launchPitch = overloadActive ? 0.8f : (srAmp >= 0 ? 0.95f : 1.1f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMODASH.get(), SoundSource.PLAYERS, launchVol, launchPitch);
		level.m_6263_(null, x, y, z, SoundEvents.f_12316_, SoundSource.PLAYERS, 0.9f, 1.2f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11886_, SoundSource.PLAYERS, 0.7f, 1.4f);
		//overload出刀叠加音
		if (overloadActive) {
			level.m_6263_(null, x, y, z, SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2f, 1.3f);
			level.m_6263_(null, x, y, z, SoundEvents.f_12090_, SoundSource.PLAYERS, 0.6f, 1.5f);
		} else if (srAmp >= 0) {
			level.m_6263_(null, x, y, z, SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.5f);
		}

		// Short self-buffs for the launch.
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 28, 3, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 14, 1, false, false));

		// ── Launch visuals ──
		if (level instanceof ServerLevel sl) {
			sl.m_8767_(ParticleTypes.f_123747_, x, y + 0.9, z, 1, 0, 0, 0, 0);
			//overload传播者: 超高密度粒子
			int cloudCount = overloadActive ? 30 : (srAmp >= 0 ? 18 : 10);
			int flameCount = overloadActive ? 20 : (srAmp >= 0 ? 12 : 6);
			sl.m_8767_(ParticleTypes.f_123796_, x, y + 0.3, z, cloudCount, 0.6, 0.4, 0.6, 0.12);
			sl.m_8767_(ParticleTypes.f_123745_, x, y + 1.0, z, flameCount, 0.5, 0.5, 0.5, 0.1);
			if (srAmp >= 0) {
				sl.m_8767_(ParticleTypes.f_123810_, x, y + 1.2, z, 16, 0.5, 0.3, 0.5, 0.15);
				sl.m_8767_(ParticleTypes.f_175827_, x, y + 1.0, z, 12, 0.6, 0.4, 0.6, 0.05);
			}
			if (overloadActive) {
				sl.m_8767_(ParticleTypes.f_235902_, x, y + 1.0, z, 1, 0, 0, 0, 0);
				sl.m_8767_(ParticleTypes.f_123789_, x, y + 1.0, z, 40, 1.0, 0.5, 1.0, 0.4);
				sl.m_8767_(ParticleTypes.f_123812_, x, y + 0.5, z, 1, 0, 0, 0, 0);
				sl.m_8767_(ParticleTypes.f_123755_, x, y + 0.2, z, 25, 1.2, 0.3, 1.2, 0.08);
			}
		}

		// Launch the dash tick loop (ticks 0–8, one per server tick).
		ServerLevel serverLevel = level instanceof ServerLevel ? (ServerLevel) level : null;
		// If the level is not a ServerLevel, scheduleDashTick returns at once and no dash ticks
		// run.
		cleanupNbt(caster);
		scheduleDashTick(caster, serverLevel, lockedDir, startPos, chargeProgress, finalSrMult, finalSrBoost, overloadActive, 0);
	}

	// ─────────────────────────────────────────────────────────────────
	//   Staggered dash tick recursion
	// ─────────────────────────────────────────────────────────────────

	/** One tick of the dash phase. Velocity per tick follows a "walk-in /
	 *  burst / settle" envelope: ticks 0–1 are slow walk-in (0.4 / 1.8),
	 *  ticks 2–4 are the burst window (2.8 / 2.4 / 2.0 × chargeProgress),
	 *  ticks 5–8 are the settle (1.6 × chargeProgress). Hit detection runs ticks 3–6.
	 */
	private static void scheduleDashTick(LivingEntity caster, ServerLevel sl,
	                                     Vec3 lockedDir, Vec3 startPos,
	                                     double chargeProgress, double srMult,
	                                     double srBoost, boolean overloadActive,
	                                     int tick) {
		// Each tick is queued one server tick after the previous one. The caster can be removed in
		// between, so every step re-checks.
		if (caster == null || caster.m_213877_() || sl == null) {
			cleanupNbt(caster);
			return;
		}

		// Velocity envelope: slow walk-in → burst → slow settle.
		//   tick 0: 0.4  (walk-in start)
		//   tick 1: 1.8  (accelerating)
		//   tick 2: 2.8  ─┐
		//   tick 3: 2.4   │ peak burst (charge-scaled)
		//   tick 4: 2.0  ─┘
		//   tick 5–8: 1.6 (settle, charge-scaled)
		double velMult;
		if      (tick == 0) velMult = 0.4;
		else if (tick == 1) velMult = 1.8;
		else if (tick == 2) velMult = 2.8 * chargeProgress;
		else if (tick == 3) velMult = 2.4 * chargeProgress;
		else if (tick == 4) velMult = 2.0 * chargeProgress;
		else                velMult = 1.6 * chargeProgress;
		// Star Rage and overload scale only ticks 2 and later. The two walk-in ticks keep fixed
		// speeds.
		if (tick >= 2) velMult *= srBoost;
		// Any Star Rage makes srBoost at least 1.15, which raises the cap to 12.5. Worked example:
		// tick 2 at full charge with no boost gives 2.8 × 1.4 = 3.92. With overload (boost 2.8) it
		// gives 7.84 × 1.4 = 10.98, which is still under the 17.0 cap.
		double speedCap = (overloadActive ? 17.0 : (srBoost > 1.01 ? 12.5 : 9.5));
		double speed = Math.min(speedCap, velMult * 1.4);

		// The vertical part of the locked direction is applied too, so a dash aimed upward lifts
		// the caster.
		caster.m_20334_(
			lockedDir.f_82479_ * speed,
			lockedDir.f_82480_ * speed,
			lockedDir.f_82481_ * speed);
		// The velocity is flagged so it is sent to the client. Without the flag, a player caster
		// would not move on screen.
		caster.f_19864_ = true;
		// Fall distance is zeroed every dash tick so the burst speed never adds up to fall damage.
		caster.f_19789_ = 0f;

		// ── Per-tick trail visuals ──
		int trailDensity = overloadActive ? 5 : (srBoost > 1.01 ? 3 : 2);
		sl.m_8767_(ParticleTypes.f_123745_,
			caster.m_20185_(), caster.m_20186_() + 0.8, caster.m_20189_(),
			trailDensity, 0.15, 0.2, 0.15, 0.04);
		sl.m_8767_(ParticleTypes.f_123810_,
			caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(),
			Math.max(1, trailDensity / 2), 0.06, 0.05, 0.06, 0.03);
		if (overloadActive) {
			sl.m_8767_(ParticleTypes.f_123789_,
				caster.m_20185_(), caster.m_20186_() + 0.6, caster.m_20189_(),
				4, 0.3, 0.4, 0.3, 0.2);
			sl.m_8767_(ParticleTypes.f_175827_,
				caster.m_20185_(), caster.m_20186_() + 1.1, caster.m_20189_(),
				2, 0.2, 0.3, 0.2, 0.05);
		} else if (srBoost > 1.01) {
			sl.m_8767_(ParticleTypes.f_175827_,
				caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(),
				1, 0.2, 0.2, 0.2, 0.04);
		}

		// Hit-detection window: ticks 3–6. Box centred 3 blocks ahead of the
		// eyes, limited to targets within 5 blocks of the caster.
		// Player casters skip friendlies via AoeTargetFilter.
		if (tick >= 3 && tick <= 6) {
			// The box is 8 × 6 × 8 blocks, centred 3 blocks ahead of the eyes. The
			// squared-distance test below, under 25, then limits hits to within 5 blocks of the
			// caster.
			Vec3 conePos = caster.m_146892_().m_82549_(lockedDir.m_82490_(3.0));
			AABB cone = new AABB(
				conePos.f_82479_ - 4.0, conePos.f_82480_ - 3.0, conePos.f_82481_ - 4.0,
				conePos.f_82479_ + 4.0, conePos.f_82480_ + 3.0, conePos.f_82481_ + 4.0);

			LivingEntity nearestTarget = sl.m_6443_(
					LivingEntity.class, cone,
					e -> e != caster
						&& e.m_20280_(caster) < 25.0
						&& !(caster instanceof Player p && AoeTargetFilter.isFriendly(p, e)))
					.stream()
					.min(Comparator.comparingDouble(e -> e.m_20280_(caster)))
					.orElse(null);

			// Only the first target caught is recorded. Later ticks in the window do not replace
			// it while the flag is set.
			if (nearestTarget != null && !caster.getPersistentData().m_128471_("tsuk_dash_hit")) {
				caster.getPersistentData().m_128379_("tsuk_dash_hit", true);
				caster.getPersistentData().m_128359_("tsuk_dash_target_uuid", nearestTarget.m_20149_());
			}
		}

		// Ticks 0 to 8 make nine calls in total. Only tick 8 branches to punch or recover.
		if (tick < 8) {
			final int nextTick = tick + 1;
			JujutsucraftaddonMod.queueServerWork(1, () ->
				scheduleDashTick(caster, sl, lockedDir, startPos, chargeProgress,
						srMult, srBoost, overloadActive, nextTick));
		} else {
			// Dash phase complete — branch on hit/miss.
			boolean hasTarget = caster.getPersistentData().m_128471_("tsuk_dash_hit");
			if (hasTarget) {
				triggerDashPunch(caster, sl, lockedDir, chargeProgress, srMult, overloadActive);
			} else {
				triggerDashRecover(caster, sl);
			}
		}
	}

	// ─────────────────────────────────────────────────────────────────
	//   Branch: miss / hit helpers
	// ─────────────────────────────────────────────────────────────────

	/** Miss path: no target was caught. Slows the caster, plays the recover
	 *  animation, applies cooldown, and cleans NBT. No damage, no knockback. */
	private static void triggerDashRecover(LivingEntity caster, ServerLevel sl) {
		if (caster == null || caster.m_213877_())
			return;
		Vec3 vel = caster.m_20184_();
		// Horizontal speed is cut to 40%, for example 5.0 becomes 2.0. Vertical speed is kept so
		// the caster still falls normally.
		caster.m_20334_(vel.f_82479_ * 0.4, vel.f_82480_, vel.f_82481_ * 0.4);
		caster.f_19864_ = true;

		if (caster instanceof ServerPlayer sp)
			ExtensionAnimPlayPacket.sendToTrackers(sp, "tsukumo_dash_recover");

		JujutsucraftaddonMod.queueServerWork(8, () -> {
			if (caster.m_213877_())
				return;
			sl.m_8767_(ParticleTypes.f_123796_, caster.m_20185_(), caster.m_20186_() + 0.1, caster.m_20189_(),
				6, 0.4, 0.05, 0.4, 0.06);
			sl.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
				SoundEvents.f_12319_, SoundSource.PLAYERS, 0.5f, 1.2f);
		});

		JujutsucraftaddonMod.queueServerWork(10, () -> {
			// NBT is cleared even when the caster has been removed, so the flag and UUID do not
			// carry into the next dash.
			if (caster.m_213877_()) {
				cleanupNbt(caster);
				return;
			}
			caster.m_7292_(new MobEffectInstance(
							Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()),
							60, 0, false, false));
			cleanupNbt(caster);
		});
	}

	/** Hit path: a target was recorded during the dash. Plays the punch
	 *  animation, schedules impact + cleanup. */
	private static void triggerDashPunch(LivingEntity caster, ServerLevel sl,
	                                     Vec3 lockedDir, double chargeProgress,
	                                     double srMult, boolean overloadActive) {
		if (caster == null || caster.m_213877_())
			return;

		String uuidStr = caster.getPersistentData().m_128461_("tsuk_dash_target_uuid");
		// The target is looked up again by UUID because it may have been removed since it was
		// recorded.
		LivingEntity nearestTarget = findTargetByUuid(sl, uuidStr);
		if (nearestTarget == null) {
			// Target vanished mid-dash — cancel the client animation and bail.
			if (caster instanceof ServerPlayer sp)
				ExtensionAnimPlayPacket.sendToTrackers(sp, "jujutsucraft:cancel");
			cleanupNbt(caster);
			return;
		}

		// Hard-stop horizontal momentum on the punch entry.
		caster.m_20334_(0, caster.m_20184_().f_82480_, 0);
		caster.f_19864_ = true;

		if (caster instanceof ServerPlayer sp)
			ExtensionAnimPlayPacket.sendToTrackers(sp, "tsukumo_dash_punch");
		if (caster instanceof Player p)
			p.m_21011_(InteractionHand.MAIN_HAND, true);

		// Cooldowns: 5 s combat cooldown + 10 s technique cooldown.
		caster.m_7292_(new MobEffectInstance(
			Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()),
			100, 0, false, false));
		caster.m_7292_(new MobEffectInstance(
			Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()),
			200, 0, false, false));
		// This effect lasts 4 ticks, which covers the 3-tick delay before the impact.
		nearestTarget.m_7292_(new MobEffectInstance(
			MobEffects.f_19597_, 4, 9, false, false));

		final LivingEntity finalTarget = nearestTarget;
		JujutsucraftaddonMod.queueServerWork(3, () ->
			applyPunchImpact(caster, finalTarget, sl, lockedDir, chargeProgress,
				srMult, overloadActive));

		// Cleanup runs at tick 8, after the impact at tick 3. The impact uses the target passed in
		// directly, not the NBT.
		JujutsucraftaddonMod.queueServerWork(8, () -> cleanupNbt(caster));
	}

	/** Impact handler: applies damage, knockback, effects, particles, and SFX. */
	private static void applyPunchImpact(LivingEntity caster, LivingEntity target,
	                                     ServerLevel sl, Vec3 lockedDir,
	                                     double chargeProgress, double srMult,
	                                     boolean overloadActive) {
		if (caster == null || caster.m_213877_() || target == null || target.m_213877_())
			return;

		// Worked example: full charge with no Star Rage gives 100, charge 0.25 gives 55, and full
		// charge under overload gives 300.
		float damage = (float)((40.0 + chargeProgress * 60.0) * srMult);
		double cfgMult = GameChangeManager.getDamageMult("tsukumo_charge");
		// A multiplier of zero, a negative value or exactly 1.0 leaves the damage unchanged.
		if (cfgMult > 0 && cfgMult != 1.0) damage = (float)(damage * cfgMult);
		DamageSource src = (caster instanceof Player p)
			? sl.m_269111_().m_269075_(p)
			: sl.m_269111_().m_269333_(caster);
		// Clear invulnerability frames so the punch always lands.
		target.f_19802_ = 0;
		TsukumoExtensionTechniqueHelper
			.trueDamage(target, caster, damage);

		// Knockback along the dash direction with a fixed upward lift.
		double kb = 1.5 + chargeProgress * 0.8 + (overloadActive ? 0.5 : 0.0);
		// This replaces the target's velocity rather than adding to it. The vertical speed is
		// always 0.4.
		target.m_20334_(
			lockedDir.f_82479_ * kb,
			0.4,
			lockedDir.f_82481_ * kb
		);
		target.f_19864_ = true;
		target.f_19789_ = 0f;

		target.m_7292_(new MobEffectInstance(
			MobEffects.f_19597_, 30, 2, false, false));
		target.m_7292_(new MobEffectInstance(
			MobEffects.f_19613_, 40, 1, false, false));
		target.m_7292_(new MobEffectInstance(
			MobEffects.f_19619_, 14, 0, false, false));

		// ── Impact SFX (layered) ──
		sl.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
			SoundEvents.f_12314_, SoundSource.PLAYERS, 1.2f, 1.5f);
		sl.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
			SoundEvents.f_11913_, SoundSource.PLAYERS, 0.5f, 0.8f);
		SoundEvent ash = ForgeRegistries.SOUND_EVENTS.getValue(
			new ResourceLocation("minecraft", "block.amethyst_cluster.break"));
		// The registry lookup can return null, in which case this layer is skipped.
		if (ash != null) {
			sl.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
				ash, SoundSource.PLAYERS, 1.0f, 0.5f);
		}

		// ── Impact particles ──
		sl.m_8767_(ParticleTypes.f_123813_,
			target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
			1, 0.1, 0.1, 0.1, 0.0);
		sl.m_8767_(ParticleTypes.f_123747_,
			target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
			1, 0, 0, 0, 0);
		sl.m_8767_(ParticleTypes.f_123755_,
			target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
			8, 0.5, 0.5, 0.5, 0.06);
		sl.m_8767_(ParticleTypes.f_123745_,
			target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
			12, 0.4, 0.5, 0.4, 0.1);
		sl.m_8767_(ParticleTypes.f_123799_,
			target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
			4, 0.3, 0.3, 0.3, 0.05);
	}

	// ─────────────────────────────────────────────────────────────────
	//   Helpers
	// ─────────────────────────────────────────────────────────────────

	private static LivingEntity findTargetByUuid(ServerLevel sl, String uuidStr) {
		if (uuidStr == null || uuidStr.isEmpty())
			return null;
		try {
			// A malformed string throws here, and the catch turns that into "no target".
			UUID uuid = UUID.fromString(uuidStr);
			var entity = sl.m_8791_(uuid);
			return entity instanceof LivingEntity le ? le : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void cleanupNbt(LivingEntity caster) {
		if (caster == null)
			return;
		caster.getPersistentData().m_128473_("tsuk_dash_hit");
		caster.getPersistentData().m_128473_("tsuk_dash_target_uuid");
	}

	// ─────────────────────────────────────────────────────────────────
	//   Extended fall-damage guard
	// ─────────────────────────────────────────────────────────────────

	/**
	 * Resets the caster's fall distance every server tick for up to
	 * {@code ticksLeft} ticks. Once the caster is on the ground, it is reset
	 * one more time on the following tick and the chain stops.
	 */
	private static void scheduleFallDamageGuard(LivingEntity caster, int ticksLeft) {
		if (caster == null || caster.m_213877_() || ticksLeft <= 0)
			return;
		caster.f_19789_ = 0f;
		// Fall distance is zeroed one more time on the next tick after landing. Then the chain
		// ends.
		if (caster.m_20096_()) {
			// Landed: one final reset next tick, then exit.
			JujutsucraftaddonMod.queueServerWork(1, () -> {
				if (caster != null && !caster.m_213877_())
					caster.f_19789_ = 0f;
			});
			return;
		}
		JujutsucraftaddonMod.queueServerWork(1,
				() -> scheduleFallDamageGuard(caster, ticksLeft - 1));
	}
}
