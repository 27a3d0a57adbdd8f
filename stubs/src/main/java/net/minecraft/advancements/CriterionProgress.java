// Stand-in for Minecraft: CriterionProgress, with only what the mod calls.
package net.minecraft.advancements;

public class CriterionProgress {
	protected CriterionProgress() {
	}
	public boolean m_12911_() {
		return false;
	}
}
