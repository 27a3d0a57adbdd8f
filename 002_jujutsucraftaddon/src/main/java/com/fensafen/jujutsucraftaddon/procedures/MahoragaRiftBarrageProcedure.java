/*
 * Performs an area attack around a point for a living user. Unless the user has one of three
 * blocking effects, it shows particles on a server level, then damages and knocks back every other
 * living entity near the point, nearest first. It ends by giving the user two 120-tick cooldowns
 * and calling RemoveCE. The cooldowns it applies are among the effects checked at the start, so a
 * repeat call inside that window returns early.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MahoragaRiftBarrageProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity user) {
			if (user.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
					|| user.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
					|| user.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()))
				return;
			double radius = 8.0d;
			float damage = 28.0f;
			if (world instanceof ServerLevel sl) {
				sl.m_8767_(ParticleTypes.f_123766_, x, y + 1.0d, z, 16, 1.6d, 0.8d, 1.6d, 0.0d);
				sl.m_8767_(ParticleTypes.f_123797_, x, y + 1.0d, z, 28, 1.9d, 1.0d, 1.9d, 0.06d);
			}
			Vec3 center = new Vec3(x, y, z);
			// The box is a cube reaching 8 blocks from the center on each axis, so its corners lie
			// beyond a radius of 8. Every entity is accepted here and filtered in the loop.
			List<Entity> targets = world.m_6443_(Entity.class, new AABB(center, center).m_82400_(radius), e -> true).stream().sorted(Comparator.comparingDouble(e -> e.m_20238_(center))).toList();
			for (Entity target : targets) {
				if (target != entity && target instanceof LivingEntity) {
					float _cfgDmg = damage;
					double _cfgMult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
					// A multiplier of zero, a negative one or exactly 1 keeps the base 28; a
					// multiplier of 1.5 gives 42.
					if (_cfgMult > 0.0d && _cfgMult != 1.0d) {
						_cfgDmg = (float) ((double) _cfgDmg * _cfgMult);
					}
					target.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse"))), entity), _cfgDmg);
					// knock the target horizontally away from the user
					Vec3 push = target.m_20182_().m_82546_(entity.m_20182_());
					// The distance counts only x and z. The 0.001 floor avoids dividing by zero
					// when the target stands straight above or below the user.
					double len = Math.max(0.001d, Math.sqrt(push.f_82479_ * push.f_82479_ + push.f_82481_ * push.f_82481_));
					// For an offset of (3, 4) in x and z, len is 5 and the velocity becomes (0.69,
					// 0.25, 0.92).
					target.m_20334_(push.f_82479_ / len * 1.15d, 0.25d, push.f_82481_ / len * 1.15d);
					target.f_19864_ = true;
				}
			}
			user.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 120, 0, false, false));
			user.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120, 0, false, false));
			RemoveCE.execute(entity, user.m_9236_());
		}
	}
}
