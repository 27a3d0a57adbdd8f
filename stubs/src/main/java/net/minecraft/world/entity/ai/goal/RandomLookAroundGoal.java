// Stand-in for Minecraft: RandomLookAroundGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends net.minecraft.world.entity.ai.goal.Goal {
	private final net.minecraft.world.entity.Mob mob;

	public RandomLookAroundGoal(net.minecraft.world.entity.Mob mob) {
		this.mob = mob;
		m_7021_(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		return false;
	}
}
