// Stand-in for the base mod: EntityJacobsLadderCircleEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityJacobsLadderCircleEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityJacobsLadderCircleEntity() {
	}

	public EntityJacobsLadderCircleEntity(net.minecraft.world.entity.EntityType<EntityJacobsLadderCircleEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
