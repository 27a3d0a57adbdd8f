// Stand-in for the base mod: EntityProjectionSorceryEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityProjectionSorceryEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityProjectionSorceryEntity() {
	}

	public EntityProjectionSorceryEntity(net.minecraft.world.entity.EntityType<EntityProjectionSorceryEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}

	private String standInTexture = "";

	public void setTexture(String texture) {
		this.standInTexture = texture;
	}

	public String getTexture() {
		return standInTexture;
	}
	public static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_cnt_skin = net.minecraft.network.syncher.SynchedEntityData.m_135353_(EntityProjectionSorceryEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135028_);

	/** The base mod's GeckoLib animation setter; the stand-in plays nothing. */
	public void setAnimation(String animation) {
	}

	/** defineSynchedData: its own synched values, with plain defaults. */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(DATA_cnt_skin, 0);
	}
}
