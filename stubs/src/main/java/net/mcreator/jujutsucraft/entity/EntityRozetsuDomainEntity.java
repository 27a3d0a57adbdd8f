// Stand-in for the base mod: EntityRozetsuDomainEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityRozetsuDomainEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityRozetsuDomainEntity() {
	}

	public EntityRozetsuDomainEntity(net.minecraft.world.entity.EntityType<EntityRozetsuDomainEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
