/*
 * Runs a boss that picks one of a set of melee, chain, projectile and area moves, then plays the
 * chosen move tick by tick. tryStartSpecialAction builds a list of candidates from distance, crowd
 * size, combat phase and two follow-up windows, and passes it to chooseMove. The overridden hooks
 * firstClip, tracksActionTarget, tickActiveAction and onActionFinished handle the running action,
 * and most effects are timed against animation clip ticks and placed with contactPoint. Gravity
 * mines outlive their cast: they sit in a list that m_6075_ advances every tick and that is
 * cleared when the boss is removed. A landed sling or collapse pulse opens a window that favours a
 * follow-up blackhole shot or star lance on the same victim.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PlayMessages;

public class VoidDevourerBossEntity extends AbstractWindBossEntity {
	public static final String ACTION_SOUL_CONSUME = "soul_consume_boss";
	public static final String ACTION_PUNCH_LEFT = "punch_left";
	public static final String ACTION_PUNCH_RIGHT = "punch_right";
	public static final String ACTION_CHAIN_SWEEP = "back_arms_attack";
	public static final String ACTION_CHAIN_LANCE = "back_arms_extend";
	public static final String ACTION_COLLAPSE_PULSE = "collapse_pulse";
	public static final String ACTION_STAR_LANCES = "star_lances";
	public static final String ACTION_GRAVITY_MINES = "gravity_mines";
	private static final String ATTACK_ID = "boss_void_devourer_attack";
	private static final String BARRAGE_ID = "boss_void_devourer_barrage";
	private static final String SOUL_CONSUME_ID = "boss_void_devourer_soul_consume";
	private static final String CHAIN_SWEEP_ID = "boss_void_devourer_chain_sweep";
	private static final String CHAIN_LANCE_ID = "boss_void_devourer_chain_lance";
	private static final String COLLAPSE_PULSE_ID = "boss_void_devourer_collapse_pulse";
	private static final String STAR_LANCES_ID = "boss_void_devourer_star_lances";
	private static final String GRAVITY_MINES_ID = "boss_void_devourer_gravity_mines";
	/**
	 * The four back-chain tip names. Chain sweeps, the barrage chain cycles and the sling contact
	 * search all iterate over them.
	 */
	private static final String[] TIPS = {"chain_back_upper_R", "chain_back_upper_L", "chain_back_lower_R", "chain_back_lower_L"};
	/**
	 * Which punch getBasicAttackAction returns next. onBasicAttackStarted flips it, and it is
	 * saved as BossNextPunchLeft.
	 */
	private boolean nextPunchLeft;
	private static final String DOMAIN_ID = "boss_void_devourer_domain";
	private static final String BLACKHOLE_ID = "boss_void_devourer_blackhole";
	private static final String SALVO_ID = "boss_void_devourer_salvo";
	private static final String SLING_ID = "boss_void_devourer_tentacle_sling";
	private static final String CROSSFIRE_CLIP = "barrage_crossfire_boss";
	private static final String CAST_CLIP = "singularity_cast_boss";
	private static final String VOLLEY_CLIP = "singularity_volley_boss";
	private static final String SLING_CLIP = "tentacle_sling_boss";
	/**
	 * Same keys as the string literals in slingClaimed, bossGrabActive, releaseSling and
	 * tickSling. Any change has to be made in all of those places together.
	 */
	private static final String GRAB_OWNER = "JJKURBossGrabOwner";
	private static final String GRAB_UNTIL = "JJKURBossGrabUntil";

	/**
	 * Spawn-packet constructor. It ignores the packet and uses the registered VOID_DEVOURER_BOSS
	 * type.
	 */
	public VoidDevourerBossEntity(PlayMessages.SpawnEntity packet, Level level) {
		this(JujutsucraftaddonModEntities.VOID_DEVOURER_BOSS.get(), level);
	}

	public VoidDevourerBossEntity(EntityType<? extends VoidDevourerBossEntity> type, Level level) {
		super(type, level, BossEvent.BossBarColor.PURPLE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Each tuned value falls back to its default here, for example 10500.0 for
		// boss.void.max_health. The 0.24 and 72.0 arguments are fixed and not read from tuning.
		return baseBossAttributes(tuning("boss.void.max_health", 10500.0), 0.24, tuning("boss.void.attack_damage", 54.0), tuning("boss.void.armor", 30.0), tuning("boss.void.armor_toughness", 40.0), 72.0);
	}

	@Override
	protected String animationProfile() {
		return "void_devourer_boss";
	}

	@Override
	protected String bossTuningPrefix() {
		return "boss.void";
	}

	@Override
	protected void tryStartSpecialAction(ServerLevel level, long now, LivingEntity target) {
		// Every candidate below is gated on this distance. Some are also gated on crowd, the
		// number of visibleEnemies within soul_range.
		double distance = m_20270_(target);
		double soulRange = tuning("boss.void.soul_range", 10.0);
		int crowd = visibleEnemies(soulRange).size();
		ArrayList<BossMove> moves = new ArrayList<>();
		// Domain expansion needs no active domain, more than 120 on f_19797_, and the target
		// within domain_radius. It also needs combat phase 2 or above, at least 3 nearby enemies,
		// or a target under DOMAIN_EXPANSION.
		if (!domainActive() && this.f_19797_ > 120 && distance <= tuning("boss.void.domain_radius", 20.0) && (combatPhase() >= 2 || crowd >= 3 || target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())))
			moves.add(new BossMove("domain_expansion1", 30, DOMAIN_ID, true, 105.0));
		if (distance >= 4.0 && distance <= tuning("boss.void.blackhole_range", 36.0)) {
			// The sling follow-up window is still open and was opened against this same target.
			boolean confirmedSling = now < slingFollowupUntil && target.m_20148_().equals(slingFollowupVictim);
			// The final value starts at 65. It rises to 102 when isSustainedKiting holds and to
			// 110 when a sling has just landed on this target, with the sling case taking
			// precedence.
			moves.add(new BossMove("blackhole_shot", clipTicks(CAST_CLIP), BLACKHOLE_ID, true, confirmedSling ? 110.0 : isSustainedKiting(target) ? 102.0 : 65.0));
			if (combatPhase() >= 2 || crowd >= 2) moves.add(new BossMove("singularity_salvo", clipTicks(VOLLEY_CLIP), SALVO_ID, true, 80.0));
		}
		// Soul consume is offered when m_21223_ is below 80% of m_21233_, or when at least 3
		// enemies stand within soul_range.
		if (distance <= soulRange && (this.m_21223_() < this.m_21233_() * 0.8F || crowd >= 3))
			moves.add(new BossMove(ACTION_SOUL_CONSUME, 40, SOUL_CONSUME_ID, true, 55.0));
		double collapseRadius = tuning("boss.void.collapse_pulse_radius", 7.0);
		if (distance <= 6.0 && (combatPhase() >= 2 || visibleEnemies(collapseRadius).size() >= 2))
			moves.add(new BossMove(ACTION_COLLAPSE_PULSE, clipTicks(CAST_CLIP), COLLAPSE_PULSE_ID, true, 62.0));
		// The collapse pulse follow-up window is open for this target. The star lance offer then
		// drops its minimum distance from 6 to 3 and raises its final value from 58 to 96.
		boolean confirmedCollapse = now < collapseFollowupUntil && target.m_20148_().equals(collapseFollowupVictim);
		if (confirmedCollapse && distance >= 3.0 && distance <= tuning("boss.void.star_lance_range", 30.0))
			moves.add(new BossMove(ACTION_STAR_LANCES, clipTicks(VOLLEY_CLIP), STAR_LANCES_ID, true, 96.0));
		else if (distance >= 6.0 && distance <= tuning("boss.void.star_lance_range", 30.0))
			moves.add(new BossMove(ACTION_STAR_LANCES, clipTicks(VOLLEY_CLIP), STAR_LANCES_ID, true, 58.0));
		double mineSelectionRange = tuning("boss.void.gravity_mine_selection_range", 20.0);
		// Gravity mines are only offered when none from an earlier cast are still alive. A second
		// cast therefore never stacks with the first.
		if (gravityMines.isEmpty() && distance >= 5.0 && distance <= mineSelectionRange && (combatPhase() >= 2 || visibleEnemies(mineSelectionRange).size() >= 2))
			moves.add(new BossMove(ACTION_GRAVITY_MINES, clipTicks(CAST_CLIP), GRAVITY_MINES_ID, true, 55.0));
		double reach = tuning("boss.void.tentacle_range", 4.8);
		if (distance <= reach && visibleEnemies(reach).size() >= 2) moves.add(new BossMove(ACTION_CHAIN_SWEEP, 15, CHAIN_SWEEP_ID, false, 70.0));
		if (distance > 2.3 && distance <= reach) moves.add(new BossMove(ACTION_CHAIN_LANCE, 20, CHAIN_LANCE_ID, false, 60.0));
		// The sling is not offered if the target is too large or otherwise ineligible, or if
		// another boss holds a live grab claim on it.
		if (distance <= tuning("boss.void.sling_selection_range", 3.2) && eligibleSlingTarget(target) && !slingClaimed(target, now)) moves.add(new BossMove("tentacle_sling", clipTicks(SLING_CLIP), SLING_ID, false, 67.0));
		if (distance <= tuning("boss.void.barrage_selection_range", 4.0)) moves.add(new BossMove("barrage", 40, BARRAGE_ID, false, 80.0));
		// chooseMove may still pick nothing if the list is empty. Moves are added in a fixed
		// order, but the order carries no priority by itself.
		chooseMove(target, moves);
	}

	@Override
	protected String firstClip(String action) {
		// Maps an action name to the animation clip it plays. Actions with no entry use their own
		// name as the clip name.
		return switch (action) {
			case "barrage" -> CROSSFIRE_CLIP;
			case "blackhole_shot" -> CAST_CLIP;
			case "tentacle_sling" -> SLING_CLIP;
			case "singularity_salvo" -> VOLLEY_CLIP;
			case ACTION_COLLAPSE_PULSE -> CAST_CLIP;
			case ACTION_STAR_LANCES -> VOLLEY_CLIP;
			case ACTION_GRAVITY_MINES -> CAST_CLIP;
			default -> action;
		};
	}

	@Override
	protected void tickActiveAction(ServerLevel level, String action, int tick, @Nullable LivingEntity target) {
		// Each case times its effects by the action's tick counter, which starts at 1. An action
		// missing from this switch does nothing per tick.
		switch (action) {
			case "backstep" -> tickBackstep(tick);
			case "domain_expansion1" -> {
				if (tick == 1) level.m_5594_(null, this.m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE, 1.1F, 0.6F);
				// The domain opens at tick 28, after the opening sound at tick 1.
				if (tick == 28) openBossDomain(false);
			}
			case "blackhole_shot" -> {
				if (tick == 1) {
					// The aim is cleared first so a stale lock from an earlier cast is never
					// reused.
					shotAim = null;
					level.m_5594_(null, this.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE, 1.0F, 0.65F);
				}
				// Charge particles appear on odd ticks 3 through 13, and the aim locks at tick 9.
				// The shot at tick 15 therefore travels toward where the target was predicted at
				// tick 9.
				if (tick >= 3 && tick < 15 && tick % 2 == 1) spawnSingularityCharge(level, CAST_CLIP, "chain_back_upper_R", tick);
				if (tick == 9 && target != null) shotAim = predictedAim(target, 7.0);
				if (tick == 15) shootHole(level, CAST_CLIP, "chain_back_upper_R", tick, BLACKHOLE_ID, 0.0);
			}
			case "singularity_salvo" -> {
				if (tick == 1) {
					shotAim = null;
					level.m_5594_(null, this.m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE, 1.0F, 0.6F);
				}
				// On odd ticks 3 to 13, tick % 4 == 1 selects the right tip for ticks 5, 9 and 13.
				// The left tip is used for ticks 3, 7 and 11.
				if (tick >= 3 && tick < 14 && tick % 2 == 1) spawnSingularityCharge(level, VOLLEY_CLIP, tick % 4 == 1 ? "chain_back_upper_R" : "chain_back_upper_L", tick);
				if (tick == 10 && target != null) shotAim = predictedAim(target, 6.0);
				// Three shots go out: tick 14 from the right tip offset by -2.5, tick 20 from the
				// left tip with no offset, and tick 28 from the right tip offset by +2.5. All
				// three share the aim locked at tick 10.
				if (tick == 14 || tick == 20 || tick == 28)
					shootHole(level, VOLLEY_CLIP, tick == 20 ? "chain_back_upper_L" : "chain_back_upper_R", tick, SALVO_ID, tick == 14 ? -2.5 : tick == 28 ? 2.5 : 0.0);
			}
			case ACTION_COLLAPSE_PULSE -> tickCollapsePulse(level, tick);
			case ACTION_STAR_LANCES -> tickStarLances(level, tick, target);
			case ACTION_GRAVITY_MINES -> tickGravityMineCast(level, tick, target);
			case "tentacle_sling" -> tickSling(level, tick);
			case ACTION_PUNCH_LEFT, ACTION_PUNCH_RIGHT -> tickPunch(level, action, tick, ATTACK_ID, false, 0.8);
			case "barrage" -> tickCrossfire(level, tick);
			case ACTION_CHAIN_SWEEP -> tickChains(level, action, tick, CHAIN_SWEEP_ID, false, 1.1);
			case ACTION_CHAIN_LANCE -> tickChains(level, action, tick, CHAIN_LANCE_ID, false, 1.5);
			case ACTION_SOUL_CONSUME -> tickSoulConsume(level, tick);
		}
	}

	/**
	 * Aim point locked part-way through a blackhole shot or salvo. While it is null, shootHole
	 * falls back to a fixed forward point.
	 */
	@Nullable private Vec3 shotAim;

	/**
	 * Fires one projectile from the clip's contact point for the given tip. Spread shifts the aim
	 * point sideways along the direction built from m_146908_ + 90, so positive and negative
	 * spreads land on opposite sides.
	 */
	private void shootHole(ServerLevel level, String clip, String hand, int tick, String ability, double spread) {
		Vec3 origin = contactPoint(clip, hand, tick);
		// With no locked aim, the target is 32 units out from the origin along the direction built
		// from m_146908_.
		Vec3 aim = shotAim == null ? origin.m_82549_(Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(32.0)) : shotAim;
		Vec3 sideways = Vec3.m_82498_(0.0F, this.m_146908_() + 90.0F).m_82490_(spread);
		BossTechniqueProjectile.shoot(this, origin, aim.m_82549_(sideways), false, ability);
		spawnStrikeStar(level, origin);
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_215778_, SoundSource.HOSTILE, 1.0F, 0.65F);
	}

	private void spawnSingularityCharge(ServerLevel level, String clip, String hand, int tick) {
		Vec3 point = contactPoint(clip, hand, tick);
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_GRAVITY.get(), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.08, 0.08, 0.08, 0.01);
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get(), point.f_82479_, point.f_82480_, point.f_82481_, 2, 0.12, 0.12, 0.12, 0.015);
	}

	/**
	 * Direction shared by all three lances of one cast. A zero vector means no lock was taken.
	 */
	private Vec3 starLanceDirection = Vec3.f_82478_;

	private void tickStarLances(ServerLevel level, int tick, @Nullable LivingEntity target) {
		if (tick == 1) {
			starLanceDirection = Vec3.f_82478_;
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE, 0.9F, 0.82F);
		}
		if (tick == 10 && target != null) {
			Vec3 delta = predictedAim(target, 5.0).m_82546_(m_20191_().m_82399_());
			// A predicted point almost on top of the boss would give no usable direction to
			// normalise, so the yaw direction is used instead.
			starLanceDirection = delta.m_82556_() < 0.00001 ? Vec3.m_82498_(0.0F, this.m_146908_()) : delta.m_82541_();
		}
		if (tick != 14 && tick != 18 && tick != 22) return;
		// Lances go out at ticks 14, 18 and 22 from the lower right, upper left and lower left
		// tips. The pitch rises across the three: 0.88, then 1.0, then 1.12.
		String tip = tick == 14 ? "chain_back_lower_R" : tick == 18 ? "chain_back_upper_L" : "chain_back_lower_L";
		Vec3 origin = contactPoint(VOLLEY_CLIP, tip, tick);
		Vec3 direction = starLanceDirection.m_82556_() < 0.00001 ? Vec3.m_82498_(0.0F, this.m_146908_()) : starLanceDirection;
		BossTechniqueProjectile.shootStarLance(this, origin, direction, STAR_LANCES_ID);
		spawnStrikeStar(level, origin);
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_215778_, SoundSource.HOSTILE, 0.9F, tick == 14 ? 0.88F : tick == 18 ? 1.0F : 1.12F);
	}

	/**
	 * Aim point locked at tick 6 of the mine cast. When it is null, mines centre 10 units ahead of
	 * the boss.
	 */
	@Nullable private Vec3 gravityMineAim;
	/**
	 * Set only once the cast reaches its final clip tick. onActionFinished clears any placed mines
	 * when a cast ends before that.
	 */
	private boolean gravityMineCastCommitted;

	/**
	 * The cast clears the per-cast hit counts and the aim at tick 1, locks the aim at tick 6, lays
	 * mines at tick 12, and commits on the clip's last tick.
	 */
	private void tickGravityMineCast(ServerLevel level, int tick, @Nullable LivingEntity target) {
		if (tick == 1) {
			gravityMineAim = null;
			gravityMineCastCommitted = false;
			gravityMineHits.clear();
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE, 1.0F, 0.52F);
		}
		if (tick == 6 && target != null) gravityMineAim = predictedAim(target, 5.0);
		// Mines are laid only if none remain, so a cast never adds to mines left from another
		// cast.
		if (tick == 12 && gravityMines.isEmpty()) placeGravityMines(level);
		if (tick == clipTicks(CAST_CLIP)) gravityMineCastCommitted = true;
	}

	private void placeGravityMines(ServerLevel level) {
		Vec3 locked = gravityMineAim == null ? m_20182_().m_82549_(Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(10.0)) : gravityMineAim;
		// Only the horizontal part of the boss-to-aim vector is kept, so lanes stay level even
		// when the aim point is above or below.
		Vec3 forward = locked.m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
		forward = forward.m_82556_() < 0.00001 ? Vec3.m_82498_(0.0F, this.m_146908_()) : forward.m_82541_();
		// Horizontal perpendicular to forward. For example, forward (1,0,0) gives right (0,0,1).
		Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
		double offset = tuning("boss.void.gravity_mine_offset", 3.5);
		// Warning time is clamped to 1..25 ticks and pull time to 1..10 ticks. Total life is
		// capped at 40 ticks.
		int warningTicks = Math.max(1, Math.min(25, (int) Math.round(tuning("boss.void.gravity_mine_warning_ticks", 25.0))));
		int pullTicks = Math.max(1, Math.min(10, (int) Math.round(tuning("boss.void.gravity_mine_pull_ticks", 10.0))));
		long placedAt = level.m_46467_();
		// With defaults and placement at game time 1000, the warning lasts until 1025 and the mine
		// expires at 1035. It pulls from 1025 to 1034 and detonates on the first tick at or after
		// 1035.
		long warningUntil = placedAt + warningTicks;
		long expiresAt = placedAt + Math.min(40, warningTicks + pullTicks);
		float radius = (float) Math.min(3.0, tuning("boss.void.gravity_mine_radius", 3.0));
		// Up to three mines laid in lanes left, centre and right of the locked aim point
		for (int lane = -1; lane <= 1 && gravityMines.size() < 3; lane++) {
			// Lanes are offset by -offset, 0 and +offset along right, which is -3.5, 0 and 3.5 by
			// default. A lane with no valid ground is skipped, so fewer than three mines can be
			// laid.
			Vec3 center = groundedMinePosition(level, locked.m_82549_(right.m_82490_(lane * offset)));
			if (center == null) continue;
			BossArenaVisualEntity warning = BossArenaVisualEntity.spawnMineWarning(this, center, radius, warningTicks);
			gravityMines.add(new GravityMine(center, warningUntil, expiresAt, warning.m_20148_()));
		}
	}

	@Nullable
	private Vec3 groundedMinePosition(ServerLevel level, Vec3 desired) {
		// Returns null unless m_46749_ holds for the probe block and for the block five below it.
		BlockPos probe = BlockPos.m_274446_(desired);
		if (!level.m_46749_(probe) || !level.m_46749_(probe.m_6625_(5))) return null;
		// Casts straight down from 3 above to 5 below the desired point. A mine is placed only
		// where this ray strikes a block collider.
		BlockHitResult hit = level.m_45547_(new ClipContext(desired.m_82520_(0.0, 3.0, 0.0), desired.m_82520_(0.0, -5.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (hit.m_6662_() != HitResult.Type.BLOCK) return null;
		// The point is lifted slightly off the surface it hit. The block just above that point
		// must have an empty shape, so the mine never sits inside a solid block.
		Vec3 center = hit.m_82450_().m_82520_(0.0, 0.06, 0.0);
		BlockPos space = BlockPos.m_274446_(center.m_82520_(0.0, 0.08, 0.0));
		return level.m_8055_(space).m_60812_(level, space).m_83281_() ? center : null;
	}

	/**
	 * Called every entity tick from m_6075_. Each mine is idle during its warning, pulls during
	 * its window, and then detonates once and is removed.
	 */
	private void tickGravityMines(ServerLevel level) {
		if (gravityMines.isEmpty()) return;
		// If the boss fails these state checks, every mine and its warning visual is dropped
		// without detonating.
		if (m_21224_() || m_213877_() || m_21525_()) {
			clearGravityMines(level);
			return;
		}
		long now = level.m_46467_();
		double radius = Math.min(3.0, tuning("boss.void.gravity_mine_radius", 3.0));
		// Pull force is clamped to 0..0.08 and the speed cap to 0..0.7, whatever the tuning file
		// says.
		double force = Math.max(0.0, Math.min(0.08, tuning("boss.void.gravity_mine_pull", 0.065)));
		double speedCap = Math.max(0.0, Math.min(0.7, tuning("boss.void.gravity_mine_speed_cap", 0.7)));
		Iterator<GravityMine> mines = gravityMines.iterator();
		while (mines.hasNext()) {
			GravityMine mine = mines.next();
			// Still in warning: no pull and no damage yet.
			if (now < mine.warningUntil) continue;
			if (now < mine.expiresAt) {
				if (!mine.pullVisualSpawned) {
					mine.pullVisualSpawned = true;
					BossArenaVisualEntity.spawnPulse(this, mine.center, (float) radius, 6);
				}
				// The phase argument counts pull ticks from 1, so the first pulling tick passes 1
				// to pullMultiplier.
				double pullForce = force * BossSingularityPhase.pullMultiplier((int) (now - mine.warningUntil) + 1);
				for (LivingEntity victim : gravityMineVictims(level, mine.center, radius)) {
					if (bossGrabActive(victim, now) || !allowsTechniqueForce(victim)) continue;
					Vec3 pull = mine.center.m_82546_(victim.m_20191_().m_82399_());
					// Victims within about 0.55 blocks of the centre, where the squared distance
					// is at most 0.3, are not pulled further. This avoids normalising a near-zero
					// vector.
					if (pull.m_82556_() <= 0.3) continue;
					// Adds the pull to the current motion, damps it by 0.94 horizontally and 0.85
					// vertically, then scales it down to at most speedCap.
					Vec3 velocity = victim.m_20184_().m_82549_(pull.m_82541_().m_82490_(pullForce)).m_82542_(0.94, 0.85, 0.94);
					setVictimMotion(victim, velocity.m_82490_(BossCombatMath.speedScale(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, speedCap)));
				}
				continue;
			}
			// Past expiresAt, the mine detonates, its warning visual is discarded if still
			// present, and the iterator removes it.
			detonateGravityMine(level, mine, radius);
			Entity warning = level.m_8791_(mine.warningVisual);
			if (warning != null) warning.m_146870_();
			mines.remove();
		}
		// Hit counts last only as long as some mine from the cast survives.
		if (gravityMines.isEmpty()) gravityMineHits.clear();
	}

	private List<LivingEntity> gravityMineVictims(ServerLevel level, Vec3 center, double radius) {
		// Candidates are hostile living entities inside a box of radius by 2 by radius around the
		// centre. The filter then narrows this to a vertical cylinder of that radius and ±2 in
		// height, with an unobstructed ray from the centre to the victim's box centre.
		return level.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(radius, 2.0, radius), this::isHostileTo).stream()
				.filter(victim -> {
					Vec3 delta = victim.m_20191_().m_82399_().m_82546_(center);
					return delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ <= radius * radius
							&& Math.abs(delta.f_82480_) <= 2.0
							&& level.m_45547_(new ClipContext(center, victim.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
				}).toList();
	}

	private void detonateGravityMine(ServerLevel level, GravityMine mine, double radius) {
		for (LivingEntity victim : gravityMineVictims(level, mine.center, radius)) {
			// Each mine keeps its own victim set, so one mine never hits the same entity twice.
			if (!mine.victims.add(victim.m_20148_())) continue;
			// A single cast can hit the same victim at most twice across all its mines
			int castHits = gravityMineHits.getOrDefault(victim.m_20148_(), 0);
			// A hit counts toward the per-cast limit only when damageTargetInCombo reports
			// success. For example, a victim inside three overlapping mines is damaged by the
			// first two only.
			if (castHits < 2 && damageTargetInCombo(victim, abilityDamage(GRAVITY_MINES_ID), 0.0)) gravityMineHits.put(victim.m_20148_(), castHits + 1);
		}
		BossArenaVisualEntity.spawnPulse(this, mine.center, (float) radius, 6);
		level.m_5594_(null, BlockPos.m_274446_(mine.center), SoundEvents.f_12377_.m_203334_(), SoundSource.HOSTILE, 1.0F, 0.62F);
	}

	private void clearGravityMines(ServerLevel level) {
		// Warning visuals are looked up by UUID and discarded before the list is emptied, so none
		// linger after the mines are gone.
		for (GravityMine mine : gravityMines) {
			Entity warning = level.m_8791_(mine.warningVisual);
			if (warning != null) warning.m_146870_();
		}
		gravityMines.clear();
		gravityMineHits.clear();
	}

	/**
	 * Six victim sets for the barrage. Hand cycles pass the set at their own index, and chain
	 * cycles use index 4 + chainCycle, so each cycle tracks its victims separately.
	 */
	private final List<Set<UUID>> crossfireVictims = IntStream.range(0, 6).<Set<UUID>>mapToObj(i -> new HashSet<UUID>()).toList();
	private final Set<UUID> collapsePulseVictims = new HashSet<>();
	private final List<GravityMine> gravityMines = new ArrayList<>();
	private final Map<UUID, Integer> gravityMineHits = new HashMap<>();

	/**
	 * One placed mine: its position, its game-time phase boundaries, the UUID of its warning
	 * visual, and the victims it has already hit.
	 */
	private static final class GravityMine {
		private final Vec3 center;
		private final long warningUntil;
		private final long expiresAt;
		private final UUID warningVisual;
		private final Set<UUID> victims = new HashSet<>();
		/**
		 * Makes sure the pull-phase pulse visual is spawned only once, on the first pulling tick.
		 */
		private boolean pullVisualSpawned;

		private GravityMine(Vec3 center, long warningUntil, long expiresAt, UUID warningVisual) {
			this.center = center;
			this.warningUntil = warningUntil;
			this.expiresAt = expiresAt;
			this.warningVisual = warningVisual;
		}
	}

	/**
	 * Hand and chain strikes run from separate cycle schedules given by BossCrossfireSequence. A
	 * negative cycle means that part is idle on this tick.
	 */
	private void tickCrossfire(ServerLevel level, int tick) {
		// All six sets are cleared at the start so an earlier barrage does not shield anyone.
		if (tick == 1) crossfireVictims.forEach(Set::clear);
		double radius = tuning("boss.void.contact_radius", 0.85);
		int handCycle = BossCrossfireSequence.handCycle(tick);
		if (handCycle >= 0) {
			// Even cycles strike with the right hand and odd cycles with the left. Cycle 3 pushes
			// with 0.5 instead of 0.03.
			String hand = handCycle % 2 == 0 ? "R_hand_grp" : "L_hand_grp";
			sweepContactWithVictims(CROSSFIRE_CLIP, hand, tick, radius, tuning("boss.void.barrage_hand_extension", 1.8), BARRAGE_ID, 0.5F, handCycle == 3 ? 0.5 : 0.03, true, crossfireVictims.get(handCycle));
			if (tick % 10 == 6) {
				spawnStrikeStar(level, contactPoint(CROSSFIRE_CLIP, hand, tick));
				level.m_5594_(null, this.m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 0.8F, 0.9F);
			}
		}
		int chainCycle = BossCrossfireSequence.chainCycle(tick);
		if (chainCycle >= 0) {
			// Every chain tip sweeps on a chain tick. All four share one victim set per chain
			// cycle, so they count as a single strike.
			for (String tip : TIPS) sweepContactWithVictims(CROSSFIRE_CLIP, tip, tick, radius, tuning("boss.void.barrage_chain_extension", 2.2), BARRAGE_ID, 0.8F, 0.03, true, crossfireVictims.get(4 + chainCycle));
			if (tick == 10 || tick == 25) {
				for (String tip : TIPS) spawnStrikeStar(level, contactPoint(CROSSFIRE_CLIP, tip, tick));
				level.m_5594_(null, this.m_20183_(), SoundEvents.f_11794_, SoundSource.HOSTILE, 0.9F, 0.85F);
			}
		}
	}

	/**
	 * Sling state. slingVictim and slingTip are set only after the opening hit lands, and
	 * releaseSling clears both.
	 */
	@Nullable private UUID slingVictim;
	@Nullable private String slingTip;
	@Nullable private Vec3 slingPreviousPosition;
	private boolean slingAttempted;
	private float slingOpeningHealth;
	/**
	 * The ability damage read at tick 1. 40% of it is dealt on the grab and 60% on the throw.
	 */
	private float slingDamageBudget;
	@Nullable private UUID slingFollowupVictim;
	private long slingFollowupUntil;
	@Nullable private UUID collapseFollowupVictim;
	private long collapseFollowupUntil;

	/**
	 * Hostile, and the entity must not match any of m_20159_, m_5803_ or m_21254_. Width must be
	 * at most 1.5 and height at most 3.2.
	 */
	private boolean eligibleSlingTarget(LivingEntity victim) {
		return isHostileTo(victim) && !victim.m_20159_() && !victim.m_5803_() && !victim.m_21254_() && victim.m_20205_() <= 1.5 && victim.m_20206_() <= 3.2;
	}

	/**
	 * True only when another entity owns a grab claim that has not yet expired. This boss's own
	 * claim never blocks it.
	 */
	private boolean slingClaimed(LivingEntity victim, long now) {
		var data = victim.getPersistentData();
		return data.m_128403_("JJKURBossGrabOwner") && !this.m_20148_().equals(data.m_128342_("JJKURBossGrabOwner")) && data.m_128454_("JJKURBossGrabUntil") > now;
	}

	private boolean clearSlingSegment(ServerLevel level, Vec3 from, Vec3 to) {
		return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Timeline: reset at tick 1, search for contact on ticks 13 to 15, hold the victim until tick
	 * 26, and throw at tick 27. Any check failure ends the whole action through finishAction.
	 */
	private void tickSling(ServerLevel level, int tick) {
		if (tick == 1) {
			releaseSling();
			slingAttempted = false;
			slingOpeningHealth = m_21223_();
			slingDamageBudget = abilityDamage(SLING_ID);
		}
		// The sling breaks once m_21223_ has dropped by at least sling_break_hp × m_21233_ since
		// tick 1. By default that is 2.5%.
		if (combatInterrupted() || m_21525_() || m_21224_() || slingOpeningHealth - m_21223_() >= m_21233_() * tuning("boss.void.sling_break_hp", 0.025)) {
			finishAction();
			return;
		}
		double radius = tuning("boss.void.sling_contact", 0.65);
		// Only one contact attempt per cast. slingAttempted is set once any victim is touched,
		// even if the grab then fails.
		if (!slingAttempted && tick >= 13 && tick <= 15) {
			LivingEntity nearest = null;
			String touchedTip = null;
			double nearestDistance = Double.MAX_VALUE;
			for (LivingEntity victim : visibleEnemies(6.0)) {
				if (!eligibleSlingTarget(victim) || slingClaimed(victim, level.m_46467_())) continue;
				for (String tip : TIPS) {
					// Uses the tip's movement from the previous tick to this one as a segment. The
					// segment is cut short at any wall it crosses.
					Vec3 from = contactPoint(SLING_CLIP, tip, tick - 1);
					Vec3 to = contactPoint(SLING_CLIP, tip, tick);
					BlockHitResult wall = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
					if (wall.m_6662_() != HitResult.Type.MISS) to = wall.m_82450_();
					AABB box = victim.m_20191_().m_82400_(radius);
					// The victim's box is grown by the contact radius. A tip already inside counts
					// as a hit at its start point, otherwise the segment's first intersection is
					// used.
					Vec3 hit = box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
					// Keeps the victim touched closest to the segment start, across all tips. It
					// must also have a clear line from the tip start to its centre.
					if (hit == null || from.m_82557_(hit) >= nearestDistance) continue;
					if (clearSlingSegment(level, from, victim.m_20191_().m_82399_())) {
						nearestDistance = from.m_82557_(hit);
						nearest = victim;
						touchedTip = tip;
					}
				}
			}
			if (nearest != null) {
				slingAttempted = true;
				float before = nearest.m_21223_() + nearest.m_6103_();
				// The grab takes hold only if the damage lands, the victim's combined m_21223_ +
				// m_6103_ actually drops, the victim is still eligible, and the sling is still the
				// active action.
				if (damageTargetInCombo(nearest, slingDamageBudget * 0.4F, 0.0) && nearest.m_21223_() + nearest.m_6103_() < before && eligibleSlingTarget(nearest) && !m_21224_() && getActiveAction().equals("tentacle_sling")) {
					slingVictim = nearest.m_20148_();
					slingTip = touchedTip;
					slingPreviousPosition = nearest.m_20182_();
				}
			}
		}
		if (slingVictim == null || slingTip == null) return;
		// The hold ends if the victim is gone, has become ineligible, fails m_142582_, or has been
		// claimed by another boss.
		if (!(level.m_8791_(slingVictim) instanceof LivingEntity victim) || !eligibleSlingTarget(victim) || !m_142582_(victim) || slingClaimed(victim, level.m_46467_())) {
			finishAction();
			return;
		}
		Vec3 hand = contactPoint(SLING_CLIP, slingTip, tick);
		Vec3 center = victim.m_20191_().m_82399_();
		double escape = tuning("boss.void.sling_escape", 2.0);
		// The hold also ends if the tip is more than sling_escape (default 2, so 4 squared) from
		// the victim's centre, if a wall blocks them, or if the victim moved more than 1.5 blocks
		// since the last tick.
		if (center.m_82557_(hand) > escape * escape || !clearSlingSegment(level, hand, center) || (slingPreviousPosition != null && victim.m_20182_().m_82557_(slingPreviousPosition) > 2.25)) {
			finishAction();
			return;
		}
		slingPreviousPosition = victim.m_20182_();
		if (tick == 27) {
			// Contact for the throw allows radius + 0.5. With the default 0.65 that is 1.15
			// blocks, or 1.3225 squared.
			if (center.m_82557_(hand) <= (radius + 0.5) * (radius + 0.5) && damageTargetInCombo(victim, slingDamageBudget * 0.6F, 0.0)) {
				// The throw follows the tip's horizontal motion over the last tick. When that
				// motion is nearly zero, the direction built from m_146908_ is used instead.
				Vec3 away = hand.m_82546_(contactPoint(SLING_CLIP, slingTip, tick - 1)).m_82542_(1.0, 0.0, 1.0);
				if (away.m_82556_() < 0.01) away = Vec3.m_82498_(0.0F, this.m_146908_());
				// Dampens the throw by sqrt(1 + attribute value). A value of 0 leaves it
				// unchanged; a value of 1 divides the speed by about 1.41.
				double resistance = Math.sqrt(1.0 + Math.max(0.0, victim.m_21133_(Attributes.f_22278_)));
				setVictimMotion(victim, away.m_82541_().m_82490_(tuning("boss.void.sling_throw_speed", 1.4)).m_82520_(0.0, 0.45, 0.0).m_82490_(1.0 / resistance));
				spawnStrikeStar(level, center);
				slingFollowupVictim = victim.m_20148_();
				// Opens the follow-up window that boosts the blackhole shot against this victim.
				// It defaults to 50 ticks and is never shorter than 1.
				slingFollowupUntil = level.m_46467_() + Math.max(1, (int) tuning("boss.combo.followup_window", 50.0));
				if (isHostileTo(victim)) m_6710_(victim);
			}
			// The victim is released at tick 27 whether or not the throw landed.
			releaseSling();
			return;
		}
		if (tick >= 27) {
			releaseSling();
			return;
		}
		// Short-lived grab claim, renewed every tick while the victim is held
		victim.getPersistentData().m_128362_("JJKURBossGrabOwner", this.m_20148_());
		// The claim expires 3 ticks ahead, so a stalled hold frees the victim on its own.
		long rootUntil = level.m_46467_() + 3L;
		victim.getPersistentData().m_128356_("JJKURBossGrabUntil", rootUntil);
		Vec3 anchor = hand.m_82549_(Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(0.25)).m_82520_(0.0, -victim.m_20206_() * 0.1, 0.0);
		// Steers toward an anchor slightly in front of the tip at 40% of the gap, keeps 20% of the
		// victim's own motion, and then caps the speed at sling_pull_speed.
		Vec3 velocity = anchor.m_82546_(center).m_82490_(0.4).m_82549_(victim.m_20184_().m_82490_(0.2));
		velocity = velocity.m_82490_(BossCombatMath.speedScale(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, tuning("boss.void.sling_pull_speed", 0.35)));
		// If the moved bounding box would not fit where it lands, the action ends instead of
		// pushing the victim into blocks.
		if (!level.m_45756_(victim, victim.m_20191_().m_82383_(velocity))) {
			finishAction();
			return;
		}
		setVictimMotion(victim, velocity);
	}

	private void releaseSling() {
		if (slingVictim != null && this.m_9236_() instanceof ServerLevel server && server.m_8791_(slingVictim) instanceof LivingEntity victim) {
			var data = victim.getPersistentData();
			// Removes the claim only if this boss owns it, so another boss's grab on the same
			// entity survives.
			if (data.m_128403_("JJKURBossGrabOwner") && this.m_20148_().equals(data.m_128342_("JJKURBossGrabOwner"))) {
				data.m_128473_("JJKURBossGrabOwner");
				data.m_128473_("JJKURBossGrabUntil");
			}
		}
		slingVictim = null;
		slingTip = null;
		slingPreviousPosition = null;
	}

	@Override
	protected void onActionFinished() {
		// A mine cast that ends before its commit tick takes back the mines it laid.
		if (ACTION_GRAVITY_MINES.equals(this.getActiveAction()) && !gravityMineCastCommitted && this.m_9236_() instanceof ServerLevel server) clearGravityMines(server);
		gravityMineCastCommitted = false;
		shotAim = null;
		gravityMineAim = null;
		releaseSling();
		// Clears every per-action victim set, aim lock and sling hold, so no state carries into
		// the next action.
		crossfireVictims.forEach(Set::clear);
		collapsePulseVictims.clear();
		starLanceDirection = Vec3.f_82478_;
	}

	private void tickPunch(ServerLevel level, String clip, int tick, String ability, boolean combo, double push) {
		// The action name doubles as the clip name. Any clip other than the right punch uses the
		// left hand.
		String hand = ACTION_PUNCH_RIGHT.equals(clip) ? "R_hand_grp" : "L_hand_grp";
		// The punch checks for contact on ticks 6 to 8 only.
		if (tick >= 6 && tick <= 8)
			sweepContact(clip, hand, tick, tuning("boss.void.contact_radius", 0.85), tuning("boss.void.punch_extension", 2.0), ability, 1.0F, push, combo);
		if (tick == 6) {
			spawnStrikeStar(level, contactPoint(clip, hand, tick));
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.1F, 0.7F);
		}
	}

	private void tickChains(ServerLevel level, String clip, int tick, String ability, boolean combo, double push) {
		boolean extend = ACTION_CHAIN_LANCE.equals(clip);
		// The lance sweeps on ticks 13 to 15 and the sweep on ticks 7 to 9. The last of these is
		// the impact tick that plays the star effects and sound.
		int first = extend ? 13 : 7;
		int impact = extend ? 15 : 9;
		if (tick == 1) level.m_5594_(null, this.m_20183_(), SoundEvents.f_11745_, SoundSource.HOSTILE, 0.8F, 0.7F);
		if (tick >= first && tick <= impact) {
			double extension = tuning(extend ? "boss.void.chain_lance_extension" : "boss.void.chain_sweep_extension", extend ? 2.5 : 2.0);
			for (String tip : TIPS)
				sweepContact(clip, tip, tick, tuning("boss.void.contact_radius", 0.85), extension, ability, combo ? 1.6F : 1.0F, push, combo);
		}
		if (tick == impact) {
			for (String tip : TIPS) spawnStrikeStar(level, contactPoint(clip, tip, tick));
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_11794_, SoundSource.HOSTILE, 1.2F, 0.72F);
		}
	}

	private void tickSoulConsume(ServerLevel level, int tick) {
		double range = tuning("boss.void.soul_range", 10.0);
		if (tick == 1) level.m_5594_(null, this.m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE, 1.1F, 0.65F);
		// Every 4th tick from 12 to 28, inward-moving particles appear for at most 8 visible
		// enemies.
		if (tick >= 12 && tick <= 28 && tick % 4 == 0) {
			int shown = 0;
			for (LivingEntity victim : visibleEnemies(range)) {
				if (shown++ >= 8) break;
				Vec3 from = victim.m_20191_().m_82399_();
				Vec3 inward = m_20182_().m_82520_(0.0, 2.1, 0.0).m_82546_(from).m_82541_().m_82490_(0.16);
				level.m_8767_(ParticleTypes.f_123789_, from.f_82479_, from.f_82480_, from.f_82481_, 0, inward.f_82479_, inward.f_82480_, inward.f_82481_, 1.0);
			}
		}
		if (tick != 18 && tick != 28) return;
		int hits = 0;
		for (LivingEntity victim : visibleEnemies(range)) {
			// Damage is tried on every visible enemy, and hits counts each success. Only the first
			// 8 successes get a strike star.
			if (!damageTargetInCombo(victim, abilityDamage(SOUL_CONSUME_ID), 0.0) || hits++ >= 8) continue;
			spawnStrikeStar(level, victim.m_20191_().m_82399_());
		}
		// Passes 4 per successful hit to m_5634_, capped at 20. For example, 3 hits give 12 and 6
		// hits give 20.
		if (hits > 0) m_5634_(Math.min(20, hits * 4));
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_215750_, SoundSource.HOSTILE, 0.8F, 0.8F);
	}

	private void tickCollapsePulse(ServerLevel level, int tick) {
		// The centre is read every tick, so the pull and the blast follow the boss if it moves
		// during the cast.
		Vec3 center = m_20191_().m_82399_();
		double radius = tuning("boss.void.collapse_pulse_radius", 7.0);
		if (tick == 1) {
			collapsePulseVictims.clear();
			// The 22-tick warning matches the detonation on tick 22.
			BossArenaVisualEntity.spawnMineWarning(this, center, (float) radius, 22);
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE, 1.0F, 0.58F);
		}
		if (tick >= 8 && tick <= 20) {
			if (tick % 2 == 0) spawnCollapseInwardParticles(level, center, radius, tick);
			// Base pull is clamped to 0..0.1. The phase argument runs from 1 at tick 8 to 13 at
			// tick 20.
			double force = Math.max(0.0, Math.min(0.1, tuning("boss.void.collapse_pulse_pull", 0.07))) * BossSingularityPhase.pullMultiplier(tick - 7);
			double speedCap = Math.max(0.0, Math.min(0.85, tuning("boss.void.collapse_pulse_speed_cap", 0.85)));
			for (LivingEntity victim : visibleEnemies(radius)) {
				if (bossGrabActive(victim, level.m_46467_()) || !allowsTechniqueForce(victim)) continue;
				Vec3 pull = center.m_82546_(victim.m_20191_().m_82399_());
				if (pull.m_82556_() <= 0.3) continue;
				Vec3 velocity = victim.m_20184_().m_82549_(pull.m_82541_().m_82490_(force)).m_82542_(0.94, 0.85, 0.94);
				setVictimMotion(victim, velocity.m_82490_(BossCombatMath.speedScale(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, speedCap)));
			}
		}
		if (tick != 22) return;
		BossArenaVisualEntity.spawnPulse(this, center, (float) radius, 6);
		double horizontalForce = Math.max(0.0, Math.min(1.2, tuning("boss.void.collapse_pulse_push_horizontal", 1.2)));
		double verticalForce = Math.max(0.0, Math.min(0.35, tuning("boss.void.collapse_pulse_push_vertical", 0.35)));
		for (LivingEntity victim : visibleEnemies(radius)) {
			// Each victim is hit at most once per pulse, through collapsePulseVictims.
			if (!collapsePulseVictims.add(victim.m_20148_())) continue;
			boolean hit = damageTargetInCombo(victim, abilityDamage(COLLAPSE_PULSE_ID), 0.0);
			// The window is claimed only when the previous one has expired. For example, if A and
			// then B are hit at game time 500, A gets a window until 550 and B does not.
			if (hit && level.m_46467_() >= collapseFollowupUntil) {
				collapseFollowupVictim = victim.m_20148_();
				collapseFollowupUntil = level.m_46467_() + Math.max(1, (int) tuning("boss.combo.followup_window", 50.0));
			}
			// Victims the damage missed, victims held by a grab, and victims that refuse technique
			// force are not pushed.
			if (!hit || bossGrabActive(victim, level.m_46467_()) || !allowsTechniqueForce(victim)) continue;
			Vec3 outward = victim.m_20191_().m_82399_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
			// A victim exactly above the centre gets the direction built from m_146908_ instead of
			// a zero vector.
			if (outward.m_82556_() < 0.00001) outward = Vec3.m_82498_(0.0F, this.m_146908_());
			outward = outward.m_82541_().m_82490_(horizontalForce);
			// The push replaces the victim's motion outright rather than adding to it. Horizontal
			// force is capped at 1.2 and vertical at 0.35.
			setVictimMotion(victim, new Vec3(outward.f_82479_, verticalForce, outward.f_82481_));
		}
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_12377_.m_203334_(), SoundSource.HOSTILE, 1.2F, 0.72F);
	}

	private void spawnCollapseInwardParticles(ServerLevel level, Vec3 center, double radius, int tick) {
		for (int i = 0; i < 8; i++) {
			// Eight sources at 45° steps around the ring, rotating 0.08 radians per tick. Even and
			// odd sources alternate 0.35 below and above the centre.
			double angle = i * Math.PI / 4.0 + tick * 0.08;
			Vec3 source = center.m_82520_(Math.cos(angle) * radius, i % 2 == 0 ? -0.35 : 0.35, Math.sin(angle) * radius);
			Vec3 inward = center.m_82546_(source).m_82541_().m_82490_(0.18);
			level.m_8767_(ParticleTypes.f_123789_, source.f_82479_, source.f_82480_, source.f_82481_, 0, inward.f_82479_, inward.f_82480_, inward.f_82481_, 1.0);
			level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_GRAVITY.get(), source.f_82479_, source.f_82480_, source.f_82481_, 1, 0.04, 0.04, 0.04, 0.01);
		}
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get(), center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.2, 0.2, 0.2, 0.015);
	}

	/**
	 * True for any live claim, including this boss's own. Pulls and pushes skip an entity held by
	 * any grab.
	 */
	private boolean bossGrabActive(LivingEntity victim, long now) {
		var data = victim.getPersistentData();
		return data.m_128403_("JJKURBossGrabOwner") && data.m_128454_("JJKURBossGrabUntil") > now;
	}

	@Override
	protected boolean tracksActionTarget(String action, int tick) {
		return switch (action) {
			case ACTION_PUNCH_LEFT, ACTION_PUNCH_RIGHT -> tick <= 4;
			// During the barrage, the target is tracked only outside chain cycles and on the first
			// four ticks of each 10-tick block.
			case "barrage" -> BossCrossfireSequence.chainCycle(tick) < 0 && tick % 10 <= 3;
			case ACTION_CHAIN_LANCE -> tick <= 9;
			case ACTION_CHAIN_SWEEP -> tick <= 4;
			case "blackhole_shot" -> tick <= 9;
			case "singularity_salvo" -> tick <= 10;
			case "tentacle_sling" -> tick <= 9;
			case ACTION_COLLAPSE_PULSE -> tick <= 6;
			case ACTION_STAR_LANCES -> tick <= 10;
			case ACTION_GRAVITY_MINES -> tick <= 6;
			default -> tick <= 10;
		};
	}

	@Override
	protected String getBasicAttackAction() {
		return nextPunchLeft ? ACTION_PUNCH_LEFT : ACTION_PUNCH_RIGHT;
	}

	@Override
	protected void onBasicAttackStarted() {
		nextPunchLeft = !nextPunchLeft;
	}

	@Override
	protected String getSignatureAbilityId() {
		return SOUL_CONSUME_ID;
	}

	private void spawnStrikeStar(ServerLevel level, Vec3 point) {
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
	}

	@Override
	public AABB m_6921_() {
		// Widens the superclass box by 7 on x and z and by 5 on y.
		return super.m_6921_().m_82377_(7.0, 5.0, 7.0);
	}

	@Override
	protected void applyFactionFlags() {
		// Removes the JujutsuSorcerer flag and marks the boss with the CursedSpirit, CurseUser and
		// UseCursedTechnique entries in its persistent data.
		this.getPersistentData().m_128473_("JujutsuSorcerer");
		this.getPersistentData().m_128379_("CursedSpirit", true);
		this.getPersistentData().m_128379_("CurseUser", true);
		this.getPersistentData().m_128347_("UseCursedTechnique", 1.0);
	}

	@Override
	protected int getDeathAnimationTicks() {
		return clipTicks("death");
	}

	@Override
	protected int getBasicAttackDuration() {
		// The duration is the clip length of whichever punch is next, so left and right punches
		// can differ.
		return clipTicks(getBasicAttackAction());
	}

	@Override
	protected String getBasicAttackAbilityId() {
		return ATTACK_ID;
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("BossNextPunchLeft", nextPunchLeft);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		this.nextPunchLeft = tag.m_128471_("BossNextPunchLeft");
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// Mines are advanced after the superclass tick, and only on the server.
		if (m_9236_() instanceof ServerLevel server) tickGravityMines(server);
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// Mines and their warning visuals are cleared before removal completes, so no mine is left
		// without its boss.
		if (m_9236_() instanceof ServerLevel server) clearGravityMines(server);
		super.m_142687_(reason);
	}

	public static void init() {
	}
}
