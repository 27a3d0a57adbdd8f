// Stand-in for the base mod: CursedSpiritGrade31Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CursedSpiritGrade31Entity extends net.minecraft.world.entity.monster.Monster {
	protected CursedSpiritGrade31Entity() {
	}

	public CursedSpiritGrade31Entity(net.minecraft.world.entity.EntityType<CursedSpiritGrade31Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	public void m_6027_(double dValue, double dValue2, double dValue3) {
	}
}
