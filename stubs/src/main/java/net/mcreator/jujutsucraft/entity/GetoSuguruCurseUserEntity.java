// Stand-in for the base mod: GetoSuguruCurseUserEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class GetoSuguruCurseUserEntity extends net.minecraft.world.entity.monster.Monster {
	protected GetoSuguruCurseUserEntity() {
	}

	public GetoSuguruCurseUserEntity(net.minecraft.world.entity.EntityType<GetoSuguruCurseUserEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
