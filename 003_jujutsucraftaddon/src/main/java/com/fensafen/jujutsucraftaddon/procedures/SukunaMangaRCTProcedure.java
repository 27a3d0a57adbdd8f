package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class SukunaMangaRCTProcedure {
	/**
	 * Reverse cursed technique of a boss: while hurt, it heals 1 health per call and spends the
	 * same amount of its rctcount budget; with the budget at 0 it no longer heals.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity living) || living.m_9236_().m_5776_())
			return;
		double budget = entity.getPersistentData().m_128459_("rctcount");
		if (budget <= 0 || living.m_21223_() >= living.m_21233_())
			return;
		living.m_5634_(1.0F);
		entity.getPersistentData().m_128347_("rctcount", budget - 1);
	}
}
