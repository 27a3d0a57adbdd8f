package com.fensafen.jujutsucraftaddon.entity.boss;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicSwordProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Heian Sukuna boss with story phases 1 to 4. Health is held at 1 unless damage carries the bypass
 * tag. Each phase end plays a scene action before the next phase.
 */
public class SukunaHeianBossEntity extends AbstractWindBossEntity {

	/** basic attack clips, cycled in order. */
	private static final String[] BASIC_COMBO = {"jjc_punch_right", "jjc_kick_left", "jjc_kick_right", "jjc_kick_left",
			"jjc_kick_right", "jjc_punch_left", "jjc_kick_right", "jjc_kick_left"};
	/** movement speed modifier applied per story phase. */
	private static final UUID PHASE_SPEED = UUID.fromString("5b0c1f7e-3d2a-4c61-9a57-0d6f3e2b8c41");
	private static final EntityDataAccessor<BlockState> HELD_BLOCK = SynchedEntityData.m_135353_(SukunaHeianBossEntity.class,
			EntityDataSerializers.f_135034_);
	/** debris entity currently being lifted; discarded when the action ends. */
	@Nullable
	private UUID risingBlock;
	/** test hook: -Djjkur.boss.final=N drops health to zero at tick N in the final phase. */
	private static final int TEST_FINAL = Integer.getInteger("jjkur.boss.final", 0);
	/** true while a voice line plays. */
	private static final EntityDataAccessor<Boolean> SPEAKING = SynchedEntityData.m_135353_(SukunaHeianBossEntity.class,
			EntityDataSerializers.f_135035_);
	/** game time at which the current voice line ends. */
	private long speakUntil;
	/** test hook: -Djjkur.boss.phase=N jumps to story phase N. */
	private static final int TEST_PHASE = Integer.getInteger("jjkur.boss.phase", 0);
	/** story phase, 1 to 4. */
	private int storyPhase = 1;
	/** set when health reaches the phase threshold; the phase transition follows. */
	private boolean phaseEndPending;
	private boolean hitenLost;
	private boolean domainNext;
	private int phase3Intro;
	private int phase3Wait;
	private boolean domain2Next;
	@Nullable
	private UUID netId;
	/** remaining ticks of Fuga arrow firing. */
	private int fugaArrowsLeft;
	private boolean allowDeath;

	/**
	 * lockTick is the last tick on which tracksActionTarget follows the target for this move.
	 */
	private record HeavyMove(String id, int lockTick, int shockTick, double lift, Strike... strikes) {}
	private static final EntityDataAccessor<Integer> LEG_HELD = SynchedEntityData.m_135353_(SukunaHeianBossEntity.class,
			EntityDataSerializers.f_135028_);
	public static final Map<Integer, Long> LEG_HELD_CLIENT = new ConcurrentHashMap<>();
	private double ownJjcSkill;
	private int runGrabReachAt;

	private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
	/** targets already hit by the current strike. */
	private final Set<UUID> strikeVictims = new HashSet<>();
	/** index into BASIC_COMBO for the next basic attack. */
	private int basicCombo;
	private final Set<UUID> cutVictims = new HashSet<>();
	private final Set<UUID> crossCleaveFirstVictims = new HashSet<>();
	private final Set<UUID> crossCleaveSecondVictims = new HashSet<>();
	private final Set<UUID> cleaveFlameVictims = new HashSet<>();
	private final Set<UUID> dismantleFanVictims = new HashSet<>();
	private final Map<UUID, Vec3> cleaveMarks = new LinkedHashMap<>();
	@Nullable
	private Vec3 dismantleOrigin;
	@Nullable
	private Vec3 lockedAim;
	@Nullable
	private Vec3 fireAim;
	@Nullable
	private Vec3 crossCleaveAim;
	@Nullable
	private Vec3 cleaveFlameCutAim;
	@Nullable
	private Vec3 dismantleFanAim;

