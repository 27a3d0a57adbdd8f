// Stand-in for Minecraft: ProjectileUtil, with only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
	protected ProjectileUtil() {
	}

	/** getEntityHitResult(level, ...): the first entity the segment meets, its box grown by the margin. */
	public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
		double best = Double.MAX_VALUE;
		Entity hit = null;
		for (Entity e : level.m_6249_(projectile, box, filter)) {
			AABB grown = e.m_20191_().m_82400_(margin);
			java.util.Optional<Vec3> at = grown.m_82371_(from, to);
			if (at.isPresent()) {
				double d = from.m_82557_(at.get());
				if (d < best) {
					best = d;
					hit = e;
				}
			}
		}
		return hit == null ? null : new EntityHitResult(hit);
	}

	/** getEntityHitResult(level, ...), with a margin of 0.3 */
	public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
		return m_150175_(level, projectile, from, to, box, filter, 0.3F);
	}

	/** getEntityHitResult(shooter, ...): the nearest entity along the segment within the squared distance. */
	public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
		double best = maxDistanceSqr;
		Entity hit = null;
		Vec3 hitAt = null;
		for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
			AABB grown = e.m_20191_().m_82400_(e.m_6143_());
			java.util.Optional<Vec3> at = grown.m_82371_(from, to);
			if (grown.m_82390_(from)) {
				if (best >= 0.0D) {
					hit = e;
					hitAt = at.orElse(from);
					best = 0.0D;
				}
			} else if (at.isPresent()) {
				double d = from.m_82557_(at.get());
				// Unlike Minecraft, this stub has no check for entities that share the shooter's
				// root vehicle; Minecraft takes those only while best is 0 and leaves best
				// unchanged.
				if (d < best || best == 0.0D) {
					hit = e;
					hitAt = at.get();
					best = d;
				}
			}
		}
		return hit == null ? null : new EntityHitResult(hit, hitAt);
	}
}
