// Stand-in for the base mod: FushiguroTojiEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class FushiguroTojiEntity extends net.minecraft.world.entity.monster.Monster {
	protected FushiguroTojiEntity() {
	}

	public FushiguroTojiEntity(net.minecraft.world.entity.EntityType<? extends FushiguroTojiEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	/**
	 * Empty, so Entity's base tick never runs here.
	 */
	public void m_6075_() {
	}

	/**
	 * Returns null and ignores every argument.
	 */
	public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor world, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData data, net.minecraft.nbt.CompoundTag tag) {
		return null;
	}
}
