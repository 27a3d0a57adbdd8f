// Stand-in for Minecraft: RandomStrollGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends net.minecraft.world.entity.ai.goal.Goal {
	protected final net.minecraft.world.entity.PathfinderMob f_25725_;
	protected final double f_25729_;

	public RandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speedModifier) {
		this.f_25725_ = mob;
		this.f_25729_ = speedModifier;
		m_7021_(java.util.EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean m_8036_() {
		// Never starts here, unlike Minecraft's wandering goal.
		return false;
	}
}
