// Stand-in for the base mod: MergedBeastAgitoEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class MergedBeastAgitoEntity extends net.minecraft.world.entity.monster.Monster {
	protected MergedBeastAgitoEntity() {
	}

	public MergedBeastAgitoEntity(net.minecraft.world.entity.EntityType<MergedBeastAgitoEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
