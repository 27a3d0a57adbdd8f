// Stand-in for Minecraft: OwnerHurtTargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class OwnerHurtTargetGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
	public OwnerHurtTargetGoal(net.minecraft.world.entity.TamableAnimal tamable) {
		super(tamable, false);
		m_7021_(java.util.EnumSet.of(Flag.TARGET));
	}

	@Override
	public boolean m_8036_() {
		return false;
	}
}
