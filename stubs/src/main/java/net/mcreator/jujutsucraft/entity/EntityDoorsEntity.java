// Stand-in for the base mod: EntityDoorsEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityDoorsEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityDoorsEntity() {
	}

	public EntityDoorsEntity(net.minecraft.world.entity.EntityType<EntityDoorsEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
