// Stand-in for Forge: ProjectileImpactEvent, posted when a projectile hits something; the ImpactResult says what happens.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
	private final HitResult ray;
	private final Projectile projectile;
	private ImpactResult result = ImpactResult.DEFAULT;

	public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
		super(projectile);
		this.ray = ray;
		this.projectile = projectile;
	}

	public HitResult getRayTraceResult() {
		return ray;
	}

	public Projectile getProjectile() {
		return projectile;
	}

	public void setImpactResult(ImpactResult newResult) {
		this.result = newResult;
	}

	/** Canceling stops the projectile where it is without damage, as Forge does. */
	@Override
	public void setCanceled(boolean cancel) {
		super.setCanceled(cancel);
		if (cancel)
			result = ImpactResult.STOP_AT_CURRENT_NO_DAMAGE;
	}

	public enum ImpactResult {
		DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE
	}
}
