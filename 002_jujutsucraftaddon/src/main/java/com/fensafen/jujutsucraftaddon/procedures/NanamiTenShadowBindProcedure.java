/*
 * Server-side binding strike that hits living entities in a wide area ahead of the caster, then
 * damages, slows, weakens and freezes each one by how well it lines up with the look direction.
 * After the skill value is reset and the cursed-technique effect removed, targets are gathered
 * around a point one block above the given position and kept when their forwardDot score exceeds
 * 0.1. Nothing more happens without targets or when beginTechnique returns false. Otherwise the
 * caster gets short buffs, sounds and a ground pattern play at the caster, and each target gets
 * damage, effects and a particle cage of its own.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.NanamiExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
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

public class NanamiTenShadowBindProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity instanceof LivingEntity caster && world instanceof Level level && !level.isClientSide()) {
			entity.getPersistentData().putDouble("skill", 0);
			caster.removeEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			Vec3 center = new Vec3(x, y + 1.0, z);
			Vec3 look = TechniqueVectorHelper.forward(caster);

			// The box spans 20 by 6 by 20 blocks around center, and the caster itself is excluded.
			List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
					new AABB(center, center).inflate(10D, 3D, 10D),
					target -> target != caster && TechniqueVectorHelper.forwardDot(look, center, target) > 0.1D);
			if (targets.isEmpty())
				return;

			// The caster buffs come after this check, so they are given only once beginTechnique
			// has returned true; the cooldown passed here is the fixed value 110.
			if (!NanamiExtensionTechniqueHelper.beginTechnique(world, caster, 110, 24, "Ratio Bind"))
				return;
			caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 12, 0, false, false));
			caster.addEffect(new MobEffectInstance(MobEffects.GLOWING, 8, 0, false, false));
			JJKURAnimHelper.playAnimation(world, caster, -3.0);

			level.playSound(null, x, y, z, JujutsucraftaddonModSounds.NANAMIFREEZE.get(), SoundSource.PLAYERS, 1.25f, 0.85f);
			level.playSound(null, x, y, z, JujutsucraftaddonModSounds.NANAMIBREAK.get(), SoundSource.PLAYERS, 0.95f, 0.75f);
			level.playSound(null, x, y, z, SoundEvents.f_12313_, SoundSource.PLAYERS, 1.2f, 0.75f);
			level.playSound(null, x, y, z, JujutsucraftaddonModSounds.NANAMILINE.get(), SoundSource.PLAYERS, 0.7f, 0.65f);

			DamageSource source = entity instanceof Player player
					? level.damageSources().playerAttack(player)
					: level.damageSources().mobAttack(caster);

			if (level instanceof ServerLevel serverLevel) {
				var cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				var nanami1 = JujutsucraftModParticleTypes.PARTICLE_NANAMI_1.get();
				// Seven spokes at equal angles, each with points at radius 2, 4, 6, 8 and 10,
				// drawn one block above the given y.
				for (int spoke = 0; spoke < 7; spoke++) {
					double angle = (Math.PI * 2.0 * spoke) / 7.0;
					for (int step = 1; step <= 5; step++) {
						double r = step * 2.0;
						serverLevel.sendParticles(ParticleTypes.ENCHANT, x + Math.cos(angle) * r, y + 1.0, z + Math.sin(angle) * r, 1, 0.03, 0.05, 0.03, 0.02);
					}
				}
				double offset3 = 1.4959965017094252;
				// Three flame spokes 120 degrees apart, turned by offset3, reach radius 2, 4 and
				// 6, slightly lower than the enchant spokes.
				for (int spoke = 0; spoke < 3; spoke++) {
					double angle = offset3 + (Math.PI * 2.0 * spoke) / 3.0;
					for (int step = 1; step <= 3; step++) {
						double r = step * 2.0;
						serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x + Math.cos(angle) * r, y + 0.85, z + Math.sin(angle) * r, 1, 0.03, 0.08, 0.03, 0.02);
					}
				}
				serverLevel.sendParticles(nanami1, x, y + 1.0, z, 5, 0.3, 0.35, 0.3, 0.03);
				serverLevel.sendParticles(cursePowerBlue, x, y + 1.1, z, 6, 0.35, 0.4, 0.35, 0.04);
				serverLevel.sendParticles(ParticleTypes.ENCHANT, x, y + 1.0, z, 14, 0.6, 0.35, 0.6, 0.05);
				// Two rings finish the pattern: 14 points at radius 4 and 24 points at radius 8.
				for (int i = 0; i < 14; i++) {
					double a = (Math.PI * 2.0 * i) / 14.0;
					serverLevel.sendParticles(ParticleTypes.ENCHANT, x + Math.cos(a) * 4.0, y + 1.0, z + Math.sin(a) * 4.0, 1, 0.02, 0.04, 0.02, 0.015);
				}
				for (int i = 0; i < 24; i++) {
					double a = (Math.PI * 2.0 * i) / 24.0;
					serverLevel.sendParticles(ParticleTypes.ENCHANT, x + Math.cos(a) * 8.0, y + 1.0, z + Math.sin(a) * 8.0, 1, 0.03, 0.05, 0.03, 0.02);
				}
			}

			for (LivingEntity target : targets) {
				double alignment = TechniqueVectorHelper.forwardDot(look, center, target);
				// All three values share the same cuts: a score of 0.8 gives slowness amplifier 5
				// for 60 ticks and 24 damage, 0.5 gives 4, 48 ticks and 20, and 0.2 gives 3, 36
				// ticks and 14.
				int slowAmp = alignment > 0.7D ? 5 : alignment > 0.4D ? 4 : 3;
				int slowDur = alignment > 0.7D ? 60 : alignment > 0.4D ? 48 : 36;
				float damage = alignment > 0.7D ? 24.0f : alignment > 0.4D ? 20.0f : 14.0f;

				// Clearing invulnerableTime lets this hit land even if the target was hurt moments
				// ago.
				target.invulnerableTime = 0;
				float _cfgDmg = damage;
				double _cfgMult = ServerConfigRegistry.getDouble("Damage Multipliers.nanami_ratio");
				// The same nanami_ratio multiplier as Ratio Break applies, and it is skipped when
				// zero, negative or exactly 1.0; for example 20 damage with 0.5 becomes 10.
				if (_cfgMult > 0 && _cfgMult != 1.0) _cfgDmg = (float)(_cfgDmg * _cfgMult);
				target.hurt(source, _cfgDmg);
				target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slowDur, slowAmp, false, false));
				target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1, false, false));
				target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30, 1, false, false));
				target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 48, 0, false, false));
				// Math.max keeps a longer freeze already on the target; otherwise it is set to 120
				// ticks above a 0.7 score and 80 below.
				target.setTicksFrozen(Math.max(target.getTicksFrozen(), alignment > 0.7D ? 120 : 80));
				// No velocity is set here, but hurtMarked still flags the target so its motion is
				// sent to clients.
				target.hurtMarked = true;

				if (level instanceof ServerLevel serverLevel) {
					var cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
					var nanami1 = JujutsucraftModParticleTypes.PARTICLE_NANAMI_1.get();
					var nanami2 = JujutsucraftModParticleTypes.PARTICLE_NANAMI_2.get();
					Vec3 targetPos = target.position();

					// Slightly arched line from the caster to the target
					int linePoints = 16;
					for (int i = 0; i < linePoints; i++) {
						// Dividing by linePoints - 1 makes t run from 0 to 1 inclusive over the 16
						// points, so the line ends exactly at the target's x and z.
						double t = (double) i / (linePoints - 1);
						double lx = x + (targetPos.x - x) * t;
						// Height follows the caster's y, not the target's, and rises 0.35 above y
						// + 1.0 at the midpoint, where sin(t·π) peaks.
						double ly = y + 1.0 + Math.sin(t * Math.PI) * 0.35;
						double lz = z + (targetPos.z - z) * t;
						serverLevel.sendParticles(ParticleTypes.ENCHANT, lx, ly, lz, 1, 0.02, 0.03, 0.02, 0.0);
						// The accent particle appears at i = 0, 4, 8 and 12.
						if (i % 4 == 0) {
							serverLevel.sendParticles(nanami1, lx, ly, lz, 1, 0.04, 0.05, 0.04, 0.02);
						}
					}

					// The two marks sit at 70% and 30% of the target's height; for a 2-block-tall
					// entity that is 1.4 and 0.6 above its feet.
					double ratioPointY = targetPos.y + target.getBbHeight() * 0.70;
					double ratioPoint3Y = targetPos.y + target.getBbHeight() * 0.30;

					// A plus of four arms with radii 0.22 to 0.88 is drawn at the upper mark.
					for (int arm = 0; arm < 4; arm++) {
						double a = arm * (Math.PI / 2.0);
						for (int step = 1; step <= 4; step++) {
							serverLevel.sendParticles(ParticleTypes.ENCHANTED_HIT, targetPos.x + Math.cos(a) * (step * 0.22), ratioPointY, targetPos.z + Math.sin(a) * (step * 0.22), 1, 0.02, 0.02, 0.02, 0.0);
						}
					}
					serverLevel.sendParticles(nanami2, targetPos.x, ratioPointY, targetPos.z, 4, 0.12, 0.08, 0.12, 0.02);
					serverLevel.sendParticles(cursePowerBlue, targetPos.x, ratioPointY, targetPos.z, 5, 0.15, 0.10, 0.15, 0.03);

					// The lower mark gets a smaller cross turned 45 degrees, with radii 0.18 and
					// 0.36.
					for (int arm = 0; arm < 4; arm++) {
						double a = arm * (Math.PI / 2.0) + Math.PI / 4.0;
						for (int step = 1; step <= 2; step++) {
							serverLevel.sendParticles(ParticleTypes.ENCHANTED_HIT, targetPos.x + Math.cos(a) * (step * 0.18), ratioPoint3Y, targetPos.z + Math.sin(a) * (step * 0.18), 1, 0.02, 0.02, 0.02, 0.0);
						}
					}
					serverLevel.sendParticles(nanami1, targetPos.x, ratioPoint3Y, targetPos.z, 2, 0.08, 0.06, 0.08, 0.02);

					// Eight vertical bars at radius 0.7; the six points of each bar step up by a
					// fifth of the height from 0.1 above the feet, so the top point sits 0.1 above
					// the head.
					for (int i = 0; i < 8; i++) {
						double a = (Math.PI * 2.0 * i) / 8.0;
						double barR = 0.70;
						for (int h = 0; h < 6; h++) {
							double barY = targetPos.y + 0.1 + h * ((target.getBbHeight()) / 5.0);
							serverLevel.sendParticles(ParticleTypes.ENCHANT, targetPos.x + Math.cos(a) * barR, barY, targetPos.z + Math.sin(a) * barR, 1, 0.01, 0.02, 0.01, 0.0);
						}
					}

					// Flame rings circle both marks: ten points at radius 0.6 above and six at
					// radius 0.45 below.
					for (int i = 0; i < 10; i++) {
						double a = (Math.PI * 2.0 * i) / 10.0;
						serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, targetPos.x + Math.cos(a) * 0.60, ratioPointY, targetPos.z + Math.sin(a) * 0.60, 1, 0.02, 0.04, 0.02, 0.01);
					}
					for (int i = 0; i < 6; i++) {
						double a = (Math.PI * 2.0 * i) / 6.0;
						serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, targetPos.x + Math.cos(a) * 0.45, ratioPoint3Y, targetPos.z + Math.sin(a) * 0.45, 1, 0.02, 0.04, 0.02, 0.01);
					}

					serverLevel.sendParticles(ParticleTypes.f_175821_, targetPos.x, targetPos.y + 1.2, targetPos.z, 16, 0.35, 0.45, 0.35, 0.03);
					serverLevel.sendParticles(ParticleTypes.PORTAL, targetPos.x, targetPos.y + 0.70, targetPos.z, 12, 0.22, 0.40, 0.22, 0.04);
					serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, targetPos.x, targetPos.y + 0.95, targetPos.z, 2, 0.12, 0.04, 0.12, 0.0);
					serverLevel.sendParticles(ParticleTypes.CRIT, targetPos.x, targetPos.y + 1.0, targetPos.z, 8, 0.25, 0.3, 0.25, 0.1);
					// This sound plays at each target's position, so every hit target gets its own
					// cue.
					level.playSound(null, targetPos.x, targetPos.y, targetPos.z, SoundEvents.f_12313_, SoundSource.PLAYERS, 0.45f, 0.80f);
				}
			}
		}
	}
}
