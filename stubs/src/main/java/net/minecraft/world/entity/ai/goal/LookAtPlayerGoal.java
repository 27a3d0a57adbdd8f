// Stand-in for Minecraft: LookAtPlayerGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends net.minecraft.world.entity.ai.goal.Goal {
	protected final net.minecraft.world.entity.Mob f_25512_;
	protected final Class<? extends net.minecraft.world.entity.LivingEntity> f_25517_;
	protected final float f_25514_;

	public LookAtPlayerGoal(net.minecraft.world.entity.Mob mob, Class<? extends net.minecraft.world.entity.LivingEntity> lookAtType, float lookDistance) {
		this.f_25512_ = mob;
		this.f_25517_ = lookAtType;
		this.f_25514_ = lookDistance;
		m_7021_(java.util.EnumSet.of(Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		// Always false, so this stub goal never starts, unlike Minecraft's.
		return false;
	}
}
