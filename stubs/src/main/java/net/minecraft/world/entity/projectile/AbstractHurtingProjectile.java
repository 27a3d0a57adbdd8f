// Stand-in for Minecraft: AbstractHurtingProjectile, with only what the mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractHurtingProjectile extends net.minecraft.world.entity.projectile.Projectile {
	protected AbstractHurtingProjectile() {
	}

	protected AbstractHurtingProjectile(net.minecraft.world.entity.EntityType<? extends AbstractHurtingProjectile> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public double f_36813_;

	public double f_36814_;

	public double f_36815_;
}
