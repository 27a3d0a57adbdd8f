// Stand-in for Minecraft: CombatRules, with only what the mod calls.
package net.minecraft.world.damagesource;

public class CombatRules {
	protected CombatRules() {
	}
	public static float m_19272_(float fValue, float fValue2, float fValue3) {
		return 0.0F;
	}
}
