// Stand-in for Minecraft: Goal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
	private final java.util.EnumSet<Flag> flags = java.util.EnumSet.noneOf(Flag.class);

	protected Goal() {
	}

	public enum Flag {
		MOVE,
		LOOK,
		JUMP,
		TARGET;
	}

	/** canUse */
	public abstract boolean m_8036_();

	/** canContinueToUse */
	public boolean m_8045_() {
		return m_8036_();
	}

	/** isInterruptable */
	public boolean m_6767_() {
		return true;
	}

	/** start */
	public void m_8056_() {
	}

	/** stop */
	public void m_8041_() {
	}

	/** tick */
	public void m_8037_() {
	}

	/** setFlags */
	public void m_7021_(java.util.EnumSet<Flag> flags) {
		this.flags.clear();
		this.flags.addAll(flags);
	}

	/** getFlags */
	public java.util.EnumSet<Flag> m_7684_() {
		return flags;
	}
}
