// Stand-in for Minecraft: ThrowableProjectile, with only what the mod calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableProjectile extends net.minecraft.world.entity.projectile.Projectile {
	protected ThrowableProjectile() {
	}

	protected ThrowableProjectile(net.minecraft.world.entity.EntityType<? extends ThrowableProjectile> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	protected void m_8097_() {
	}

	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
		return null;
	}

	/**
	 * Always 0 in this stub; Minecraft's default gravity for thrown projectiles is 0.03.
	 */
	protected float m_7139_() {
		return 0.0F;
	}

	protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
	}

	protected void m_8060_(net.minecraft.world.phys.BlockHitResult result) {
	}

	/**
	 * Does nothing in this stub, unlike Minecraft, whose tick moves the projectile.
	 */
	public void m_8119_() {
	}

	protected void m_6532_(net.minecraft.world.phys.HitResult result) {
	}

	public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
	}

	public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
	}

	public void m_20225_(boolean silent) {
	}

	public ThrowableProjectile(net.minecraft.world.entity.EntityType entityType, net.minecraft.world.entity.LivingEntity livingEntity, net.minecraft.world.level.Level level) {
	}

	public void setOwner(net.minecraft.server.level.ServerPlayer serverPlayer) {
	}
}
