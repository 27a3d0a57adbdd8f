/*
 * Fires a fan of server-side beams from just in front of and below the shooter's eyes. A charge
 * ratio clamped to [0, 1] linearly blends range, damage, shot count and spread between the base
 * and charged constants. Each beam stops at the first solid block, is drawn with particles, and
 * hits living entities whose centre lies within 2.2 blocks of the beam segment: entities at or
 * below 35% health are executed, and every hit entity loses its technique and is stunned. The
 * firing step is guarded by a persistent-data flag, curse energy is then spent through a command,
 * and cooldowns follow only when applyCooldown is set.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Jacob's Ladder: chargeable multi-beam yellow laser. */
public class AngelJacobLadderExecuteProcedure {

	// Base tier
	private static final double BASE_RANGE = 75.0D;
	private static final float BASE_DAMAGE = 400.0F;
	private static final int BASE_SHOTS = 2;
	private static final float BASE_SPREAD_DEG = 2.5F;

	// Charged tier (scales toward this)
	private static final double CHARGED_RANGE = 110.0D;
	private static final float CHARGED_DAMAGE = 600.0F;
	private static final int CHARGED_SHOTS = 4;
	private static final float CHARGED_SPREAD_DEG = 3.5F;

	private static final int COOLDOWN_TICKS = 200; // 10s
	private static final int STUN_TICKS = 100; // 5s
	private static final double BEAM_RADIUS = 2.2D;
	private static final double HAND_FORWARD_OFFSET = 0.6D;
	private static final double HAND_HEIGHT_OFFSET = -0.4D;

	// CE cost
	private static final int BASE_CE_COST = 20;
	private static final int EXTRA_CE_COST = 30;
	private static final int FINAL_CE_COST = 150;

	/**
	 * Uncharged shot with the normal effect check and full cooldown.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		executeCharged(world, entity, 0.0D, false, true);
	}

	public static void executeCharged(LevelAccessor world, Entity entity, double chargeRatio) {
		executeCharged(world, entity, chargeRatio, false, true);
	}

	/**
	 * allowDuringCharge skips the effect check so shots can repeat while charging; applyCooldown
	 * false drops both the final energy surcharge and all cooldowns.
	 */
	public static void executeCharged(LevelAccessor world, Entity entity, double chargeRatio, boolean allowDuringCharge, boolean applyCooldown) {
		executeWithCharge(world, entity, chargeRatio, allowDuringCharge, applyCooldown);
	}

	private static void executeWithCharge(LevelAccessor world, Entity entity, double chargeRatio, boolean allowDuringCharge, boolean applyCooldown) {
		if (!(entity instanceof LivingEntity shooter))
			return;
		if (!(world instanceof ServerLevel serverLevel))
			return;
		if (!allowDuringCharge && (shooter.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| shooter.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
				|| shooter.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())))
			return;

		// Example at ratio 0.5: range 92.5, damage 500, shots 2 + round(1.0) = 3, spread 3.0
		// degrees.
		double ratio = Mth.m_14008_(chargeRatio, 0.0D, 1.0D);
		double range = BASE_RANGE + (CHARGED_RANGE - BASE_RANGE) * ratio;
		float damage = (float) (BASE_DAMAGE + (CHARGED_DAMAGE - BASE_DAMAGE) * ratio);
		// The shot count only steps at rounding boundaries: ratio 0.25 gives round(0.5) = 1, so 3
		// shots, and any ratio below that stays at 2.
		int shots = BASE_SHOTS + (int) Math.round((CHARGED_SHOTS - BASE_SHOTS) * ratio);
		float spreadDeg = (float) (BASE_SPREAD_DEG + (CHARGED_SPREAD_DEG - BASE_SPREAD_DEG) * ratio);

		// At ratio 0.5 with applyCooldown set, the cost is 20 + 15 = 35 plus round(150 + 75) =
		// 225, for 260 in total; without applyCooldown it is only 35.
		int ceCost = (int) Math.round(BASE_CE_COST + EXTRA_CE_COST * ratio);
		if (applyCooldown)
			ceCost += (int) Math.round(FINAL_CE_COST + FINAL_CE_COST * ratio);

		Vec3 start = shooter.m_20299_(1.0F);
		Vec3 dir = shooter.m_20154_().m_82541_();

