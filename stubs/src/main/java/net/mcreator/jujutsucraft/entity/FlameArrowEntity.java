// Stand-in for the base mod: FlameArrowEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class FlameArrowEntity extends net.minecraft.world.entity.monster.Monster {
	protected FlameArrowEntity() {
	}

	public FlameArrowEntity(net.minecraft.world.entity.EntityType<FlameArrowEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_sync2 = net.minecraft.network.syncher.SynchedEntityData.m_135353_(FlameArrowEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

	public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_sync = net.minecraft.network.syncher.SynchedEntityData.m_135353_(FlameArrowEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

	/** defineSynchedData: its own synched values, with plain defaults. */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(DATA_sync2, false);
		this.f_19804_.m_135372_(DATA_sync, false);
	}
}
