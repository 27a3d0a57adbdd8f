// Stand-in for the base mod: PureLoveCannonEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class PureLoveCannonEntity extends net.minecraft.world.entity.monster.Monster {
	protected PureLoveCannonEntity() {
	}

	public PureLoveCannonEntity(net.minecraft.world.entity.EntityType<PureLoveCannonEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
