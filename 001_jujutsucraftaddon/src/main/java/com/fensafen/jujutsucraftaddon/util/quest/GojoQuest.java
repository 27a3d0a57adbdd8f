/*
 * Runs a per-player quest ladder whose progress lives in QuestEngine.PlayerQuestState (stage,
 * count, kill baseline, deadline, cached gates), always read through state() and saved with
 * QuestEngine.writeState. action() is the player's button: it starts stage 1 once all four gate
 * bits are set, hands in items, or summons the step's bosses, which carry the owner's UUID under
 * OWNER_KEY. A once-per-second player tick checks each step kind for completion or timeout. Death
 * events count cursed spirit kills, drop fragments and finish boss steps. Living ticks keep tagged
 * bosses on their owner or remove them, and the drop handlers strip their loot; complete() clears
 * bosses, grants the reward and calls begin() for the next stage.
 */
package com.fensafen.jujutsucraftaddon.util.quest;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.PrisonRealmSealEntity;
import com.fensafen.jujutsucraftaddon.events.QuestTrackEvents;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.KillCreditUtil;
import com.fensafen.jujutsucraftaddon.util.PrisonRealmSeal;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "The Strongest" - Gojo's quest line as a ladder of steps. Starting it requires all four gates.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class GojoQuest {

	/**
	 * Stage 0 means not begun; stages 1 to 20 index STEPS one-based, and DONE is one past the last
	 * step, so step(DONE) returns null and every handler falls through.
	 */
	public static final int NOT_STARTED = 0;
	public static final int DONE = 21;

	/**
	 * Bit flags combined by gates(); GATES_ALL is their OR, 1|2|4|8 = 15.
	 */
	public static final int GATE_GOJO = 1, GATE_REBIRTH = 2, GATE_YIN_YANG = 4, GATE_SIX_EYES = 8;
	public static final int GATES_ALL = 15;

	/**
	 * Persistent-data key on a summoned boss that holds its owner's UUID string; an empty value
	 * marks an ordinary mob for onDeath, onLivingTick, onDrops and onExperienceDrop.
	 */
	public static final String OWNER_KEY = "jjku_gojo_quest_owner";
	/**
	 * Game time in ticks after which onLivingTick removes the boss; written once per summon and
	 * shared by every boss of that summon.
	 */
	private static final String DEADLINE_KEY = "jjku_gojo_quest_deadline";
	private static final String FAME_DONE_KEY = "JJKU_FAME_DONE";
	/**
	 * Advancement id whose presence sets GATE_YIN_YANG in gates().
	 */
	private static final String ADV_YIN_YANG = "jujutsucraftaddon:grade_yin_yang";
	/**
	 * Prefix of the x, y, z and dim keys in PlayerPersisted that record where the player stood
	 * when the Kenjaku seal began, so the ANGEL step can release them there.
	 */
	private static final String ORIGIN = "jjku_gojo_origin_";
	/** Save layout version; older saves are migrated in state(). */
	public static final int VERSION = 3;
	/**
	 * Marker kept in PlayerPersisted beside st.gojoQuestVersion; state() uses its stored value to
	 * decide which migrations still apply (remap below 2, count rebuild below 3).
	 */
	public static final String VERSION_KEY = "jjku_gojo_quest_version";
	/**
	 * Set on a dead spirit's data once it has counted or dropped fragments, so a repeated death
	 * event for the same entity cannot count twice.
	 */
	private static final String COUNTED_KEY = "jjku_gojo_counted";

	/** Maps stage numbers of older saves to the current layout. */
	private static final int[] OLD_TO_NEW = {0, 1, 2, 3, 4, 8, 9, 10, 12, 13, 14, 15, 16, 18, 19, 20, 21};

	/**
	 * Element i is stage i + 1. count and seconds are defaults that count() and seconds() may
	 * override; bosses are spawned by summon(); item is used by HAND_IN; reward is passed to
	 * SixEyesQuest.award and clip to SixEyesQuest.stepDone on completion. Example: stage 3 formats
	 * to "Defeat 300 cursed spirits in 600 seconds".
	 */
	public static final List<Step> STEPS = List.of(
			new Step("Hidden Inventory", "Defeat %d cursed spirits", Kind.CURSES, 200, 0, List.of(), null, null, "awakeninggojo"),
			new Step("Sorcerer Killer", "Defeat Toji", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.FUSHIGURO_TOJI), null, "jujutsucraftaddon:gojo_training_part_1", "redunlimited"),
			new Step("Night Parade", "Defeat %d cursed spirits in %d seconds", Kind.TIMED, 300, 600, List.of(), null, null, "awakeninggojo"),
			new Step("Best Friend", "Defeat Geto", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.GETO_SUGURU_CURSE_USER), null, "jujutsucraftaddon:gojo_training_part_2", "admin_gojo"),
			new Step("Cursed Harvest", "Hand in %d Cursed Fragments", Kind.HAND_IN, 64, 0, List.of(), JujutsucraftaddonModItems.CURSED_FRAGMENT, null, "awakeninggojo"),
			new Step("Finger Bearer", "Defeat %d Special Grade curses", Kind.SPECIAL, 30, 0, List.of(), null, null, "redunlimited"),
			new Step("Sukuna's Fingers", "Hand in %d Sukuna Fingers", Kind.HAND_IN, 20, 0, List.of(), JujutsucraftModItems.SUKUNA_FINGER, null, "infinitevoid"),
			new Step("The Vessel", "Survive %2$d seconds against Sukuna", Kind.SURVIVE, 0, 60, List.of(JujutsucraftModEntities.SUKUNA), null, null, "admin_gojo"),
			new Step("Jogo", "Defeat Jogo", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.JOGO), null, null, "redunlimited"),
			new Step("Goodwill Event", "Defeat Hanami", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.HANAMI), null, "jujutsucraftaddon:gojo_training_part_3", "infinitevoid"),
			new Step("Shibuya Harvest", "Hand in %d Cursed Fragments", Kind.HAND_IN, 128, 0, List.of(), JujutsucraftaddonModItems.CURSED_FRAGMENT, null, "awakeninggojo"),
			new Step("Shibuya: Curtain", "Defeat Jogo, Hanami and Choso", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.JOGO, JujutsucraftModEntities.HANAMI, JujutsucraftModEntities.CHOSO), null, null, "redunlimited"),
			new Step("0.2 Seconds", "Defeat %d cursed spirits in %d seconds", Kind.TIMED, 1000, 299, List.of(), null, null, "infinitevoid"),
			new Step("Hanami's End", "Defeat Hanami", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.HANAMI), null, null, "admin_gojo"),
			new Step("Kenjaku", "Fight Kenjaku", Kind.PRISON, 0, 40, List.of(JujutsucraftModEntities.KENJAKU), null, null, null),
			new Step("Jacob's Ladder", "Wait for the Angel", Kind.ANGEL, 0, 120, List.of(), null, "jujutsucraftaddon:gojo_training_part_4", "awakeninggojo"),
			new Step("Unlimited Void", "Defeat %d Special Grade curses while your Domain is active", Kind.DOMAIN, 10, 0, List.of(), null, null, "infinitevoid"),
			new Step("Mahoraga", "Defeat Mahoraga", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA), null, null, "infinitevoid"),
			new Step("Shinjuku Showdown", "Defeat Sukuna", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.SUKUNA_FUSHIGURO), null, null, "redunlimited"),
			new Step("The Strongest", "Defeat Sukuna", Kind.BOSS, 0, 0, List.of(JujutsucraftModEntities.SUKUNA_PERFECT), null, "jujutsucraftaddon:last_hope", "awakeninggojo")
	);

	/**
	 * Decides how progress is judged: CURSES, TIMED, SPECIAL and DOMAIN count kills in
	 * curseKilled, HAND_IN counts items in handIn, BOSS and SURVIVE depend on summoned bosses, and
	 * PRISON and ANGEL drive the Kenjaku seal sequence in onPlayerTick.
	 */
	public enum Kind {
		CURSES, TIMED, BOSS, SURVIVE, PRISON, ANGEL, HAND_IN, SPECIAL, DOMAIN
	}

	/**
	 * Immutable step definition; count and seconds are 0 where the kind ignores them, an empty
	 * bosses list means nothing to summon, and a null reward or clip means none.
	 */
	public record Step(
			String title,
			String goal,
			Kind kind,
			int count,
			int seconds,
			List<Supplier<? extends EntityType<?>>> bosses,
			Supplier<? extends Item> item,
			String reward,
			String clip
	) {}

	private GojoQuest() {
	}

	/**
	 * Returns null outside 1 to STEPS.size(), e.g. for NOT_STARTED (0) and DONE (21); most callers
	 * check for null before reading the step.
	 */
	public static Step step(int stage) {
		return stage >= 1 && stage <= STEPS.size() ? STEPS.get(stage - 1) : null;
	}

	/** Values can be overridden through GameChangeManager, so never read the step definition directly. */
	public static int count(int stage) {
		// The key is built from the stage, e.g. stage 3 reads "gojo_quest.q3_count" with 300 as
		// fallback. step(stage) is dereferenced directly, so the stage must lie in 1 to 20.
		return GameChangeManager.getValueInt("gojo_quest.q" + stage + "_count", step(stage).count());
	}

	/**
	 * Same lookup for the time limit, e.g. stage 13 reads "gojo_quest.q13_seconds" with 299 as
	 * fallback; the same stage range applies.
	 */
	public static int seconds(int stage) {
		return GameChangeManager.getValueInt("gojo_quest.q" + stage + "_seconds", step(stage).seconds());
	}

	/** The objective with its configured target already substituted in. */
	public static String goal(int stage) {
		Step s = step(stage);
		// Both values are always passed: plain "%d" goals use them in order, "%2$d" picks only the
		// seconds (stage 8 gives "Survive 60 seconds against Sukuna"), and goals without
		// specifiers such as "Defeat Toji" come out unchanged.
		return s == null ? "" : String.format(s.goal(), count(stage), seconds(stage));
	}

	/** "Cursed Spirits 237/1000" - the live count toward this step's target. */
	public static String progress(Player player, QuestEngine.PlayerQuestState st) {
		int stage = st.gojoQuestStage;
		Step s = step(stage);
		if (s == null) return "";
		// Only kill and hand-in kinds have a live count; BOSS, SURVIVE, PRISON and ANGEL map to -1
		// and yield an empty string.
		int done = switch (s.kind()) {
			case CURSES, TIMED, HAND_IN, SPECIAL, DOMAIN -> st.gojoQuestCount;
			default -> -1;
		};
		if (done < 0) return "";
		// HAND_IN shows "Fragments" for Cursed Fragments and "Fingers" otherwise; CURSES and TIMED
		// show "Cursed Spirits"; SPECIAL and DOMAIN show "Special Grades".
		String unit = s.kind() == Kind.HAND_IN
				? (s.item() == JujutsucraftaddonModItems.CURSED_FRAGMENT ? "Fragments" : "Fingers")
				: (s.kind() == Kind.CURSES || s.kind() == Kind.TIMED ? "Cursed Spirits" : "Special Grades");
		// The count is clamped for display, so 1012 kills on stage 13 reads "Cursed Spirits
		// 1000/1000".
		return unit + " " + Math.min(done, count(stage)) + "/" + count(stage);
	}

	/** Explains how to make progress on hand-in and domain steps. */
	public static String hint(int stage) {
		Step s = step(stage);
		if (s == null) return "";
		// The configured chance is rounded for display, e.g. 35.0 becomes "35%"; the special-grade
		// amount is the same setting dropFragments uses.
		if (s.kind() == Kind.HAND_IN && s.item() == JujutsucraftaddonModItems.CURSED_FRAGMENT)
			return "How: Cursed spirits you defeat during this quest drop Cursed Fragments (" + Math.round(GameChangeManager.getValue("gojo_quest.fragment_chance", 35.0))
					+ "% chance, Special Grades " + GameChangeManager.getValueInt("gojo_quest.fragment_special", 3)
					+ "). Keep them in your inventory and press HAND IN. Partial hand-ins count.";
		if (s.kind() == Kind.HAND_IN)
			return "How: Keep them in your inventory and press HAND IN. Partial hand-ins count.";
		if (s.kind() == Kind.DOMAIN)
			return "How: Only kills while your own Domain Expansion is active count. Domain Type 0.2s Burst lasts only 4 ticks, Normal works best.";
		return "";
	}

	/** Starts the quest, hands in items or summons the current step's opponents. */
	public static void action(ServerPlayer sp) {
		// state() runs any pending save migration before the stage is read.
		QuestEngine.PlayerQuestState st = state(sp);
		if (st.gojoQuestStage == NOT_STARTED) {
			// Starting needs every gate bit; once the quest runs, only GATE_GOJO is checked again,
			// before summoning.
			if (gates(sp) != GATES_ALL) {
				say(sp, "§cRequires Gojo's technique, 7 Rebirths, Yin and Yang and the Six Eyes Awakening.");
				return;
			}
			// begin() records the current kill total as baseline and clears the count; the state
			// is then saved explicitly.
			begin(sp, st, 1);
			QuestEngine.writeState(sp, st);
			say(sp, "§bThe Strongest §fstarted. Quest 1 of " + STEPS.size() + ": " + goal(1));
		} else {
			Step s = step(st.gojoQuestStage);
			// Hand-in steps are handled first; a step that is neither hand-in nor has bosses makes
			// the button do nothing.
			if (s != null && s.kind() == Kind.HAND_IN) {
				handIn(sp, st);
				return;
			}
			if (s != null && !s.bosses().isEmpty()) {
				if ((gates(sp) & GATE_GOJO) == 0) {
					say(sp, "§cRequires Gojo's technique.");
					return;
				}
				summon(sp, st);
			}
		}
	}

	/** Takes up to the remaining amount from the inventory; the rest can be brought later. */
	private static void handIn(ServerPlayer sp, QuestEngine.PlayerQuestState st) {
		// Removes at most the remaining amount, e.g. count 64 with 50 already in means up to 14
		// fragments leave the inventory and any extra stay.
		int stage = st.gojoQuestStage;
		Item item = step(stage).item().get();
		// A step already at or above its target returns without touching the inventory.
		int rest = count(stage) - st.gojoQuestCount;
		if (rest <= 0) return;
		int removed = sp.m_150109_().m_36022_(s -> s.m_150930_(item), rest, sp.f_36095_.m_39730_());
		sp.f_36096_.m_38946_();
		sp.f_36095_.m_6199_(sp.m_150109_());
		String name = item.m_41466_().getString();
		// Nothing is saved when no item matched; otherwise the removed number is added and
		// progress is echoed.
		if (removed <= 0) {
			say(sp, "§cYou have no " + name + " to hand in.");
			return;
		}
		st.gojoQuestCount += removed;
		QuestEngine.writeState(sp, st);
		say(sp, "§aHanded in " + removed + "x " + name + ". §f" + progress(sp, st));
	}

	private static void begin(ServerPlayer sp, QuestEngine.PlayerQuestState st, int stage) {
		// Resets a stage: the baseline is the current kill total and the count starts at 0.
		st.gojoQuestStage = stage;
		st.gojoQuestBase = kills(sp);
		st.gojoQuestCount = 0;
		Step s = step(stage);
		// Only TIMED and ANGEL get a deadline here, e.g. stage 3 with 600 seconds gives now +
		// 12000 ticks; every other kind gets 0, and SURVIVE and PRISON set theirs in summon().
		st.gojoQuestUntil = s != null && (s.kind() == Kind.TIMED || s.kind() == Kind.ANGEL)
				? sp.m_9236_().m_46467_() + seconds(stage) * 20L : 0L;
	}

	private static void summon(ServerPlayer sp, QuestEngine.PlayerQuestState st) {
		// Only one set of bosses per player may exist; owned() only sees living tagged bosses
		// within 128 blocks.
		if (!owned(sp).isEmpty()) {
			say(sp, "§cYour opponent is still here.");
			return;
		}
		int stage = st.gojoQuestStage;
		ServerLevel level = sp.m_284548_();
		List<Supplier<? extends EntityType<?>>> bosses = step(stage).bosses();
		// One deadline for the whole summon, by default 600 seconds = 12000 ticks after now.
		long deadline = level.m_46467_() + GameChangeManager.getValueInt("gojo_quest.boss_seconds", 600) * 20L;
		for (int i = 0; i < bosses.size(); i++) {
			EntityType<?> type = bosses.get(i).get();
			BlockPos pos = StorySummons.spawnPos(level, sp, type);
			// The offset is (i*3-3, 0, i*2-2): none for the first boss, (0,0,0) for the second and
			// (3,0,2) for the third of a three-boss step.
			if (i > 0) pos = pos.m_7918_(i * 3 - 3, 0, i * 2 - 2);
			// A denial or failed spawn removes the bosses already spawned in this loop before
			// returning.
			String deny = QuestSpawn.denyReason(sp, pos);
			// A denial or failed spawn removes the bosses already spawned in this loop before
			// returning.
			if (deny != null) {
				for (LivingEntity b : owned(sp)) b.m_146870_();
				say(sp, deny);
				return;
			}
			Entity e = QuestSpawn.spawn(level, type, pos);
			if (e == null) {
				for (LivingEntity b : owned(sp)) b.m_146870_();
				say(sp, "§cThe opponent could not appear here. Try another place.");
				return;
			}
			// Every boss is tagged with owner, flag and deadline before buffing, so the tick,
			// death and drop handlers treat it as a quest boss at once.
			CompoundTag pd = e.getPersistentData();
			pd.m_128359_(OWNER_KEY, sp.m_20149_());
			pd.m_128379_(FAME_DONE_KEY, true);
			pd.m_128356_(DEADLINE_KEY, deadline);
			buff(e);
			// The Mahoraga step gets extra setup from SixEyesQuest.adaptMahoraga before targeting.
			if (type == JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get())
				SixEyesQuest.adaptMahoraga(e);
			target(e, sp);
		}
		Step s = step(stage);
		// SURVIVE and PRISON timers start at summon rather than at begin, e.g. stage 8 with 60
		// seconds gives now + 1200 ticks; other kinds leave the stored state as it is.
		if (s.kind() == Kind.SURVIVE || s.kind() == Kind.PRISON) {
			st.gojoQuestUntil = level.m_46467_() + seconds(stage) * 20L;
			QuestEngine.writeState(sp, st);
		}
		say(sp, "§c" + (bosses.size() > 1 ? "They are here." : "Your opponent is here."));
	}

	/** Quest bosses get raised health, damage, armor and full knockback resistance. */
	private static void buff(Entity e) {
		// Non-living entities are left unbuffed. Health is filled last so it matches the raised
		// maximum.
		if (!(e instanceof LivingEntity boss)) return;
		setAttribute(boss, Attributes.f_22276_, GameChangeManager.getValue("gojo_quest.boss_health", 1024.0));
		setAttribute(boss, Attributes.f_22281_, GameChangeManager.getValue("gojo_quest.boss_damage", 40.0));
		setAttribute(boss, Attributes.f_22284_, 30.0);
		setAttribute(boss, Attributes.f_22285_, 10.0);
		setAttribute(boss, Attributes.f_22278_, 1.0);
		boss.m_21153_(boss.m_21233_());
	}

	private static void setAttribute(LivingEntity e, Attribute attribute, double value) {
		// An entity lacking the attribute is skipped without error.
		AttributeInstance instance = e.m_21051_(attribute);
		if (instance != null) instance.m_22100_(value);
	}

	/** Also stores TARGET_UUID for mobs that read their target from persistent data. */
	private static void target(Entity e, ServerPlayer owner) {
		// Nothing happens when the mob already targets the owner or the owner fails the alive and
		// game-mode checks; otherwise the UUID is stored and the target set.
		if (e instanceof Mob mob && mob.m_5448_() != owner && owner.m_6084_() && !owner.m_7500_() && !owner.m_5833_()) {
			mob.getPersistentData().m_128359_("TARGET_UUID", owner.m_20149_());
			mob.m_6710_(owner);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per second: only in the END phase, only for server players, and only on ticks
		// that are a multiple of 20.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp) || sp.f_19797_ % 20 != 0) return;
		QuestEngine.PlayerQuestState st = state(sp);
		int stage = st.gojoQuestStage;
		// Before the quest starts, the cached gate mask is refreshed, and saved only when it
		// changed.
		if (stage == NOT_STARTED) {
			int gates = gates(sp);
			if (gates != st.gojoQuestGates) {
				st.gojoQuestGates = gates;
				QuestEngine.writeState(sp, st);
			}
			return;
		}
		Step s = step(stage);
		if (s == null) return;
		long now = sp.m_9236_().m_46467_();
		// Every branch reads the stage's configured count or seconds, so GameChangeManager
		// overrides apply while a step is running.
		switch (s.kind()) {
			case CURSES -> {
				if (st.gojoQuestCount >= count(stage)) complete(sp, stage);
			}
			case TIMED -> {
				if (st.gojoQuestCount >= count(stage)) complete(sp, stage);
				else if (now > st.gojoQuestUntil) {
					begin(sp, st, stage);
					QuestEngine.writeState(sp, st);
					say(sp, "§cTime is up. Quest " + stage + " starts again.");
				}
			}
			case HAND_IN, SPECIAL, DOMAIN -> {
				if (st.gojoQuestCount >= count(stage)) complete(sp, stage);
			}
			case BOSS -> {
				// Best Friend's step also ends once the Best Friend line is finished.
				if (stage == 4 && st.bestFriendStage == 2) complete(sp, stage);
			}
			case SURVIVE -> {
				// SURVIVE needs the timer from summon() and at least one boss still alive at its
				// end; if the owner kills every boss first, onDeath completes it instead.
				if (st.gojoQuestUntil > 0 && now >= st.gojoQuestUntil && !owned(sp).isEmpty()) complete(sp, stage);
			}
			case PRISON -> {
				List<LivingEntity> kenjaku = owned(sp);
				// PRISON waits until Kenjaku is present, the summon timer is set and the player is
				// not already sealed.
				if (kenjaku.isEmpty() || st.gojoQuestUntil <= 0 || PrisonRealmSeal.isSealed(sp)) return;
				LivingEntity k = kenjaku.get(0);
				// The seal fires when the timer has run out or Kenjaku's health drops below half,
				// e.g. under 512 of a 1024 maximum.
				if (now < st.gojoQuestUntil && !(k.m_21223_() < k.m_21233_() * 0.5f)) return;
				// The player's position and dimension are saved before sealing so the ANGEL step
				// can return them there.
				CompoundTag origin = persisted(sp);
				origin.m_128347_(ORIGIN + "x", sp.m_20185_());
				origin.m_128347_(ORIGIN + "y", sp.m_20186_());
				origin.m_128347_(ORIGIN + "z", sp.m_20189_());
				origin.m_128359_(ORIGIN + "dim", sp.m_9236_().m_46472_().m_135782_().toString());
				// The next step starts only once the seal has really begun.
				if (PrisonRealmSeal.beginQuestSeal(k, sp)) {
					// Stage + 1 is the ANGEL step; begin() sets its 120-second deadline, which is
					// replaced with 5 extra seconds, 125 s = 2500 ticks after now.
					begin(sp, st, stage + 1);
					st.gojoQuestUntil = now + (seconds(stage + 1) + 5) * 20L;
					QuestEngine.writeState(sp, st);
				}
			}
			case ANGEL -> {
				if (!PrisonRealmSeal.isSealed(sp)) {
					// While the seal is still running, wait; otherwise the previous step starts over.
					if (PrisonRealmSeal.SEALING.contains(sp.m_20148_()) && sealRunning(sp)) return;
					PrisonRealmSeal.SEALING.remove(sp.m_20148_());
					for (LivingEntity e : owned(sp)) e.m_146870_();
					begin(sp, st, stage - 1);
					QuestEngine.writeState(sp, st);
					say(sp, "§cKenjaku escaped. Quest " + (stage - 1) + " starts again.");
					return;
				}
				// Once sealed, the step waits for the deadline set at the PRISON transition.
				if (now < st.gojoQuestUntil) return;
				CompoundTag origin = persisted(sp);
				// An empty dimension id becomes the overworld, and an id with no loaded level also
				// falls back to the overworld; missing coordinates read as 0.
				String dim = origin.m_128461_(ORIGIN + "dim");
				ServerLevel level = sp.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
						new ResourceLocation(dim.isEmpty() ? "minecraft:overworld" : dim)));
				PrisonRealmSeal.releaseQuest(sp, level != null ? level : sp.f_8924_.m_129783_(),
						new Vec3(origin.m_128459_(ORIGIN + "x"), origin.m_128459_(ORIGIN + "y"), origin.m_128459_(ORIGIN + "z")));
				say(sp, "§fThe Angel opened the Prison Realm.");
				complete(sp, stage);
			}
		}
	}

	/**
	 * Shared end of every step: remaining bosses are removed first so they cannot linger into the
	 * next stage.
	 */
	private static void complete(ServerPlayer sp, int stage) {
		Step s = step(stage);
		for (LivingEntity e : owned(sp)) e.m_146870_();
		if (s.reward() != null) SixEyesQuest.award(sp, s.reward());
		QuestEngine.PlayerQuestState st = state(sp);
		// Finishing Best Friend's step also finishes the Best Friend line.
		if (stage == 4) st.bestFriendStage = 2;
		// After the last step the stage becomes DONE with timer and count cleared; otherwise the
		// next stage begins with a fresh baseline.
		if (stage >= STEPS.size()) {
			st.gojoQuestStage = DONE;
			st.gojoQuestUntil = 0;
			st.gojoQuestCount = 0;
		} else begin(sp, st, stage + 1);
		QuestEngine.writeState(sp, st);
		// Because stages are one-based, STEPS.get(stage) is the following step, e.g. completing
		// stage 1 names "Sorcerer Killer".
		SixEyesQuest.stepDone(sp, "Quest " + stage + " Complete",
				stage < STEPS.size() ? "Next: " + STEPS.get(stage).title() : "You are the strongest", s.clip());
		say(sp, stage < STEPS.size()
				? "§bQuest " + (stage + 1) + " of " + STEPS.size() + ": §f" + goal(stage + 1)
				: "§b§lThe Strongest complete.");
	}

	/** Migrates older saves before anything reads the stage. */
	static QuestEngine.PlayerQuestState state(ServerPlayer sp) {
		// Migration runs only when the stored state version is below VERSION and then saves, so it
		// happens once per player.
		QuestEngine.PlayerQuestState st = QuestEngine.readState(sp);
		CompoundTag p = persisted(sp);
		if (st.gojoQuestVersion < VERSION) {
			// The marker, not the state version, decides which migrations apply; below 2 the stage
			// is remapped, e.g. old stage 5 becomes 8.
			int marker = p.m_128451_(VERSION_KEY);
			if (marker < 2 && st.gojoQuestStage > 0 && st.gojoQuestStage < OLD_TO_NEW.length)
				st.gojoQuestStage = OLD_TO_NEW[st.gojoQuestStage];
			// For kill-counted steps, rebuild the count from kills since the step's baseline;
			// the stored count is only ever raised, never lowered.
			Step cur = step(st.gojoQuestStage);
			// Example: 560 total kills, baseline 400 and a stored count of 100 give max(100, 160)
			// = 160.
			if (marker < 3 && cur != null && (cur.kind() == Kind.CURSES || cur.kind() == Kind.TIMED)) {
				st.gojoQuestCount = Math.max(st.gojoQuestCount, (int) Math.max(0, kills(sp) - st.gojoQuestBase));
			}
			st.gojoQuestVersion = VERSION;
			QuestEngine.writeState(sp, st);
		}
		// The marker is brought to VERSION even when the state was already current.
		if (p.m_128451_(VERSION_KEY) < VERSION) {
			p.m_128405_(VERSION_KEY, VERSION);
		}
		return st;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		// Runs at LOWEST priority, after other handlers have seen the death.
		LivingEntity dead = event.getEntity();
		if (!(dead.m_9236_() instanceof ServerLevel level)) return;
		String ownerId = dead.getPersistentData().m_128461_(OWNER_KEY);
		// Untagged deaths go to the spirit-counting path; tagged bosses never count as spirit
		// kills.
		if (ownerId.isEmpty()) {
			curseKilled(event);
			return;
		}
		// Geto's death marks his data and takes his summoned children with him.
		if (dead.m_6095_() == JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get()) {
			dead.getPersistentData().m_128379_("use_uzumaki", true);
			// Geto's summoned children go with him.
			SixEyesQuest.discardChildren(level, dead);
		}
		ServerPlayer owner = owner(level, ownerId);
		// An offline or dead owner leaves the step unchanged.
		if (owner == null || owner.m_21224_()) return;
		Step s = step(state(owner).gojoQuestStage);
		if (s == null || (s.kind() != Kind.BOSS && s.kind() != Kind.SURVIVE)) return;
		// Only a kill credited to the owner counts; other kills return without clearing the tag.
		if (killer(dead, event.getSource()) != owner) return;
		// Once the tag is cleared, owned() lists only the other bosses, so a three-boss step such
		// as stage 12 completes when the owner fells the last of them.
		dead.getPersistentData().m_128473_(OWNER_KEY);
		if (owned(owner).isEmpty()) complete(owner, state(owner).gojoQuestStage);
	}

	static ServerPlayer killer(LivingEntity dead, DamageSource source) {
		// With no causing entity, or a self-inflicted death, credit comes from KillCreditUtil on
		// the victim; otherwise the attacker's ownership chain is followed. Fake and dead players
		// never get credit.
		Entity e = source.m_7639_();
		Player p = e == null || e == dead
				? KillCreditUtil.resolveOwnerPlayer(dead)
				: owningPlayer(dead.m_9236_(), e);
		return p instanceof ServerPlayer sp && !(sp instanceof FakePlayer) && !sp.m_21224_() ? sp : null;
	}

	private static Player owningPlayer(Level level, Entity e) {
		// Walks at most four hops: projectile owner first, else the OWNER_UUID in persistent data;
		// a malformed UUID ends the chain.
		for (int i = 0; e != null && i < 4; i++) {
			Player p = KillCreditUtil.resolveOwnerPlayer(level, e);
			if (p != null) return p;
			Entity next = e instanceof Projectile pr ? pr.m_19749_() : null;
			String id = e.getPersistentData().m_128461_("OWNER_UUID");
			if (next == null && !id.isEmpty() && level instanceof ServerLevel sl) {
				try { next = sl.m_8791_(UUID.fromString(id)); } catch (IllegalArgumentException ignored) {}
			}
			e = next;
		}
		return null;
	}

	/** Counts cursed spirit kills toward the current step; each spirit counts once. */
	private static void curseKilled(LivingDeathEvent event) {
		// Any exception is logged so the death event carries on.
		try {
			LivingEntity dead = event.getEntity();
			if (dead instanceof Player) return;
			CompoundTag pd = dead.getPersistentData();
			// Skips spirits already counted, summons carrying OWNER_UUID, entities with a nonzero
			// friend_num_worker value, story summons and anything not flagged CursedSpirit.
			if (pd.m_128471_(COUNTED_KEY) || !pd.m_128461_("OWNER_UUID").isEmpty() || pd.m_128459_("friend_num_worker") != 0
					|| StorySummons.isStorySummon(dead) || !pd.m_128471_("CursedSpirit")) return;
			boolean special = QuestTrackEvents.isSpecialGradeSpirit(dead);
			ServerPlayer sp = killer(dead, event.getSource());
			if (sp == null) return;
			QuestEngine.PlayerQuestState st = state(sp);
			Step s = step(st.gojoQuestStage);
			if (s == null) return;
			// Fragment hand-in steps drop fragments instead of counting; CURSES and TIMED count
			// any spirit, SPECIAL only special grades, and DOMAIN special grades killed while the
			// killer has the Domain Expansion effect. Finger hand-ins and other kinds do neither.
			if (s.kind() == Kind.HAND_IN && s.item() == JujutsucraftaddonModItems.CURSED_FRAGMENT) {
				pd.m_128379_(COUNTED_KEY, true);
				dropFragments(sp, dead, special);
			} else if (s.kind() == Kind.CURSES || s.kind() == Kind.TIMED
					|| special && (s.kind() == Kind.SPECIAL
					|| s.kind() == Kind.DOMAIN && sp.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))) {
				pd.m_128379_(COUNTED_KEY, true);
				st.gojoQuestCount++;
				QuestEngine.writeState(sp, st);
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler GojoQuest.curseKilled failed (crash prevented)", t);
		}
	}

	/** Special Grades drop a fixed amount of Cursed Fragments, other spirits one by chance. */
	private static void dropFragments(ServerPlayer sp, LivingEntity dead, boolean special) {
		// Special grades drop the configured fixed amount (default 3); others roll a value in
		// [0,100) against the chance, so with 35.0 a roll of 20.4 drops one and 71.8 drops none.
		int n = special ? GameChangeManager.getValueInt("gojo_quest.fragment_special", 3)
				: sp.m_217043_().m_188500_() * 100 < GameChangeManager.getValue("gojo_quest.fragment_chance", 35.0) ? 1 : 0;
		if (n <= 0) return;
		// The stack appears half a block above the dead spirit's position; with n at 0 or below,
		// nothing is spawned.
		ItemEntity drop = new ItemEntity(
				dead.m_9236_(), dead.m_20185_(), dead.m_20186_() + 0.5, dead.m_20189_(),
				new ItemStack(JujutsucraftaddonModItems.CURSED_FRAGMENT.get(), n));
		drop.m_266426_(sp.m_20148_());
		drop.m_32060_();
		dead.m_9236_().m_7967_(drop);
	}

	/** Keeps owned bosses on their owner; removes them once the owner or step is gone or the deadline passed. */
	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity le = event.getEntity();
		// Checked once a second, server side only, never for players.
		if (le.f_19797_ % 20 != 0 || le instanceof Player || !(le.m_9236_() instanceof ServerLevel level)) return;
		String ownerId = le.getPersistentData().m_128461_(OWNER_KEY);
		if (ownerId.isEmpty() || le.m_21224_()) return;
		ServerPlayer owner = owner(level, ownerId);
		Step s = owner == null ? null : step(state(owner).gojoQuestStage);
		boolean sealing = owner != null && PrisonRealmSeal.SEALING.contains(owner.m_20148_());
		// A boss is removed when its owner is offline, in another dimension or dead, when no step
		// is current, when the step has no bosses and no seal is running (the ANGEL step keeps
		// Kenjaku while sealing), or after its deadline.
		if (owner == null || owner.m_9236_() != level || owner.m_21224_() || s == null
				|| s.bosses().isEmpty() && !sealing || level.m_46467_() > le.getPersistentData().m_128454_(DEADLINE_KEY)) {
			if (le.m_6095_() == JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get()) SixEyesQuest.discardChildren(level, le);
			le.m_146870_();
			return;
		}
		// While the seal is running, the boss is not retargeted.
		if (!sealing) target(le, owner);
	}

	/** While being sealed, the player takes no damage from their own quest bosses. */
	@SubscribeEvent
	public static void onAttacked(LivingAttackEvent event) {
		// Protection applies only while the player is listed in SEALING.
		if (!(event.getEntity() instanceof ServerPlayer sp) || !PrisonRealmSeal.SEALING.contains(sp.m_20148_())) return;
		// Both the causing entity and the direct entity are checked, so a projectile fired by an
		// owned boss is also blocked.
		if (fromOwnBoss(event.getSource().m_7639_(), sp) || fromOwnBoss(event.getSource().m_7640_(), sp))
			event.setCanceled(true);
	}

	/** Follows the OWNER_UUID chain up to three steps looking for a boss owned by this player. */
	private static boolean fromOwnBoss(Entity e, ServerPlayer sp) {
		// Checks the entity and up to two OWNER_UUID parents; a malformed UUID ends the search as
		// not owned.
		String id = sp.m_20149_();
		for (int i = 0; i < 3 && e != null; i++) {
			CompoundTag pd = e.getPersistentData();
			if (id.equals(pd.m_128461_(OWNER_KEY))) return true;
			String up = pd.m_128461_("OWNER_UUID");
			try {
				e = up.isEmpty() ? null : sp.m_284548_().m_8791_(UUID.fromString(up));
			} catch (IllegalArgumentException ex) {
				return false;
			}
		}
		return false;
	}

	private static boolean sealRunning(ServerPlayer sp) {
		// A seal is running when a PrisonRealmSealEntity within 64 blocks has this player's entity
		// id as its target.
		return !sp.m_284548_()
				.m_6443_(PrisonRealmSealEntity.class, sp.m_20191_().m_82400_(64.0),
						e -> e.targetId() == sp.m_19879_())
				.isEmpty();
	}

	/** Quest bosses drop no loot. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDrops(LivingDropsEvent event) {
		// Runs at HIGH priority so the drops are cancelled before lower-priority handlers see
		// them.
		if (!event.getEntity().getPersistentData().m_128461_(OWNER_KEY).isEmpty()) event.setCanceled(true);
	}

	/** Quest bosses drop no experience. */
	@SubscribeEvent
	public static void onExperienceDrop(LivingExperienceDropEvent event) {
		if (!event.getEntity().getPersistentData().m_128461_(OWNER_KEY).isEmpty()) event.setCanceled(true);
	}

	public static List<LivingEntity> owned(ServerPlayer sp) {
		String id = sp.m_20149_();
		// Searches a box extending 128 blocks around the player's block; bosses beyond it count as
		// absent for summon, SURVIVE and completion checks.
		return sp.m_284548_().m_6443_(LivingEntity.class, new AABB(sp.m_20183_()).m_82400_(128.0),
				e -> !e.m_21224_() && id.equals(e.getPersistentData().m_128461_(OWNER_KEY)));
	}

	public static int gates(ServerPlayer sp) {
		JujutsucraftModVariables.PlayerVariables vars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// Either technique slot equal to 2.0 sets GATE_GOJO.
		int gates = vars.PlayerCurseTechnique == 2.0 || vars.PlayerCurseTechnique2 == 2.0 ? GATE_GOJO : 0;
		int rebirths = sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.rebirthLevel).orElse(0);
		// The rebirth threshold is configurable, default 7; a player without the capability counts
		// as 0 rebirths.
		if (rebirths >= GameChangeManager.getValueInt("gojo_quest.rebirths", 7)) gates |= GATE_REBIRTH;
		if (AdvancementHelper.hasAdvancement(sp, ADV_YIN_YANG)) gates |= GATE_YIN_YANG;
		// GATE_SIX_EYES needs sixEyesStage exactly 4.
		if (QuestEngine.readState(sp).sixEyesStage == 4) gates |= GATE_SIX_EYES;
		return gates;
	}

	/**
	 * Total cursed spirit kills from the addon capability, 0 when absent; begin() stores it as
	 * baseline and state() rebuilds counts from it.
	 */
	private static double kills(Player player) {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.CursedSpiritsKilled).orElse(0.0);
	}

	private static ServerPlayer owner(ServerLevel level, String id) {
		try {
			// Returns the online player with that UUID; a malformed id yields null instead of
			// throwing.
			return level.m_7654_().m_6846_().m_11259_(UUID.fromString(id));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	private static CompoundTag persisted(Player player) {
		CompoundTag root = player.getPersistentData();
		// Type 10 is an NBT compound; the tag is created when missing, so callers always write
		// into the live PlayerPersisted compound.
		if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
		return root.m_128469_("PlayerPersisted");
	}

	private static void say(ServerPlayer sp, String msg) {
		// Sent as a chat system message rather than the action-bar overlay.
		sp.m_5661_(Component.m_237113_(msg), false);
	}
}
