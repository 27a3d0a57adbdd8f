/*
 * Runs a targeted dash-strike technique on the server. It clears the caster's skill state, picks
 * the nearest living entity in a forward-facing box, and charges the technique through
 * NanamiExtensionTechniqueHelper. It then teleports the caster just short of the target and deals
 * damage whose tier depends on how closely the caster was aiming. It finishes by drawing particle
 * trails from the caster's original coordinates to the target.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.NanamiExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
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

public class NanamiLineSegmentProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Everything runs server-side only. Both the "skill" reset and the effect removal happen
		// before any target check, so a cast with no valid target still ends the caster's current
		// technique state.
		if (entity instanceof LivingEntity caster && world instanceof Level level && !level.m_5776_()) {
			entity.getPersistentData().m_128347_("skill", 0);
			caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

			Vec3 start = new Vec3(x, y + 1.0, z);
			Vec3 look = TechniqueVectorHelper.forward(caster);
			// The search box extends 9 blocks horizontally and 2.5 vertically around a point one
			// block above the feet. Only entities with a forward score above 0.25 qualify, which
			// excludes anything beside or behind the caster.
			List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, new AABB(start, start).m_82377_(9.0, 2.5, 9.0),
					candidate -> candidate != caster && TechniqueVectorHelper.forwardDot(look, start, candidate) > 0.25);
			// The nearest candidate is chosen by squared distance, so ties and ordering follow the
			// list returned by the level.
			LivingEntity target = candidates.stream().min(Comparator.comparingDouble(found -> found.m_20280_(caster))).orElse(null);
			if (target == null)
				return;

			// The technique aborts here if the helper refuses to start it. In that case no buffs,
			// sounds or movement are applied, but the skill reset above has already happened.
			if (!NanamiExtensionTechniqueHelper.beginTechnique(world, caster, 80, 18, "Line Segment"))
				return;
			// Three short self-effects lasting 14, 10 and 8 ticks are applied before the dash.
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 14, 1, false, false));
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10, 0, false, false));
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 8, 0, false, false));
			JJKURAnimHelper.playAnimation(world, caster, -5.0, 1.0);

			// These sounds play at the caster's starting coordinates, because the teleport happens
			// afterwards.
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMILINE.get(), SoundSource.PLAYERS, 1.2F, 0.95F);
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.HITBLADE2.get(), SoundSource.PLAYERS, 0.8F, 1.08F);
			level.m_6263_(null, x, y, z, SoundEvents.f_12313_, SoundSource.PLAYERS, 0.7F, 1.1F);

			// Blink to a point just short of the target
			Vec3 targetPos = target.m_20182_();
			Vec3 toTarget = TechniqueVectorHelper.normalizeOrFallback(targetPos.m_82546_(start), caster.m_20154_());
			// This is a horizontal vector perpendicular to the dash direction. For example,
			// toTarget (1,0,0) gives right (0,0,1), which later offsets the twin particle lines
			// sideways.
			Vec3 right = new Vec3(-toTarget.f_82481_, 0.0, toTarget.f_82479_);
			// The landing point is 1.15 blocks back from the target along the dash direction. For
			// example, with the start at (0,65,0) and the target at (10,65,0), the caster lands at
			// x=8.85, z=0, at the target's own height.
			Vec3 teleportPos = targetPos.m_82546_(toTarget.m_82490_(1.15));
			caster.m_6021_(teleportPos.f_82479_, target.m_20186_(), teleportPos.f_82481_);

			// Damage depends on how closely the caster was aiming at the target
			double alignment = TechniqueVectorHelper.forwardDot(look, start, target);
			float baseDamage;
			boolean perfectHit;
			if (alignment > 0.85) {
				baseDamage = 28.0F;
				perfectHit = true;
			} else if (alignment > 0.60) {
				baseDamage = 20.0F;
				perfectHit = false;
			} else {
				baseDamage = 14.0F;
				perfectHit = false;
			}

			// Players use a player-attack damage source and other casters use a mob-attack source,
			// so kill credit follows the caster.
			DamageSource source = entity instanceof Player player ? level.m_269111_().m_269075_(player) : level.m_269111_().m_269333_(caster);
			double _nmRatiMult = ServerConfigRegistry.getDouble("Damage Multipliers.nanami_ratio");
			// Clearing the invulnerability timer before each hurt call keeps the follow-up hit
			// from being absorbed by the first hit's invulnerability window.
			target.f_19802_ = 0;
			float _nmDmg1 = baseDamage;
			// A multiplier of zero, a negative value or exactly 1 leaves the damage unscaled. For
			// example, a ratio of 1.5 turns 28 into 42, and the bonus 8 into 12.
			if (_nmRatiMult > 0 && _nmRatiMult != 1)
				_nmDmg1 = (float) (_nmDmg1 * _nmRatiMult);
			target.m_6469_(source, _nmDmg1);
			// A perfect hit applies longer, stronger debuffs plus a second 8-damage strike, so its
			// unscaled total is 36.
			if (perfectHit) {
				target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 32, 1, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 28, 2, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 24, 0, false, false));
				target.f_19802_ = 0;
				float _nmDmg2 = 8;
				if (_nmRatiMult > 0 && _nmRatiMult != 1)
					_nmDmg2 = (float) (_nmDmg2 * _nmRatiMult);
				target.m_6469_(source, _nmDmg2);
			} else {
				target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 24, 0, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 16, 0, false, false));
			}
			// The knockback follows the horizontal dash direction at 0.65 with a small upward
			// lift. Setting the hurt-marked flag makes the new velocity reach the client.
			target.m_20334_(toTarget.f_82479_ * 0.65, 0.2, toTarget.f_82481_ * 0.65);
			target.f_19864_ = true;

			if (level instanceof ServerLevel serverLevel) {
				SimpleParticleType nanami1 = JujutsucraftModParticleTypes.PARTICLE_NANAMI_1.get();
				SimpleParticleType nanami2 = JujutsucraftModParticleTypes.PARTICLE_NANAMI_2.get();
				SimpleParticleType cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				// Seven samples at fractions i/6×0.70 (0, about 0.117, up to 0.70) trace the first
				// 70% of the path with twin side lines. The centre particle appears only on even
				// i, so four times.
				for (int i = 0; i < 7; i++) {
					double fraction = (i / 6.0) * 0.70;
					double lineX = x + (targetPos.f_82479_ - x) * fraction;
					double lineY = y + 1.0;
					double lineZ = z + (targetPos.f_82481_ - z) * fraction;
					serverLevel.m_8767_(ParticleTypes.f_123809_, lineX - right.f_82479_ * 0.28, lineY, lineZ - right.f_82481_ * 0.28, 1, 0.02, 0.04, 0.02, 0.015);
					serverLevel.m_8767_(ParticleTypes.f_123809_, lineX + right.f_82479_ * 0.28, lineY, lineZ + right.f_82481_ * 0.28, 1, 0.02, 0.04, 0.02, 0.015);
					if (i % 2 == 0)
						serverLevel.m_8767_(nanami1, lineX, lineY, lineZ, 1, 0.04, 0.05, 0.04, 0.02);
				}
				for (int i = 0; i < 3; i++) {
					// Three samples at fractions 0.70, 0.85 and 1.0 cover the remaining stretch up
					// to the target.
					double fraction = 0.70 + (i / 2.0) * 0.30;
					double lineX = x + (targetPos.f_82479_ - x) * fraction;
					double lineY = y + 1.0;
					double lineZ = z + (targetPos.f_82481_ - z) * fraction;
					serverLevel.m_8767_(ParticleTypes.f_123745_, lineX, lineY - 0.15, lineZ, 1, 0.03, 0.06, 0.03, 0.02);
				}
				// The marker point sits 70% of the way from the original position to the target,
				// where the first trail ends.
				double weakT = 0.70;
				double weakX = x + (targetPos.f_82479_ - x) * weakT;
				double weakZ = z + (targetPos.f_82481_ - z) * weakT;
				for (int arm = 0; arm < 4; arm++) {
					// Four arms at 90° steps, each with points 0.25, 0.5 and 0.75 blocks out, form
					// a cross around the 70% point.
					double angle = arm * Math.PI / 2.0;
					for (int step = 1; step <= 3; step++) {
						serverLevel.m_8767_(ParticleTypes.f_123808_, weakX + Math.cos(angle) * (step * 0.25), y + 1.0, weakZ + Math.sin(angle) * (step * 0.25), 1,
								0.02, 0.02, 0.02, 0.0);
					}
				}
				serverLevel.m_8767_(nanami2, weakX, y + 1.0, weakZ, 3, 0.10, 0.15, 0.10, 0.02);
				// Ten particles are spaced 36° apart on a 0.6-block ring at the caster's starting
				// spot.
				for (int i = 0; i < 10; i++) {
					double angle = 2.0 * Math.PI * i / 10.0;
					serverLevel.m_8767_(ParticleTypes.f_123760_, x + Math.cos(angle) * 0.6, y + 0.9, z + Math.sin(angle) * 0.6, 1, 0.03, 0.04, 0.03, 0.02);
				}
				for (int row = 0; row < 6; row++) {
					serverLevel.m_8767_(ParticleTypes.f_123810_, x, y + 0.2 + row * 0.35, z, 1, 0.08, 0.02, 0.08, 0.0);
				}
				// A perfect hit draws an eight-arm burst at 45° steps out to 1.5 blocks and plays
				// a break sound at the target. Otherwise a smaller four-arm cross reaching 1.4
				// blocks is drawn.
				if (perfectHit) {
					serverLevel.m_8767_(nanami2, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 5, 0.20, 0.25, 0.20, 0.04);
					serverLevel.m_8767_(cursePowerBlue, targetPos.f_82479_, targetPos.f_82480_ + 1.1, targetPos.f_82481_, 6, 0.22, 0.30, 0.22, 0.05);
					for (int arm = 0; arm < 8; arm++) {
						double angle = arm * Math.PI / 4.0;
						for (int step = 1; step <= 5; step++) {
							serverLevel.m_8767_(ParticleTypes.f_123808_, targetPos.f_82479_ + Math.cos(angle) * (step * 0.30), targetPos.f_82480_ + 1.0,
									targetPos.f_82481_ + Math.sin(angle) * (step * 0.30), 1, 0.02, 0.02, 0.02, 0.0);
						}
					}
					serverLevel.m_8767_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 0.95, targetPos.f_82481_, 2, 0.06, 0.06, 0.06, 0.0);
					level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, JujutsucraftaddonModSounds.NANAMIBREAK.get(), SoundSource.PLAYERS, 0.9F,
							1.1F);
				} else {
					for (int arm = 0; arm < 4; arm++) {
						double angle = arm * Math.PI / 2.0;
						for (int step = 1; step <= 4; step++) {
							serverLevel.m_8767_(ParticleTypes.f_123808_, targetPos.f_82479_ + Math.cos(angle) * (step * 0.35), targetPos.f_82480_ + 1.0,
									targetPos.f_82481_ + Math.sin(angle) * (step * 0.35), 1, 0.03, 0.03, 0.03, 0.0);
						}
					}
				}
				serverLevel.m_8767_(ParticleTypes.f_123766_, targetPos.f_82479_, targetPos.f_82480_ + 0.95, targetPos.f_82481_, 4, 0.22, 0.04, 0.22, 0.0);
				serverLevel.m_8767_(ParticleTypes.f_123797_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 18, 0.35, 0.45, 0.35, 0.14);
				// This final burst marks the caster's landing point at the target's height.
				serverLevel.m_8767_(ParticleTypes.f_123760_, teleportPos.f_82479_, target.m_20186_() + 1.0, teleportPos.f_82481_, 14, 0.25, 0.45, 0.25, 0.05);
			}
		}
	}
}
