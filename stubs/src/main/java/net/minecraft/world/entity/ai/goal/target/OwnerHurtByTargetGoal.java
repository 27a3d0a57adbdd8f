// Stand-in for Minecraft: OwnerHurtByTargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class OwnerHurtByTargetGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
	public OwnerHurtByTargetGoal(net.minecraft.world.entity.TamableAnimal tamable) {
		super(tamable, false);
		m_7021_(java.util.EnumSet.of(Flag.TARGET));
	}

	@Override
	public boolean m_8036_() {
		return false;
	}
}
