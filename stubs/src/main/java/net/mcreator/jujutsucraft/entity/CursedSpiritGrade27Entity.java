// Stand-in for the base mod: CursedSpiritGrade27Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade27Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade27Entity() {
	}

	public CursedSpiritGrade27Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade27Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
