/*
 * Server-side area strike that picks living entities in front of the caster, then damages and
 * debuffs each one by how closely it lines up with the look direction. The caster's skill value is
 * reset, the cursed-technique effect is cleared and short buffs are given first, so these happen
 * even when no target is found. Targets come from a box around a point one block above the given
 * position and are kept only when their forwardDot score exceeds 0.32. With targets present,
 * beginTechnique must return true before any sound, particle or damage runs, and the score then
 * picks the damage, effects and particle tier for each target.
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

public class NanamiRatioBreakProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Does nothing unless the entity is living and the world is a server-side Level.
		if (entity instanceof LivingEntity caster && world instanceof Level level && !level.isClientSide()) {
			entity.getPersistentData().putDouble("skill", 0);
			caster.removeEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12, 0, false, false));
			caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 10, 0, false, false));
			caster.addEffect(new MobEffectInstance(MobEffects.GLOWING, 6, 0, false, false));

			Vec3 center = new Vec3(x, y + 1.0, z);
			Vec3 look = TechniqueVectorHelper.forward(caster);

			// The box spans 17 by 5.6 by 17 blocks around center, and the caster itself is
			// excluded.
			List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(8.5D, 2.8D, 8.5D),
					target -> target != caster && TechniqueVectorHelper.forwardDot(look, center, target) > 0.32D);
			// Returning here keeps the buffs given above, and beginTechnique is never called when
			// nothing is in range.
			if (targets.isEmpty()) return;

			int cooldownTicks = ServerConfigRegistry.getInt("Extension Techniques.nanami_ratio_cd");
			// The cooldown comes from server config; when beginTechnique returns false the method
			// stops before any sound, particle or damage.
			if (!NanamiExtensionTechniqueHelper.beginTechnique(world, caster, cooldownTicks, 20, "Ratio Break")) return;
			JJKURAnimHelper.playAnimation(world, caster, -5.0);
			level.playSound(null, x, y, z, JujutsucraftaddonModSounds.NANAMIBREAK.get(), SoundSource.PLAYERS, 1.3f, 0.92f);
			level.playSound(null, x, y, z, JujutsucraftaddonModSounds.HITBLADE2.get(), SoundSource.PLAYERS, 0.7f, 1.05f);

			// Player casters use player-attack damage and other casters use mob-attack damage, so
			// the caster is the attacker recorded on each hit.
			DamageSource source = entity instanceof Player player
					? level.damageSources().playerAttack(player)
					: level.damageSources().mobAttack(caster);

			// Horizontal vector perpendicular to the look direction
			Vec3 right = new Vec3(-look.z, 0.0, look.x);
			if (level instanceof ServerLevel serverLevel) {
				var cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				// Seven points run along the negative-right side of the look line, 1.4 blocks off,
				// at distances 2.5 to 7.9 in steps of 0.9; the darker particle is added on even
				// steps, at 2.5, 4.3, 6.1 and 7.9.
				for (int i = 0; i < 7; i++) {
					double dist = 2.5 + i * 0.9;
					serverLevel.sendParticles(ParticleTypes.ENCHANT, x + look.x * dist - right.x * 1.4, y + 1.0, z + look.z * dist - right.z * 1.4, 1, 0.02, 0.06, 0.02, 0.015);
					if (i % 2 == 0) {
						serverLevel.sendParticles(cursePowerBlue, x + look.x * dist - right.x * 1.4, y + 1.0, z + look.z * dist - right.z * 1.4, 1, 0.04, 0.06, 0.04, 0.02);
					}
				}
				// The opposite side gets only three points, at distances 2.5, 4.6 and 6.7.
				for (int i = 0; i < 3; i++) {
					double dist = 2.5 + i * 2.1;
					serverLevel.sendParticles(ParticleTypes.ENCHANT, x + look.x * dist + right.x * 1.4, y + 1.0, z + look.z * dist + right.z * 1.4, 1, 0.02, 0.06, 0.02, 0.015);
				}
			}

			for (LivingEntity target : targets) {
				double alignment = TechniqueVectorHelper.forwardDot(look, center, target);
				// Example: a score of 0.9 gives 26, 0.7 gives 18 and 0.5 gives 10; with a
				// multiplier of 1.5, 26 becomes 39.
				float baseDmg = alignment > 0.84D ? 26.0f : alignment > 0.62D ? 18.0f : 10.0f;
				double _nmRatiMult = ServerConfigRegistry.getDouble("Damage Multipliers.nanami_ratio");
				// A multiplier that is zero, negative or exactly 1.0 leaves the base damage
				// unchanged.
				if (_nmRatiMult > 0 && _nmRatiMult != 1.0) baseDmg = (float)(baseDmg * _nmRatiMult);
				// Clearing invulnerableTime lets this hit land even if the target was hurt moments
				// ago.
				target.invulnerableTime = 0;
				target.hurt(source, baseDmg);
				// This cut is 0.82, not the 0.84 damage cut, so a score of 0.83 deals 18 but still
				// gets the heavy debuffs and the push.
				if (alignment > 0.82D) {
					target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 26, 1, false, false));
					target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 24, 1, false, false));
					target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 16, 0, false, false));
					// The push replaces the current velocity with 0.28 along the horizontal look
					// direction plus 0.16 upward.
					target.setDeltaMovement(look.x * 0.28, 0.16, look.z * 0.28);
				} else {
					target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 16, 0, false, false));
				}
				// Setting hurtMarked makes the server send the target's new velocity to clients.
				target.hurtMarked = true;
				if (level instanceof ServerLevel serverLevel) {
					var nanami2Inner = JujutsucraftModParticleTypes.PARTICLE_NANAMI_2.get();
					var cursePowerBlueInner = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
					if (alignment > 0.82D) {
						for (int s = 0; s < 3; s++) {
							// Offsets of -0.18, 0 and 0.18 along the right vector place three
							// sweeps side by side across the target.
							double offset = (s - 1) * 0.18;
							serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX() + right.x * offset, target.getY() + 0.95, target.getZ() + right.z * offset, 1, 0.12, 0.04, 0.12, 0.0);
						}
						// Four arms at 90-degree steps, each with points at radius 0.3, 0.6 and
						// 0.9, form a plus sign one block above the target's feet.
						for (int arm = 0; arm < 4; arm++) {
							double a = arm * (Math.PI / 2.0);
							for (int step = 1; step <= 3; step++) {
								serverLevel.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX() + Math.cos(a) * (step * 0.3), target.getY() + 1.0, target.getZ() + Math.sin(a) * (step * 0.3), 1, 0.02, 0.02, 0.02, 0.0);
							}
						}
						serverLevel.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0, target.getZ(), 18, 0.35, 0.35, 0.35, 0.1);
						serverLevel.sendParticles(ParticleTypes.FLASH, target.getX(), target.getY() + 0.95, target.getZ(), 1, 0.04, 0.04, 0.04, 0.0);
						serverLevel.sendParticles(nanami2Inner, target.getX(), target.getY() + 1.0, target.getZ(), 3, 0.15, 0.2, 0.15, 0.03);
						serverLevel.sendParticles(cursePowerBlueInner, target.getX(), target.getY() + 1.1, target.getZ(), 4, 0.2, 0.25, 0.2, 0.04);
					} else if (alignment > 0.62D) {
						serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 0.95, target.getZ(), 2, 0.1, 0.03, 0.1, 0.0);
						serverLevel.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0, target.getZ(), 8, 0.25, 0.3, 0.25, 0.09);
						serverLevel.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + 1.0, target.getZ(), 3, 0.12, 0.18, 0.12, 0.02);
					} else {
						serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 0.95, target.getZ(), 1, 0.08, 0.02, 0.08, 0.0);
						serverLevel.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + 1.0, target.getZ(), 2, 0.1, 0.14, 0.1, 0.02);
					}
				}
			}
		}
	}
}
