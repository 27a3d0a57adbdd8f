/*
 * Sets Output, counts one use of this vow up to a cap of 10, and applies the Binding Vow effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class Vow2Procedure {
	/**
	 * Vow of Output: Output is set to 30, the Binding Vow effect runs for 150 seconds and the Vow2
	 * counter rises by 1, up to 10.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double count = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Vow2;
		// At 10 nothing changes: Output keeps its value and no effect is given.
		if (count >= 10) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("This vow is already at its maximum of 10."), true);
			return;
		}
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			// Output is assigned 30, not increased, so repeated uses leave it at 30.
			capability.Output = 30;
			capability.Vow2 = count + 1;
			capability.syncPlayerVariables(entity);
		});
		// Amplifier 0 gives the effect at level I, and 3000 ticks is 150 seconds at 20 ticks per
		// second.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BINDING_VOW.get(), 3000, 0, false, false));
	}
}
