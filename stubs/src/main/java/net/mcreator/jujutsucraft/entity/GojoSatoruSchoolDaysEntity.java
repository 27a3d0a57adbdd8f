// Stand-in for the base mod: GojoSatoruSchoolDaysEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class GojoSatoruSchoolDaysEntity extends net.minecraft.world.entity.monster.Monster {
	public String animationprocedure = "empty";

	protected GojoSatoruSchoolDaysEntity() {
	}

	public GojoSatoruSchoolDaysEntity(net.minecraft.world.entity.EntityType<? extends GojoSatoruSchoolDaysEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	/**
	 * Empty, so Entity's base tick is skipped.
	 */
	public void m_6075_() {
	}

	/**
	 * Returns null and ignores all arguments, where Mob's finalizeSpawn returns the group data
	 * passed in.
	 */
	public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor world, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData data, net.minecraft.nbt.CompoundTag tag) {
		return null;
	}

	public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_dying = net.minecraft.network.syncher.SynchedEntityData.m_135353_(GojoSatoruSchoolDaysEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

	public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_awaking = net.minecraft.network.syncher.SynchedEntityData.m_135353_(GojoSatoruSchoolDaysEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

	/** The base mod's GeckoLib animation setter; the stand-in plays nothing. */
	public void setAnimation(String animation) {
	}

	/** defineSynchedData: its own synched values, with plain defaults. */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(DATA_dying, false);
		this.f_19804_.m_135372_(DATA_awaking, false);
	}
}
