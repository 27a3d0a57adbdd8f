package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * A barrierless domain is built open (cnt2 1, as the open Sukuna variant). With a domain type set
 * (Barrierless radius 40, 0.2s Burst radius 12) the world radius takes the player's radius for
 * this cast; the old radius is backed up under jjkuRadiusBackup, which the barrier mixin restores
 * when the barrier procedure ends.
 */
public class BarrierlessAndCompressedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (!vars.BarrierlessDomain)
			return;
		entity.getPersistentData().m_128347_("cnt2", 1);
		if (vars.DomainType != 0 && vars.RadiusDomain > 0) {
			JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(world);
			// An existing backup is kept, so the saved radius is never the one set here.
			if (!entity.getPersistentData().m_128441_("jjkuRadiusBackup"))
				entity.getPersistentData().m_128347_("jjkuRadiusBackup", map.DomainExpansionRadius);
			map.DomainExpansionRadius = vars.RadiusDomain;
		}
	}
}
