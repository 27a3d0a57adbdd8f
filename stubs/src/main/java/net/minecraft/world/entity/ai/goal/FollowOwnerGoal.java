// Stand-in for Minecraft: FollowOwnerGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class FollowOwnerGoal extends net.minecraft.world.entity.ai.goal.Goal {
	private final net.minecraft.world.entity.TamableAnimal tamable;

	public FollowOwnerGoal(net.minecraft.world.entity.TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance, boolean canFly) {
		this.tamable = tamable;
		m_7021_(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		return false;
	}
}
