// Stand-in for the base mod: EntityHandEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityHandEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityHandEntity() {
	}

	public EntityHandEntity(net.minecraft.world.entity.EntityType<EntityHandEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
