/*
 * Spawns a base-mod Jogo as a summoned mob near the given point and tells a player caller once it
 * appears.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SpawnJogoatProcedure {
	/**
	 * The Sukuna awakening fight: Jogo is summoned 4 blocks from the player, the way
	 * AwakeningQuestSpawnProcedure summons the Gojo awakening enemies.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Spawning needs a ServerLevel, so a client-side world ends here.
		if (entity == null || !(world instanceof ServerLevel _level))
			return;
		// The spot is x, y, z shifted 4 along z, not the entity's own position: x 10, y 64, z -3
		// gives block 10, 64, 1.
		Entity jogo = JujutsucraftModEntities.JOGO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z + 4), MobSpawnType.MOB_SUMMONED);
		if (jogo != null && entity instanceof Player _player)
			_player.m_5661_(Component.m_237113_("Jogo has appeared."), false);
	}
}
