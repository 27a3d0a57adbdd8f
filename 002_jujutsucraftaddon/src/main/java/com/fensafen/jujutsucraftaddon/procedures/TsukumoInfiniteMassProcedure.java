package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tsukumo Infinite Mass Slam — close-range AoE slam a few blocks ahead of the
 * caster. A first wave damages foes, pulls them toward the slam point and
 * presses them down; a wider second wave deals extra damage and knocks them
 * toward the center. Costs CE.
 *
 * <p>Casting animation: {@code -8}.</p>
 */
public class TsukumoInfiniteMassProcedure {
	/**
	 * The uncharged entry point always casts with a charge ratio of 0.4.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.4);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_()) {
			return;
		}

		// Clamps the charge to [0.25, 1.0]. Every formula below relies on this range.
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));
		// Star Rage amplifier
		MobEffectInstance _srInf = caster.m_21124_((MobEffect) net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.STAR_RAGE.get());
		// Uses the same formula as Ground Breaker: amplifier 0 gives 1.08, and the cap of 2.0 is
		// reached at amplifier 12.
		double _srFactorInf = _srInf != null ? Math.min(2.0, 1.0 + (_srInf.m_19564_() + 1) * 0.08) : 1.0;
		entity.getPersistentData().m_128347_("skill", 0.0D);
		// Clear the cursed technique effect
		caster.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		Vec3 forward = TechniqueVectorHelper.forward(caster);
		// The slam hits 4 blocks ahead of caster
		Vec3 slamPoint = new Vec3(x, y, z).m_82549_(forward.m_82490_(4.0));

		// Passes 150 + round(60 * charge) and 30 + round(10 * charge); a charge of 0.4 gives 174
		// and 34. On false, no CE is spent.
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, caster, 150 + (int) Math.round(60.0D * chargeRatio), 30 + (int) Math.round(10.0D * chargeRatio), "Infinite Mass Slam")) {
			return;
		}
		// CE cost runs from 140 to 200; a charge of 0.4 costs 152.
		TsukumoExtensionTechniqueHelper.consumeCE(caster, 120.0D + (80.0D * chargeRatio));
		// Brief resistance, slowness, strength and slow falling on the caster
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 22, 2, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 14, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 12, 0, false, false));
		JJKURAnimHelper.playAnimation(world, caster, -8.0, 1.0);

		// Cast sounds
		level.m_6263_(null, x, y, z, (SoundEvent) JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 1.55F, 0.55F);
		level.m_6263_(null, x, y, z, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.60F, 0.85F);
		level.m_6263_(null, x, y, z, SoundEvents.f_11859_, SoundSource.PLAYERS, 0.55F, 0.60F);
		level.m_6263_(null, x, y, z, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.00F, 0.70F);

		DamageSource source = entity instanceof Player player ? level.m_269111_().m_269075_(player) : level.m_269111_().m_269333_(caster);

		// First wave: pull targets toward the slam point and press them down
		List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
				new AABB(slamPoint, slamPoint).m_82377_(6.5D, 3.2D, 6.5D),
				candidate -> candidate != caster);
		// Ids of entities hit by the first wave
		Set<Integer> slamTargetIds = new HashSet<>();
		for (LivingEntity target : targets) {
			slamTargetIds.add(target.m_19879_());
			Vec3 pull = slamPoint.m_82546_(target.m_20182_());
			// dist is floored at 0.6. The downward speed is -0.05 minus min(0.20, 0.02 * dist +
			// 0.06c). At dist 3 and charge 0.4 that gives -0.134; the lowest possible value is
			// -0.25.
			double dist = Math.max(0.6D, pull.m_82553_());
			Vec3 inward = TechniqueVectorHelper.normalizeOrFallback(pull, forward.m_82490_(-1.0D));
			// Within 2.5 blocks the damage is 18 + 16c, otherwise 12 + 10c. At charge 0.4 that is
			// 24.4 or 16, before Star Rage.
			float base = dist < 2.5D ? (float) ((18.0D + (16.0D * chargeRatio)) * _srFactorInf) : (float) ((12.0D + (10.0D * chargeRatio)) * _srFactorInf);
			// Server-configurable damage multiplier
			double _dmgMultInf1 = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge");
			// The multiplier applies only when it is positive and not 1.
			if (_dmgMultInf1 > 0.0 && _dmgMultInf1 != 1.0) {
				base = (float) (base * _dmgMultInf1);
			}
			// Reset invulnerability ticks so the hit always lands
			target.f_19802_ = 0;
			target.m_6469_(source, base);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 48, 3, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 0, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20, 0, false, false));
			// Unlike Ground Breaker, Star Rage does not scale this pull.
			target.m_20334_(inward.f_82479_ * (1.0D + (0.9D * chargeRatio)),
					-0.05D - Math.min(0.20D, (dist * 0.02D) + (0.06D * chargeRatio)),
					inward.f_82481_ * (1.0D + (0.9D * chargeRatio)));
			target.f_19864_ = true;
		}

		// Second wave: wider radius, knocks targets toward the slam point
		List<LivingEntity> slashZone = level.m_6443_(LivingEntity.class,
				new AABB(slamPoint, slamPoint).m_82377_(8.0D, 3.5D, 8.0D),
				candidate -> candidate != caster);
		// This box contains the first wave's box, so every first-wave target is hit again in the
		// same tick. The reset of invulnerability ticks is what lets that second hit land.
		for (LivingEntity target : slashZone) {
			Vec3 toTarget = target.m_20182_().m_82546_(slamPoint);
			// A target exactly at the slam point gives atan2(0, 0) = 0, so it is pushed toward
			// negative x.
			double angle = Math.atan2(toTarget.f_82481_, toTarget.f_82479_);
			Vec3 slashInward = new Vec3(-Math.cos(angle), 0.0D, -Math.sin(angle));
			// Flat damage of 9 + 7c times Star Rage; at charge 0.4 that is 11.8.
			float slashDmg = (float) ((9.0D + (7.0D * chargeRatio)) * _srFactorInf);
			// Server-configurable damage multiplier
			double _dmgMultInf2 = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge");
			if (_dmgMultInf2 > 0.0 && _dmgMultInf2 != 1.0) {
				slashDmg = (float) (slashDmg * _dmgMultInf2);
			}
			target.f_19802_ = 0; // reset invulnerability ticks, as in the first wave
			target.m_6469_(source, slashDmg);
			// Horizontal push toward the slam point, slightly lowered vertical speed
			double newX = slashInward.f_82479_ * (1.8D + (1.0D * chargeRatio));
			// This builds on the current vertical speed, which for first-wave targets is the
			// downward value set above. Running this wave after the first one is what stacks the
			// two.
			double newY = target.m_20184_().f_82480_ - 0.08D;
			double newZ = slashInward.f_82481_ * (1.8D + (1.0D * chargeRatio));
			target.m_20334_(newX, newY, newZ);
			target.f_19864_ = true;
		}

		if (level instanceof ServerLevel serverLevel) {
			// 8 rays of particles converging on the slam point
			for (int dir = 0; dir < 8; dir++) {
				double dAngle = (Math.PI * 2 * dir) / 8.0;
				double ddx = Math.cos(dAngle), ddz = Math.sin(dAngle);
				// Each ray: particles from radius 7 inward
				for (int s = 0; s < 7; s++) {
					// Particles step inward from radius 7 down to 1.
					double r = 7.0 - s * 1.0;
					serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123766_, slamPoint.f_82479_ + ddx * r, slamPoint.f_82480_ + 0.9, slamPoint.f_82481_ + ddz * r, 1, 0.05D, 0.05D, 0.05D, 0.0D);
					serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_, slamPoint.f_82479_ + ddx * r, slamPoint.f_82480_ + 0.9, slamPoint.f_82481_ + ddz * r, 2, 0.08D, 0.10D, 0.08D, 0.06D);
				}
				// Marker at the outer end of each ray
				serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_, slamPoint.f_82479_ + ddx * 7.5, slamPoint.f_82480_ + 0.9, slamPoint.f_82481_ + ddz * 7.5, 1, 0.03D, 0.05D, 0.03D, 0.02D);
			}
			// 16-point ring around the caster
			for (int i = 0; i < 16; i++) {
				double a = (Math.PI * 2 * i) / 16.0;
				// This ring centres on the caster's position, not on the slam point.
				serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123799_, x + Math.cos(a) * 1.8, y + 0.8, z + Math.sin(a) * 1.8, 1, 0.05D, 0.04D, 0.05D, 0.02D);
			}
			// Three shrinking rings around the slam point
			for (int ri = 0; ri < 3; ri++) {
				// The radii are 4.8, 3.5 and 2.2, each ring 0.25 higher than the last.
				double radius = 4.8 - ri * 1.3;
				for (int i = 0; i < 20; i++) {
					double a = (Math.PI * 2 * i) / 20.0;
					serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123799_, slamPoint.f_82479_ + Math.cos(a) * radius, slamPoint.f_82480_ + 0.5 + ri * 0.25, slamPoint.f_82481_ + Math.sin(a) * radius, 1, 0.05D, 0.05D, 0.05D, 0.02D);
				}
			}
			// Inward spiral of 12 particles
			for (int sp = 0; sp < 12; sp++) {
				// t runs from 0 to 1 over 12 steps. The radius shrinks from 5.5 to 1.0 and the
				// height rises from +0.5 to +1.3, turning 0.9 rad per step.
				double t = sp / 11.0;
				double a = sp * 0.9;
				double rr = 5.5 - t * 4.5;
				serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_, slamPoint.f_82479_ + Math.cos(a) * rr, slamPoint.f_82480_ + 0.5 + t * 0.8, slamPoint.f_82481_ + Math.sin(a) * rr, 1, 0.03D, 0.03D, 0.03D, 0.01D);
			}
			// Small 8-point ring at the center
			for (int ic = 0; ic < 8; ic++) {
				double a = (Math.PI * 2 * ic) / 8.0;
				serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_, slamPoint.f_82479_ + Math.cos(a) * 1.5, slamPoint.f_82480_ + 0.35, slamPoint.f_82481_ + Math.sin(a) * 1.5, 1, 0.04D, 0.10D, 0.04D, 0.03D);
			}
			// Center burst
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_, slamPoint.f_82479_, slamPoint.f_82480_ + 0.7, slamPoint.f_82481_, 1, 0.05D, 0.05D, 0.05D, 0.0D);

			// Impact burst at the slam point
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_, slamPoint.f_82479_, slamPoint.f_82480_ + 0.25, slamPoint.f_82481_, 12, 0.75D, 0.20D, 0.75D, 0.02D);
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123812_, slamPoint.f_82479_, slamPoint.f_82480_ + 0.25, slamPoint.f_82481_, 2, 0.20D, 0.10D, 0.20D, 0.0D);
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_, slamPoint.f_82479_, slamPoint.f_82480_ + 0.75, slamPoint.f_82481_, 10, 0.28D, 0.20D, 0.28D, 0.08D);
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_, slamPoint.f_82479_, slamPoint.f_82480_ + 0.3, slamPoint.f_82481_, 1, 0.1D, 0.1D, 0.1D, 0.0D);
		}
	}
}
