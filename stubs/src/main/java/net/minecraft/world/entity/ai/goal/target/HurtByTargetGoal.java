// Stand-in for Minecraft: HurtByTargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
	public HurtByTargetGoal(net.minecraft.world.entity.PathfinderMob mob, Class<?>... toIgnoreDamage) {
		super(mob, true);
		m_7021_(java.util.EnumSet.of(Flag.TARGET));
	}

	private int timestamp;

	/** canUse: the mob was hurt by a living entity since it last took it for target, and may attack it. */
	@Override
	public boolean m_8036_() {
		net.minecraft.world.entity.LivingEntity attacker = f_26135_.m_21188_();
		return f_26135_.m_21213_() != timestamp && m_26150_(attacker);
	}

	/** start: the attacker becomes the target. */
	@Override
	public void m_8056_() {
		f_26135_.m_6710_(f_26135_.m_21188_());
		f_26137_ = f_26135_.m_5448_();
		timestamp = f_26135_.m_21213_();
	}
}
