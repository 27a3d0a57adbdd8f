/*
 * Fires an instant laser from the shooter and damages the first living entity along it, then draws
 * the beam with particles. It runs only on a server level, for a living shooter. A block ray cast
 * first fixes how far the beam can reach. Entities near that path are then tested against the
 * segment, and the closest hit wins. A persistent-data flag on the shooter wraps the damage call,
 * and the beam is drawn only when that flag was not already set.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class CursedQueenLaserProcedure {
	private static final double RANGE = 50.0;
	private static final float DAMAGE = 200.0F;

	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity shooter) || !(world instanceof ServerLevel sl))
			return;

		Vec3 start = shooter.m_20299_(1.0F);
		Vec3 dir = shooter.m_20154_().m_82541_();
		// The end point is the start pushed RANGE (50) blocks along the normalized direction, so
		// the beam length does not depend on the direction vector's magnitude.
		Vec3 end = start.m_82549_(dir.m_82490_(RANGE));

		HitResult blockHit = sl.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
		// If a block collider is hit, the beam stops at that point; otherwise it runs the full 50
		// blocks. Fluids are ignored.
		Vec3 maxEnd = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : end;

		LivingEntity bestTarget = null;
		Vec3 bestHitPos = null;
		// Seeding the best distance with the squared length to maxEnd means a target counts only
		// if its hit point is nearer than where the beam ends.
		double bestDistSq = start.m_82557_(maxEnd);

		// The search box is the shooter's box stretched along the whole beam and grown by 1.5, so
		// that every entity the segment can reach is returned as a candidate.
		AABB searchBox = shooter.m_20191_().m_82369_(dir.m_82490_(RANGE)).m_82400_(1.5);
		for (Entity e : sl.m_6249_(shooter, searchBox, ex -> ex instanceof LivingEntity && ex.m_6084_() && ex != shooter)) {
			// Each target box is grown by 0.3 before the segment test, which makes near misses
			// still count.
			AABB bb = e.m_20191_().m_82400_(0.3);
			Optional<Vec3> clip = bb.m_82371_(start, maxEnd);
			if (clip.isPresent()) {
				Vec3 hit = clip.get();
				double d = start.m_82557_(hit);
				// Distances are compared squared, which is enough for ordering and avoids square
				// roots; a strictly smaller value replaces the current best, so on a tie the first
				// entity found is kept.
				if (d < bestDistSq) {
					bestDistSq = d;
					bestTarget = (LivingEntity) e;
					bestHitPos = hit;
				}
			}
		}

		// With no target, the impact point is the block hit or the full-range end.
		Vec3 hitPos = bestHitPos != null ? bestHitPos : maxEnd;

		// Guards against re-entering the laser while the damage is being applied
		if (!shooter.getPersistentData().m_128471_("jjkur_laser_lock")) {
			shooter.getPersistentData().m_128379_("jjkur_laser_lock", true);
			try {
				if (bestTarget != null) {
					bestTarget.m_6469_(sl.m_269111_().m_269333_(shooter), DAMAGE);
				}
			} finally {
				// The finally block clears the flag even if the damage call throws; otherwise it
				// would stay true in persistent data and every later call would skip both damage
				// and particles.
				shooter.getPersistentData().m_128379_("jjkur_laser_lock", false);
			}

			DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.6F, 0.0F, 0.9F), 2.8F);
			Vec3 beam = hitPos.m_82546_(start);
			double len = beam.m_82553_();
			// Damage has already been applied at this point, so a near-zero beam only skips the
			// drawing and avoids normalizing a zero-length vector.
			if (len < 0.01) return;
			Vec3 step = beam.m_82541_().m_82490_(0.35);
			// One point is drawn every 0.35 blocks, with at least one. A full 50-block beam gives
			// (int)(50/0.35) = 142 points.
			int points = Math.max(1, (int) (len / 0.35));
			Vec3 p = start;
			for (int i = 0; i < points; i++) {
				sl.m_8767_(dust, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
				// Every fifth point also gets a second particle type; for 142 points, that covers
				// indices 0, 5, ... 140, so 29 extras.
				if (i % 5 == 0) {
					sl.m_8767_(ParticleTypes.f_123799_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
				}
				p = p.m_82549_(step);
			}
			// The impact point gets a denser burst of 18 dust and 8 other particles, spread
			// slightly around the hit position.
			sl.m_8767_(dust, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 18, 0.18, 0.18, 0.18, 0.02);
			sl.m_8767_(ParticleTypes.f_123810_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 8, 0.12, 0.12, 0.12, 0.01);
		}
	}
}
