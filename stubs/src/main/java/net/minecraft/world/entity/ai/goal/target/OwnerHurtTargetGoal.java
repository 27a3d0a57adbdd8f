// Stand-in for Minecraft: OwnerHurtTargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class OwnerHurtTargetGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
	private final net.minecraft.world.entity.TamableAnimal tamable;
	private net.minecraft.world.entity.LivingEntity other;
	private int timestamp;

	public OwnerHurtTargetGoal(net.minecraft.world.entity.TamableAnimal tamable) {
		super(tamable, false);
		this.tamable = tamable;
		m_7021_(java.util.EnumSet.of(Flag.TARGET));
	}

	/** canUse: a tamed animal (not sitting) whose owner the owner hurt a living entity since last time, which it may attack. */
	@Override
	public boolean m_8036_() {
		if (!tamable.m_21824_() || tamable.m_21827_())
			return false;
		net.minecraft.world.entity.LivingEntity owner = tamable.m_269323_();
		if (owner == null)
			return false;
		other = owner.m_21214_();
		return owner.m_21215_() != timestamp && m_26150_(other) && tamable.m_7757_(other, owner);
	}

	/** start: that entity becomes the target. */
	@Override
	public void m_8056_() {
		f_26135_.m_6710_(other);
		f_26137_ = other;
		net.minecraft.world.entity.LivingEntity owner = tamable.m_269323_();
		if (owner != null)
			timestamp = owner.m_21215_();
	}
}
