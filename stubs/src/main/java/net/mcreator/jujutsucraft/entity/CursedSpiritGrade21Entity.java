// Stand-in for the base mod: CursedSpiritGrade21Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade21Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade21Entity() {
	}

	public CursedSpiritGrade21Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade21Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
