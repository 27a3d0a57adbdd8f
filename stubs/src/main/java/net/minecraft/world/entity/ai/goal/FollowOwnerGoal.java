// Stand-in for Minecraft: FollowOwnerGoal, with only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class FollowOwnerGoal extends net.minecraft.world.entity.ai.goal.Goal {
	private final net.minecraft.world.entity.TamableAnimal tamable;

	public FollowOwnerGoal(net.minecraft.world.entity.TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance, boolean canFly) {
		this.tamable = tamable;
		this.startDistance = startDistance;
		m_7021_(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	private final float startDistance;
	private net.minecraft.world.entity.LivingEntity owner;

	/** canUse: the owner (not a spectator) is at least startDistance away and the animal is not sitting. */
	@Override
	public boolean m_8036_() {
		net.minecraft.world.entity.LivingEntity found = tamable.m_269323_();
		if (found == null || found.m_5833_() || tamable.m_21827_() || tamable.m_20280_(found) < (double) (startDistance * startDistance))
			return false;
		owner = found;
		return true;
	}

	/** canContinueToUse: the stand-in's navigation is always done, so the goal ends after its first tick. */
	@Override
	public boolean m_8045_() {
		return false;
	}

	@Override
	public void m_8041_() {
		owner = null;
	}

	/** tick: 12 or more blocks from its owner the animal teleports next to it (the stand-in has no paths to walk). */
	@Override
	public void m_8037_() {
		if (owner == null || tamable.m_20280_(owner) < 144.0D)
			return;
		net.minecraft.core.BlockPos pos = owner.m_20183_();
		net.minecraft.util.RandomSource random = tamable.m_217043_();
		for (int i = 0; i < 10; i++) {
			int x = pos.m_123341_() + random.m_188503_(7) - 3;
			int y = pos.m_123342_() + random.m_188503_(3) - 1;
			int z = pos.m_123343_() + random.m_188503_(7) - 3;
			if (Math.abs(x - owner.m_20185_()) < 2.0D && Math.abs(z - owner.m_20189_()) < 2.0D)
				continue;
			net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(x, y, z);
			net.minecraft.world.level.Level level = tamable.m_9236_();
			if (!level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7494_()).m_60795_() || level.m_8055_(at.m_7495_()).m_60795_())
				continue;
			tamable.m_7678_(x + 0.5D, y, z + 0.5D, tamable.m_146908_(), tamable.m_146909_());
			tamable.m_21573_().m_26573_();
			return;
		}
	}
}
