// Stand-in for the base mod: EntityBlackFlashEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityBlackFlashEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityBlackFlashEntity() {
	}

	public EntityBlackFlashEntity(net.minecraft.world.entity.EntityType<EntityBlackFlashEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	@Override
	public void m_6075_() {
		super.m_6075_();
	}
}
