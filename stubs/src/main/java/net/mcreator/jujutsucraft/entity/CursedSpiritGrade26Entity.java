// Stand-in for the base mod: CursedSpiritGrade26Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade26Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade26Entity() {
	}

	public CursedSpiritGrade26Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade26Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
