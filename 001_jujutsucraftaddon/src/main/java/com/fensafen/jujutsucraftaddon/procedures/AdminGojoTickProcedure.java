/*
 * Runs each server tick for an active Admin Gojo player. It forces flight back on, refreshes four
 * effects every 40 ticks and delegates to the purple-rain and canonical-ability tick handlers. For
 * each of the player's non-canonical admin Blues, it then drags nearby living entities toward the
 * Blue and damages those very close. While the burst press's hold flag is set, it also re-places
 * each ring Blue on a circle that follows the player's yaw and spins over time.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Real-time tick while Admin Gojo mode is active.
 * Keeps flight enabled, maintains buff effects, pulls entities toward admin Blues
 * and updates the Blue ring while holding.
 */
public class AdminGojoTickProcedure {

	/**
	 * These must equal the burst procedure's ring values so the ring keeps the layout it spawned
	 * with.
	 */
	private static final int BLUE_COUNT = 6;
	private static final double RING_DISTANCE = 8.0;
	private static final double RING_RADIUS = 15.0;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null) return;
		if (world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel sw)) return;

		// Keep flying always (safe re-apply)
		if (!player.m_150110_().f_35936_) {
			// Flight is re-enabled only when found off, so the ability sync runs only on those
			// ticks.
			player.m_150110_().f_35936_ = true;
			player.m_6885_();
		}

		// Keep buff effects topped up
		if (player.f_19797_ % 40 == 0) {
			// Effects last 100 ticks and are reapplied every 40, so each one is renewed well
			// before it ends.
			player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 3, false, false));
			player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 2, false, false));
			player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 4, false, false));
			player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false));
		}

		// Both handlers run every tick, whether or not the player is holding.
		com.fensafen.jujutsucraftaddon.procedures.AdminGojoNewMovesProcedure.tickPurpleRain(sw, player);
		com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure.tick(sw, player);

		// Pull nearby entities toward each admin Blue
		String ownerUUID = player.m_20149_();
		// Canonical Blues are excluded both here and from the ring update below.
		List<Entity> allBlues = sw.m_6443_(Entity.class,
			new AABB(player.m_20182_().f_82479_ - 80, player.m_20182_().f_82480_ - 80, player.m_20182_().f_82481_ - 80,
				player.m_20182_().f_82479_ + 80, player.m_20182_().f_82480_ + 80, player.m_20182_().f_82481_ + 80),
			e -> e.getPersistentData().m_128471_("adminBlue")
				&& !e.getPersistentData().m_128471_("jjku_admin_gojo_canonical_blue")
				&& ownerUUID.equals(e.getPersistentData().m_128461_("OWNER_UUID"))
				&& e.m_6084_());

		for (Entity blue : allBlues) {
			double pullRadius = 12.0;
			// The box is a cube inflated 12 blocks around the Blue, so its corners reach about
			// 20.8 blocks away; the player and other admin Blues are never pulled.
			java.util.List<LivingEntity> nearby = sw.m_6443_(LivingEntity.class,
				new net.minecraft.world.phys.AABB(blue.m_20182_(), blue.m_20182_()).m_82400_(pullRadius),
				e -> e != player && e.m_6084_() && !e.getPersistentData().m_128471_("adminBlue"));
			for (LivingEntity target : nearby) {
				// Points from the target toward the Blue, with a downward vector passed as the
				// fallback.
				Vec3 pullDir = com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper.normalizeOrFallback(blue.m_20182_().m_82546_(target.m_20182_()), new Vec3(0, -1, 0));
				double dist = target.m_20270_(blue);
				// Strength is 3/dist, capped at 0.8, with dist floored at 1: dist 2 gives 1.5,
				// capped to 0.8; dist 6 gives 0.5; dist 12 gives 0.25.
				double pullStrength = Math.min(0.8, 3.0 / Math.max(1.0, dist));
				// Added to the existing velocity, with vertical pull scaled by 0.3 so targets are
				// drawn mostly sideways.
				target.m_20256_(target.m_20184_().m_82520_(pullDir.f_82479_ * pullStrength, pullDir.f_82480_ * pullStrength * 0.3, pullDir.f_82481_ * pullStrength));
				target.f_19864_ = true;
				// Within 4 blocks, a target takes 8 damage credited to the player on ticks
				// divisible by 10, so at most twice a second per Blue.
				if (dist < 4.0 && player.f_19797_ % 10 == 0) {
					target.f_19802_ = 0; // reset hurt invulnerability so the pull damage lands
					target.m_6469_(sw.m_269111_().m_269075_(player), 8.0f);
				}
			}
		}

		// Update blue ring positions if holding
		if (player.getPersistentData().m_128471_("adminGojoHolding")) {
			String holdOwnerUUID = player.m_20149_();
			List<Entity> blues = sw.m_6443_(Entity.class,
				new AABB(player.m_20182_().f_82479_ - 60, player.m_20182_().f_82480_ - 60, player.m_20182_().f_82481_ - 60,
					player.m_20182_().f_82479_ + 60, player.m_20182_().f_82480_ + 60, player.m_20182_().f_82481_ + 60),
				e -> e.getPersistentData().m_128471_("adminBlue")
					&& !e.getPersistentData().m_128471_("jjku_admin_gojo_canonical_blue")
					&& holdOwnerUUID.equals(e.getPersistentData().m_128461_("OWNER_UUID"))
					&& e.m_6084_());

			// The same forward and right vectors as the burst press, recomputed each tick so the
			// ring follows the player's current yaw.
			double yawRad = Math.toRadians(player.m_146908_());
			double forwardX = -Math.sin(yawRad);
			double forwardZ = Math.cos(yawRad);
			double rightX = -Math.cos(yawRad);
			double rightZ = -Math.sin(yawRad);
			Vec3 ringCenter = player.m_20182_().m_82520_(0, 1.5, 0).m_82520_(forwardX * RING_DISTANCE, 0, forwardZ * RING_DISTANCE);

			for (Entity blue : blues) {
				// A missing index reads as 0, so such a Blue shares index 0's slot.
				int idx = blue.getPersistentData().m_128451_("adminBlueIndex");
				// Adds 0.12 rad per tick of the player's age, so the ring turns a full circle in
				// about 52 ticks (2π / 0.12 ≈ 52.4).
				double angle = (2.0 * Math.PI / BLUE_COUNT) * idx + player.f_19797_ * 0.12;
				double cosA = Math.cos(angle), sinA = Math.sin(angle);

				double offR = cosA * RING_RADIUS;
				double offU = sinA * RING_RADIUS;
				double tx = ringCenter.f_82479_ + rightX * offR;
				double ty = ringCenter.f_82480_ + offU;
				double tz = ringCenter.f_82481_ + rightZ * offR;

				// Teleport, zero velocity and the motion flag pin the Blue to its slot; the
				// gravity and collision flags are set again each tick.
				blue.m_6021_(tx, ty, tz);
				blue.m_20256_(Vec3.f_82478_);
				blue.f_19864_ = true;
				blue.m_20242_(true);
				blue.f_19794_ = true;
				// Living Blues are healed to maximum health every tick while the hold lasts.
				if (blue instanceof LivingEntity lb) lb.m_21153_(lb.m_21233_());

				// Particles appear every 3 ticks, lifted 0.5 above each Blue.
				if (player.f_19797_ % 3 == 0) {
					sw.m_8767_(ParticleTypes.f_123745_, blue.m_20185_(), blue.m_20186_() + 0.5, blue.m_20189_(), 4, 0.6, 0.6, 0.6, 0.02);
				}
			}
		}
	}
}
