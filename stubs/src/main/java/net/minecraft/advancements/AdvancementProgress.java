// Stand-in for Minecraft: AdvancementProgress, with only what the mod calls.
package net.minecraft.advancements;

public class AdvancementProgress {
	protected AdvancementProgress() {
	}
	public boolean m_8193_() {
		return false;
	}

	public java.util.List<String> m_8219_() {
		return null;
	}

	public net.minecraft.advancements.CriterionProgress m_8214_(String string) {
		return null;
	}

	public boolean isDone() {
		return false;
	}

	public java.util.List<String> getRemainingCriteria() {
		return null;
	}

	public boolean m_8206_() {
		return false;
	}

	public java.util.List<String> m_8220_() {
		return null;
	}
}
