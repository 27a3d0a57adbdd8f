// Stand-in for the base mod: DivineDogBlackEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class DivineDogBlackEntity extends net.minecraft.world.entity.monster.Monster {
	protected DivineDogBlackEntity() {
	}

	public DivineDogBlackEntity(net.minecraft.world.entity.EntityType<DivineDogBlackEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
