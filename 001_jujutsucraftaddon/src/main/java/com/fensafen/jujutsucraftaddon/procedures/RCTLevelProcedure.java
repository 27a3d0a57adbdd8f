package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class RCTLevelProcedure {
	/**
	 * RCT mastery progression: each healing interval of an active RCT adds 1 to 2 RCT EXP
	 * (RCTCount).
	 */
	public static void execute(Entity entity) {
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		double gain = 1 + Math.round(Math.random());
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.RCTCount = capability.RCTCount + gain;
			capability.syncPlayerVariables(entity);
		});
	}
}
