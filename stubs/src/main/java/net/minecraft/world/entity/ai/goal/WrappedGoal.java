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

	// Stand-in state: whether the goal runs.
	private boolean running;

	/** isRunning */
	public boolean m_7620_() {
		return running;
	}

	/** canBeReplacedBy: this goal may be interrupted and the other has a higher priority (a lower number). */
	public boolean m_26002_(WrappedGoal other) {
		return goal.m_6767_() && other.m_26012_() < priority;
	}

	/** start */
	public void standInStart() {
		if (!running) {
			running = true;
			goal.m_8056_();
		}
	}

	/** stop */
	public void standInStop() {
		if (running) {
			running = false;
			goal.m_8041_();
		}
	}
}
