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
}
