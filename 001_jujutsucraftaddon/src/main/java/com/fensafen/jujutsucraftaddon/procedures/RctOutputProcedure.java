package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.HealerAllyHealing;
import com.fensafen.jujutsucraftaddon.util.ProfessionSpecial;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

public class RctOutputProcedure {
	/**
	 * RCT Output: while the player's own RCT runs, one RCT pulse per second goes to every ally
	 * within 8 blocks; enemies are left out. The pulse is the shared one of HealerAllyHealing.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return;
		if (player.f_19797_ % HealerAllyHealing.RCT_PULSE_TICKS != 0)
			return;
		List<LivingEntity> around = player.m_9236_().m_45976_(LivingEntity.class, new AABB(player.m_20183_()).m_82400_(8.0));
		for (LivingEntity target : around) {
			if (target == player || !target.m_6084_() || !ProfessionSpecial.isAlly(player, target))
				continue;
			HealerAllyHealing.rctHeal(player, target, false);
		}
	}
}
