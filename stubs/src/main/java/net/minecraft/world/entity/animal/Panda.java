// Stand-in for Minecraft: Panda, with only what the mod calls.
package net.minecraft.world.entity.animal;

public class Panda extends net.minecraft.world.entity.animal.Animal {
	protected Panda() {
	}

	public Panda(net.minecraft.world.entity.EntityType<? extends Panda> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}

	/**
	 * Only two of Minecraft's seven genes, so AGGRESSIVE's ordinal differs.
	 */
	public enum Gene {
		NORMAL,
		AGGRESSIVE,
		;
	}
	public void m_29206_(int iValue) {
	}

	public void m_29210_(int iValue) {
	}

	public void m_29220_(boolean bValue) {
	}

	/**
	 * Always null here; Minecraft's Panda gives a Gene.
	 */
	public net.minecraft.world.entity.animal.Panda.Gene m_29154_() {
		return null;
	}

	public void m_29099_(net.minecraft.world.entity.animal.Panda.Gene gene) {
	}

	public void m_29116_(net.minecraft.world.entity.animal.Panda.Gene gene) {
	}

	public void m_29216_(boolean bValue) {
	}

	public void m_29208_(boolean bValue) {
	}
}
