// Stand-in for Minecraft: LeapAtTargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class LeapAtTargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
	private final net.minecraft.world.entity.Mob mob;
	private final float yd;

	public LeapAtTargetGoal(net.minecraft.world.entity.Mob mob, float yd) {
		this.mob = mob;
		this.yd = yd;
		m_7021_(java.util.EnumSet.of(Flag.JUMP, Flag.MOVE));
	}

	@Override
	public boolean m_8036_() {
		return false;
	}
}
