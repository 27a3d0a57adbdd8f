// Stand-in for Forge: ForgeEventFactory, with only what the mod calls (posts the matching events on the Forge bus).
package net.minecraftforge.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

public class ForgeEventFactory {
	protected ForgeEventFactory() {
	}

	/** Whether the entity may grief: the handlers' ALLOW or DENY, otherwise the mobGriefing rule (on by default). */
	public static boolean getMobGriefingEvent(Level level, Entity entity) {
		if (entity == null)
			return true;
		EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
		MinecraftForge.EVENT_BUS.post(event);
		return event.getResult() != Event.Result.DENY;
	}

	/**
	 * Posts MobSpawnEvent.FinalizeSpawn, then runs the mob's finalizeSpawn unless a handler canceled it. The spawn data
	 * is passed on as it is (the stand-ins lack SpawnGroupData).
	 */
	public static void onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, Object spawnData, CompoundTag spawnTag) {
		MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), difficulty, spawnType, spawnTag);
		if (MinecraftForge.EVENT_BUS.post(event))
			return;
		if (level instanceof ServerLevel serverLevel)
			mob.m_6518_(serverLevel, event.getDifficulty(), spawnType, spawnData instanceof net.minecraft.world.entity.SpawnGroupData data ? data : null, event.getSpawnTag());
	}
}
