package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JjcCompat;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;

import java.util.HashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Tries to activate Yuji's module technique for a server player and, if that succeeds, invokes the selected technique.
 */
public class SelectModuleYujiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof ServerPlayer player) {
			// A refused activation skips the selected technique. Entities that are not server
			// players do nothing at all.
			if (!ModuleYujiAbilitySystem.tryActivateTechnique(player))
				return;
			JjcCompat.invokeSelected(world, x, y, z, player, null);
		}
	}

	/**
	 * The GUI state is ignored. This overload only forwards to the one above.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, HashMap<?, ?> guistate) {
		execute(world, x, y, z, entity);
	}
}
