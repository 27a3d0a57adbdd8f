// Stand-in for the base mod: PiercingOxEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class PiercingOxEntity extends net.minecraft.world.entity.monster.Monster {
	protected PiercingOxEntity() {
	}

	public PiercingOxEntity(net.minecraft.world.entity.EntityType<PiercingOxEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
