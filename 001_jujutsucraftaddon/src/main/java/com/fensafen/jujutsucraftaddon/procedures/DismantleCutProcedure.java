package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;

import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Dismantle Cut from the technique wheel (ability radial_dismantle_cut): pays the CE and cooldown
 * through ExtensionBalance, then casts the JJC Dismantle from the player.
 */
public class DismantleCutProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return;
		ExtensionBalance.runAbilityWithCooldown(player, "radial_dismantle_cut", false, finish -> {
			finish.run();
			DismantleProcedure.execute(world, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		});
	}
}
