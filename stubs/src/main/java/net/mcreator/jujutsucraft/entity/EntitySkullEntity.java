// Stand-in for the base mod: EntitySkullEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntitySkullEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntitySkullEntity() {
	}

	public EntitySkullEntity(net.minecraft.world.entity.EntityType<EntitySkullEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
