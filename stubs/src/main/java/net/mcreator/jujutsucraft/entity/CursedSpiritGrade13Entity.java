// Stand-in for the base mod: CursedSpiritGrade13Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade13Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade13Entity() {
	}

	public CursedSpiritGrade13Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade13Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
