// Stand-in for Minecraft: FloatGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends net.minecraft.world.entity.ai.goal.Goal {
	private final net.minecraft.world.entity.Mob mob;

	public FloatGoal(net.minecraft.world.entity.Mob mob) {
		this.mob = mob;
		m_7021_(java.util.EnumSet.of(Flag.JUMP));
	}

	@Override
	public boolean m_8036_() {
		return mob.m_20069_();
	}
}
