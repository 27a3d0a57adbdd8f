// Stand-in for the base mod: BulletSkullEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class BulletSkullEntity extends net.minecraft.world.entity.monster.Monster {
	protected BulletSkullEntity() {
	}

	public BulletSkullEntity(net.minecraft.world.entity.EntityType<BulletSkullEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
