package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Black Flash fatigue (jjkuBlackFlashNerf, on by default): after a Black Flash, Yuji (technique
 * 21) is tired with a 10 percent chance for 3 minutes, everyone else with a 20 percent chance for
 * 1 minute. While tired the next Black Flashes are blocked.
 */
public class BlackFlashNerfedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity _entity) || _entity.m_9236_().m_5776_())
			return;
		if (!world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_NERF))
			return;
		JujutsucraftModVariables.PlayerVariables jjc = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean yuji = jjc.PlayerCurseTechnique == 21 || jjc.PlayerCurseTechnique2 == 21;
		double chance = yuji ? 0.1 : 0.2;
		int duration = yuji ? 3600 : 1200;
		if (Math.random() < chance)
			_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.FATIGUE_BLACK_FLASH.get(), duration, 0, false, false));
	}
}
