package com.fensafen.jujutsucraftaddon.entity.boss;
import com.fensafen.jujutsucraftaddon.entity.SukunaNetDismantleEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.procedures.TeleportAttackProcedure;
import com.fensafen.jujutsucraftaddon.util.CinematicQuestHelper;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {

	@Nullable
	private UUID netId; // the cast, still flying Dismantle Net
	private final Set<UUID> netHits = new HashSet<>(); // who the net hit at least once
	private int netLeft;

	private static final EntityDataAccessor<Integer> LEG_HELD = SynchedEntityData
			.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * This is read once at class load and stays off unless the system property is set to true.
	 */
	private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");

	@Nullable
	private UUID grabbedVictim; // NBT-owned while the clip plays
	@Nullable
	private UUID secondVictim;
	private String firstGrabHand = "lower_hand_left"; // the second capture uses the other hand

	/**
	 * Pulls the held victim toward the hand, keeping the boss's horizontal motion.
	 * Returns false when the move would run the victim into blocks.
	 */
	private boolean carryVictim(ServerLevel level, LivingEntity victim, Vec3 hand) {
		victim.getPersistentData().m_128362_("JJKURBossGrabOwner", this.m_20148_());
		victim.getPersistentData().m_128356_("JJKURBossGrabUntil", level.m_46467_() + 3);
		Vec3 anchor = hand.m_82520_(0, -victim.m_20206_() * 0.5, 0); // victim centered on the hand
		// A 0.7 pull toward the anchor is added to the boss's own horizontal motion, so the victim
		// keeps pace while being dragged.
		Vec3 v = anchor.m_82546_(victim.m_20182_()).m_82490_(0.7).m_82549_(this.m_20184_().m_82542_(1, 0, 1));
		v = v.m_82490_(BossCombatMath.speedScale(
				v.f_82479_, v.f_82480_, v.f_82481_, 1.6));
		if (!level.m_45756_(victim, victim.m_20191_().m_82383_(v)))
			return false;
		setVictimMotion(victim, v);
		return true;
	}

	/** One more target under the second hand, one hit. */
	private void tryRunGrabSecond(ServerLevel level, int clipTick) {
		// The second hand is whichever lower hand did not make the first capture.
		Vec3 hand = contactPoint("grab_hold", firstGrabHand.equals("lower_hand_left")
				? "lower_hand_right" : "lower_hand_left", clipTick);
		double reach = tuning("boss.heian.run_grab_second_reach", 1.6);
		for (LivingEntity living : level.m_6443_(LivingEntity.class,
				new AABB(hand, hand).m_82400_(reach), this::eligibleGrabTarget)) {
			// The first victim and anyone held elsewhere are skipped, so the second hand never
			// takes the same target.
			if (living.m_20148_().equals(grabbedVictim) || !this.m_142582_(living)
					|| claimedByAnother(living, level.m_46467_()))
				continue;
			// only a hit that actually lowered health counts as a catch
			float hpBefore = living.m_21223_() + living.m_6103_();
			if (damageTargetInCombo(living, abilityDamage("boss_sukuna_heian_run_grab") * 0.15F, 0)
					&& !(living.m_21223_() + living.m_6103_() >= hpBefore)) {
				secondVictim = living.m_20148_();
				if (FIGHT_LOG) System.out.println("BossFight runGrab second "
						+ living.m_6095_().m_147048_() + " held=" + clipTick);
				return;
			}
		}
	}

	/** Grabs the first target under either hand of the lunging rig. */
	private boolean tryRunGrabCapture(ServerLevel level, int at) {
		double reach = tuning("boss.heian.run_grab_contact", 1.0);
		for (String bone : new String[] {"lower_hand_left", "lower_hand_right"}) {
			Vec3 hand = contactPoint("grab_reach", bone, at);
			for (LivingEntity living : level.m_6443_(LivingEntity.class,
					new AABB(hand, hand).m_82400_(reach), this::eligibleGrabTarget)) {
				if (!this.m_142582_(living) || claimedByAnother(living, level.m_46467_()))
					continue;
				float hpBefore = living.m_21223_() + living.m_6103_();
				if (damageTargetInCombo(living, abilityDamage("boss_sukuna_heian_run_grab") * 0.15F, 0)
						&& !(living.m_21223_() + living.m_6103_() >= hpBefore)) {
					grabbedVictim = living.m_20148_();
					firstGrabHand = bone;
					if (FIGHT_LOG) System.out.println("BossFight runGrab caught "
							+ living.m_6095_().m_147048_() + " at=" + at);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Head slam and leg slam: grab with both arms, two overhead slams, then (head slam
	 * only) drag the victim along the ground before throwing it forward. Every exit
	 * drops the NBT hold explicitly.
	 */
	private void tickHeadSlam(ServerLevel level, int tick) {
		// The grab owner and victim from an earlier action are cleared before this action starts.
		if (tick == 1)
			releaseGrab(); // a hold left over from an earlier action must not linger
		boolean leg = "leg_slam".equals(getActiveAction());
		String id = leg ? "boss_sukuna_heian_leg_slam" : "boss_sukuna_heian_head_slam";
		int grab = clipTicks("jjc_both_arm_front");    // grab phase length
		int c = clipTicks("jjc_right_arm_up") + 2 + 1; // one slam cycle: lift, then overhead punch
		int slams = 2;
		// Worked example with a 10-tick grab clip and a 6-tick arm lift: c = 6 + 2 + 1 = 9, so
		// lastDown = 10 + 1 + 18 + 6 + 2 = 37. throwAt is then 38 for the leg slam and 54 for the
		// head slam.
		int lastDown = grab + 1 + slams * c + clipTicks("jjc_right_arm_up") + 2;
		int throwAt = lastDown + 1;
		if (!leg)
			throwAt += 16; // head slam drags before the throw, leg slam throws at once
		String clip;
		int clipTick;
		if (tick <= grab) {
			clip = "jjc_both_arm_front";
			clipTick = tick;
		} else if (tick <= lastDown) {
			// The first slam cycle starts at tick grab + 1, where t = 0. Within each cycle, t
			// below the lift length plays the lift and the rest plays the punch.
			int t = (tick - grab - 1) % c;
			clip = t < clipTicks("jjc_right_arm_up") ? "jjc_right_arm_up" : "jjc_punch_overhead";
			clipTick = t < clipTicks("jjc_right_arm_up") ? t : t - clipTicks("jjc_right_arm_up");
		} else if (tick < throwAt) {
			clip = "jjc_punch_overhead"; // fists stay down during the drag
			// Continues the overhead punch at clip tick 3, just after the impact at tick lastDown.
			// Because clipTick is never 0 here, the clip is not re-picked during the drag.
			clipTick = tick - (lastDown - 2);
		} else {
			clip = "throw_single_right";
			clipTick = tick - throwAt;
		}
		// Re-pick the clip only on its first tick.
		if (grabbedVictim != null && clipTick == 0 && tick > 1)
			selectActionClip(clip);

		Vec3 anchor = contactPoint(clip, "main_hand_right", clipTick);

		// ── no victim yet: search clip ─────────────────────────────────────────
		if (grabbedVictim == null) {
			// The search ends on the grab clip's last tick. A target is never caught on tick grab
			// itself, because this check runs before the search.
			if (tick >= grab) {
				finishAction(); // grabbed nothing
				return;
			}
			// The lunge covers ticks 1 to 4, while the search only starts at tick 2.
			if (tick <= 4) {
				// short forward lunge
				Vec3 look = Vec3.m_82498_(0, this.m_146908_());
				this.m_20334_(look.f_82479_ * 0.35, this.m_20184_().f_82480_, look.f_82481_ * 0.35);
				this.f_19812_ = true;
			}
			if (tick < 2)
				return;
			double packReach = tuning("boss.heian.head_slam_contact", 1.6);
			for (LivingEntity living : level.m_6443_(LivingEntity.class,
					new AABB(anchor, anchor).m_82400_(packReach + 2.0), this::eligibleGrabTarget)) {
				AABB box = living.m_20191_();
				double ddx = Math.max(0, Math.max(box.f_82288_ - anchor.f_82479_, anchor.f_82479_ - box.f_82291_));
				double ddz = Math.max(0, Math.max(box.f_82290_ - anchor.f_82481_, anchor.f_82481_ - box.f_82293_));
				// horizontal distance to the hitbox, and the hand must not be below its bottom
				if (ddx * ddx + ddz * ddz > packReach * packReach
						|| anchor.f_82480_ < box.f_82289_)
					continue;
				if (!this.m_142582_(living))
					continue;
				if (claimedByAnother(living, level.m_46467_()))
					continue; // held by a grab elsewhere
				// Health plus absorption is compared, so a hit that only used up absorption still
				// counts as landing.
				float hpBefore = living.m_21223_() + living.m_6103_();
				if (!damageTargetInCombo(living, abilityDamage(id) * 0.10F, 0)
						|| living.m_21223_() + living.m_6103_() >= hpBefore)
					continue; // the hit did not land — search on
				grabbedVictim = living.m_20148_();
				if (leg)
					this.f_19804_.m_135381_(LEG_HELD, living.m_19879_());
				playJjcSound(level, living.m_20183_(), "punch", 1.4F, 0.8F);
				if (FIGHT_LOG) System.out.println("BossFight " + (leg ? "legSlam" : "headSlam")
						+ " packt " + living.m_6095_().m_147048_() + " tick=" + tick);
				break;
			}
			if (FIGHT_LOG && grabbedVictim == null && tick == grab - 1)
				System.out.println("BossFight headSlam verfehlt");
			return;
		}

		// ── victim held ─────────────────────────────────────────────────────────
		if (!(level.m_8791_(grabbedVictim) instanceof LivingEntity victim)
				|| !eligibleGrabTarget(victim) || claimedByAnother(victim, level.m_46467_())) {
			releaseGrab();
			finishAction(); // victim gone
			return;
		}
		Vec3 hammer = Vec3.m_82498_(0, this.m_146908_());
		// The throw lands on tick 11 of the throw clip. In the example that is tick 49 for the leg
		// slam and tick 65 for the head slam.
		if (tick == throwAt + 11) {
			damageTargetInCombo(victim, abilityDamage(id) * 0.20F, 0);
			setVictimMotion(victim,
					hammer.m_82490_(tuning("boss.heian.head_slam_throw", 1.8)).m_82520_(0, 0.6, 0));
			jjcStrike(level, anchor, false);
			playJjcSound(level, this.m_20183_(), "punch", 1.8F, 0.7F);
			if (FIGHT_LOG) System.out.println("BossFight headSlam wirft "
					+ victim.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
			releaseGrab();
			return;
		}
		// slam damage lands on clip tick 2 of the overhead punch
		if (tick > grab && tick <= lastDown && clip.equals("jjc_punch_overhead") && clipTick == 2) {
			// Each cycle's impact is its last tick (t = c - 1). In the example these are ticks 19,
			// 28 and 37, with indexes 1, 2 and 3. lastDown itself also lands on clip tick 2, so
			// one more impact happens there.
			slamImpact(level, victim, (tick - grab - 1) / c + 1, id);
			return;
		}
		if (tick > lastDown && tick < throwAt) {
			// drag forward with the victim scraping along the ground
			double drag = tuning("boss.heian.head_slam_drag_speed", 0.55);
			this.m_20334_(hammer.f_82479_ * drag, this.m_20184_().f_82480_, hammer.f_82481_ * drag);
			this.f_19812_ = true;
			BlockState underSlam = level.m_8055_(victim.m_20183_().m_7495_());
			// Air under the victim gives no block particles.
			if (tick % 2 == 0 && !underSlam.m_60795_()) // block particles from under the victim
				level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, underSlam),
						victim.m_20185_(), victim.m_20186_() + 0.1, victim.m_20189_(), 14, 0.4, 0.05, 0.4, 0.15);
			// The drag deals scrape damage every fourth tick.
			if (tick % 4 == 1) {
				playJjcSound(level, victim.m_20183_(), "stone_crash", 0.8F, 1.3F);
				damageTargetInCombo(victim, abilityDamage("boss_sukuna_heian_head_slam") * 0.02F, 0);
			}
		}
		// The hold is re-stamped every tick and expires 3 game ticks later. If this method stops
		// running, the hold lapses on its own.
		victim.getPersistentData().m_128362_("JJKURBossGrabOwner", this.m_20148_());
		victim.getPersistentData().m_128356_("JJKURBossGrabUntil", level.m_46467_() + 3);
		// carried under the hand: by the legs (full height) or by the head (eye height)
		double carry = leg ? victim.m_20206_() : victim.m_20192_();
		Vec3 toAnchor = anchor.m_82549_(hammer.m_82490_(0.3)).m_82492_(0, carry, 0);
		// The anchor is clamped to the boss's feet height. A low hand pose therefore never pulls
		// the victim below that height.
		toAnchor = new Vec3(toAnchor.f_82479_, Math.max(toAnchor.f_82480_, this.m_20186_()),
				toAnchor.f_82481_); // never below the boss's feet
		Vec3 v = toAnchor.m_82546_(victim.m_20182_()).m_82490_(0.6);
		// 1.44 is 1.2 squared, which lets the length check skip a square root.
		if (v.m_82556_() > 1.44) // cap speed at 1.2
			v = v.m_82541_().m_82490_(1.2);
		// If the carry move would collide, the hold is dropped and the action ends, rather than
		// forcing the victim into blocks.
		if (!level.m_45756_(victim, victim.m_20191_().m_82383_(v))) {
			releaseGrab();
			finishAction();
			return;
		}
		setVictimMotion(victim, v);
	}

	/** Teleport Strike: blink behind the target, then strike with a left punch. */
	private void tickTeleportStrike(ServerLevel level, @Nullable LivingEntity target, int tick) {
		if (tick < 3)
			return;
		if (tick == 3) {
			if (target == null || !target.m_6084_()) {
				finishAction();
				return;
			}
			Vec3 back = target.m_20182_();
			double yaw = Math.toRadians(target.m_146908_());
			// The target spot is 2 blocks from the target along (-sin yaw, cos yaw) of the
			// target's yaw. The box test moves the boss's own hitbox to that spot.
			back = back.m_82520_(-Math.sin(yaw) * 2.0, 0, Math.cos(yaw) * 2.0);
			// only teleport when there is room behind the target
			if (!level.m_45756_(this, this.m_20191_().m_82383_(back.m_82546_(this.m_20182_())))) {
				if (FIGHT_LOG) System.out.println("BossFight teleport kein Platz hinter "
						+ target.m_6095_().m_147048_());
				finishAction();
				return;
			}
			blink(level, this.m_20182_());
			TeleportAttackProcedure.execute(target, this);
			blink(level, this.m_20182_());
			selectActionClip(armed("jjc_punch_left"));
			if (FIGHT_LOG) System.out.println("BossFight teleport hinter " + target.m_6095_().m_147048_()
					+ " bei " + this.m_20183_().m_123344_() + " gameTime=" + level.m_46467_());
		}
		// Subtracting 3 makes the melee clip start at 0 on the teleport tick.
		tickMelee(level, armed("jjc_punch_left"), tick - 3, "boss_sukuna_heian_teleport", false);
	}

	/**
	 * Dismantle Net: on tick 4 spawns the net in front of the boss, flying toward the
	 * target (or straight ahead), and starts tracking its hits.
	 */
	private void tickDismantleNet(ServerLevel level, @Nullable LivingEntity target, int tick) {
		if (tick != 4)
			return;
		// flat aim at the target when there is one, otherwise along the look direction
		Vec3 toTarget = target != null
				? new Vec3(target.m_20185_() - this.m_20185_(), 0, target.m_20189_() - this.m_20189_())
				: new Vec3(this.m_20154_().f_82479_, 0, this.m_20154_().f_82481_);
		// A target directly above or below leaves no horizontal direction, so the boss's yaw is
		// used instead.
		Vec3 dir = toTarget.m_82556_() > 1.0E-4 ? toTarget.m_82541_() : Vec3.m_82498_(0, this.m_146908_());
		// Minecraft yaw convention: a direction of +z gives 0 degrees and -x gives 90 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
		SukunaNetDismantleEntity net = new SukunaNetDismantleEntity(
				JujutsucraftaddonModEntities.SUKUNA_NET_DISMANTLE.get(), level);
		net.m_5602_(this);
		net.setScale((float) tuning("boss.heian.net_size", 3.0));
		// half the net's size: its center sits this high so the rim is just above the floor
		double half = 5f * net.getScale() / 2f;
		Vec3 netPos = this.m_20182_().m_82549_(dir.m_82490_(2.0)).m_82520_(0, half - 0.3, 0);
		net.m_6034_(netPos.f_82479_, netPos.f_82480_, netPos.f_82481_);
		net.setNetYaw(yaw);
		net.setNetPitch(0);
		net.keepFlying(dir.m_82490_(1.5));
		net.m_146922_(yaw);
		net.m_146926_(0);
		// The previous-tick rotation is set equal to the current one so the first rendered frame
		// does not turn in from 0.
		net.f_19859_ = yaw;
		net.f_19860_ = 0;
		net.setChargeFactor(1f);
		level.m_7967_(net);
		this.netId = net.m_20148_();
		this.netHits.clear();
		// The count is decremented once per tickNetHits call.
		this.netLeft = 62; // ticks the net is tracked for hits
		sayMaybe(level, "dismantle", 0.6);
		for (float pitch : new float[] {0.85f, 0.95f, 1.05f})
			playJjcSound(level, this.m_20183_(), "sword_sweep", 1.0f, pitch);
		level.m_5594_(null, this.m_20183_(), JujutsucraftaddonModSounds.DISMANTLE.get(),
				SoundSource.HOSTILE, 2f, 0.7f);
		Vec3 cast = contactPoint("net_cast_boss", "main_hand_left", 4);
		level.m_8767_(ParticleTypes.f_123766_, cast.f_82479_, cast.f_82480_, cast.f_82481_,
				3, 0.4, 0.4, 0.4, 0.0);
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), cast.f_82479_,
				cast.f_82480_, cast.f_82481_, 14, 0.3, 0.3, 0.3, 0.25);
		for (ServerPlayer player : level.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(16.0)))
			CinematicQuestHelper.screenShake(player, 0.35f, 3);
		if (FIGHT_LOG) System.out.println("BossFight Dismantle Net los gameTime=" + level.m_46467_()
				+ " hoehe=" + String.format("%.1f", netPos.f_82480_ - this.m_20186_()));
	}

	/**
	 * Per-tick tracking of the flying net: trail particles, and every fourth net tick
	 * damages each hostile target in reach exactly once.
	 */
	private void tickNetHits(ServerLevel level) {
		// The post-decrement means a count of 62 allows 62 calls. The net id is dropped once the
		// count runs out or the net is gone, so later calls stop at this check.
		if (netLeft-- <= 0 || !(level.m_8791_(netId) instanceof SukunaNetDismantleEntity net)
				|| !net.m_6084_()) {
			netId = null;
			return;
		}
		double half = 5f * net.getScale() / 2f;
		Vec3 flight = net.flight();
		if (net.f_19797_ % 2 == 0 && flight.m_165925_() > 1.0E-6) {
			Vec3 side = new Vec3(flight.f_82481_, 0, -flight.f_82479_).m_82541_();
			for (int i = -2; i <= 2; i += 1) {
				// This is the horizontal perpendicular to the flight direction. With half at 7.5
				// the offsets are -6, -3, 0, 3 and 6.
				Vec3 at = net.m_20182_().m_82549_(side.m_82490_(half * i / 2.5));
				level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_, at.f_82481_,
						1, 0.2, half * 0.6, 0.2, 0.0);
			}
			level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), net.m_20185_(),
					net.m_20186_(), net.m_20189_(), 10, half * 0.5, half * 0.5, half * 0.5, 0.05);
		}
		if (FIGHT_LOG && net.f_19797_ % 10 == 0)
			System.out.println("BossFight Dismantle Net Flug tick=" + net.f_19797_
					+ " weg=" + String.format("%.1f", net.m_20182_().m_82546_(this.m_20182_()).m_165924_()));
		// Hits are checked only on every fourth net tick. Trail particles above still run every
		// second tick.
		if (net.f_19797_ % 4 != 0)
			return;
		Vec3 push = flight.m_82556_() > 1.0E-6 ? flight.m_82541_() : Vec3.f_82478_;
		for (LivingEntity living : level.m_6443_(LivingEntity.class,
				new AABB(net.m_20182_(), net.m_20182_()).m_82400_(half), this::isHostileTo)) {
			// add returns false for an entity already in the set, so each entity takes at most one
			// hit per cast. The set is cleared only when a new net is cast.
			if (!netHits.add(living.m_20148_()))
				continue;
			if (damageTargetInCombo(living, abilityDamage("boss_sukuna_heian_dismantle_net"), 0)) {
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 80, 1, false, false));
				setVictimMotion(living,
						new Vec3(push.f_82479_ * 0.8, 0.35, push.f_82481_ * 0.8));
				level.m_5594_(null, living.m_20183_(), JujutsucraftaddonModSounds.SLASH2.get(),
						SoundSource.HOSTILE, 0.8f, 0.9f + this.f_19796_.m_188501_() * 0.2f);
				if (FIGHT_LOG) System.out.println("BossFight Dismantle Net trifft "
						+ living.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
			}
		}
	}

}
