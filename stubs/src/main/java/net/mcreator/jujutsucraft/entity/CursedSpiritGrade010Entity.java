// Stand-in for the base mod: CursedSpiritGrade010Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade010Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade010Entity() {
	}

	public CursedSpiritGrade010Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade010Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
