// Stand-in for the base mod: DivineDogWhiteEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class DivineDogWhiteEntity extends net.minecraft.world.entity.monster.Monster {
	protected DivineDogWhiteEntity() {
	}

	public DivineDogWhiteEntity(net.minecraft.world.entity.EntityType<DivineDogWhiteEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
