// Stand-in for the base mod: DaburaKarabaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class DaburaKarabaEntity extends net.minecraft.world.entity.monster.Monster {
	protected DaburaKarabaEntity() {
	}

	public DaburaKarabaEntity(net.minecraft.world.entity.EntityType<DaburaKarabaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_reverse_cursed_technique = net.minecraft.network.syncher.SynchedEntityData.m_135353_(DaburaKarabaEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

	/** defineSynchedData: its own synched values, with plain defaults. */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(DATA_reverse_cursed_technique, false);
	}
}
