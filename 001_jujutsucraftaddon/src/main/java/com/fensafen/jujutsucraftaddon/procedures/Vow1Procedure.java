/*
 * Adds a capped step to VowPower and grants a Damage Boost whose strength follows the new total.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class Vow1Procedure {
	/**
	 * Vow of Power: +2 VowPower, up to 30, and a Damage Boost of 5 to 10 minutes whose level grows
	 * with the stack (one level per 2 VowPower).
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double power = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).VowPower;
		// At 30 nothing changes and no effect is given.
		if (power >= 30) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("VowPower is already at its maximum of 30."), true);
			return;
		}
		// The min keeps an odd value in range: 29 becomes 30, not 31.
		double _setval = Math.min(30, power + 2);
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.VowPower = _setval;
			capability.syncPlayerVariables(entity);
		});
		// The amplifier is half the new total minus one: 2 gives 0 (level I) and 30 gives 14
		// (level XV).
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Mth.m_216271_(RandomSource.m_216327_(), 6000, 12000), (int) (_setval / 2) - 1, false, false));
	}
}
