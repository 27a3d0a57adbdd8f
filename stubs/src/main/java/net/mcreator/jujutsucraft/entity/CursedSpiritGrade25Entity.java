// Stand-in for the base mod: CursedSpiritGrade25Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade25Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade25Entity() {
	}

	public CursedSpiritGrade25Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade25Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
