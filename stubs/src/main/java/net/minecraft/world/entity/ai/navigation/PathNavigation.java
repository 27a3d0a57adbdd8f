// Stand-in for Minecraft: PathNavigation, with only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
	protected final net.minecraft.world.entity.Mob f_26494_;

	public PathNavigation(net.minecraft.world.entity.Mob mob) {
		this.f_26494_ = mob;
	}

	// Stand-in state: the entity the mob walks to (null: none) and the speed modifier.
	private net.minecraft.world.entity.Entity standInTarget;
	private double standInSpeed;

	/** stop */
	public void m_26573_() {
		standInTarget = null;
	}

	/** moveTo(Entity, speed): the mob walks straight to the entity (the stand-in finds no paths), a step each tick. */
	public boolean m_5624_(net.minecraft.world.entity.Entity entity, double speed) {
		standInTarget = entity;
		standInSpeed = speed;
		return true;
	}

	/** tick: the mob steps straight toward the entity it walks to, on the ground (x and z), by its movement speed times the speed modifier, up to the entity's place; one gone or in another level is given up. */
	public void m_7638_() {
		if (standInTarget == null)
			return;
		if (standInTarget.m_213877_() || standInTarget.m_9236_() != f_26494_.m_9236_()) {
			standInTarget = null;
			return;
		}
		double dx = standInTarget.m_20185_() - f_26494_.m_20185_();
		double dz = standInTarget.m_20189_() - f_26494_.m_20189_();
		double distance = Math.sqrt(dx * dx + dz * dz);
		if (distance < 1.0E-4D)
			return;
		double step = Math.min(distance, f_26494_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) * standInSpeed) / distance;
		f_26494_.m_6034_(f_26494_.m_20185_() + dx * step, f_26494_.m_20186_(), f_26494_.m_20189_() + dz * step);
	}

	/** createPath(Entity, accuracy) */
	public net.minecraft.world.level.pathfinder.Path m_6570_(net.minecraft.world.entity.Entity entity, int accuracy) {
		return null;
	}

	public net.minecraft.world.level.pathfinder.Path createPath(net.minecraft.world.entity.Entity entity, int accuracy) {
		return m_6570_(entity, accuracy);
	}
}