	/** ground contact point below the desired position, or null if there is none within reach. */
	@Nullable
	private Vec3 groundedPoint(ServerLevel level, Vec3 desired) {
		if (!level.m_46749_(BlockPos.m_274446_(desired))) {
			return null; // unloaded chunk
		}
		// The scan runs from 3 blocks above to 5 below, e.g. y 67 to 59 for y 64. The hit is
		// lifted 0.04 to sit just on the surface.
		BlockHitResult hit = level.m_45547_(new ClipContext(desired.m_82520_(0, 3, 0), desired.m_82520_(0, -5, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return hit.m_6662_() == HitResult.Type.MISS ? null : hit.m_82450_().m_82520_(0, 0.04D, 0);
	}

	/** block-dust chips at a ground point. */
	private void spawnGroundChip(ServerLevel level, Vec3 point) {
		// This samples 0.08 below the point, so a point resting on a surface reads the block
		// beneath it.
		BlockState ground = level.m_8055_(BlockPos.m_274561_(point.f_82479_, point.f_82480_ - 0.08D, point.f_82481_));
		if (!ground.m_60795_()) {
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), point.f_82479_,
					point.f_82480_ + 0.04D, point.f_82481_, 2, 0.08D, 0.03D, 0.08D, 0.025D);
		}
	}

	@Override
	protected void onActionFinished() {
		if ("phase_scene".equals(getActiveAction()) && !m_9236_().m_5776_()) {
			finishPhaseScene();
		}
		if ("lose_arms".equals(getActiveAction()) && m_9236_() instanceof ServerLevel server) {
			dropArms(server);
			finishPhaseScene();
		}
		if ("hiten_spear".equals(getActiveAction()) && m_9236_() instanceof ServerLevel server) {
			// the spear was never thrown: toss it away
			if (!hitenLost) {
				tossHiten(server, null);
			}
			// The spear ending does not advance storyPhase. With phase3Intro at 1, m_21153_ stops
			// queueing phase ends, and domainNext starts the shrine once the boss is idle.
			phaseEndPending = false;
			phase3Intro = 1;
			phase3Wait = 0;
			domainNext = true;
		}
		if ("phase3_intro".equals(getActiveAction())) {
			phase3Intro = 2;
			domain2Next = true;
		}
		if (m_9236_() instanceof ServerLevel server) {
			if (risingBlock != null && server.m_8791_(risingBlock) instanceof BossDebrisEntity rising) {
				rising.m_146870_();
			}
			// A block still held when the action ends drops at the left hand with zero velocity
			// instead of vanishing.
			if (!heldBlock().m_60795_()) {
				BossDebrisEntity.spawn(server, heldBlock(), contactPoint("throw_block_left", "main_hand_left", 0),
						Vec3.f_82478_, 0.75F);
			}
		}
		risingBlock = null;
		f_19804_.m_135381_(HELD_BLOCK, Blocks.f_50016_.m_49966_());
		// The skill value is cleared only if it still equals the one this boss set, so a skill set
		// by other code stays.
		if (ownJjcSkill != 0.0 && getPersistentData().m_128459_("skill") == ownJjcSkill) {
			getPersistentData().m_128347_("skill", 0.0);
			m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		}
		ownJjcSkill = 0.0;
		if ("run_grab".equals(getActiveAction())) {
			m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		}
		releaseGrab();
		cutVictims.clear();
		cleaveMarks.clear();
		crossCleaveFirstVictims.clear();
		crossCleaveSecondVictims.clear();
		cleaveFlameVictims.clear();
		dismantleFanVictims.clear();
		strikeVictims.clear();
		dismantleOrigin = null;
		lockedAim = null;
		crossCleaveAim = null;
		cleaveFlameCutAim = null;
		dismantleFanAim = null;
		fireAim = null;
	}

	@Override
	protected String getSignatureAbilityId() {
		return "boss_sukuna_heian_cleave_spiderweb";
	}

	@Override
	protected boolean tracksActionTarget(String action, int tick) {
		HeavyMove heavy = HEAVY_MOVES.get(action);
		if (heavy != null) {
			// Heavy moves stop tracking the target after their lock tick.
			return tick <= heavy.lockTick();
		}
		if (JJC_SKILLS.containsKey(action)) {
			return true;
		}
		if (action.equals("run_grab")) {
			return runGrabReachAt == 0;
		}
		if (action.equals("head_slam") || action.equals("leg_slam")) {
			return tick < 2;
		}
		if (action.equals("teleport_strike")) {
			return true;
		}
		if (action.equals("dismantle_net")) {
			return tick <= 4;
		}
		if (action.equals("cleave_release")) {
			return tick <= 7;
		}
		if (action.equals("weapon_lightning")) {
			return tick <= 8;
		}
		if (action.equals("phase_scene")) {
			return false;
		}
		if (action.equals("hiten_spear")) {
			// Tracking stops at the release tick, the same roar + 1 + 11 used in tickHitenSpear.
			return tick <= clipTicks("roar") + 1 + 11;
		}
		if (action.equals("phase3_intro")) {
			return false;
		}
		if (action.equals("lose_arms") || action.equals("final_blow")) {
			return false;
		}
		if (action.equals("throw_rocks")) {
			return tick <= clipTicks("pickup_block_left") + 1 + 14;
		}
		if (action.equals("air_combo")) {
			return tick < 4;
		}
		if (action.equals("debris_drop")) {
			return tick <= 3;
		}
		if (action.startsWith("got_hit")) {
			return false;
		}
		if (action.equals("cleave_grab_boss")) {
			return tick <= 3;
		}
		if (action.equals("four_arm_combo")) {
			// Tracks during the first 4 ticks of every 10-tick cycle.
			return tick % 10 <= 3;
		}
		if (action.equals("cleave_rush")) {
			// Two tracking windows: ticks 0 to 16 and 20 to 23.
			return tick <= 16 || (tick >= 20 && tick <= 23);
		}
		if (action.equals("world_dismantle")) {
			return tick <= 71;
		}
		if (action.equals("divine_flame")) {
			return tick <= 20;
		}
		if (action.equals("cross_cleave")) {
			return tick <= 5;
		}
		if (action.equals("cleave_to_flame")) {
			return tick <= 5 || tick == clipTicks("dismantle_boss");
		}
		if (action.equals("dismantle_fan")) {
			return tick <= 1;
		}
		if (action.startsWith("jjc_")) {
			return tick <= 2;
		}
		// Any other action tracks for its first 6 ticks, 0 to 5.
		return tick <= 5;
	}
	
	@Override
	protected void applyFactionFlags() {

		getPersistentData().m_128473_("JujutsuSorcerer");

		getPersistentData().m_128473_("CursedSpirit");

		getPersistentData().m_128379_("CurseUser", true);

		getPersistentData().m_128347_("UseCursedTechnique", 1.0D);

	}

	@Override
	protected int getDeathAnimationTicks() {
		return clipTicks("death");
	}

	@Override
	protected double meleeStopDistance() {
		return tuning("boss.heian.melee_stop_distance", 2.6D);
	}

	@Override
	protected int getBasicAttackDuration() {
		return clipTicks(getBasicAttackAction());
	}
	
	@Override
	protected String getBasicAttackAction() {
		return armed(BASIC_COMBO[basicCombo]);
	}
	
	/** swaps punch and kick clips for sword swings when LogicSwordProcedure reports a blade in hand. */
	private String armed(String clip) {
		if ((clip.startsWith("jjc_punch_") || clip.startsWith("jjc_kick_")) && LogicSwordProcedure.execute(this)) {
			return clip.endsWith("_left") ? "jjc_sword_to_left" : "jjc_sword_to_right";
		}
		return clip;
	}
	
	@Override
	protected void onBasicAttackStarted() {
		// Wraps from 7 back to 0 over the 8 clips.
		basicCombo = (basicCombo + 1) % BASIC_COMBO.length;
	}
	
	@Override
	protected String getBasicAttackAbilityId() {
		return "boss_sukuna_heian_attack";
	}

	/** health stays at 1 unless death is allowed; reaching it queues the phase end. */
	@Override
	public void m_21153_(float health) {
		// A boss already at 0 health takes any value unchanged. While phase3Intro is 1, health is
		// still held at 1 but no new phase end is queued.
		if (!m_9236_().m_5776_() && health < 1.0F && !allowDeath && m_21223_() > 0.0F) {
			super.m_21153_(1.0F);
			if (phase3Intro != 1) {
				phaseEndPending = true;
			}
			return;
		}
		super.m_21153_(health);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		boolean bypass = source.m_269533_(DamageTypeTags.f_268738_);
		// During final_blow all damage without the bypass tag is refused. A stab counts only if
		// the player is the direct source, not a projectile, holds the Hiten and aims at the head.
		if ("final_blow".equals(getActiveAction()) && !bypass) {
			// only a direct Hiten hit aimed at the head finishes him
			if (!m_9236_().m_5776_() && finalState() == 1 && source.m_7639_() instanceof Player player) {
				if (source.m_7640_() == player && player.m_21205_().m_150930_(JujutsucraftModItems.HITEN.get())
						&& aimsAtHead(player)) {
					finalStab(player);
				}
			}
			return false;
		}
		if (("phase_scene".equals(getActiveAction()) || "hiten_spear".equals(getActiveAction())
				|| "phase3_intro".equals(getActiveAction())
				|| "lose_arms".equals(getActiveAction())) && !bypass) {
			return false;
		}
		// allowDeath is true only inside the super call for damage with the bypass tag, so only
		// that damage can push health below 1. The finally block resets it even if the call
		// throws.
		allowDeath = bypass;
		float before = m_21223_();
		try {
			boolean hurt = super.m_6469_(source, amount);
			// A hit counts as heavy when it costs more than 5% of max health, e.g. over 20 of 400.
			if (hurt && m_9236_() instanceof ServerLevel server && before - m_21223_() > m_21233_() * 0.05F) {
				sayMaybe(server, "getroffen", 0.6D); // voice line for hits over 5% of max health
			}
			return hurt;
		} finally {
			allowDeath = false;
		}
	}

	public int storyPhase() {
		return storyPhase;
	}

	/** roars, then throws the Hiten at the nearest hostile player or the target. */
	private void tickHitenSpear(ServerLevel server, @Nullable LivingEntity target, int time) {
		int afterKneel = clipTicks("roar");
		m_20334_(0.0, m_20184_().f_82480_, 0.0);
		if (time == 6) {
			say(server, "phase2", 0);
		}
		if (time == afterKneel + 1) {
			selectActionClip("throw_single_right");
		}
		if (time == afterKneel + 1 + 11 && !hitenLost) {
			// The nearest hostile player within 48 blocks that passes the selector wins over the
			// current target.
			Player magnet = server.m_5788_(m_20185_(), m_20186_(), m_20189_(), 48.0,
					p -> p instanceof LivingEntity living && isHostileTo(living)
							&& EntitySelector.f_20406_.test(p));
			LivingEntity prey = magnet != null ? magnet : target;
			Vec3 hand = contactPoint("throw_single_right", "main_hand_right", 11);
			// Aims at mid-height of the prey. With no prey it aims 16 blocks ahead of the hand
			// along the look direction.
			Vec3 aim = prey != null ? prey.m_20182_().m_82520_(0.0, prey.m_20206_() * 0.5, 0.0)
					: hand.m_82549_(m_20154_().m_82490_(16.0));
			// solve the launch velocity so the spear reaches the aim point under drag and gravity
			int duration = Math.max(3, (int) Math.ceil(hand.m_82554_(aim) / 3.0));
			// series is 1 + 0.99 + ... + 0.99^(duration-1), the distance covered per unit of
			// launch speed when speed is scaled by 0.99 each tick. For 3 ticks it is 2.9701.
			double series = (1 - Math.pow(0.99, duration)) / 0.01;
			double rate = 0.0;
			double drag = 0.0;
			// The loop sums the fall from 0.05 per tick of gravity, itself scaled by 0.99 each
			// tick. For 3 ticks drag ends at -0.1495, so the vertical launch speed gains 0.1495 /
			// 2.9701.
			for (int i = 0; i < duration; i++) {
				drag += rate;
				rate = rate * 0.99 - 0.05;
			}
			Vec3 velocity = new Vec3((aim.f_82479_ - hand.f_82479_) / series,
					(aim.f_82480_ - hand.f_82480_ - drag) / series,
					(aim.f_82481_ - hand.f_82481_) / series);
			if (prey != null) {
				m_7618_(EntityAnchorArgument.Anchor.EYES, prey.m_146892_());
			}
			ThrownHitenEntity.launch(server, this, hand, velocity,
					abilityDamage("boss_sukuna_heian_hiten_spear"));
			loseHiten();
			server.m_5594_(null, m_20183_(), SoundEvents.f_12520_, SoundSource.HOSTILE, 2.0F, 0.6F);
			if (FIGHT_LOG) {
				System.out.println("BossFight hiten spear auf " + (prey == null ? "nichts" : prey.m_6095_().m_147048_())
						+ " gameTime=" + server.m_46467_());
			}
		}
	}

	/** throws the held Hiten away without damage. */
	private void tossHiten(ServerLevel server, @Nullable Vec3 velocity) {
		// A missing Hiten still sets hitenLost, so later ticks keep the main hand empty.
		if (hitenLost || !m_21205_().m_150930_(JujutsucraftModItems.HITEN.get())) {
			// nothing to throw: the Hiten counts as lost
			hitenLost = true;
			return;
		}
		float facing = m_146908_() * 0.017453292F;
		// Yaw degrees become radians through 0.017453292. Without a given velocity the spear goes
		// sideways, 0.5 horizontal at right angles to the facing, and 0.35 up.
		Vec3 outward = velocity != null ? velocity : new Vec3(-Mth.m_14089_(facing) * 0.5, 0.35, -Mth.m_14031_(facing) * 0.5);
		// Zero damage: a tossed spear only leaves the hand.
		ThrownHitenEntity.launch(server, this, contactPoint("throw_single_right", "main_hand_right", 0), outward, 0.0F);
		loseHiten();
		if (FIGHT_LOG) {
			System.out.println("BossFight hiten weggeworfen gameTime=" + server.m_46467_());
		}
	}

	private void loseHiten() {
		hitenLost = true;
		m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
	}

	private void tickPhaseScene(ServerLevel server, int time) {
		m_20334_(0.0, m_20184_().f_82480_, 0.0);
		if (time == 44 && storyPhase == 1) {
			say(server, "phase1", 0);
		}
	}

	/** advances the story phase and restores full health. */
	private void finishPhaseScene() {
		// Capped at 4. Health is refilled through super, bypassing the clamp in this class's
		// m_21153_.
		storyPhase = Math.min(4, storyPhase + 1);
		phaseEndPending = false;
		super.m_21153_(m_21233_());
		if (FIGHT_LOG) {
			System.out.println("BossFight phase " + storyPhase + " beginnt, hp=" + Math.round(m_21223_())
					+ " gameTime=" + m_9236_().m_46467_());
		}
	}

	@Override
	public void m_6075_() {
		if (m_9236_().m_5776_()) {
			// Only non-negative LEG_HELD values are recorded, keyed by that value with the current
			// game time.
			if ("leg_slam".equals(getActiveAction()) && f_19804_.m_135370_(LEG_HELD) >= 0) {
				LEG_HELD_CLIENT.put(f_19804_.m_135370_(LEG_HELD), m_9236_().m_46467_());
			}
		}
		if (!m_9236_().m_5776_()) {
			getPersistentData().m_128347_("cnt_target", m_5448_() != null ? 100.0D : 0.0D);
			if (!m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
				// Amplifier 19 is level 20, with endless duration and no particles. It is re-added
				// whenever it is missing.
				m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), Integer.MAX_VALUE, 19, false, false));
			}
			if (hitenLost) { // keep the main hand empty once the Hiten is gone
				if (!m_21205_().m_41619_()) {
					m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
				}
			} else if (!m_21205_().m_150930_(JujutsucraftModItems.HITEN.get())) {
				// Unless it is lost, the Hiten is put back in the main hand on every tick it is
				// missing.
				m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.HITEN.get()));
			}
			if (armsLost()) { // keep the off hand empty once the arms are lost
				if (!m_21206_().m_41619_()) {
					m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
				}
			} else if (!m_21206_().m_150930_(JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get())) {
				m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get()));
			}

			// movement speed per story phase; the modifier is only replaced when the multiplier changes
			AttributeInstance speed = m_21051_(Attributes.f_22279_);
			double multiplier = storyPhase == 3 ? tuning("boss.heian.phase3_speed", 1.4D)
					: storyPhase >= 4 ? tuning("boss.heian.phase4_speed", 0.75D) : 1.0D;
			AttributeModifier active = speed == null ? null : speed.m_22111_(PHASE_SPEED);
			// The modifier is reapplied only when its amount differs from multiplier - 1.
			// MULTIPLY_TOTAL with 0.4 gives x1.4, and with -0.25 gives x0.75.
			if (speed != null && (active == null ? multiplier != 1.0 : active.m_22218_() != multiplier - 1.0)) {
				// The old modifier goes first, since an attribute rejects a second modifier with
				// the same UUID.
				if (active != null) {
					speed.m_22120_(PHASE_SPEED);
				}
				if (multiplier != 1.0) {
					speed.m_22118_(new AttributeModifier(PHASE_SPEED, "Heian phase speed", multiplier - 1.0,
							AttributeModifier.Operation.MULTIPLY_TOTAL));
				}
				if (FIGHT_LOG) {
					System.out.println("BossFight Phasen-Tempo x" + multiplier + " gameTime=" + m_9236_().m_46467_());
				}
			}
			if (TEST_PHASE > 0 && f_19797_ == 40) {
				storyPhase = TEST_PHASE;
				if (TEST_PHASE >= 3 && m_9236_() instanceof ServerLevel server) {
					tossHiten(server, null);
				}
				// m_21153_ clamps 0 to 1, so this queues the phase end for the forced phase and
				// does not kill.
				m_21153_(0.0F);
			}
			if (TEST_FINAL > 0 && f_19797_ == TEST_FINAL && storyPhase >= 4) {
				// The health clamp turns this into a queued phase end, not a death.
				m_21153_(0.0F);
			}
			if (m_9236_() instanceof ServerLevel server) {
				tickUnbeatableDomain(server);
			}
			tickDomainAmplification();
			if (fugaArrowsLeft > 0 && m_9236_() instanceof ServerLevel server) {
				fugaArrowsLeft--;
				tickFugaArrows(server);
			}
			if (m_9236_() instanceof ServerLevel server) {
				tickSimpleDomain(server);
			}
			if (m_9236_() instanceof ServerLevel server) {
				tickVoiceLines(server);
			}
			if (netId != null && m_9236_() instanceof ServerLevel server) {
				tickNetHits(server);
			}
			// SPEAKING is resynced every tick, so clients see it turn false once speakUntil
			// passes.
			f_19804_.m_135381_(SPEAKING, m_9236_().m_46467_() < speakUntil);
		}
		super.m_6075_();
		if (m_9236_() instanceof ServerLevel server && !m_21224_() && !m_21525_()) {
			if (finalState() == 0) {
				tickBloodRct(server);
			}
			// The phase end waits while a scene action runs. Any other running action is finished
			// first so the scene can start.
			if (phaseEndPending && !"phase_scene".equals(getActiveAction()) && !"hiten_spear".equals(getActiveAction())
					&& !"lose_arms".equals(getActiveAction()) && !"final_blow".equals(getActiveAction())) {
				if (!getActiveAction().isEmpty()) {
					finishAction(); // the triggering attack is cut short at the threshold
				}
				if (FIGHT_LOG) {
					System.out.println("BossFight phaseScene " + storyPhase + " gameTime=" + server.m_46467_());
				}
				// In phase 2 with the Hiten already gone, the plain kneel scene plays instead of
				// the spear.
				if (storyPhase == 2 && !hitenLost) {
					startAction("hiten_spear", clipTicks("roar") + clipTicks("throw_single_right"), m_5448_());
				} else if (storyPhase == 3) {
					startAction("lose_arms", 50, m_5448_());
				} else if (storyPhase >= 4) {
					startFinal(server);
				} else {
					startAction("phase_scene", clipTicks("kneel_not_bad"), m_5448_());
				}
			}
			if (finalState() > 0 && getActiveAction().isEmpty()) {
				// 36000 ticks is 30 minutes at 20 ticks per second.
				startAction("final_blow", 36000, m_5448_());
			}
			if (domainNext && getActiveAction().isEmpty() && m_5448_() != null) {
				// the pending flag holds until the domain cast actually starts
				if (startAction("sukuna_shrine", 120, m_5448_())) {
					domainNext = false;
					if (FIGHT_LOG) {
						System.out.println("BossFight domain nach Speer gameTime=" + server.m_46467_());
					}
				}
			}
			tickPhase3Flow(server);
		}
	}

}
