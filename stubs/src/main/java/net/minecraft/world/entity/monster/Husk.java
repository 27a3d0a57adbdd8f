// Stand-in for Minecraft: Husk, with only what the mod calls.
package net.minecraft.world.entity.monster;

public class Husk extends net.minecraft.world.entity.monster.Zombie {
	protected Husk() {
	}

	public Husk(net.minecraft.world.entity.EntityType<? extends Husk> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}

	public void moveTo(double x, double y, double z, float yRot, float xRot) {
		m_7678_(x, y, z, yRot, xRot);
	}

	public void setNoAi(boolean noAi) {
		m_21557_(noAi);
	}

	@Override
	public boolean addTag(String string) {
		return m_20049_(string);
	}

	@Override
	public void setHealth(float health) {
		m_21153_(health);
	}

	/** isNoAi */
	public boolean m_21532_() {
		// Always false, even after setNoAi(true); Minecraft returns the no-AI flag.
		return false;
	}
}
