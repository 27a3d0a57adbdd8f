package com.fensafen.jujutsucraftaddon.entity.boss;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.EntityAttackStrikeEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {

	/** A thrown debris block tracked by UUID, with the victims it already hit and its remaining flight ticks. */
	private record Missile(UUID id, String ability, Set<UUID> hit, int[] left) {
	}
	private final List<Missile> missiles = new ArrayList<>();

	/** One contact window inside a heavy move: [from, to] ticks on the named bone. */
	private record Strike(String bone, int from, int to, float multiplier, double knockback) {
	}
	/** A heavy move with its strike windows, the tick of its ground shock and the lift applied to victims. */
	private record HeavyMove(String id, int lockTick, int shockTick, double lift, Strike... strikes) {
	}
	private static final EntityDataAccessor<Integer> LEG_HELD = SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Read once when the class loads. When set, hit details go to standard output.
	 */
	private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
	private final Set<UUID> strikeVictims = new HashSet<>();
	private final BossGrabSequence grabSequence = new BossGrabSequence();
	@Nullable private UUID grabbedVictim, secondVictim;
	@Nullable private Vec3 previousGrabPosition;
	private float grabOpeningHealth, grabDamageBudget;
	private boolean grabAttempted;

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (missiles.isEmpty() || !(m_9236_() instanceof ServerLevel level))
			return;
		Iterator<Missile> it = missiles.iterator();
		while (it.hasNext()) {
			Missile missile = it.next();
			// A missing entity drops the entry without counting down. Otherwise one flight tick is
			// spent here, and the entry is dropped when none remain.
			if (!(level.m_8791_(missile.id()) instanceof BossDebrisEntity block) || --missile.left()[0] <= 0) {
				it.remove();
				continue;
			}
			float damage = abilityDamage(missile.ability());
			if (missile.ability().equals("boss_sukuna_heian_throw_rocks")) {
				// block particle trail behind the thrown rock
				Vec3 tail = block.m_20182_().m_82520_(0, 0.375, 0);
				Vec3 velocity = block.m_20184_();
				for (int i = 0; i < 3; i++) {
					Vec3 p = tail.m_82546_(velocity.m_82490_(i / 3.0));
					level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, block.state()), p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.12, 0.12, 0.12, 0);
				}
				level.m_8767_(ParticleTypes.f_123759_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 1, 0.05, 0.05, 0.05, 0.01);
			}
			// The box is stretched back along the velocity divided by 0.98, then grown by 0.375 on
			// all sides. At a velocity of 2 blocks per tick it reaches about 2.04 blocks behind,
			// so a fast rock cannot pass through a victim between ticks.
			AABB path = block.m_20191_().m_82369_(block.m_20184_().m_82490_(-1 / 0.98)).m_82400_(0.375);
			boolean struck = false;
			// The filter adds each victim to the missile's hit set as it tests them, so a rock
			// damages any one victim at most once, and the victim counts as hit even if the damage
			// does nothing.
			for (LivingEntity victim : level.m_6443_(LivingEntity.class, path, v -> v != this && isHostileTo(v) && missile.hit().add(v.m_20148_()))) {
				damageTarget(victim, damage, 0.6);
				struck = true;
				if (FIGHT_LOG)
					System.out.println("BossFight block hit " + victim.m_6095_().m_147048_() + " " + missile.ability() + " gameTime=" + level.m_46467_());
			}
			// Any hit, or either contact flag on the block, ends the rock: crumbs, a break sound,
			// then discard and removal from tracking in the same pass.
			if (struck || block.m_20096_() || block.f_19862_) {
				for (int i = 0; i < 6; i++)
					crumb(level, block.state(), block.m_20182_().m_82520_(0, 0.375, 0), 0.28, 0.14f);
				level.m_5594_(null, block.m_20183_(), block.state().m_60827_().m_56775_(), SoundSource.BLOCKS, 1.4f, 0.8f);
				block.m_146870_();
				it.remove();
			}
		}
	}

	/**
	 * Launches a JJC object along the boss's facing through JJC's ranged-ammo setup,
	 * gives living objects the combat cooldown and cursed technique effects, and
	 * writes the flight data the object reads from its persistent data.
	 */
	private void launchJjcObject(Entity thrown) {
		if (thrown instanceof Mob mob)
			mob.m_21557_(false);
		thrown.m_20242_(false);
		thrown.m_20331_(false);
		double speed = tuning("boss.heian.throw_speed", 6.5);
		float yaw = m_146908_();
		float pitch = m_146909_();
		Vec3 look = Vec3.m_82498_(pitch, yaw);
		// Rotation and motion are set after this call, so these values are the ones the object
		// keeps.
		SetRangedAmmoProcedure.execute(this, thrown);
		thrown.m_146922_(yaw);
		thrown.m_146926_(pitch);
		thrown.m_20256_(look.m_82490_(speed));
		if (thrown instanceof LivingEntity living) {
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 50, 0, false, false));
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
		}
		CompoundTag data = thrown.getPersistentData();
		data.m_128379_("canFly", true);
		data.m_128347_("skill", 1706.0);
		data.m_128347_("cnt1", 6.0);
		data.m_128347_("cnt6", -1.0);
		data.m_128347_("yaw", yaw);
		data.m_128347_("pitch", pitch);
		// Each power is half the launch speed along the look axis. At a speed of 6.5 with a level
		// look straight along z, z_power is 3.25.
		data.m_128347_("x_power", look.f_82479_ * speed * 0.5);
		data.m_128347_("y_power", look.f_82480_ * speed * 0.5);
		data.m_128347_("z_power", look.f_82481_ * speed * 0.5);
	}

	/** Sweeps each active strike's bone for contact, lifts victims of lifting moves and fires the ground shock. */
	private void tickHeavyMove(ServerLevel level, String action, HeavyMove move, int tick) {
		double radius = tuning("boss.heian.heavy_move_radius", 1.1);
		double extension = tuning("boss.heian.heavy_move_extension", 1.6) + ("boss_sukuna_heian_weapon".equals(move.id()) ? tuning("boss.heian.weapon_reach", 1.6) : 0);
		for (Strike strike : move.strikes()) {
			// Only the first strike window that opens this tick clears the victim set and spawns a
			// slash. A victim can be hit once per window, not once per move.
			if (tick == strike.from()) {
				strikeVictims.clear();
				jjcStrike(level, contactPoint(action, strike.bone(), tick), false);
				break;
			}
		}
		for (Strike strike : move.strikes()) {
			if (tick >= strike.from() && tick <= strike.to()) {
				int hit = sweepContactWithVictims(action, strike.bone(), tick, radius, extension, move.id(), strike.multiplier(), strike.knockback(), true, strikeVictims);
				if (hit != 0) {
					Vec3 pos = contactPoint(action, strike.bone(), tick);
					level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
					if (FIGHT_LOG)
						System.out.println("BossFight hit " + action + " bone=" + strike.bone() + " tick=" + tick + " hits=" + hit);
					// lift() only gates the push. The amount comes from the uppercut tuning, and
					// it is added to every victim of the current window, each tick that window
					// lands a new hit.
					if (move.lift() > 0)
						for (UUID id : strikeVictims)
							if (level.m_8791_(id) instanceof LivingEntity victim)
								setVictimMotion(victim, victim.m_20184_().m_82520_(0, tuning("boss.heian.uppercut_lift", 0.75), 0));
				}
			}
		}
		if (tick == move.shockTick())
			groundShock(level, action, move, tick);
	}

	/** Ground wave around the first strike's contact point, hitting grounded visible targets not struck yet. */
	private void groundShock(ServerLevel level, String action, HeavyMove move, int tick) {
		Vec3 contact = contactPoint(action, move.strikes()[0].bone(), tick);
		// The shock is centred under the first strike's contact, at the boss's feet height.
		Vec3 at = new Vec3(contact.f_82479_, m_20186_(), contact.f_82481_);
		double radius = tuning("boss.heian.ground_shock_radius", 3.5);
		BlockState floor = level.m_8055_(BlockPos.m_274446_(at).m_7495_());
		if (!floor.m_60795_())
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, floor), at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 40, radius * 0.4, 0.1, radius * 0.4, 0.2);
		level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11913_, SoundSource.HOSTILE, 1, 0.6f);
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(at, at).m_82377_(radius, 2, radius), this::isHostileTo)) {
			if (strikeVictims.contains(victim.m_20148_()) || !victim.m_20096_() || !m_142582_(victim))
				continue;
			double dx = victim.m_20182_().f_82479_ - at.f_82479_;
			double dz = victim.m_20182_().f_82481_ - at.f_82481_;
			// The query box is square, so corners are cut off here. With radius 3.5, a victim at
			// dx=3 and dz=3 gives 18 > 12.25 and is skipped.
			if (dx * dx + dz * dz > radius * radius)
				continue;
			// Shock victims join the window's set, so a lift pass in the same window raises them
			// too.
			strikeVictims.add(victim.m_20148_());
			boolean hurt = damageTargetInCombo(victim, abilityDamage(move.id()) * 0.5f, 0.8);
			if (FIGHT_LOG)
				System.out.println("BossFight shock " + action + " hurt=" + hurt);
		}
	}

	private void tickMelee(ServerLevel level, String action, int tick, String ability, boolean combo) {
		boolean kick = action.contains("kick_");
		String side = action.endsWith("left") ? "left" : "right";
		// Sword actions always use the right hand. Any action not ending in "left" uses the right
		// side.
		String bone = action.startsWith("jjc_sword_to_") ? "main_hand_right" : (kick ? "foot_" : "main_hand_") + side;
		double radius = tuning(kick ? "boss.heian.kick_radius" : "boss.heian.punch_radius", kick ? 0.7 : 0.95);
		double extension = tuning(ability.equals("boss_sukuna_heian_cleave_rush") ? "boss.heian.rush_extension" : kick ? "boss.heian.kick_extension" : "boss.heian.punch_extension",
				ability.equals("boss_sukuna_heian_cleave_rush") ? 2.4 : kick ? 1.6 : 1.9);
		int hit = 0;
		if (tick >= 1 && tick <= 3)
			hit = sweepContact(action, bone, tick, radius, extension, ability, kick ? 1.1f : 1.0f, combo ? kick ? 0.5 : 0.03 : kick ? 1.3 : 0.6, combo);
		if (FIGHT_LOG && hit > 0)
			System.out.println("BossFight hit " + action + " tick=" + tick + " hits=" + hit);
		if (tick == 2)
			jjcStrike(level, contactPoint(action, bone, tick), combo);
		if (hit > 0) {
			Vec3 pos = contactPoint(action, bone, tick);
			level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
		}
	}

	/**
	 * Spawns a JJC attack strike entity as the slash visual at the contact point,
	 * facing the boss's direction; combo strikes get random yaw/pitch variance.
	 */
	private void jjcStrike(ServerLevel level, Vec3 at, boolean combo) {
		double range = 1.6;
		float yaw = m_146908_();
		float pitch = m_146909_();
		if (combo) {
			// Combo slashes jitter within ±22.5 degrees of yaw and ±11.25 degrees of pitch.
			yaw += (float) (f_19796_.m_188500_() * 45 - 22.5);
			pitch += (float) (f_19796_.m_188500_() * 22.5 - 11.25);
		}
		EntityAttackStrikeEntity strike = JujutsucraftModEntities.ENTITY_ATTACK_STRIKE.get().m_20615_(level);
		if (strike != null) {
			// The strike is lowered by half its height so that it is centred on the contact point.
			strike.m_7678_(at.f_82479_, at.f_82480_ - strike.m_20206_() * 0.5, at.f_82481_, yaw, pitch);
			strike.m_5616_(yaw);
			strike.m_5618_(yaw);
			strike.m_21557_(true);
			strike.m_20331_(true);
			strike.setTexture("slash_white");
			AttributeInstance size = strike.m_21051_(JujutsucraftModAttributes.SIZE.get());
			if (size != null)
				size.m_22100_(2.0 * range);
			// Combo strikes pick idle1 or idle2 at random; other strikes use idle3.
			strike.setAnimation("idle" + (combo ? 1 + f_19796_.m_188503_(2) : 3));
			level.m_7967_(strike);
		}
		// The sounds play even if the strike entity could not be created.
		level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12317_, SoundSource.HOSTILE, (float) range, 1);
		level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12558_, SoundSource.HOSTILE, (float) (range * 0.25), 1);
	}

	private boolean eligibleGrabTarget(LivingEntity victim) {
		return isHostileTo(victim) && victim.m_9236_() == m_9236_()
				&& !victim.m_213877_() && !victim.m_20159_() && !victim.m_5803_() && !victim.m_21254_()
				&& victim.m_20205_() <= 1.5 && victim.m_20206_() <= 3.2;
	}

	private boolean grabCanReach(LivingEntity victim) {
		Vec3 relative = victim.m_20182_().m_82546_(m_20182_());
		// This yaw points from the boss to the victim. The animation points are turned by 180
		// minus it before being tested against the victim's grown box.
		float facing = (float) Math.toDegrees(Math.atan2(-relative.f_82479_, relative.f_82481_));
		AABB contact = victim.m_20191_().m_82400_(tuning("boss.heian.grab_contact", 0.6));
		for (int tick = 5; tick <= 8; tick++) {
			Vec3 old = m_20182_().m_82549_(BossAnimationData.point(animationProfile(), "cleave_grab_boss", "lower_hand_left", tick - 1).m_82524_((float) Math.toRadians(180 - facing)));
			Vec3 current = m_20182_().m_82549_(BossAnimationData.point(animationProfile(), "cleave_grab_boss", "lower_hand_left", tick).m_82524_((float) Math.toRadians(180 - facing)));
			// A hand step counts if it starts inside the box or its segment crosses it.
			if (contact.m_82390_(old) || contact.m_82371_(old, current).isPresent())
				return true;
		}
		return false;
	}

	private boolean claimedByAnother(LivingEntity victim, long now) {
		CompoundTag data = victim.getPersistentData();
		// A claim blocks only while it belongs to another UUID and its expiry tick is still ahead.
		return data.m_128403_("JJKURBossGrabOwner") && !m_20148_().equals(data.m_128342_("JJKURBossGrabOwner")) && data.m_128454_("JJKURBossGrabUntil") > now;
	}

	private void tickCleaveGrab(ServerLevel level, int tick) {
		if (tick == 1) {
			releaseGrab();
			grabSequence.reset();
			grabAttempted = false;
			grabOpeningHealth = m_21223_();
			grabDamageBudget = abilityDamage("boss_sukuna_heian_cleave_grab");
			level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.8f, 0.65f);
		}
		boolean interrupted = m_21224_() || m_21525_()
				|| m_21023_(JujutsucraftModMobEffects.STUN.get()) || getPersistentData().m_128459_("skill") <= -999;
		// The grab breaks once the boss has lost the given share of max health since tick 1. At a
		// max health of 400 and 0.025, that is 10 health.
		if (interrupted || grabOpeningHealth - m_21223_() >= m_21233_() * tuning("boss.heian.grab_break_hp", 0.025)) {
			finishAction();
			return;
		}

		Vec3 hand = contactPoint("cleave_grab_boss", "lower_hand_left", tick);
		// At most one capture try per action, and only on ticks that canCapture allows.
		if (grabbedVictim == null && !grabAttempted && BossGrabSequence.canCapture(tick)) {
			Vec3 old = contactPoint("cleave_grab_boss", "lower_hand_left", tick - 1);
			BlockHitResult obstruction = level.m_45547_(new ClipContext(old, hand, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			// The hand sweep stops at the first block it meets, so targets behind a wall are out
			// of reach.
			Vec3 limit = obstruction.m_6662_() == HitResult.Type.MISS ? hand : obstruction.m_82450_();
			double radius = tuning("boss.heian.grab_contact", 0.6);
			LivingEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(old, limit).m_82400_(radius), this::eligibleGrabTarget)) {
				if (!m_142582_(victim) || claimedByAnother(victim, level.m_46467_()))
					continue;
				AABB hitbox = victim.m_20191_().m_82400_(radius);
				Vec3 contact = hitbox.m_82390_(old) ? old : hitbox.m_82371_(old, limit).orElse(null);
				if (contact == null)
					continue;
				if (level.m_45547_(new ClipContext(old, victim.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS)
					continue;
				// Of all valid targets, the one whose contact is nearest the previous hand point
				// is taken.
				double distance = old.m_82557_(contact);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = victim;
				}
			}
			if (best != null) {
				grabAttempted = true;
				float before = best.m_21223_() + best.m_6103_();
				boolean hit = damageTargetInCombo(best, BossGrabSequence.contactDamage(grabDamageBudget), 0.0);
				// Capture needs the contact hit to have really lowered health plus m_6103_. The
				// target must still be eligible, and the action must still be the grab, because
				// the damage call may have changed either.
				if (hit && best.m_21223_() + best.m_6103_() < before && eligibleGrabTarget(best) && !m_21224_() && "cleave_grab_boss".equals(getActiveAction())) {
					grabbedVictim = best.m_20148_();
					previousGrabPosition = best.m_20182_();
				}
			}
		}

		if (grabbedVictim == null)
			return;
		// This is checked again every held tick. A valid claim by another boss ends this grab.
		if (!(level.m_8791_(grabbedVictim) instanceof LivingEntity victim) || !eligibleGrabTarget(victim) || !m_142582_(victim) || claimedByAnother(victim, level.m_46467_())) {
			finishAction();
			return;
		}
		Vec3 center = victim.m_20191_().m_82399_();
		double held = center.m_82557_(hand);
		double movement = previousGrabPosition == null ? 0 : victim.m_20182_().m_82557_(previousGrabPosition);
		if (BossGrabSequence.broken(held, tuning("boss.heian.grab_escape", 2), movement, grabOpeningHealth - m_21223_(), m_21233_(), tuning("boss.heian.grab_break_hp", 0.025), interrupted)
				|| level.m_45547_(new ClipContext(hand, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
			finishAction();
			return;
		}
		previousGrabPosition = victim.m_20182_();

		if (tick >= 24) { // the final throw lands on tick 24; the grab ends from there on
			if (tick == 24) {
				boolean hit = damageTargetInCombo(victim, BossGrabSequence.releaseDamage(grabDamageBudget), 0.0);
				if (hit) {
					BossCleaveVisualEntity.spawn(level, center, m_146908_(), 90, 55, 0.55f);
					// The throw sends the victim 0.65 along the boss's yaw and 0.18 upward.
					setVictimMotion(victim, Vec3.m_82498_(0, m_146908_()).m_82490_(0.65).m_82520_(0, 0.18, 0));
					level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1, 0.7f);
				}
			}
			releaseGrab();
			return;
		}

		victim.getPersistentData().m_128362_("JJKURBossGrabOwner", m_20148_());
		// The claim is refreshed every held tick and lasts only 3 game ticks, so it lapses by
		// itself if this boss stops ticking.
		victim.getPersistentData().m_128356_("JJKURBossGrabUntil", level.m_46467_() + 3);
		// The pull aims 0.35 ahead of the hand and 15% of the victim's height lower. The motion is
		// 40% of the gap plus 20% of the victim's current motion, scaled down to the pull speed
		// cap.
		Vec3 target = hand.m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(0.35)).m_82520_(0, -victim.m_20206_() * 0.15, 0);
		Vec3 motion = target.m_82546_(center).m_82490_(0.4).m_82549_(victim.m_20184_().m_82490_(0.2));
		double cap = tuning("boss.heian.grab_pull_speed", 0.35);
		motion = motion.m_82490_(BossCombatMath.speedScale(motion.f_82479_, motion.f_82480_, motion.f_82481_, cap));
		// If the moved box fails the level's collision check, the grab ends rather than forcing
		// the move.
		if (!level.m_45756_(victim, victim.m_20191_().m_82383_(motion))) {
			finishAction();
			return;
		}
		if (grabSequence.takeCut(tick)) {
			if (!damageTargetInCombo(victim, BossGrabSequence.cutDamage(grabDamageBudget), 0.0)) {
				finishAction();
				return;
			}
			// Visuals come every third tick from 9 on, and the angle alternates with parity: tick
			// 9 gives -40, tick 12 gives 40.
			if ((tick - 9) % 3 == 0) {
				BossCleaveVisualEntity.spawn(level, center, m_146908_(), 90, tick % 2 == 0 ? 40 : -40, 0.3f);
				level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.55f, 1.15f);
			}
			if (!victim.m_6084_() || m_21224_()) {
				finishAction();
				return;
			}
		}
		setVictimMotion(victim, motion);
	}

	private void releaseGrab() {
		// -1 marks that no leg is held.
		f_19804_.m_135381_(LEG_HELD, -1);
		releaseClaim(grabbedVictim);
		releaseSecondVictim();
		grabbedVictim = null;
		previousGrabPosition = null;
	}

	private void releaseSecondVictim() {
		releaseClaim(secondVictim);
		secondVictim = null;
	}

	private void releaseClaim(@Nullable UUID id) {
		if (id != null && m_9236_() instanceof ServerLevel server && server.m_8791_(id) instanceof LivingEntity victim) {
			CompoundTag data = victim.getPersistentData();
			// Only a claim this boss owns is removed, so another boss's hold on the same victim
			// stays.
			if (data.m_128403_("JJKURBossGrabOwner") && m_20148_().equals(data.m_128342_("JJKURBossGrabOwner"))) {
				data.m_128473_("JJKURBossGrabOwner");
				data.m_128473_("JJKURBossGrabUntil");
			}
		}
	}
}
