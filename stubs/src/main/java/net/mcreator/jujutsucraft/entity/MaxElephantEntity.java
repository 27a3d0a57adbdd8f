// Stand-in for the base mod: MaxElephantEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class MaxElephantEntity extends net.minecraft.world.entity.monster.Monster {
	protected MaxElephantEntity() {
	}

	public MaxElephantEntity(net.minecraft.world.entity.EntityType<MaxElephantEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
