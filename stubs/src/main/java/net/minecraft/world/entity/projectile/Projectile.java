// Stand-in for Minecraft: Projectile, with only what the mod calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity implements net.minecraft.world.entity.TraceableEntity {
	protected Projectile() {
	}

	protected Projectile(net.minecraft.world.entity.EntityType<? extends Projectile> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public void m_5602_(net.minecraft.world.entity.LivingEntity livingEntity) {
	}

	/**
	 * Does nothing in this stub; Minecraft sets the projectile's motion.
	 */
	public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
	}
}
