package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Itadori bloodline perk on a Black Flash: a member of the Itadori clan who is not awakened yet
 * enters Itadori Awakening for 3 minutes (the length of the buffs it grants).
 */
public class ItadoriClan2Procedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity _entity) || _entity.m_9236_().m_5776_())
			return;
		if (!(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.equals("Itadori"))
			return;
		if (_entity.m_21023_(JujutsucraftaddonModMobEffects.ITADORI_AWAKENING.get()))
			return;
		_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ITADORI_AWAKENING.get(), 3600, 0, false, false));
		if (entity instanceof Player _player)
			_player.m_5661_(Component.m_237113_("\u00a7cItadori Awakening"), true);
	}
}
