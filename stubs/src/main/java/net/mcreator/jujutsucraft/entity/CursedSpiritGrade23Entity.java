// Stand-in for the base mod: CursedSpiritGrade23Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade23Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade23Entity() {
	}

	public CursedSpiritGrade23Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade23Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
