// Stand-in for Forge: MobSpawnEvent, the events about a mob being spawned (FinalizeSpawn: before its finalizeSpawn runs).
package net.minecraftforge.event.entity.living;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class MobSpawnEvent extends EntityEvent {
	private final ServerLevelAccessor level;
	private final double x;
	private final double y;
	private final double z;

	protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
		super(mob);
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Mob getEntity() {
		return (Mob) super.getEntity();
	}

	public ServerLevelAccessor getLevel() {
		return level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/**
	 * Posted before a mob's finalizeSpawn runs. Canceling skips finalizeSpawn; setSpawnCancelled(true) also keeps the mob
	 * out of the level. (Forge's SpawnGroupData and BaseSpawner parameters are left out: the stand-ins lack those types.)
	 */
	@Cancelable
	public static class FinalizeSpawn extends MobSpawnEvent {
		private final MobSpawnType spawnType;
		private DifficultyInstance difficulty;
		private CompoundTag spawnTag;
		private boolean spawnCancelled = false;

		public FinalizeSpawn(Mob entity, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty, MobSpawnType spawnType, CompoundTag spawnTag) {
			super(entity, level, x, y, z);
			this.difficulty = difficulty;
			this.spawnType = spawnType;
			this.spawnTag = spawnTag;
		}

		public DifficultyInstance getDifficulty() {
			return difficulty;
		}

		public CompoundTag getSpawnTag() {
			return spawnTag;
		}

		public void setSpawnCancelled(boolean cancel) {
			this.spawnCancelled = cancel;
		}

	}
}
