// Stand-in for the base mod: DivineDogTotalityEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class DivineDogTotalityEntity extends net.minecraft.world.entity.monster.Monster {
	protected DivineDogTotalityEntity() {
	}

	public DivineDogTotalityEntity(net.minecraft.world.entity.EntityType<DivineDogTotalityEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
