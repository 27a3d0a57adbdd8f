// Stand-in for the base mod: CursedSpiritGrade22Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade22Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade22Entity() {
	}

	public CursedSpiritGrade22Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade22Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