		// Hand-origin offset: shift forward and slightly downward from eye height
		Vec3 handStart = start.m_82549_(dir.m_82490_(HAND_FORWARD_OFFSET)).m_82520_(0.0D, HAND_HEIGHT_OFFSET, 0.0D);

		Vec3 end = handStart.m_82549_(dir.m_82490_(range));
		HitResult blockHit = serverLevel.m_45547_(new ClipContext(handStart, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, shooter));
		if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
			blockHit.m_82450_();
		}

		// The flag is set before firing and cleared in finally, so a nested call made while beams
		// are firing returns instead of firing again, and an exception still clears the flag.
		if (shooter.getPersistentData().m_128471_("jjku_angel_laser_lock"))
			return;
		shooter.getPersistentData().m_128379_("jjku_angel_laser_lock", true);
		try {
			fireMultiBeam(serverLevel, shooter, handStart, dir, range, damage, shots, spreadDeg);
			spendCursePower(shooter, ceCost);
		} finally {
			shooter.getPersistentData().m_128379_("jjku_angel_laser_lock", false);
		}

		if (applyCooldown) {
			// The general cooldown lasts 200 ticks (10 s); the combat one lasts min(100, 200) =
			// 100 ticks.
			shooter.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), COOLDOWN_TICKS, 0, false, false));
			shooter.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
					Math.min(STUN_TICKS, COOLDOWN_TICKS), 0, false, false));
			if (shooter instanceof Player player)
				player.m_36335_().m_41524_(player.m_21205_().m_41720_(), 10);
		}
	}

	/**
	 * Adds the amplifier-254 stun plus the three effects that this file's cast check tests, all
	 * for the same number of ticks.
	 */
	private static void applyStun(LivingEntity target, int ticks) {
		if (target.m_9236_().m_5776_())
			return;
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 254, false, false));
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), ticks, 0, false, false));
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
	}

	/**
	 * Runs a command as the entity at permission level 4, which lowers its curse power unless the
	 * predicate matches. It does nothing for non-positive amounts, on the client, or when there is
	 * no server.
	 */
	private static void spendCursePower(LivingEntity entity, int amount) {
		if (amount <= 0)
			return;
		if (entity.m_9236_().m_5776_() || entity.m_20194_() == null)
			return;
		// The amount is sent as a negative number, for example 260 becomes "jjc_cursepower -260
		// @s".
		entity.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(),
				entity.m_20155_(), entity.m_9236_() instanceof ServerLevel _sl ? _sl : null, 4,
				entity.m_7755_().getString(), entity.m_5446_(), entity.m_9236_().m_7654_(), entity),
				"execute as @s unless predicate jujutsucraftaddon:effects/orca/sixeyes run jjc_cursepower -" + amount + " @s");
	}

	private static void fireMultiBeam(ServerLevel serverLevel, LivingEntity shooter, Vec3 start, Vec3 baseDir,
			double range, float damage, int shots, float spreadDeg) {
		if (shots <= 1) {
			fireSingleBeam(serverLevel, shooter, start, baseDir, range, damage);
			return;
		}
		// The offsets are i - half: 3 shots give -1, 0, 1 times the spread, while 2 shots give -1,
		// 0 and 4 shots give -2, -1, 0, 1, so even counts lean to one side of the look direction.
		int half = shots / 2;
		for (int i = 0; i < shots; i++) {
			int offsetIndex = i - half;
			float yawOffset = offsetIndex * spreadDeg;
			Vec3 dir = rotateYaw(baseDir, yawOffset);
			fireSingleBeam(serverLevel, shooter, start, dir, range, damage);
		}
	}

	private static void fireSingleBeam(ServerLevel serverLevel, LivingEntity shooter, Vec3 start, Vec3 dir,
			double range, float damage) {
		Vec3 end = start.m_82549_(dir.m_82490_(range));
		HitResult blockHit = serverLevel.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, shooter));
		// Each beam is clipped at the first collider block, with fluids ignored, so walls shorten
		// both the particles and the hit area.
		Vec3 maxEnd = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : end;

		double beamLen = start.m_82554_(maxEnd);

		// Beam particles
		spawnBeamParticles(serverLevel, start, dir, beamLen);

		// This axis-aligned box around the segment, grown by BEAM_RADIUS, only gathers candidates;
		// distanceToSegment then does the exact filter.
		AABB beamBox = new AABB(
				Math.min(start.f_82479_, maxEnd.f_82479_),
				Math.min(start.f_82480_, maxEnd.f_82480_),
				Math.min(start.f_82481_, maxEnd.f_82481_),
				Math.max(start.f_82479_, maxEnd.f_82479_),
				Math.max(start.f_82480_, maxEnd.f_82480_),
				Math.max(start.f_82481_, maxEnd.f_82481_)).m_82400_(BEAM_RADIUS);

		List<Entity> targets = serverLevel.m_6249_(shooter, beamBox, ex -> ex instanceof LivingEntity && ex.m_6084_() && ex != shooter);
		for (Entity e : targets) {
			LivingEntity target = (LivingEntity) e;
			// Distance is measured from the centre of the bounding box, so a large entity whose
			// edge touches the beam but whose centre is farther than 2.2 blocks is skipped.
			double dist = distanceToSegment(target.m_20191_().m_82399_(), start, maxEnd);
			if (dist > BEAM_RADIUS)
				continue;

			// Execution: 35% HP threshold -> instant kill
			float hp = target.m_21223_();
			float maxHp = target.m_21233_();
			// With maxHp 20, any hp at or below 7 takes 9999 damage instead of the tiered damage;
			// the maxHp > 0 test keeps a zero maximum from counting as low health.
			if (maxHp > 0.0F && hp <= maxHp * 0.35F) {
				target.m_6469_(serverLevel.m_269111_().m_269333_(shooter), 9999.0F);
			} else {
				target.m_6469_(serverLevel.m_269111_().m_269333_(shooter), damage);
			}

			// Remove innate technique, stun & disable for 5s
			target.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			applyStun(target, STUN_TICKS);
		}
	}

	private static void spawnBeamParticles(ServerLevel serverLevel, Vec3 start, Vec3 dir, double length) {
		DustParticleOptions yellow = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.35F), 1.8F);
		// Bright start anchor
		serverLevel.m_8767_(ParticleTypes.f_123747_, start.f_82479_, start.f_82480_, start.f_82481_, 1, 0, 0, 0, 0);
		// A point is placed every 0.6 blocks, so a 75-block beam draws 126 points with 13
		// particles each.
		double step = 0.6D;
		for (double d = 0.0D; d <= length; d += step) {
			Vec3 p = start.m_82549_(dir.m_82490_(d));
			// primary yellow, wider
			serverLevel.m_8767_(yellow, p.f_82479_, p.f_82480_, p.f_82481_, 10, 0.6D, 0.6D, 0.6D, 0.02D);
			// secondary, slightly tighter
			serverLevel.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 3, 0.25D, 0.25D, 0.25D, 0.01D);
		}
	}

	/**
	 * Projects p onto segment ab with t clamped to [0, 1], so points past either end are measured
	 * to the nearest endpoint; a near-zero-length segment falls back to the distance to a.
	 * Example: a = (0,0,0), b = (10,0,0), p = (12,1,0) gives t = 1.2, clamped to 1, so proj =
	 * (10,0,0) and the distance is √5 ≈ 2.24, which is just outside the beam.
	 */
	private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.m_82546_(a);
		double abLen2 = ab.m_82556_();
		if (abLen2 <= 1.0E-6D)
			return p.m_82554_(a);
		double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / abLen2, 0.0D, 1.0D);
		Vec3 proj = a.m_82549_(ab.m_82490_(t));
		return p.m_82554_(proj);
	}

	/**
	 * A plain 2D rotation in the x–z plane that keeps y, so pitched beams still fan out
	 * horizontally; angles under 0.001 degrees return the input unchanged.
	 */
	private static Vec3 rotateYaw(Vec3 dir, float degrees) {
		if (Math.abs(degrees) < 0.001F)
			return dir;
		float rad = (float) Math.toRadians(degrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		double x = dir.f_82479_ * cos - dir.f_82481_ * sin;
		double z = dir.f_82479_ * sin + dir.f_82481_ * cos;
		return new Vec3(x, dir.f_82480_, z).m_82541_();
	}
}
