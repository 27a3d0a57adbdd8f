// Stand-in for the base mod: RozetsuEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class RozetsuEntity extends net.minecraft.world.entity.monster.Monster {
	protected RozetsuEntity() {
	}

	public RozetsuEntity(net.minecraft.world.entity.EntityType<RozetsuEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
