/*
 * Runs a dungeon boss that layers its own move picker and custom technique casts on top of the
 * shared jujutsucraft AI. Each server tick, executeAI advances any running custom casts and
 * returns early while they own the boss. Otherwise it runs the shared AI, keeps the buff effects
 * up, may guard, and every few ticks calls choose to pick a Move. The pick goes to cast for moves
 * the shared AI plays through the "skill" NBT value, or to the matching procedure for the custom
 * kit. lastMove links the two: the move just cast is taken out of the next pool. A static event
 * handler adds the black-flash damage roll to the boss's own melee hits.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.compat.ProcedureCompat;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiBlackFlashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiHighOutputDismantleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiMultiPiercingBloodProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiRadialDismantleReleaseProcedure;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.jujutsucraft.entity.EntityBlackFlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIActiveProcedure;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.mcreator.jujutsucraft.procedures.LogicCooldownCombatProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.StartGuardProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PlayMessages;

/**
 * Dungeon boss built on the ModuleYuji kit: the vanilla jujutsucraft AI plus the custom
 * high-output dismantle / radial cleave / black flash / homing piercing-blood casts driven via
 * the ModuleYuji*Procedure classes. Behaviour is tunable through the module_yuji.* keys of
 * GameChangeManager (think_ticks / chase_speed / guard_chance / domain_health /
 * deep_concentration_after / kit_preference / *_chance).
 */
public class ModuleYujiNpcEntity extends AbstractDungeonBossEntity {

	/**
	 * The id keys the AbilityRegistry lookup and the GameChangeManager cooldown multiplier, skill
	 * is the value cast writes to the "skill" NBT, and technique selects which cooldown effect
	 * applies. A negative skill marks a custom kit move: those never pass through cast, and
	 * choose's kit filter keys on the sign.
	 */
	private record Move(String id, double skill, boolean technique) {}

	private static final Move ATTACK = new Move("module_yuji_npc_attack", 100, false);
	private static final Move KNOCKBACK = new Move("module_yuji_npc_knockback", 101, false);
	private static final Move BARRAGE = new Move("module_yuji_npc_barrage", 102, false);
	private static final Move DISMANTLE = new Move("module_yuji_npc_dismantle", 105, true);
	private static final Move CLEAVE = new Move("module_yuji_npc_cleave", 106, true);
	private static final Move FUGA = new Move("module_yuji_npc_fuga", 107, true);
	/**
	 * The three combo entries share one id but differ in skill, so record equality treats them as
	 * distinct moves and removing lastMove drops only the one that was used.
	 */
	private static final Move COMBO1 = new Move("module_yuji_npc_sukuna_combo", 111, false);
	private static final Move COMBO2 = new Move("module_yuji_npc_sukuna_combo", 112, false);
	private static final Move COMBO3 = new Move("module_yuji_npc_sukuna_combo", 113, false);
	private static final Move DIVERGENT_FIST = new Move("module_yuji_npc_divergent_fist", 2105, false);
	private static final Move FOUR_ATTACKS = new Move("module_yuji_npc_four_attacks", 2106, false);
	private static final Move YUJI_CLEAVE = new Move("module_yuji_npc_yuji_cleave", 2108, true);
	private static final Move PIERCING_BLOOD = new Move("module_yuji_npc_piercing_blood", 2113, true);
	private static final Move DEEP_CONCENTRATION = new Move("module_yuji_npc_deep_concentration", 2118, false);
	private static final Move DOMAIN = new Move("module_yuji_npc_domain", 2120, true);
	private static final Move HIGH_OUTPUT = new Move("yuji_high_output_dismantle", -33, true);
	private static final Move RADIAL = new Move("yuji_cleave_imbued", -36, true);
	private static final Move BLACK_FLASH = new Move("yuji_black_flash", -35, false);
	private static final Move STREAMS = new Move("module_yuji_npc_homing_streams", -31, true);
	private static final Move SWARM = new Move("module_yuji_npc_homing_swarm", -32, true);

	/**
	 * Written only after a cast actually starts, so a custom cast that fails to start doesn't
	 * block that move on the next pick.
	 */
	private Move lastMove;

