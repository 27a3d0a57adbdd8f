package com.fensafen.jujutsucraftaddon.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/** Decides whether a caster may tag nearby mobs for domain AI: never while its domain expansion effect
 *  is active, and only while it stands within the domain radius (at least 8) of its recorded domain
 *  center. */
public final class DomainAiTagGuard {

	private DomainAiTagGuard() {
	}

	/** True when {@code caster} may safely tag nearby mobs this tick. */
	public static boolean maySafelyTag(LevelAccessor world, LivingEntity caster) {
		if (caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			return false;
		}
		// The floor keeps the zone usable when the radius is small or unset. For example, a radius
		// of 5 gives 8, which is compared as 64.
		double range = Math.max(8.0,
				JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius);
		double dx = caster.getPersistentData().m_128459_("x_pos_doma");
		double dy = caster.getPersistentData().m_128459_("y_pos_doma");
		double dz = caster.getPersistentData().m_128459_("z_pos_doma");
		// Squared distance is compared with the squared range. A missing center reads as 0,0,0, so
		// the check is then made against the world origin.
		return caster.m_20275_(dx, dy, dz) < range
				* range;
	}
}
