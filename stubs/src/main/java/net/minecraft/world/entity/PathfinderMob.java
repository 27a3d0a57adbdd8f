// Stand-in for Minecraft: PathfinderMob, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends net.minecraft.world.entity.Mob {
	protected PathfinderMob() {
	}

	protected PathfinderMob(net.minecraft.world.entity.EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	protected void m_8097_() {
	}

	public boolean m_6783_(double distance) {
		return false;
	}

	public net.minecraft.world.phys.AABB m_6921_() {
		return null;
	}

	public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
	}

	/** tick: as LivingEntity's. */
	public void m_8119_() {
		super.m_8119_();
	}

	/** hurt: as LivingEntity's. */
	public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
		return super.m_6469_(source, amount);
	}

	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
		return null;
	}

	public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
	}

	/**
	 * Gives null in this stub, unlike Minecraft, where an entity reports its real dimensions for
	 * the given pose.
	 */
	public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose pose) {
		return null;
	}

	public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
	}
}
