// Stand-in for the base mod: SukunaFushiguroEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class SukunaFushiguroEntity extends net.minecraft.world.entity.monster.Monster {
	protected SukunaFushiguroEntity() {
	}

	public SukunaFushiguroEntity(net.minecraft.world.entity.EntityType<SukunaFushiguroEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_perfect_mode = net.minecraft.network.syncher.SynchedEntityData.m_135353_(SukunaFushiguroEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

	/** defineSynchedData: its own synched values, with plain defaults. */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(DATA_perfect_mode, false);
	}
}
