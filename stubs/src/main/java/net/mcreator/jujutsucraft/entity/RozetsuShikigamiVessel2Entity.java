// Stand-in for the base mod: RozetsuShikigamiVessel2Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class RozetsuShikigamiVessel2Entity extends net.minecraft.world.entity.monster.Monster {
	protected RozetsuShikigamiVessel2Entity() {
	}

	public RozetsuShikigamiVessel2Entity(net.minecraft.world.entity.EntityType<RozetsuShikigamiVessel2Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
