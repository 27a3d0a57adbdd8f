package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sukuna's future sight: true while the entity is in Sukuna form and someone within 32 blocks who
 * is using a cursed technique looks straight at it.
 */
public class FutureSightSukunaDisplayOverlayIngameProcedure {
	public static boolean execute(Entity entity) {
		if (!(entity instanceof LivingEntity _self) || !_self.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))
			return false;
		Vec3 eye = entity.m_20299_(1f);
		List<LivingEntity> casters = entity.m_9236_().m_6443_(LivingEntity.class, new AABB(eye, eye).m_82400_(32.0),
				e -> e != entity && e.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
		for (LivingEntity caster : casters) {
			Vec3 to = eye.m_82546_(caster.m_20299_(1f));
			if (to.m_82553_() < 0.0001)
				continue;
			// Within about 18 degrees of the caster's look direction.
			if (caster.m_20252_(1f).m_82541_().m_82526_(to.m_82541_()) > 0.95)
				return true;
		}
		return false;
	}
}
