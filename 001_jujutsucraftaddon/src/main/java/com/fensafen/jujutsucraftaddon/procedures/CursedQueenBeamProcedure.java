/*
 * Fires the cursed queen beam for a player on the server. tryFire checks the side and a persistent
 * cooldown tag, plays a start sound and spawns the projectile. If spawning throws, fallbackRayBeam
 * instead damages the nearest living entity the aim line crosses before a block. The cooldown tag
 * is set afterwards whichever path ran.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.CursedQueenBeamProjectileEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;

public class CursedQueenBeamProcedure {

	private static final int COOLDOWN_TICKS = 2000;

	// Beam params
	private static final float BEAM_DAMAGE = 45f;
	private static final float BEAM_SPEED = 2.2f;
	private static final double FALLBACK_RANGE = 60.0;
	private static final float FALLBACK_DAMAGE = 45f;

	/**
	 * PUBLIC ENTRY POINT
	 */
	public static boolean tryFire(Player player) {
		if (player == null)
			return false;
		// Client-side calls return false, so the shot and its damage are only made on the server.
		if (player.m_9236_().f_46443_)
			return false;

		// A positive cooldown tag rejects the call; the tag is rewritten to 2000 after every
		// firing.
		if (player.getPersistentData().m_128451_("jjku_cq_beam_cd") > 0)
			return false;

		// Start sound
		player.m_9236_().m_5594_(null, player.m_20183_(),
				SoundEvents.f_11739_, SoundSource.PLAYERS,
				1.2f, 0.8f);

		boolean fired = false;
		try {

			// Any Throwable from spawning the projectile, not only exceptions, sends the shot to
			// the raycast fallback.
			CursedQueenBeamProjectileEntity.shoot(player.m_9236_(), player, BEAM_SPEED, BEAM_DAMAGE);
			fired = true;
		} catch (Throwable ignored) {
			fired = false;
		}

		if (!fired) {
			// Instant hitscan fallback
			fallbackRayBeam(player);
		}

		// Cooldown
		player.getPersistentData().m_128405_("jjku_cq_beam_cd", COOLDOWN_TICKS);
		return true;
	}

	// ---------------- fallback ----------------
	private static void fallbackRayBeam(Player player) {
		Vec3 start = player.m_146892_();
		Vec3 look = player.m_20154_();
		// The look vector is unit length, so the ray reaches 60 blocks; a block hit pulls end back
		// to the impact point.
		Vec3 end = start.m_82549_(look.m_82490_(FALLBACK_RANGE));
		BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (blockHit.m_6662_() != HitResult.Type.MISS) {
			end = blockHit.m_82450_();
		}

		// The box spans the ray's end points and grows 2 blocks on every side. It only gathers
		// candidates; the first living entity the aim line crosses before any wall is hit.
		AABB box = new AABB(
				Math.min(start.f_82479_, end.f_82479_), Math.min(start.f_82480_, end.f_82480_), Math.min(start.f_82481_, end.f_82481_),
				Math.max(start.f_82479_, end.f_82479_), Math.max(start.f_82480_, end.f_82480_), Math.max(start.f_82481_, end.f_82481_)
		).m_82400_(2.0);

		LivingEntity best = null;
		double bestDist = 999999.0;

		for (Entity e : player.m_9236_().m_45933_(player, box)) {
			if (e instanceof LivingEntity le && le.m_6084_() && le != player) {
				// Each box is grown by the entity's own pick margin; a clip miss means the aim
				// line passes beside it.
				Optional<Vec3> hit = le.m_20191_().m_82400_(le.m_6143_()).m_82371_(start, end);
				if (hit.isEmpty()) continue;
				// Squared distances keep the same order as real ones, so the nearest crossing
				// point wins.
				double d = start.m_82557_(hit.get());
				if (d < bestDist) {
					bestDist = d;
					best = le;
				}
			}
		}

		if (best != null) {
			float _cfgDmg = FALLBACK_DAMAGE;
			{
				double _cfgMult = GameChangeManager.getDamageMult("kashimo_lightning");
				// A multiplier of 1.5 gives 45 × 1.5 = 67.5; zero, negative or exactly 1.0 leaves
				// 45.
				if (_cfgMult > 0 && _cfgMult != 1.0) _cfgDmg = (float) (_cfgDmg * _cfgMult);
			}
			best.m_6469_(player.m_9236_().m_269111_().m_269075_(player), _cfgDmg);
		}
	}
}
