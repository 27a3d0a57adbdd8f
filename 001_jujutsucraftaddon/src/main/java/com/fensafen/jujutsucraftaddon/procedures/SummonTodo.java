package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public class SummonTodo {
	/**
	 * Summons Todo as an ally at the caster's position, tied to the caster by OWNER_UUID and
	 * friend_num like other summons, then puts the caster on the 120-tick technique cooldown.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null || !(world instanceof ServerLevel _level))
			return;
		Entity todo = JujutsucraftaddonModEntities.DUNGEON_TODO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
		if (todo != null) {
			todo.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
			todo.getPersistentData().m_128347_("friend_num", entity.getPersistentData().m_128459_("friend_num"));
		}
		if (entity instanceof LivingEntity _entity)
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
	}
}
