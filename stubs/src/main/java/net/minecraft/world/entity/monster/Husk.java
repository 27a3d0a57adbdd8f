// Stand-in for Minecraft: Husk, with only what the mod calls.
package net.minecraft.world.entity.monster;

public class Husk extends net.minecraft.world.entity.monster.Zombie {
	protected Husk() {
	}

	public Husk(net.minecraft.world.entity.EntityType<? extends Husk> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public void moveTo(double dValue, double dValue2, double dValue3, int iValue, int iValue2) {
	}

	public void setNoAi(boolean bValue) {
	}

	public void addTag(String string) {
	}

	public void setHealth(float fValue) {
	}

	public boolean m_21532_() {
		return false;
	}
}
