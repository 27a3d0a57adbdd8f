/*
 * Resolves a strike from a living caster: one living entity in front of the caster takes a heavy
 * hit, then every other living entity near where it stood takes a lighter one. Damage scales with
 * a charge ratio clamped to 0.25–1, a STAR_RAGE multiplier and a server config factor. The
 * caster's skill data is reset first, TsukumoExtensionTechniqueHelper.beginTechnique must then
 * agree, and particles follow the damage only on a ServerLevel.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

public class TsukumoGarudaStrikeProcedure {
	/**
	 * Fixed charge of 0.35, so the primary hit is 18 + 16 × 0.35 = 23.6 before multipliers.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.35D);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		// Nothing runs, not even the skill reset, unless the entity is a LivingEntity and the
		// world is a Level whose m_5776_ check is false.
		if (!(entity instanceof LivingEntity) || !(world instanceof Level level) || level.m_5776_()) return;
		LivingEntity caster = (LivingEntity) entity;
		// Clamped to 0.25–1: passing 0 still gives 22 primary damage, and passing 3 gives the full
		// 34.
		chargeRatio = Math.max(0.25D, Math.min(1.0D, chargeRatio));
		MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		// The multiplier is 1 + (m_19564_ value + 1) × 0.08, capped at 2. A value of 0 gives 1.08
		// and 2 gives 1.24, while 12 would give 2.04 and is capped; without the effect it is 1.
		double srMult = srEffect != null ? Math.min(2.0D, 1.0D + (srEffect.m_19564_() + 1) * 0.08D) : 1.0D;

		// This reset and the effect removal below apply before the target search, so they still
		// apply when no target is found or beginTechnique refuses. The caster's buffs wait for
		// beginTechnique. Effect durations are in ticks.
		entity.getPersistentData().m_128347_("skill", 0);
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		Vec3 start = new Vec3(x, y + 1.0D, z);
		Vec3 look = TechniqueVectorHelper.forward(caster);
		// Candidates come from m_6443_ over LivingEntity in the box m_82400_(10) makes around a
		// point one block above the given position. The filter drops the caster and keeps only
		// those whose TechniqueVectorHelper.forwardDot with look exceeds 0.15.
		List<LivingEntity> targets = level.m_6443_(
				LivingEntity.class,
				new AABB(start, start).m_82400_(10),
				target -> target != caster && TechniqueVectorHelper.forwardDot(look, start, target) > 0.15D
		);
		if (targets.isEmpty()) return;
		LivingEntity primary = targets.stream().min(Comparator.comparingDouble(target -> target.m_20280_(caster))).orElse(null);
		if (primary == null) return;

		// A false result ends the strike with no buffs, sound or damage. Both integer arguments
		// grow with charge: at 0.35 they are 120 + 14 = 134 and 26 + round(2.8) = 29.
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, caster, 120 + (int) Math.round(40.0D * chargeRatio), 26 + (int) Math.round(8.0D * chargeRatio), "Garuda Strike"))
			return;
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 16, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 12, 0, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 10, 0, false, false));

		JJKURAnimHelper.playAnimation(world, caster, -7.0D);

		Vec3 impact = primary.m_20182_();

		// === 音效 ===
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.GARUDASTRIKE.get(), SoundSource.PLAYERS, 1.45f, 0.8f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12317_, SoundSource.PLAYERS, 0.9f, 0.7f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11893_, SoundSource.PLAYERS, 0.55f, 1.35f);

		// Player casters use m_269075_ and others use m_269333_; this one source is reused for the
		// primary hit and for every splash hit.
		DamageSource source = entity instanceof Player player
				? level.m_269111_().m_269075_(player)
				: level.m_269111_().m_269333_(caster);
		primary.f_19802_ = 0;
		float damage = (float) ((18.0D + 16.0D * chargeRatio) * srMult);
		{
			double dMult = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_star_rage");
			// The factor applies only when it is positive and not 1, so 0 or a negative config
			// value leaves the damage unchanged.
			if (dMult > 0 && dMult != 1.0D) damage = (float) (damage * dMult);
		}
		primary.m_6469_(source, damage);
		primary.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
		primary.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 0, false, false));
		primary.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 16, 0, false, false));
		// The x and z arguments follow look scaled by 0.9 + 0.8 × charge (1.18 at 0.35). The y
		// argument runs from 0.32 at minimum charge to 0.53 at full.
		primary.m_20334_(look.f_82479_ * (0.9D + 0.8D * chargeRatio), 0.25D + 0.28D * chargeRatio, look.f_82481_ * (0.9D + 0.8D * chargeRatio));
		primary.f_19864_ = true;

		// The box comes from m_82377_(3.25, 2.2, 3.25) around impact, which was read from the
		// primary before its hit. Excluding the primary keeps it to the main hit only.
		List<LivingEntity> splash = level.m_6443_(
				LivingEntity.class,
				new AABB(impact, impact).m_82377_(3.25D, 2.2D, 3.25D),
				target -> target != caster && target != primary
		);
		for (LivingEntity secondary : splash) {
			Vec3 push = TechniqueVectorHelper.direction(impact, secondary.m_20182_(), look);
			secondary.f_19802_ = 0;
			// Splash damage is 8 + 8 × charge, e.g. 10.8 at 0.35, then the same star rage and
			// config factors as the primary hit.
			float splashDamage = (float) ((8.0D + 8.0D * chargeRatio) * srMult);
			{
				double dMult = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_star_rage");
				if (dMult > 0 && dMult != 1.0D) splashDamage = (float) (splashDamage * dMult);
			}
			secondary.m_6469_(source, splashDamage);
			secondary.m_20334_(push.f_82479_ * (0.55D + 0.45D * chargeRatio), 0.18D + 0.12D * chargeRatio, push.f_82481_ * (0.55D + 0.45D * chargeRatio));
			secondary.f_19864_ = true;
		}

		if (level instanceof ServerLevel serverLevel) {
			// Wing trails spreading to both sides of the caster
			Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
			for (int i = 0; i < 6; i++) {
				// t runs 0, 0.2 … 1, so each trail reaches 2.5 blocks out while dropping from y +
				// 1.5 to y + 0.7.
				double t = (double) i / 5.0D;
				serverLevel.m_8767_(ParticleTypes.f_123810_,
						x - right.f_82479_ * (t * 2.5D), y + 0.70D + (1.0D - t) * 0.8D, z - right.f_82481_ * (t * 2.5D),
						1, 0.03D, 0.04D, 0.03D, 0.02D);
				serverLevel.m_8767_(ParticleTypes.f_123810_,
						x + right.f_82479_ * (t * 2.5D), y + 0.70D + (1.0D - t) * 0.8D, z + right.f_82481_ * (t * 2.5D),
						1, 0.03D, 0.04D, 0.03D, 0.02D);
			}
			// Rising spiral around the caster
			for (int i = 0; i < 12; i++) {
				double angle = (Math.PI * 2.0D) * i / 12.0D;
				serverLevel.m_8767_(ParticleTypes.f_123810_,
						x + Math.cos(angle) * 0.9D, y + 0.9D + i * 0.05D, z + Math.sin(angle) * 0.9D,
						1, 0.03D, 0.03D, 0.03D, 0.02D);
			}
			// Trail from the caster to the impact point
			for (int i = 0; i < 12; i++) {
				// Dividing by 11 lets t reach 1 on the twelfth point, so the trail ends over the
				// impact point's x and z, 0.2 higher than it started.
				double t = (double) i / 11.0D;
				serverLevel.m_8767_(ParticleTypes.f_123810_,
						x + (impact.f_82479_ - x) * t, y + 1.0D + t * 0.2D, z + (impact.f_82481_ - z) * t,
						1, 0.05D, 0.06D, 0.05D, 0.03D);
			}
			// Impact burst
			serverLevel.m_8767_(ParticleTypes.f_123759_, impact.f_82479_, impact.f_82480_ + 0.8D, impact.f_82481_, 8, 0.25D, 0.25D, 0.25D, 0.03D);
			serverLevel.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_ + 0.85D, impact.f_82481_, 1, 0.05D, 0.05D, 0.05D, 0.0D);
			serverLevel.m_8767_(ParticleTypes.f_123812_, impact.f_82479_, impact.f_82480_ + 0.8D, impact.f_82481_, 1, 0.1D, 0.1D, 0.1D, 0.0D);
			serverLevel.m_8767_(ParticleTypes.f_123799_, impact.f_82479_, impact.f_82480_ + 0.9D, impact.f_82481_, 14, 0.35D, 0.4D, 0.35D, 0.05D);
			serverLevel.m_8767_(ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_ + 1.0D, impact.f_82481_, 16, 0.35D, 0.45D, 0.35D, 0.10D);
			serverLevel.m_8767_(ParticleTypes.f_123766_, impact.f_82479_, impact.f_82480_ + 0.75D, impact.f_82481_, 3, 0.2D, 0.05D, 0.2D, 0.0D);
			// Blue curse energy
			SimpleParticleType cursePowerBlue = (SimpleParticleType) JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
			serverLevel.m_8767_(cursePowerBlue, impact.f_82479_, impact.f_82480_ + 1.0D, impact.f_82481_, 6, 0.3D, 0.35D, 0.3D, 0.05D);
			serverLevel.m_8767_(cursePowerBlue, x, y + 1.0D, z, 4, 0.2D, 0.25D, 0.2D, 0.04D);
		}
	}
}
