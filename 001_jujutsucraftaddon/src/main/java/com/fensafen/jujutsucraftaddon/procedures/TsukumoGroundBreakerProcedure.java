/*
 * Launches a living caster upward with a charge-scaled jump, then three server ticks later slams
 * the area around the spot it jumped from. executeCharged clamps the charge, folds Star Rage and a
 * timed overload window into one multiplier, and lets TsukumoExtensionTechniqueHelper gate
 * cooldown and CE cost before anything happens. Sounds, the animation packet and a dust ring play
 * at once, while damage, an outward throw and slowness hit non-friendly living entities in a
 * queued task. queueFallProtection re-queues itself each tick to clear the caster's fall distance
 * until it lands.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

public class TsukumoGroundBreakerProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Default charge of 0.35 gives, for example, an extension cooldown base of 60 + (int)10.5
		// = 70.
		executeCharged(world, x, y, z, entity, 0.35);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		// Runs only server-side and only for living casters; any other case does nothing.
		if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_())
			return;

		// Clamps charge to [0.25, 1.0], so even an uncharged call keeps a quarter of the scaling.
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));
		MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		int srAmp = srEffect != null ? srEffect.m_19564_() : -1;
		// Star Rage adds 10% per level: amplifier 0 gives 1.1, amplifier 2 gives 1.3.
		double srMult = srEffect != null ? 1.0 + (srAmp + 1) * 0.1 : 1.0;

		long overloadEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long nowGT = level.m_46467_();
		// An end time more than 7200 ticks ahead of the current game time is discarded, so
		// overload counts as inactive.
		if (overloadEnd > nowGT + 7200)
			overloadEnd = 0;
		boolean overloadActive = nowGT < overloadEnd;
		if (overloadActive)
			srMult = Math.max(srMult, 3.0);

		int extensionBaseCooldown = 60 + ((int) (30.0 * chargeRatio));
		// If the helper refuses the attack, the method returns before any effect, sound or
		// movement.
		if (!TsukumoExtensionTechniqueHelper.tryPhysicalAttack(world, caster, extensionBaseCooldown,
				TsukumoExtensionTechniqueHelper.chargedCeCost(140.0, chargeRatio), "Ground Breaker"))
			return;

		entity.getPersistentData().m_128347_("skill", 0);
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		caster.f_19789_ = 0f;

		// Captured now, so the later slam centres on the launch spot rather than where the caster
		// is three ticks later.
		Vec3 groundCenter = new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_());

		// Jump power
		double jumpY = 0.4 + 0.7 * chargeRatio + (srMult - 1.0) * 0.5;
		// Overload adds more vertical
		if (overloadActive)
			jumpY += 0.7;

		// Keeps horizontal momentum and replaces only vertical speed; full charge without buffs
		// gives 0.4 + 0.7 = 1.1.
		Vec3 vel = caster.m_20184_();
		caster.m_20334_(vel.f_82479_, jumpY, vel.f_82481_);
		caster.f_19864_ = true;

		// Fall protection for up to 120 ticks
		queueFallProtection(caster, 120);

		// Send animation
		if (caster instanceof ServerPlayer sp)
			ExtensionAnimPlayPacket.sendToTrackers(sp, "tsukumo_ground_breaker");

		// Swing arm
		if (caster instanceof Player swingPlayer)
			swingPlayer.m_21011_(InteractionHand.MAIN_HAND, true);

		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOGROUND.get(),
				SoundSource.PLAYERS, 1.7f, 0.5f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11913_,
				SoundSource.PLAYERS, 1.0f + (float) (0.3 * chargeRatio), 0.65f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.INFINITEMASS.get(),
				SoundSource.PLAYERS, 1.3f, 0.5f);

		if (level instanceof ServerLevel sl) {
			// Launch dust ring
			for (int i = 0; i < 8; i++) {
				double ang = 2 * Math.PI * i / 8.0;
				sl.m_8767_(ParticleTypes.f_123796_,
						caster.m_20185_() + Math.cos(ang) * 0.6, caster.m_20186_() + 0.1,
						caster.m_20189_() + Math.sin(ang) * 0.6, 1, 0.05, 0, 0.05, 0);
			}
		}

		// Delayed slam - AoE throw + damage
		double finalKbStrength = (0.6 + 1.4 * chargeRatio) * srMult;
		// Tsukumo Charge: slam damage scales with charge, config multiplier applied when set.
		double _gbDmg = (15 + 60 * chargeRatio) * srMult;
		// A multiplier of zero, negative or exactly 1.0 leaves damage unchanged; full charge
		// without buffs deals 75 before falloff.
		double _gbCfg = GameChangeManager.getDamageMult("tsukumo_charge");
		if (_gbCfg > 0.0 && _gbCfg != 1.0)
			_gbDmg *= _gbCfg;
		float finalDmg = (float) _gbDmg;
		// Full charge gives radius 6, or 18 under overload.
		double finalRadius = (2.0 + 4.0 * chargeRatio) * srMult;
		boolean finalOverload = overloadActive;

		LivingEntity finalCaster = caster;
		if (level instanceof ServerLevel sLevel) {
			final ServerLevel _sl = sLevel;
			JujutsucraftaddonMod.queueServerWork(3, () -> {
				Vec3 center = groundCenter;
				// The box spans 1 block below to 3 above the centre; its corners reach beyond the
				// radius and are removed by the horizontal distance check below.
				AABB box = new AABB(center.f_82479_ - finalRadius, center.f_82480_ - 1, center.f_82481_ - finalRadius,
						center.f_82479_ + finalRadius, center.f_82480_ + 3, center.f_82481_ + finalRadius);
				List<LivingEntity> targets = _sl.m_6443_(LivingEntity.class, box, t1 -> {
					if (t1 == finalCaster)
						return false;
					if (finalCaster instanceof Player cp && AoeTargetFilter.isFriendly(cp, t1)) return false;
					return true;
				});

				DamageSource dmgSource = finalCaster instanceof Player player ? _sl.m_269111_().m_269075_(player)
						: _sl.m_269111_().m_269333_(finalCaster);

				for (LivingEntity t : targets) {
					double dx = t.m_20185_() - center.f_82479_, dz = t.m_20189_() - center.f_82481_;
					double dist = Math.sqrt(dx * dx + dz * dz);
					if (dist > finalRadius)
						continue;
					// A target standing on the centre would divide by zero, so it is thrown along
					// +X with distance taken as 1.
					if (dist < 0.01) {
						dx = 1;
						dz = 0;
						dist = 1;
					}
					// Linear falloff with a floor of 0.4: at radius 6 a target 3 blocks out gets
					// 0.5, and anything past 3.6 blocks gets 0.4.
					double falloff = Math.max(0.4, 1.0 - (dist / finalRadius));

					// Damage — Tsukumo's extension bypasses invuln frames
					t.f_19802_ = 0;
					TsukumoExtensionTechniqueHelper.trueDamage(t, finalCaster, finalDmg * (float) falloff);

					// Outward throw
					double pushX = (dx / dist) * finalKbStrength * falloff;
					double pushZ = (dz / dist) * finalKbStrength * falloff;
					// Vertical lift uses falloff only, not the knockback strength, plus a flat 0.4
					// under overload.
					double pushY = 0.6 * falloff + (finalOverload ? 0.4 : 0.0);
					t.m_20334_(pushX, pushY, pushZ);
					t.f_19864_ = true;
					// Zeroing fall distance means the throw alone does not carry over damage from
					// an earlier fall.
					t.f_19789_ = 0;
					t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, false, false));
				}
			});
		}
	}

	/**
	 * Each call queues one tick of work and recurses with one fewer tick, so protection ends on
	 * landing, removal or after 120 ticks.
	 */
	private static void queueFallProtection(LivingEntity caster, int ticksLeft) {
		if (ticksLeft <= 0 || caster == null || caster.m_213877_())
			return;
		JujutsucraftaddonMod.queueServerWork(1, () -> {
			if (caster.m_213877_())
				return;
			caster.f_19789_ = 0f;
			if (caster.m_20096_()) {
				caster.f_19789_ = 0f;
				return;
			}
			queueFallProtection(caster, ticksLeft - 1);
		});
	}
}
