// Stand-in for the base mod: EntityScissorsEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityScissorsEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityScissorsEntity() {
	}

	public EntityScissorsEntity(net.minecraft.world.entity.EntityType<EntityScissorsEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
