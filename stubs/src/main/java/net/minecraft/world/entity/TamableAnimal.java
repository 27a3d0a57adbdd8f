// Stand-in for Minecraft: TamableAnimal, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.OwnableEntity {
	protected TamableAnimal() {
	}

	protected TamableAnimal(net.minecraft.world.entity.EntityType<? extends TamableAnimal> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	// Stand-in state: tamed or not.
	private boolean standInTame;

	/** tame: tamed, and owned by the player. */
	public void m_21828_(net.minecraft.world.entity.player.Player player) {
		m_7105_(true);
		m_21816_(player.m_20148_());
	}

	/** setTame */
	public void m_7105_(boolean tame) {
		standInTame = tame;
	}

	/** isOwnedBy */
	public boolean m_21830_(net.minecraft.world.entity.LivingEntity livingEntity) {
		return livingEntity != null && livingEntity == m_269323_();
	}

	/** isTame */
	public boolean m_21824_() {
		return standInTame;
	}

	/** isOrderedToSit: the stand-in never orders a pet to sit. */
	public boolean m_21827_() {
		return false;
	}

	/** wantsToAttack */
	public boolean m_7757_(net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.LivingEntity owner) {
		return true;
	}

	/** getOwner: the owner player in the level, by the owner's UUID. */
	@Override
	public net.minecraft.world.entity.LivingEntity m_269323_() {
		java.util.UUID owner = m_21805_();
		return owner == null || level == null ? null : level.m_46003_(owner);
	}

	/** canAttack: never its owner. */
	@Override
	public boolean m_6779_(net.minecraft.world.entity.LivingEntity target) {
		return m_21830_(target) ? false : super.m_6779_(target);
	}

	/** isAlliedTo: a tamed animal is allied to its owner and to what its owner is allied to. */
	@Override
	public boolean m_7307_(net.minecraft.world.entity.Entity entity) {
		if (m_21824_()) {
			net.minecraft.world.entity.LivingEntity owner = m_269323_();
			if (entity == owner)
				return true;
			if (owner != null)
				return owner.m_7307_(entity);
		}
		return super.m_7307_(entity);
	}

	private java.util.UUID standInOwner;

	public void m_21816_(java.util.UUID owner) {
		standInOwner = owner;
	}

	@Override
	public java.util.UUID m_21805_() {
		return standInOwner;
	}
}
