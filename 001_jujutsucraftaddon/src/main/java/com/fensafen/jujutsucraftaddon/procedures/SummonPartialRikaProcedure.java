package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public class SummonPartialRikaProcedure {
	/**
	 * One step of the Partial Rika cast: a partial Rika appears beside the player, bound to the
	 * player by OWNER_UUID and friend_num, and skill is set to 0, which ends the cast.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || !(world instanceof ServerLevel _level))
			return;
		Entity rika = JujutsucraftaddonModEntities.PARTIAL_RIKA_ENTITY.get().m_262496_(_level, entity.m_20183_(), MobSpawnType.MOB_SUMMONED);
		if (rika != null) {
			rika.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
			rika.getPersistentData().m_128347_("friend_num", entity.getPersistentData().m_128459_("friend_num"));
		}
		entity.getPersistentData().m_128347_("skill", 0);
	}
}
