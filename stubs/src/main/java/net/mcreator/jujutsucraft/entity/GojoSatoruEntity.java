// Stand-in for the base mod: GojoSatoruEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class GojoSatoruEntity extends net.minecraft.world.entity.monster.Monster {
	public String animationprocedure = "empty";

	protected GojoSatoruEntity() {
	}

	public GojoSatoruEntity(net.minecraft.world.entity.EntityType<? extends GojoSatoruEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	/** hurt: as LivingEntity's. */
	public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
		return super.m_6469_(source, amount);
	}

	public boolean m_6779_(net.minecraft.world.entity.LivingEntity target) {
		return false;
	}

	public void m_6075_() {
	}

	/** remove: as Entity's. */
	public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
		super.m_142687_(reason);
	}

	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_ghost = net.minecraft.network.syncher.SynchedEntityData.m_135353_(GojoSatoruEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

	/** defineSynchedData: its own synched value, with the game's default (not a ghost). */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(DATA_ghost, false);
	}

	/** The base mod's GeckoLib animation setter; the stand-in plays nothing. */
	public void setAnimation(String animation) {
	}
}
