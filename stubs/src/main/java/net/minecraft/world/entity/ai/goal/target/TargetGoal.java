// Stand-in for Minecraft: TargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

public abstract class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
	/** mob */
	protected final net.minecraft.world.entity.Mob f_26135_;
	protected final boolean f_26136_;

	public TargetGoal(net.minecraft.world.entity.Mob mob, boolean mustSee) {
		this.f_26135_ = mob;
		this.f_26136_ = mustSee;
	}
}
