// Stand-in for Minecraft: CriterionProgress, with only what the mod calls.
package net.minecraft.advancements;

public class CriterionProgress {
	private java.util.Date obtained;

	public CriterionProgress() {
	}

	/** isDone */
	public boolean m_12911_() {
		return obtained != null;
	}

	/** grant */
	public void m_12912_() {
		obtained = new java.util.Date();
	}

	/** revoke */
	public void m_12913_() {
		obtained = null;
	}
}
