/*
 * Acts only when the stored KenjakuName is non-empty and differs from the entity's current display
 * name, and then resets the entity to that name. On the server it runs a nick command as the
 * entity. It then sets the entity's custom name and tells a player "Removed User".
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class RemoveUserProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Both checks read the capability, with a default PlayerVariables when it is absent; the
		// inequality check skips the whole reset while the display name already equals the stored
		// one.
		if (!entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).KenjakuName.isEmpty()
				&& !entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).KenjakuName.equals(entity.m_5446_().getString())) {
			{
				Entity _ent = entity;
				MinecraftServer _server = _ent.m_20194_();
				if (!_ent.m_9236_().m_5776_() && _server != null) {
					ServerLevel _serverLevel = (ServerLevel) _ent.m_9236_();
					// The source uses the entity's position and rotation with permission level 4,
					// so the command runs at full operator level; a stored name abc yields the
					// text nick abc.
					_server.m_129892_().m_230957_(
							new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _serverLevel, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _server, _ent),
							"nick " + entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).KenjakuName);
				}
			}
			// Unlike the command, which needs a server, the custom name is set on either side.
			entity.m_6593_(Component.m_237113_((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).KenjakuName)));
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Removed User"), false);
		}
	}
}
