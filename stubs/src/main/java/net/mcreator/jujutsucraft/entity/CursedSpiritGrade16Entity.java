// Stand-in for the base mod: CursedSpiritGrade16Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade16Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade16Entity() {
	}

	public CursedSpiritGrade16Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade16Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
