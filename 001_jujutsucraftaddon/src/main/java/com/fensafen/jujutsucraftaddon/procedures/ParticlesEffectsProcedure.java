/*
 * Removes the shrine effect from a living entity once its persistent skill_domain value reads 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ParticlesEffectsProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if ((entity.getPersistentData().m_128459_("skill_domain")) == 0) {
			// A non-living entity with skill_domain at 0 is left untouched.
			if (entity instanceof LivingEntity _livEnt)
				(_livEnt).m_21195_(JujutsucraftaddonModMobEffects.SHRINE_EFFECT.get());
		}
	}
}
