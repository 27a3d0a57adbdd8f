/*
 * Records the caller's exact position as the Team2 base in the world's map variables, syncs them,
 * and reports the base to a player caller.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SetPVPBase2Procedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The base of Team2 is the caller's position, kept in the global map variables.
		JujutsucraftaddonModVariables.MapVariables.get(world).PVPBase2X = entity.m_20185_();
		JujutsucraftaddonModVariables.MapVariables.get(world).PVPBase2Y = entity.m_20186_();
		JujutsucraftaddonModVariables.MapVariables.get(world).PVPBase2Z = entity.m_20189_();
		// A single sync after all three writes sends the whole position at once.
		JujutsucraftaddonModVariables.MapVariables.get(world).syncData(world);
		// The message shows the block position, which floors each coordinate: x = -0.3 is stored
		// as -0.3 but shown as -1.
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Team2 base set to " + entity.m_20183_().m_123341_() + ", " + entity.m_20183_().m_123342_() + ", " + entity.m_20183_().m_123343_()), false);
	}
}
