// Stand-in for Minecraft: TargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

public abstract class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
	/** mob */
	protected final net.minecraft.world.entity.Mob f_26135_;
	protected final boolean f_26136_;

	/** targetMob */
	protected net.minecraft.world.entity.LivingEntity f_26137_;

	public TargetGoal(net.minecraft.world.entity.Mob mob, boolean mustSee) {
		this.f_26135_ = mob;
		this.f_26136_ = mustSee;
	}

	/** canContinueToUse: the mob may still attack its target and it is within the follow range (the stand-in sees everything). */
	@Override
	public boolean m_8045_() {
		net.minecraft.world.entity.LivingEntity target = f_26135_.m_5448_();
		if (target == null)
			target = f_26137_;
		if (target == null || !f_26135_.m_6779_(target))
			return false;
		double range = f_26135_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
		if (f_26135_.m_20280_(target) > range * range)
			return false;
		f_26135_.m_6710_(target);
		return true;
	}

	/** stop: the mob drops its target. */
	@Override
	public void m_8041_() {
		f_26135_.m_6710_(null);
		f_26137_ = null;
	}

	/**
	 * canAttack, for a combat targeting: a living target other than the mob, that the mob can attack and is not allied
	 * to (the stand-in has no teams, restrictions or line of sight).
	 */
	protected boolean m_26150_(net.minecraft.world.entity.LivingEntity target) {
		return target != null && target != f_26135_ && f_26135_.m_6779_(target) && !f_26135_.m_7307_(target);
	}
}
