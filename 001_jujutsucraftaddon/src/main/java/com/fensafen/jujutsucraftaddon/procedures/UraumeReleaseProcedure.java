/*
 * Summons one ice spear at the given point, gives it a random yaw and moves it 200 blocks up. The
 * spear takes the caster's friend_num and stores the caster's UUID as OWNER_UUID, which links it
 * to the caster's side wherever those keys are compared. It then gets two effects with duration -1
 * whose amplifiers come from JJKURSafe.getEffectAmplifier.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JJKURSafe;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public class UraumeReleaseProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double var_x = 0;
		double var_y = 0;
		double var_z = 0;
		if (world instanceof ServerLevel _level) {
			// Spawning happens only on a ServerLevel, and a null result from the spawn call skips
			// all of the setup.
			Entity entityToSpawn = JujutsucraftModEntities.ICE_SPEAR.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
			if (entityToSpawn != null) {
				// The level's random value times 360 gives the spear's starting yaw.
				entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
				entityToSpawn.m_6021_(x, (y + 200), z);
				if (entityToSpawn instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(x, (y + 200), z, entityToSpawn.m_146908_(), entityToSpawn.m_146909_());
				entityToSpawn.getPersistentData().m_128347_("friend_num", entity.getPersistentData().m_128459_("friend_num"));
				entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", (entity.m_20149_()));
				entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", (entity.m_20149_()));
				// The first effect copies the caster's amplifier for that effect; the second reads
				// the spear's own amplifier and adds 2, so it depends on what that call returns
				// for a spear that was just spawned.
				if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
							JJKURSafe.getEffectAmplifier(entity, MobEffects.f_19600_), (false), (false)));
				if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), -1,
							JJKURSafe.getEffectAmplifier(entityToSpawn, JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) + 2, (false), (false)));
			}
		}
	}
}
