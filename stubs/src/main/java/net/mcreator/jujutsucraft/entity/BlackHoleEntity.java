// Stand-in for the base mod: BlackHoleEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class BlackHoleEntity extends net.minecraft.world.entity.monster.Monster {
	protected BlackHoleEntity() {
	}

	public BlackHoleEntity(net.minecraft.world.entity.EntityType<BlackHoleEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
