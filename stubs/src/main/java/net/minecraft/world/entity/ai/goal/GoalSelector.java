// Stand-in for Minecraft: GoalSelector, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
	private final List<WrappedGoal> availableGoals = new ArrayList<>();

	public GoalSelector() {
	}

	public GoalSelector(java.util.function.Supplier<net.minecraft.util.profiling.ProfilerFiller> profiler) {
	}

	/** addGoal */
	public void m_25352_(int priority, Goal goal) {
		availableGoals.add(new WrappedGoal(priority, goal));
	}

	/** removeAllGoals */
	public void m_262460_(Predicate<Goal> filter) {
		availableGoals.removeIf(g -> filter.test(g.m_26015_()));
	}

	public void removeAllGoals(Predicate<Goal> filter) {
		m_262460_(filter);
	}

	// Stand-in state: the running goal that holds each flag.
	private final java.util.Map<Goal.Flag, WrappedGoal> lockedFlags = new java.util.EnumMap<>(Goal.Flag.class);

	/**
	 * tick, as the game's: running goals that cannot go on stop; then each goal not running (in the order added) starts
	 * when it can be used and every flag it needs is free or held by a goal it may replace (interruptable, lower
	 * priority); the goal it replaces stops. Then the running goals tick.
	 */
	public void m_25373_() {
		for (WrappedGoal goal : new ArrayList<>(availableGoals))
			if (goal.m_7620_() && !goal.m_26015_().m_8045_())
				goal.standInStop();
		lockedFlags.values().removeIf(goal -> !goal.m_7620_());
		for (WrappedGoal goal : new ArrayList<>(availableGoals)) {
			if (goal.m_7620_() || !canReplaceForAllFlags(goal) || !goal.m_26015_().m_8036_())
				continue;
			for (Goal.Flag flag : goal.m_26015_().m_7684_()) {
				WrappedGoal holder = lockedFlags.get(flag);
				if (holder != null)
					holder.standInStop();
				lockedFlags.put(flag, goal);
			}
			goal.standInStart();
		}
		for (WrappedGoal goal : new ArrayList<>(availableGoals))
			if (goal.m_7620_())
				goal.m_26015_().m_8037_();
	}

	private boolean canReplaceForAllFlags(WrappedGoal goal) {
		for (Goal.Flag flag : goal.m_26015_().m_7684_()) {
			WrappedGoal holder = lockedFlags.get(flag);
			if (holder != null && holder.m_7620_() && !holder.m_26002_(goal))
				return false;
		}
		return true;
	}

}
