// Stand-in for the base mod: GetoSuguruEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class GetoSuguruEntity extends net.minecraft.world.entity.monster.Monster {
	protected GetoSuguruEntity() {
	}

	public GetoSuguruEntity(net.minecraft.world.entity.EntityType<GetoSuguruEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
