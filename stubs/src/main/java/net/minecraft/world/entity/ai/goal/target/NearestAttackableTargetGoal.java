// Stand-in for Minecraft: NearestAttackableTargetGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class NearestAttackableTargetGoal<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
	protected final Class<T> f_26048_;
	protected final int f_26049_;
	private final java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> selector;

	public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, boolean mustSee) {
		this(mob, targetType, 10, mustSee, false, null);
	}

	public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, boolean mustSee, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> selector) {
		this(mob, targetType, 10, mustSee, false, selector);
	}

	public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> selector) {
		super(mob, mustSee);
		this.f_26048_ = targetType;
		this.f_26049_ = randomInterval;
		this.selector = selector;
		m_7021_(java.util.EnumSet.of(Flag.TARGET));
	}

	/** canUse: the nearest entity of the goal's class within the mob's follow range that the mob may attack and that passes the selector (the stand-in sees everything). */
	@Override
	public boolean m_8036_() {
		double range = f_26135_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
		f_26137_ = f_26135_.m_9236_().m_6443_(f_26048_, f_26135_.m_20191_().m_82400_(range), target -> f_26135_.m_20280_(target) <= range * range && m_26150_(target) && (selector == null || selector.test(target))).stream().min(java.util.Comparator.comparingDouble(f_26135_::m_20280_)).orElse(null);
		return f_26137_ != null;
	}

	/** start: the entity found becomes the mob's target. */
	@Override
	public void m_8056_() {
		f_26135_.m_6710_(f_26137_);
	}
}