	private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
	/**
	 * Previous-tick flags read only by logStates, so each state change is logged once, on the tick
	 * it begins.
	 */
	private boolean hadGuard, hadDomain, hadDeep;

	public ModuleYujiNpcEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.MODULE_YUJI.get(), world);
	}

	public ModuleYujiNpcEntity(EntityType<ModuleYujiNpcEntity> type, Level world) {
		super(type, world);
	}

	@Override
	protected String getDefaultTexture() {
		return "module_yuji";
	}

	@Override
	protected void executeAI(LevelAccessor world, double x, double y, double z) {
		if (world.m_5776_() || !this.m_6084_())
			return;
		// custom technique casts fully pre-empt the vanilla AI flow while running
		ModuleYujiHighOutputDismantleProcedure.tickFromMob(this);
		ModuleYujiRadialDismantleReleaseProcedure.tickFromMob(this);
		ModuleYujiBlackFlashProcedure.tickFromMob(this);
		ModuleYujiMultiPiercingBloodProcedure.tickFromMob(this);
		if (ModuleYujiHighOutputDismantleProcedure.isCasting(this)
				|| ModuleYujiRadialDismantleReleaseProcedure.isCasting(this)
				|| ModuleYujiMultiPiercingBloodProcedure.isPosing(this))
			return;
		AIActiveProcedure.execute(world, x, y, z, this);
		CompoundTag nbt = this.getPersistentData();
		nbt.m_128379_("jjkChara", true);
		// keepEffect is called every tick. It re-applies an effect only when it is missing, has
		// the wrong level, or is close to running out.
		keepEffect(MobEffects.f_19600_, (int) tuning("module_yuji.strength", 30));
		keepEffect(MobEffects.f_19606_, (int) tuning("module_yuji.resistance", 3)); // Resistance IV
		if (FIGHT_LOG)
			logStates();

		if (!heldClip.isEmpty() && nbt.m_128459_("skill") == 0)
			playClip("cancel"); // release held hold-clips once the move no longer owns the slot
		LivingEntity target = this.m_5448_();
		if (target == null) {
			// Resetting the think counter while there is no target means a new target gets a full
			// think delay before the first pick.
			nbt.m_128347_("cnt_x", 0);
			return;
		}
		double d = ProcedureCompat.getDistance(world, this);
		this.m_6858_(d > 5 && nbt.m_128459_("skill") == 0);
		// The guard roll comes before the think counter, so a successful guard both skips the
		// increment and delays the next pick. It can only happen when the boss is idle, not under
		// CURSED_TECHNIQUE or the guard cooldown, within 8 blocks, and either recently hurt or
		// facing a target that is swinging or has a skill running.
		if (nbt.m_128459_("skill") == 0 && !this.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				&& !this.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()) && d < 8
				&& (f_20916_ > 0 || target.f_20911_ || target.getPersistentData().m_128459_("skill") != 0)
				&& f_19796_.m_188500_() < tuning("module_yuji.guard_chance", 0.6)) {
			StartGuardProcedure.execute(world, this); // guard when hurt or the target is acting
			if (FIGHT_LOG)
				System.out.println("ModuleYuji guard try t=" + this.m_9236_().m_46467_());
			return;
		}
		nbt.m_128347_("cnt_x", nbt.m_128459_("cnt_x") + 1);
		// With the default of 6, a pick happens on the 7th counted tick. If a skill is still
		// running at that point, the counter is not reset and keeps climbing, so a pick happens on
		// the first idle tick afterwards.
		if (nbt.m_128459_("cnt_x") <= tuning("module_yuji.think_ticks", 6))
			return;
		if (nbt.m_128459_("skill") != 0)
			return;
		nbt.m_128347_("cnt_x", 0);
		if (FIGHT_LOG && target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			System.out.println("ModuleYuji enemy domain d=" + Math.round(d) + " free="
					+ LogicStartProcedure.execute(this) + " t=" + this.m_9236_().m_46467_());
		Move pick = choose(world, x, y, z, target, d);
		if (pick == null) {
			// A null pick covers both an empty pool and the null "close in" entries. At 5 blocks
			// or less the boss swings; beyond that it pathfinds toward the target at the tuned
			// speed.
			if (d <= 5) {
				ProcedureCompat.calculateAttack(world, this); // swing if no move was chosen
			} else {
				this.m_21573_().m_5624_(target, tuning("module_yuji.chase_speed", 1.5));
				if (FIGHT_LOG)
					System.out.println("ModuleYuji approach d=" + Math.round(d) + " t=" + this.m_9236_().m_46467_());
			}
		} else if (pick == HIGH_OUTPUT) {
			castHighOutput(target);
		} else if (pick == RADIAL) {
			castJjku(RADIAL, ModuleYujiRadialDismantleReleaseProcedure.castFromMob(this, target), "step_front");
		} else if (pick == BLACK_FLASH) {
			castJjku(BLACK_FLASH, ModuleYujiBlackFlashProcedure.castFromMob(this, target), null);
		} else if (pick == STREAMS) {
			castJjku(STREAMS, ModuleYujiMultiPiercingBloodProcedure.castFromMob(this, target), "both_arm_front");
		} else if (pick == SWARM) {
			castJjku(SWARM, ModuleYujiMultiPiercingBloodProcedure.castSwarmFromMob(this, target),
					"both_arm_front");
		} else {
			cast(pick);
		}
	}

	// custom casters return false when they could not start -> nothing is recorded
	private void castJjku(Move move, boolean started, String clip) {
		if (!started)
			return;
		if (clip != null)
			setAnimation(clip);
		lastMove = move;
		if (FIGHT_LOG)
			System.out.println("ModuleYuji cast " + move.id() + " skill=" + (int) move.skill() + " t="
					+ this.m_9236_().m_46467_());
	}

	private void castHighOutput(LivingEntity target) {
		if (!ModuleYujiHighOutputDismantleProcedure.castFromMob(this, target))
			return;
		// Same bookkeeping as castJjku with the "red" clip, but the logged skill number is written
		// out as a literal.
		setAnimation("red");
		lastMove = HIGH_OUTPUT;
		if (FIGHT_LOG)
			System.out.println("ModuleYuji cast " + HIGH_OUTPUT.id() + " skill=-33 t=" + this.m_9236_().m_46467_());
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		if (!this.m_9236_().m_5776_()) { // stop running custom casts on removal
			ModuleYujiHighOutputDismantleProcedure.cancel(this);
			ModuleYujiRadialDismantleReleaseProcedure.cancel(this);
			ModuleYujiBlackFlashProcedure.cancel(this);
			ModuleYujiMultiPiercingBloodProcedure.cancel(this);
		}
		super.m_142687_(reason);
	}

	/**
	 * Checks run in a fixed order. Domain expansion wins first when a technique is usable and the
	 * domain check passes, or when within 16 blocks and under the domain_health fraction of max
	 * health. Deep concentration comes next when combat moves are ready. Otherwise a weighted
	 * random pool is built from distance bands. Entries added twice are twice as likely to be
	 * drawn.
	 */
	private Move choose(LevelAccessor world, double x, double y, double z, LivingEntity target, double d) {
		boolean gt = LogicStartProcedure.execute(this); // technique ready
		boolean any = !LogicCooldownCombatProcedure.execute(this);
		if (gt && !this.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				&& (LogicConfilmDomainProcedure.execute(world, x, y, z, this)
						|| (d <= 16 && this.m_21223_() < this.m_21233_() * tuning("module_yuji.domain_health", 0.5))))
			return DOMAIN; // domain opens immediately when found, opportunistic at low hp
		// Fires below 75% health, or once the "cnt_target" NBT value passes the tuned threshold
		// (600 by default).
		if (any && !this.m_21023_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get())
				&& (this.m_21223_() < this.m_21233_() * 0.75
						|| this.getPersistentData().m_128459_("cnt_target") > tuning("module_yuji.deep_concentration_after", 600)))
			return DEEP_CONCENTRATION;
		List<Move> pool = new ArrayList<>();
		if (gt) {
			if (d <= 5) {
				pool.add(CLEAVE);
				pool.add(YUJI_CLEAVE);
			}
			if (d > 3 && d <= 32)
				pool.add(DISMANTLE); // ranged technique attack
			if (d >= 6 && d <= 48) {
				pool.add(HIGH_OUTPUT);
				pool.add(HIGH_OUTPUT);
			}
			if (d <= 24) {
				pool.add(RADIAL);
				pool.add(RADIAL);
			}
			// Homing casts are left out while a piercing-blood cast is still running, so a second
			// one isn't started on top of it.
			if (d >= 8 && d <= 28 && !ModuleYujiMultiPiercingBloodProcedure.isCasting(this)) {
				pool.add(STREAMS);
				pool.add(STREAMS);
				pool.add(SWARM);
				pool.add(SWARM);
			}
			if (d >= 8 && d <= 48) {
				pool.add(PIERCING_BLOOD);
				if (f_19796_.m_188500_() < 0.25)
					pool.add(FUGA);
			}
		}
		if (any) {
			if (d < 6) { // melee-range picks only
				pool.add(BLACK_FLASH);
				pool.add(BLACK_FLASH);
				pool.add(ATTACK);
				pool.add(KNOCKBACK);
				pool.add(BARRAGE);
				pool.add(DIVERGENT_FIST);
				pool.add(FOUR_ATTACKS);
			}
			List<Move> combos = new ArrayList<>();
			if (d < 16 && f_19796_.m_188500_() < 0.5)
				combos.add(COMBO1);
			if (d < 10 && f_19796_.m_188500_() < 0.75)
				combos.add(COMBO2);
			if (d < 48 && f_19796_.m_188500_() < 0.25)
				combos.add(COMBO3);
			// At most one combo enters the pool, drawn uniformly from those whose distance check
			// and random roll both passed. At d = 12, for example, only COMBO1 (50%) and COMBO3
			// (25%) can qualify.
			if (!combos.isEmpty())
				pool.add(combos.get(f_19796_.m_188503_(combos.size())));
		}
		// null entries make the boss close in on the target instead of casting
		if (d >= 6 && d <= 24) {
			pool.add(null);
			pool.add(null);
		}
		// List.remove(Object) drops a single occurrence, so a doubled entry such as HIGH_OUTPUT
		// still has one copy left after it was just used. A pool of one is left untouched, so the
		// only option can repeat.
		if (pool.size() > 1 && lastMove != null)
			pool.remove(lastMove);
		// Example at d = 10 with both gates open: the pool holds HIGH_OUTPUT×2, RADIAL×2,
		// STREAMS×2 and SWARM×2 plus the vanilla moves and two nulls. The kit list draws from
		// those eight entries, so with the default 0.75 preference a kit move is picked three
		// times in four before the full pool is ever drawn from.
		List<Move> kbKit = pool.stream().filter(m -> m != null && m.skill() < 0).toList();
		if (!kbKit.isEmpty() && f_19796_.m_188500_() < tuning("module_yuji.kit_preference", 0.75))
			return kbKit.get(f_19796_.m_188503_(kbKit.size())); // prefer the custom kit moves
		return pool.isEmpty() ? null : pool.get(f_19796_.m_188503_(pool.size()));
	}

	/**
	 * Hands a move to the shared AI by writing its skill number. ResetCounterProcedure runs first
	 * so the new move does not inherit counters from the last one.
	 */
	private void cast(Move move) {
		CompoundTag nbt = this.getPersistentData();
		this.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
		ResetCounterProcedure.execute(this);
		nbt.m_128347_("skill", move.skill());
		// These seeds apply to skills 100, 101 and 105 only: cnt6 is set to 5, and for 105 cnt7 is
		// also set to 2.
		if (move.skill() == 100 || move.skill() == 101 || move.skill() == 105)
			nbt.m_128347_("cnt6", 5);
		if (move.skill() == 105)
			nbt.m_128347_("cnt7", 2);
		// every cast takes the technique lock (CURSED_TECHNIQUE)
		m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false,
				false));
		// cooldown from the ability registry (20 ticks if unknown), scaled by the GameChange
		// cooldown multiplier; techniques and combat moves use separate cooldown effects
		AbilityRegistry.Ability ab = AbilityRegistry.find(move.id());
		// Example: no registry entry gives a base of 20; with a multiplier of 1.5 that becomes 30
		// ticks, while a multiplier of 0 is floored to 1 tick so an effect is still applied.
		int base = ab == null ? 20 : ab.vanillaCooldownTicks();
		int cooldown = Math.max(1, Mth.m_14167_(base * GameChangeManager.getCooldownMult(move.id())));
		m_7292_(new MobEffectInstance(
				move.technique() ? JujutsucraftModMobEffects.COOLDOWN_TIME.get()
						: JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
				cooldown, 0, false, false));
		lastMove = move;
		if (FIGHT_LOG)
			System.out.println("ModuleYuji cast " + move.id() + " skill=" + (int) move.skill() + " cd=" + cooldown
					+ " t=" + this.m_9236_().m_46467_());
	}

	// state edges + black-flash entity birth (outputs only, does not touch AI internals)
	private void logStates() {
		boolean g = this.m_21023_(JujutsucraftModMobEffects.GUARD.get());
		boolean dom = this.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		boolean dc = this.m_21023_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
		long t = this.m_9236_().m_46467_();
		if (g && !hadGuard)
			System.out.println("ModuleYuji guard t=" + t);
		if (dom && !hadDomain)
			System.out.println("ModuleYuji domain open t=" + t);
		if (dc && !hadDeep)
			System.out.println("ModuleYuji deep concentration t=" + t);
		hadGuard = g;
		hadDomain = dom;
		hadDeep = dc;
		// Black-flash entities within 8 blocks that are at most one tick old are reported, so each
		// new one is logged close to when it appears, whoever caused it.
		for (EntityBlackFlashEntity bf : this.m_9236_().m_45976_(EntityBlackFlashEntity.class, this.m_20191_().m_82400_(8))) {
			if (bf.f_19797_ <= 1)
				System.out.println("ModuleYuji black flash t=" + t);
		}
	}

	/**
	 * Yuji black flash trait: melee hits roll a tunable chance (doubled under ZONE, doubled again
	 * under deep concentration); hits during custom casts never roll. A landed flash quadruples
	 * the hit damage, spawns the black-flash entity at the victim, and grants 5 minutes of ZONE.
	 */
	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
	public static final class BlackFlashEvents {
		private BlackFlashEvents() {
		}

		@SubscribeEvent
		public static void onHurt(LivingHurtEvent event) {
			// Both the attacking entity and the direct damage source must be this boss, so damage
			// delivered through another entity (such as a projectile) never rolls.
			if (!(event.getSource().m_7639_() instanceof ModuleYujiNpcEntity yuji)
					|| event.getSource().m_7640_() != yuji)
				return;
			if (!(yuji.m_9236_() instanceof ServerLevel level))
				return;
			double skill = yuji.getPersistentData().m_128459_("skill");
			if (ModuleYujiHighOutputDismantleProcedure.isCasting(yuji)
					|| ModuleYujiRadialDismantleReleaseProcedure.isCasting(yuji)
					|| ModuleYujiMultiPiercingBloodProcedure.isCasting(yuji)) {
				if (FIGHT_LOG)
					System.out.println("ModuleYuji high output hit dmg=" + event.getAmount() + " t="
							+ level.m_46467_());
				return; // custom-cast hits never roll a black flash
			}
			// Only idle hits (skill 0), skills 100, 101, 102, 2106 and the 4200–4299 range
			// qualify. All other skills return without a roll.
			boolean blackFlash = skill == 0 || skill == 100 || skill == 101 || skill == 102
					|| skill == 2106 || (skill >= 4200 && skill < 4300); // melee/close-range only
			if (!blackFlash)
				return;
			// Default example: 0.1, becomes 0.2 under ZONE, and 0.4 under both ZONE and deep
			// concentration. A landed flash re-applies ZONE, which raises the odds of the next
			// one.
			double chance = tuning("module_yuji.black_flash_chance", 0.1)
					* (yuji.m_21023_(JujutsucraftModMobEffects.ZONE.get()) ? 2 : 1)
					* (yuji.m_21023_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get()) ? 2 : 1);
			if (yuji.m_217043_().m_188500_() >= chance)
				return;
			LivingEntity victim = event.getEntity();
			event.setAmount((float) (event.getAmount() * 4));
			EntityBlackFlashEntity flash = JujutsucraftModEntities.ENTITY_BLACK_FLASH.get().m_262496_(level,
					BlockPos.m_274561_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_()),
					MobSpawnType.MOB_SUMMONED);
			// The spawned effect entity gets a random facing. A null result (spawn refused) still
			// leaves the damage boost and ZONE in place.
			if (flash != null)
				flash.m_146922_(yuji.m_217043_().m_188501_() * 360.0F);
			yuji.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 6000, 0, true, true));
			if (FIGHT_LOG)
				System.out.println("ModuleYuji black flash hit skill=" + (int) skill + " t="
						+ level.m_46467_());
		}
	}

	// animation sync through the ANIMATION data slot; "cancel" clears the current clip
	private static final java.util.Map<String, String> CLIP_FALLBACK =
			java.util.Map.of("fuga", "open", "fuga1", "open", "fuga2", "open", "red5", "red");
	// looping hold-clips that must be explicitly cleared when the skill ends
	private static final java.util.Set<String> HOLD_CLIPS =
			java.util.Set.of("open", "charge1", "charge2", "breath1", "breath2", "kick_flying", "fly");
	private String heldClip = "", lastClip = "";
	private int lastClipTick;

	public void setAnimation(String name) {
		if (this.m_9236_().m_5776_() || name == null || name.isEmpty())
			return;
		// clips without an animation of their own are borrowed from a similar one
		String clip = CLIP_FALLBACK.getOrDefault(name, name);
		// A held clip is still showing, so playing it again would only restart the pose.
		if (clip.equals(heldClip))
			return; // never spam a held pose clip
		if (clip.equals(lastClip) && this.f_19797_ - lastClipTick < 8)
			return; // don't re-trigger a clip started less than 8 ticks ago
		lastClip = clip;
		lastClipTick = this.f_19797_;
		if (FIGHT_LOG)
			System.out.println("ModuleYuji anim " + name
					+ (clip.equals(name) ? "" : "->" + clip)
					+ " skill=" + (int) this.getPersistentData().m_128459_("skill")
					+ " t=" + this.m_9236_().m_46467_());
		playClip(clip);
	}

	private void playClip(String clip) {
		// Writing a different value first makes the second write count as a change even when the
		// same clip is played again, so clients see it restart.
		this.f_19804_.m_135381_(ANIMATION, "undefined");
		this.f_19804_.m_135381_(ANIMATION, clip);
		// Only hold clips are remembered. Playing any other clip, or "cancel", clears heldClip.
		heldClip = HOLD_CLIPS.contains(clip) ? clip : "";
	}

	private void keepEffect(net.minecraft.world.effect.MobEffect effect, int amplifier) {
		MobEffectInstance instance = this.m_21124_(effect);
		// A negative tuned amplifier turns the upkeep off, and the effect is then left as it is.
		if (amplifier < 0)
			return;
		// Lasting effects are removed before being re-added, so a different amplifier always
		// replaces the old one. This also catches an effect that was shortened elsewhere to under
		// 100 ticks.
		if (instance == null || instance.m_19564_() != amplifier || instance.m_19557_() < 100) {
			this.m_21195_(effect);
			this.m_7292_(new MobEffectInstance(effect, Integer.MAX_VALUE, amplifier, false, false));
		}
	}

	// live tuning value, falling back to the given default
	private static double tuning(String key, double fallback) {
		// Read on every call, so changes to the values in GameChangeManager take effect on the
		// next tick without respawning the boss.
		return GameChangeManager.getValue(key, fallback);
	}

	/**
	 * Fixed base attribute values for the boss type. None of them are read from the tuning keys.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.32).m_22268_(Attributes.f_22276_, 3000)
				.m_22268_(Attributes.f_22284_, 12).m_22268_(Attributes.f_22281_, 25)
				.m_22268_(Attributes.f_22277_, 64).m_22268_(Attributes.f_22278_, 1);
	}

	@Override
	protected BossEvent.BossBarColor getBossBarColor() {
		return BossEvent.BossBarColor.RED;
	}
}
