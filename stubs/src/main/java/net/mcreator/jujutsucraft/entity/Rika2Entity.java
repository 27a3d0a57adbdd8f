// Stand-in for the base mod: Rika2Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class Rika2Entity extends net.minecraft.world.entity.monster.Monster {
	protected Rika2Entity() {
	}

	public Rika2Entity(net.minecraft.world.entity.EntityType<Rika2Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
