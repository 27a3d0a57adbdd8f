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

	/** removeGoal */
	public void m_25363_(Goal goal) {
		availableGoals.removeIf(g -> g.m_26015_() == goal);
	}

	/** getAvailableGoals */
	public java.util.Set<WrappedGoal> m_148105_() {
		return new java.util.LinkedHashSet<>(availableGoals);
	}
}
