// Stand-in for the base mod: CursedSpiritGrade28Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade28Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade28Entity() {
	}

	public CursedSpiritGrade28Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade28Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
