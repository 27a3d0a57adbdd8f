// Stand-in for the base mod: EntityHouseEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityHouseEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityHouseEntity() {
	}

	public EntityHouseEntity(net.minecraft.world.entity.EntityType<EntityHouseEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
