// Stand-in for the base mod: GreatSerpentEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class GreatSerpentEntity extends net.minecraft.world.entity.monster.Monster {
	protected GreatSerpentEntity() {
	}

	public GreatSerpentEntity(net.minecraft.world.entity.EntityType<GreatSerpentEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
