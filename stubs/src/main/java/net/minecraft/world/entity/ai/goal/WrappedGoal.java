// Stand-in for Minecraft: WrappedGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
	private final int priority;
	private final Goal goal;

	public WrappedGoal(int priority, Goal goal) {
		this.priority = priority;
		this.goal = goal;
	}

	/** getGoal */
	public Goal m_26015_() {
		return goal;
	}

	/** getPriority */
	public int m_26012_() {
		return priority;
	}
}
