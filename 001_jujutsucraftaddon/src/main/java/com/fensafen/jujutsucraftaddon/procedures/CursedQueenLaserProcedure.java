package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;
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

/**
 * Fires a hitscan purple laser, drawn as particles up to the impact point.
 * Uses server-side entity scanning (ClipContext only hits blocks, not entities).
 * Damage is dealt with a damage source attributed to the shooter.
 */
public class CursedQueenLaserProcedure {

	private static final double RANGE = 50.0;
	private static final float  DAMAGE = 200f;

	/**
	 * Does nothing unless the entity is living and the world is a ServerLevel.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity shooter)) return;
		if (!(world instanceof ServerLevel sl)) return;

		// Eye position and look direction
		Vec3 start = shooter.m_20299_(1.0F);
		Vec3 dir   = shooter.m_20154_().m_82541_();
		Vec3 end   = start.m_82549_(dir.m_82490_(RANGE));

		// ── 1. Block raycast — where does the beam stop (wall/floor)? ──
		ClipContext ctx = new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter);
		HitResult blockHit = sl.m_45547_(ctx);

		// The beam stops at the first block collider. Fluids are passed through.
		Vec3 maxEnd = (blockHit.m_6662_() == HitResult.Type.BLOCK)
				? blockHit.m_82450_() : end;

		// ── 2. Entity scan — find first living entity along the maxEnd segment ──
		LivingEntity bestTarget = null;
		Vec3 bestHitPos = null;
		// Starts at the squared distance to the wall, so only entities in front of the wall can
		// become the target.
		double bestDistSq = start.m_82557_(maxEnd);

		// A coarse box: the shooter's box swept the full range and grown by 1.5. The exact ray
		// test below picks from these candidates.
		AABB searchBox = shooter.m_20191_()
				.m_82369_(dir.m_82490_(RANGE))
				.m_82400_(1.5);
		List<Entity> candidates = sl.m_6249_(shooter, searchBox,
				e -> e instanceof LivingEntity && e.m_6084_() && e != shooter);

		for (Entity e : candidates) {
			// Each target box is grown by 0.3, so near misses still count as hits.
			AABB eBB = e.m_20191_().m_82400_(0.3);
			Optional<Vec3> clip = eBB.m_82371_(start, maxEnd);
			if (clip.isPresent()) {
				Vec3 hit = clip.get();
				double d = start.m_82557_(hit);
				if (d < bestDistSq) {
					bestDistSq  = d;
					bestTarget  = (LivingEntity) e;
					bestHitPos  = hit;
				}
			}
		}

		Vec3 hitPos = (bestHitPos != null) ? bestHitPos : maxEnd;

		// ── 3. Deal damage attributed to the shooter, guarded against re-entry ──
		if (shooter.getPersistentData().m_128471_("jjkur_laser_lock")) return;
		// If the lock is already set, for example when the damage call re-enters execute, the
		// method returns before damage and particles. The finally block clears the lock even if
		// damage throws.
		shooter.getPersistentData().m_128379_("jjkur_laser_lock", true);
		try {
			if (bestTarget != null) {
				float _cfgDmg = DAMAGE;
				{
					double _cfgMult = GameChangeManager.getDamageMult("kashimo_lightning");
					// Same multiplier rule as the beam. For example, 0.5 turns 200 into 100.
					if (_cfgMult > 0 && _cfgMult != 1.0) _cfgDmg = (float) (_cfgDmg * _cfgMult);
				}
				bestTarget.m_6469_(sl.m_269111_().m_269333_(shooter), _cfgDmg);
			}
		} finally {
			shooter.getPersistentData().m_128379_("jjkur_laser_lock", false);
		}

		// ── 4. Visual beam from start to hitPos ──────────────────
		DustParticleOptions purple = new DustParticleOptions(new Vector3f(0.6f, 0f, 0.9f), 2.8f);
		Vec3 beam = hitPos.m_82546_(start);
		double len = beam.m_82553_();
		// A hit point at the eye would give a zero-length direction, so nothing is drawn.
		if (len < 0.01) return;

		Vec3 step = beam.m_82541_().m_82490_(0.35);
		// One point every 0.35 blocks, with at least one. A 50-block beam gives 142 points.
		int  points = Math.max(1, (int)(len / 0.35));
		Vec3 p = start;
		for (int i = 0; i < points; i++) {
			sl.m_8767_(purple, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
			// Every fifth point also gets a second particle.
			if (i % 5 == 0)
				sl.m_8767_(ParticleTypes.f_123799_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0);
			p = p.m_82549_(step);
		}

		// Impact burst
		sl.m_8767_(purple, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 18, 0.18, 0.18, 0.18, 0.02);
		sl.m_8767_(ParticleTypes.f_123810_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 8, 0.12, 0.12, 0.12, 0.01);
	}
}
