/*
 * Toggles the player's domain type between compressed and barrierless on a key press, storing the
 * type and a matching domain radius in the player capability. A type of 0 or 2 becomes 1 with
 * radius 12. A type of 1 becomes 2 with radius 40, unless the JJKU_NO_OPEN_FOR_SUKUNA game rule is
 * on. Any other stored value is left unchanged.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DomainTypeOnKeyPressedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Each read falls back through orElse to a fresh PlayerVariables, so the comparison still
		// runs when the capability is absent; the later ifPresent writes then do nothing.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).DomainType != 0 && (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).DomainType != 2) {
			if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).DomainType == 1) {
				// With the rule on, a compressed player stays compressed and gets no message.
				if (!entity.level().getLevelData().getGameRules().getBoolean(JujutsucraftaddonModGameRules.JJKU_NO_OPEN_FOR_SUKUNA)) {
					{
						final double _value = 2;
						entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.DomainType = _value;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						// Each field write syncs on its own, so the radius reaches the client in a
						// second sync after the type.
						final double _value = 40;
						entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.RadiusDomain = _value;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.level().isClientSide())
						_player.displayClientMessage(Component.literal("Domain Type: Barrierless"), false);
				}
			}
		} else {
			{
				final double _value = 1;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.DomainType = _value;
					capability.syncPlayerVariables(entity);
				});
			}
			{
				final double _value = 12;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.RadiusDomain = _value;
					capability.syncPlayerVariables(entity);
				});
			}
			if (entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("Domain Type: Compressed"), false);
		}
	}
}
