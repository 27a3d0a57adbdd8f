/*
 * Keeps per-player combat progression for Black Flash timing, domain expansion, binding vows,
 * combat specializations and kill-count operations, all in one compound tag inside the player's
 * persistent data. Each entry point (tick, hit, Black Flash success, kill, death, menu action)
 * loads the tag with getData and fills missing defaults. It then changes counters and timers,
 * writes the tag back with saveData, and pushes derived values into the player variables
 * capability, a max-health modifier and status effects. The damage hooks only read the tag to
 * scale amounts. createSnapshotTag flattens the tag, together with clan, trait and menu data, into
 * a tag sent to the owning client, which keeps it in a static cache.
 */
package com.fensafen.jujutsucraftaddon.revamp;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;
import com.fensafen.jujutsucraftaddon.combat.JjkuBlackFlashSupport;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.menu.MainMenuSystemManager;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.RevampSyncDataMessage;
import com.fensafen.jujutsucraftaddon.spawn.JjkuManualSpawnHelper;
import com.fensafen.jujutsucraftaddon.traits.TraitSystemManager;
import com.fensafen.jujutsucraftaddon.util.JjkuServerMoneyRewards;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All state lives in player NBT or in the static client cache, so every member is static and the
 * class cannot be instantiated.
 */
public final class RevampSystemManager {
	/**
	 * Every key below is stored under PlayerPersisted/jjkur_revamp in the entity's persistent
	 * data; getData and saveData read and write that wrapper.
	 */
	private static final String PLAYER_PERSISTED_TAG = "PlayerPersisted";
	private static final String ROOT_TAG = "jjkur_revamp";

	/**
	 * Domain keys: open and active flags, the cast tick counter, exp, the clash label and its
	 * timer, burnout ticks, lifetime counters, and the one-shot burnout warning flag.
	 */
	private static final String KEY_DOMAIN_OPEN = "domain_open";
	private static final String KEY_DOMAIN_ACTIVE = "domain_active";
	private static final String KEY_DOMAIN_CAST_TICKS = "domain_cast_ticks";
	private static final String KEY_DOMAIN_EXP = "domain_exp";
	private static final String KEY_DOMAIN_CLASH_STATE = "domain_clash_state";
	private static final String KEY_DOMAIN_CLASH_TIMER = "domain_clash_timer";
	private static final String KEY_DOMAIN_BURNOUT = "domain_burnout_ticks";
	private static final String KEY_DOMAIN_USES = "domain_uses";
	private static final String KEY_DOMAIN_CLASH_WINS = "domain_clash_wins";
	private static final String KEY_DOMAIN_CLASH_LOSSES = "domain_clash_losses";
	private static final String KEY_DOMAIN_WARN = "domain_warn";

	/**
	 * Black Flash keys: exp, hit and success counters, the current and best chain, and the quality
	 * and remaining ticks of the last timing window.
	 */
	private static final String KEY_BF_EXP = "bf_exp";
	private static final String KEY_BF_TOTAL_HITS = "bf_total_hits";
	private static final String KEY_BF_TIMED_HITS = "bf_timed_hits";
	private static final String KEY_BF_SUCCESSES = "bf_successes";
	private static final String KEY_BF_CHAIN = "bf_chain";
	private static final String KEY_BF_CHAIN_BEST = "bf_chain_best";
	private static final String KEY_BF_WINDOW_QUALITY = "bf_window_quality";
	private static final String KEY_BF_WINDOW_TICKS = "bf_window_ticks";
	private static final String KEY_BF_LAST_RESULT = "bf_last_result";

	/**
	 * Specialization keys: the id of the equipped one plus one unlock flag per specialization;
	 * ops_completed also drives the Cursed Engine unlock and offer scaling.
	 */
	private static final String KEY_SPEC_ACTIVE = "spec_active";
	private static final String KEY_SPEC_BF = "spec_bf";
	private static final String KEY_SPEC_DOMAIN = "spec_domain";
	private static final String KEY_SPEC_ENGINE = "spec_engine";
	private static final String KEY_SPEC_VOW = "spec_vow";
	private static final String KEY_OPS_COMPLETED = "ops_completed";

	/**
	 * Vow toggles, the lifetime break count, and the penalty countdown in ticks.
	 */
	private static final String KEY_VOW_RCT_LOCK = "vow_rct_lock";
	private static final String KEY_VOW_OPEN_DOMAIN = "vow_open_domain";
	private static final String KEY_VOW_RAPID = "vow_rapid";
	private static final String KEY_VOW_SURE_HIT = "vow_sure_hit";
	private static final String KEY_VOW_GLASS = "vow_glass";
	private static final String KEY_VOW_BREAKS = "vow_breaks";
	private static final String KEY_VOW_PENALTY = "vow_penalty";

	/**
	 * Current operation offer: display texts, kill target and goal, the acceptance flag, the
	 * accept position and radius used by the colony zone check, and the rewards fixed when the
	 * offer was rolled.
	 */
	private static final String KEY_OPERATION_TYPE = "op_type";
	private static final String KEY_OPERATION_TITLE = "op_title";
	private static final String KEY_OPERATION_OBJECTIVE = "op_objective";
	private static final String KEY_OPERATION_RISK = "op_risk";
	private static final String KEY_OPERATION_REWARD = "op_reward";
	private static final String KEY_OPERATION_NEXT = "op_next";
	private static final String KEY_OPERATION_TARGET = "op_target";
	private static final String KEY_OPERATION_GOAL = "op_goal";
	private static final String KEY_OPERATION_PROGRESS = "op_progress";
	private static final String KEY_OPERATION_ACCEPTED = "op_accepted";
	private static final String KEY_OPERATION_CENTER_X = "op_center_x";
	private static final String KEY_OPERATION_CENTER_Y = "op_center_y";
	private static final String KEY_OPERATION_CENTER_Z = "op_center_z";
	private static final String KEY_OPERATION_RADIUS = "op_radius";
	private static final String KEY_OPERATION_DOMAIN_REWARD = "op_reward_domain";
	private static final String KEY_OPERATION_BF_REWARD = "op_reward_bf";
	private static final String KEY_OPERATION_COIN_REWARD = "op_reward_coin";
	private static final String KEY_OPERATION_MONEY_REWARD = "op_reward_money";

	/**
	 * Prices in Jujutsu Coins that buyShopItem charges for the clan and trait reroll items.
	 */
	public static final int CLAN_REROLL_COST = 12;
	public static final int TRAIT_REROLL_COST = 4;

	/**
	 * Cumulative exp needed for each level, indexed by level; resolveLevel picks the highest index
	 * reached, so both tracks cap at level 5.
	 */
	private static final int[] BF_LEVEL_THRESHOLDS = { 0, 12, 30, 60, 100, 150 };
	private static final int[] DOMAIN_LEVEL_THRESHOLDS = { 0, 12, 28, 50, 82, 126 };

	/**
	 * A fixed id lets applyDerivedCombatState find the Glass Engine max-health modifier again, so
	 * it is never added twice and can be removed.
	 */
	private static final UUID GLASS_ENGINE_HEALTH_UUID = UUID.fromString("c869d3d4-4045-437d-9e11-f8d7655709b2");

	/**
	 * Shared empty tag returned by getClientCachedSnapshotView when no cache exists; anything
	 * written to it would be seen by every later caller.
	 */
	private static final CompoundTag EMPTY_CLIENT_CACHE = new CompoundTag();
	/**
	 * Client-side holder for the last snapshot received; it is static, so there is one per game
	 * instance, not one per player.
	 */
	private static CompoundTag clientCache = new CompoundTag();

	private RevampSystemManager() {
	}

	/**
	 * Per-tick update. Timers count down before the domain step, so a burnout started on this tick
	 * keeps its full length until the next call. Each step reports whether it changed the tag, and
	 * the tag is saved only then. The derived state is applied on every call, so effects and the
	 * health modifier are refreshed even on quiet ticks.
	 */
	public static void tickPlayer(Player player) {
		if (player == null || player.level().isClientSide)
			return;

		CompoundTag data = getData(player);
		boolean dirty = ensureDefaults(player, data);

		dirty |= tickTimers(data);
		dirty |= handleDomainState(player, data);
		dirty |= enforceVows(player, data);
		dirty |= updateSpecializationUnlocks(player, data);

		if (dirty) {
			saveData(player, data);
		}

		applyDerivedCombatState(player, data);
	}

	/**
	 * Scores a hit's timing from the attack charge. A timed hit opens a 20-tick window that
	 * modifyOutgoingDamage and the BF chance read. A miss opens an 8-tick window with quality 0
	 * and breaks the chain. Exp gained: quality 100 gives 3 here, 1 more below, and 1 more if the
	 * clan's BF chance bonus is at least 6, so 4 or 5 in total. Quality 65 gives 1.
	 */
	public static void handleCombatHit(Player player, LivingEntity victim, float amount) {
		if (player == null || victim == null || player.level().isClientSide)
			return;

		CompoundTag data = getData(player);
		ensureDefaults(player, data);
		String clan = ClanSystemManager.getCurrentClan(player);

		float strength = player.getAttackStrengthScale(0.5F);
		int quality = calculateBlackFlashTimingQuality(player, strength);
		data.putInt(KEY_BF_TOTAL_HITS, data.getInt(KEY_BF_TOTAL_HITS) + 1);
		if (quality > 0) {
			data.putInt(KEY_BF_TIMED_HITS, data.getInt(KEY_BF_TIMED_HITS) + 1);
			data.putInt(KEY_BF_EXP, data.getInt(KEY_BF_EXP) + (quality >= 90 ? 3 : 1));
			data.putInt(KEY_BF_WINDOW_QUALITY, quality);
			data.putInt(KEY_BF_WINDOW_TICKS, 20);
			data.putString(KEY_BF_LAST_RESULT, quality >= 90 ? "Perfect timing" : "Good timing");
		} else {
			data.putInt(KEY_BF_WINDOW_QUALITY, 0);
			data.putInt(KEY_BF_WINDOW_TICKS, 8);
			data.putString(KEY_BF_LAST_RESULT, "Missed timing");
			data.putInt(KEY_BF_CHAIN, 0);
		}

		// Only quality 100 passes this test, since calculateBlackFlashTimingQuality returns just
		// 100, 65 or 0.
		if (quality >= 90) {
			data.putInt(KEY_BF_EXP, data.getInt(KEY_BF_EXP) + 1);
			if (ClanSystemManager.getBlackFlashChanceBonus(clan) >= 6) {
				data.putInt(KEY_BF_EXP, data.getInt(KEY_BF_EXP) + 1);
			}
		}

		saveData(player, data);
		applyDerivedCombatState(player, data);
	}

	/**
	 * Multiplies the raw amount by each active bonus in turn. Example: 10 damage right after a
	 * perfect hit (×1.12) with Glass Engine on (×1.14) and nothing else gives about 12.77, before
	 * the clan and trait factors. The active vow count is passed to the trait multiplier, so the
	 * number of vows held can scale damage.
	 */
	public static float modifyOutgoingDamage(Player player, LivingEntity target, float amount) {
		if (player == null || target == null)
			return amount;

		CompoundTag data = getData(player);
		float modified = amount;
		// An expired window (0 ticks left) counts as quality 0, even though the stored quality may
		// still be high.
		int quality = data.getInt(KEY_BF_WINDOW_TICKS) > 0 ? data.getInt(KEY_BF_WINDOW_QUALITY) : 0;

		if (quality >= 90) {
			modified *= 1.12F;
		} else if (quality >= 60) {
			modified *= 1.06F;
		}

		if (isSpecActive(data, CombatSpecialization.BLACK_FLASH_ADEPT)) {
			modified *= 1.08F;
		}
		if (isSpecActive(data, CombatSpecialization.CURSED_ENGINE)) {
			modified *= 1.10F;
		}
		if (data.getBoolean(KEY_VOW_GLASS)) {
			modified *= 1.14F;
		}
		// Domain bonuses apply only while this player's own domain is tracked as active; the clash
		// label then adds or removes 8%.
		if (data.getBoolean(KEY_DOMAIN_ACTIVE)) {
			modified *= data.getBoolean(KEY_VOW_SURE_HIT) ? 1.18F : 1.08F;
			if ("Advantage".equals(data.getString(KEY_DOMAIN_CLASH_STATE))) {
				modified *= 1.08F;
			} else if ("Pressured".equals(data.getString(KEY_DOMAIN_CLASH_STATE))) {
				modified *= 0.92F;
			}
		}
		// Any remaining penalty ticks cut output to 82%.
		if (data.getInt(KEY_VOW_PENALTY) > 0) {
			modified *= 0.82F;
		}

		modified *= ClanSystemManager.getOutgoingDamageMultiplier(ClanSystemManager.getCurrentClan(player));
		modified *= TraitSystemManager.getOutgoingDamageMultiplier(TraitSystemManager.getCurrentTrait(player));
		modified *= TraitSystemManager.getVowDamageMultiplier(TraitSystemManager.getCurrentTrait(player), countActiveVows(data));
		return modified;
	}

	/**
	 * Counterpart of the outgoing path, for damage taken. A null or non-living source fails the
	 * instanceof test, which skips the domain-source block.
	 */
	public static float modifyIncomingDamage(Player player, Entity source, float amount) {
		if (player == null)
			return amount;

		CompoundTag data = getData(player);
		float modified = amount;

		if (data.getInt(KEY_DOMAIN_BURNOUT) > 0) {
			modified *= 1.08F;
		}
		// Simple Domain lowers damage to 88%, or to 78% with Domain Savant equipped; without the
		// effect neither applies.
		if (isSpecActive(data, CombatSpecialization.DOMAIN_SAVANT)
				&& player.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
			modified *= 0.78F;
		} else if (player.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
			modified *= 0.88F;
		}

		// These reductions and increases apply only to hits from an entity that has Domain
		// Expansion active itself.
		if (source instanceof LivingEntity living && living.hasEffect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			if (data.getBoolean(KEY_VOW_RCT_LOCK)) {
				modified *= 0.92F;
			}
			if (isSpecActive(data, CombatSpecialization.DOMAIN_SAVANT)) {
				modified *= 0.86F;
			}
			if ("Advantage".equals(data.getString(KEY_DOMAIN_CLASH_STATE))) {
				modified *= 0.86F;
			} else if ("Pressured".equals(data.getString(KEY_DOMAIN_CLASH_STATE))) {
				modified *= 1.10F;
			}
		}

		if (data.getBoolean(KEY_VOW_GLASS)) {
			modified *= 1.12F;
		}

		if (data.getInt(KEY_VOW_PENALTY) > 0) {
			modified *= 1.18F;
		}

		modified *= ClanSystemManager.getIncomingDamageMultiplier(ClanSystemManager.getCurrentClan(player));
		modified *= TraitSystemManager.getIncomingDamageMultiplier(TraitSystemManager.getCurrentTrait(player));

		return modified;
	}

	/**
	 * Counts a landed Black Flash: it raises the success total, the chain and the best chain, and
	 * grants 4 exp plus clan and trait bonuses. Six successes unlock Black Flash Savant on a later
	 * tickPlayer call. Non-player entities are ignored.
	 */
	public static void onBlackFlashSuccess(Entity entity) {
		if (!(entity instanceof Player player) || player.level().isClientSide)
			return;

		CompoundTag data = getData(player);
		ensureDefaults(player, data);
		String clan = ClanSystemManager.getCurrentClan(player);
		String trait = TraitSystemManager.getCurrentTrait(player);
		data.putInt(KEY_BF_SUCCESSES, data.getInt(KEY_BF_SUCCESSES) + 1);
		int chain = data.getInt(KEY_BF_CHAIN) + 1;
		data.putInt(KEY_BF_CHAIN, chain);
		data.putInt(KEY_BF_CHAIN_BEST, Math.max(chain, data.getInt(KEY_BF_CHAIN_BEST)));
		data.putInt(KEY_BF_EXP, data.getInt(KEY_BF_EXP) + 4 + ClanSystemManager.getBlackFlashSuccessExpBonus(clan)
				+ TraitSystemManager.getBlackFlashSuccessExpBonus(trait));
		data.putString(KEY_BF_LAST_RESULT, "Black Flash connected");

		saveData(player, data);
		applyDerivedCombatState(player, data);
	}

	/**
	 * Advances the accepted operation when the kill matches its type and then its target string.
	 * Example: a colony offer (target "mixed") counts either a cursed spirit or a rogue, while an
	 * exorcism counts only entities that spawnBatch flagged as elite. Reaching the goal finishes
	 * the operation, which pays rewards and rolls a new offer before the save below.
	 */
	public static void onKill(Player killer, Entity defeatedEntity) {
		if (killer == null || defeatedEntity == null || killer.level().isClientSide)
			return;

		CompoundTag data = getData(killer);
		ensureDefaults(killer, data);
		if (!data.getBoolean(KEY_OPERATION_ACCEPTED))
			return;

		String type = data.getString(KEY_OPERATION_TYPE);
		String target = data.getString(KEY_OPERATION_TARGET);

		boolean cursedSpirit = isCursedSpirit(defeatedEntity);
		boolean rogue = isRogueSorcerer(defeatedEntity);
		// These case labels must equal the OperationType ids written into the tag.
		boolean matched = switch (type) {
			case "outbreak" -> cursedSpirit;
			case "rogue" -> rogue;
			case "colony" -> cursedSpirit || rogue;
			case "exorcism" -> defeatedEntity.getPersistentData().getBoolean("jjkur_revamp_elite");
			default -> false;
		};

		if (!matched)
			return;
		// The target check narrows a type match further; for colony ("mixed") and exorcism
		// ("elite") it adds no filter.
		if ("cursed_spirit".equals(target) && !cursedSpirit)
			return;
		if ("rogue".equals(target) && !rogue)
			return;

		int progress = data.getInt(KEY_OPERATION_PROGRESS) + 1;
		// The goal is floored at 1, so a missing or zero goal finishes on the first matching kill.
		int goal = Math.max(1, data.getInt(KEY_OPERATION_GOAL));
		data.putInt(KEY_OPERATION_PROGRESS, progress);
		if (progress >= goal) {
			finishOperation(killer, data);
		} else {
			sendMessage(killer, "Operacao em andamento: " + progress + "/" + goal);
		}

		saveData(killer, data);
		applyDerivedCombatState(killer, data);
	}

	/**
	 * Death always resets the BF chain. A running operation is cancelled with its progress cleared
	 * and at least 200 penalty ticks applied; a longer penalty already running is kept.
	 */
	public static void onPlayerDeath(Player player) {
		if (player == null || player.level().isClientSide)
			return;

		CompoundTag data = getData(player);
		ensureDefaults(player, data);

		data.putInt(KEY_BF_CHAIN, 0);
		if (data.getBoolean(KEY_OPERATION_ACCEPTED)) {
			data.putBoolean(KEY_OPERATION_ACCEPTED, false);
			data.putInt(KEY_OPERATION_PROGRESS, 0);
			data.putInt(KEY_VOW_PENALTY, Math.max(data.getInt(KEY_VOW_PENALTY), 200));
			data.putString(KEY_OPERATION_NEXT, "Falhou. Gere uma nova operacao ou aceite a atual novamente.");
			sendMessage(player, "Operacao falhou com a sua morte. Penalidade leve aplicada.");
		}

		saveData(player, data);
		applyDerivedCombatState(player, data);
	}

	/**
	 * Dispatches a menu action string. Every listed action counts as a change even when its helper
	 * refused and only sent a message, so the tag is saved, derived state reapplied and a fresh
	 * snapshot sent. Unknown actions go to the main menu manager; if it handles one, the same save
	 * and sync run, otherwise nothing is written.
	 */
	public static void handleAction(ServerPlayer player, String action) {
		if (player == null || action == null || action.isBlank())
			return;

		CompoundTag data = getData(player);
		ensureDefaults(player, data);

		boolean changed = true;
		switch (action) {
			case "domain_mode" -> {
				// While the Open Domain vow is held, enforceVows switches the mode back to open on
				// the next tick.
				boolean open = !data.getBoolean(KEY_DOMAIN_OPEN);
				data.putBoolean(KEY_DOMAIN_OPEN, open);
				sendMessage(player, open
						? "Modo de dominio: aberto. Mais area, mais burnout."
						: "Modo de dominio: fechado. Clash melhor e controle mais estavel.");
			}
			case "vow_rct_lock" -> toggleVow(player, data, KEY_VOW_RCT_LOCK,
					"Lock RCT ativo. Mais pressao, mas usar RCT quebra o vow.",
					"Lock RCT removido.");
			case "vow_open_domain" -> toggleVow(player, data, KEY_VOW_OPEN_DOMAIN,
					"Open Domain Edict ativo. Seu dominio fica aberto e o burnout sobe.",
					"Open Domain Edict removido.");
			case "vow_rapid" -> toggleVow(player, data, KEY_VOW_RAPID,
					"Rapid Cycle ativo. Cooldowns ativos vao girar mais rapido.",
					"Rapid Cycle removido.");
			case "vow_sure_hit" -> toggleVow(player, data, KEY_VOW_SURE_HIT,
					"Sure-Hit Compression ativo. Burst maior em domain, recovery pior.",
					"Sure-Hit Compression removido.");
			case "vow_glass" -> toggleVow(player, data, KEY_VOW_GLASS,
					"Glass Engine ativo. Mais dano e BF, menos vida maxima.",
					"Glass Engine removido.");
			case "spec_black_flash" -> activateSpecialization(player, data, CombatSpecialization.BLACK_FLASH_ADEPT);
			case "spec_domain" -> activateSpecialization(player, data, CombatSpecialization.DOMAIN_SAVANT);
			case "spec_engine" -> activateSpecialization(player, data, CombatSpecialization.CURSED_ENGINE);
			case "spec_vow" -> activateSpecialization(player, data, CombatSpecialization.VOWBOUND);
			// Equipping neutral needs no unlock, and the unlock flags stay set.
			case "spec_clear" -> {
				data.putString(KEY_SPEC_ACTIVE, CombatSpecialization.NONE.id);
				sendMessage(player, "Build trait limpa. Seu estilo voltou para neutro.");
			}
			case "shop_buy_clan" -> buyShopItem(player, JujutsucraftaddonModItems.CLAN_CHANGER.get(), CLAN_REROLL_COST,
					"Clan Changer", "Proximo passo: use o item para rerolar o clan atual e revisar o Clan Codex.");
			case "shop_buy_trait" -> buyShopItem(player, JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get(), TRAIT_REROLL_COST,
					"Trait Recommendation", "Proximo passo: use o item para abrir o Trait Recommendation, rolar uma trait garantida e revisar os slots no Trait Codex.");
			case "operation_accept" -> acceptOperation(player, data);
			case "operation_reroll" -> rerollOperation(player, data);
			case "operation_abandon" -> abandonOperation(player, data);
			default -> {
				if (MainMenuSystemManager.handleAction(player, action)) {
					saveData(player, data);
					applyDerivedCombatState(player, data);
					syncToClient(player);
					return;
				}
				changed = false;
			}
		}

		if (!changed)
			return;
		saveData(player, data);
		applyDerivedCombatState(player, data);
		syncToClient(player);
	}

	/**
	 * Sends the full snapshot to this player's connection only.
	 */
	public static void syncToClient(ServerPlayer player) {
		if (player == null)
			return;
		JujutsucraftaddonModNetworkHandler.send(PacketDistributor.PLAYER.with(() -> player),
				new RevampSyncDataMessage(createSnapshotTag(player)));
	}

	/**
	 * Builds the flat tag the client screens read. For anything other than a server player it
	 * returns an empty tag, so it only produces data on the server. Progress values are capped at
	 * their goals (6, 6, 2, 3), which match the thresholds in updateSpecializationUnlocks, while
	 * the raw counters keep growing.
	 */
	public static CompoundTag createSnapshotTag(Player player) {
		CompoundTag tag = new CompoundTag();
		if (!(player instanceof ServerPlayer))
			return tag;

		CompoundTag data = getData(player);
		// Defaults filled in here are saved, so a snapshot requested before the first tick still
		// matches the stored data.
		if (ensureDefaults(player, data)) {
			saveData(player, data);
		}
		String currentClan = ClanSystemManager.getCurrentClan(player);
		String slot1 = ClanSystemManager.getStoredClan(player, 1);
		String slot2 = ClanSystemManager.getStoredClan(player, 2);
		String slot3 = ClanSystemManager.getStoredClan(player, 3);

		// Example: 35 BF exp gives level 2 and a next threshold of 60.
		int bfLevel = resolveLevel(data.getInt(KEY_BF_EXP), BF_LEVEL_THRESHOLDS);
		int domainLevel = resolveLevel(data.getInt(KEY_DOMAIN_EXP), DOMAIN_LEVEL_THRESHOLDS);

		tag.putInt("bfLevel", bfLevel);
		tag.putInt("bfExp", data.getInt(KEY_BF_EXP));
		tag.putInt("bfNext", nextThreshold(data.getInt(KEY_BF_EXP), BF_LEVEL_THRESHOLDS));
		tag.putInt("bfConsistency", getConsistencyPercent(data));
		tag.putInt("bfSuccesses", data.getInt(KEY_BF_SUCCESSES));
		tag.putInt("bfChain", data.getInt(KEY_BF_CHAIN));
		tag.putInt("bfBestChain", data.getInt(KEY_BF_CHAIN_BEST));
		tag.putInt("bfChanceValue", computeLegacyBfChance(player, data));
		tag.putString("bfLast", data.getString(KEY_BF_LAST_RESULT));

		tag.putInt("domainLevel", domainLevel);
		tag.putInt("domainExp", data.getInt(KEY_DOMAIN_EXP));
		tag.putInt("domainNext", nextThreshold(data.getInt(KEY_DOMAIN_EXP), DOMAIN_LEVEL_THRESHOLDS));
		// Shown as open if either the mode toggle or the Open Domain vow is on, the same rule
		// applyDerivedCombatState uses.
		tag.putBoolean("domainOpen", data.getBoolean(KEY_DOMAIN_OPEN) || data.getBoolean(KEY_VOW_OPEN_DOMAIN));
		tag.putString("domainClash", data.getString(KEY_DOMAIN_CLASH_STATE));
		tag.putInt("domainBurnout", data.getInt(KEY_DOMAIN_BURNOUT));
		tag.putInt("domainUses", data.getInt(KEY_DOMAIN_USES));
		tag.putInt("domainWins", data.getInt(KEY_DOMAIN_CLASH_WINS));
		tag.putInt("domainLosses", data.getInt(KEY_DOMAIN_CLASH_LOSSES));

		tag.putBoolean("vowRct", data.getBoolean(KEY_VOW_RCT_LOCK));
		tag.putBoolean("vowOpen", data.getBoolean(KEY_VOW_OPEN_DOMAIN));
		tag.putBoolean("vowRapid", data.getBoolean(KEY_VOW_RAPID));
		tag.putBoolean("vowSureHit", data.getBoolean(KEY_VOW_SURE_HIT));
		tag.putBoolean("vowGlass", data.getBoolean(KEY_VOW_GLASS));
		tag.putInt("vowPenalty", data.getInt(KEY_VOW_PENALTY));
		tag.putInt("vowBreaks", data.getInt(KEY_VOW_BREAKS));

		tag.putString("specActive", data.getString(KEY_SPEC_ACTIVE));
		tag.putBoolean("specBf", data.getBoolean(KEY_SPEC_BF));
		tag.putBoolean("specDomain", data.getBoolean(KEY_SPEC_DOMAIN));
		tag.putBoolean("specEngine", data.getBoolean(KEY_SPEC_ENGINE));
		tag.putBoolean("specVow", data.getBoolean(KEY_SPEC_VOW));
		tag.putInt("specBfProgress", Math.min(6, data.getInt(KEY_BF_SUCCESSES)));
		tag.putInt("specBfGoal", 6);
		tag.putInt("specDomainProgress", Math.min(6, data.getInt(KEY_DOMAIN_USES) + data.getInt(KEY_DOMAIN_CLASH_WINS)));
		tag.putInt("specDomainGoal", 6);
		tag.putInt("specEngineProgress", Math.min(2, data.getInt(KEY_OPS_COMPLETED)));
		tag.putInt("specEngineGoal", 2);
		tag.putInt("specVowProgress", Math.min(3, countActiveVows(data)));
		tag.putInt("specVowGoal", 3);

		tag.putInt("opsCompleted", data.getInt(KEY_OPS_COMPLETED));
		tag.putString("opType", data.getString(KEY_OPERATION_TYPE));
		tag.putString("opTitle", data.getString(KEY_OPERATION_TITLE));
		tag.putString("opObjective", data.getString(KEY_OPERATION_OBJECTIVE));
		tag.putString("opRisk", data.getString(KEY_OPERATION_RISK));
		tag.putString("opReward", data.getString(KEY_OPERATION_REWARD));
		tag.putString("opNext", data.getString(KEY_OPERATION_NEXT));
		tag.putString("opTarget", data.getString(KEY_OPERATION_TARGET));
		tag.putInt("opGoal", data.getInt(KEY_OPERATION_GOAL));
		tag.putInt("opProgress", data.getInt(KEY_OPERATION_PROGRESS));
		tag.putBoolean("opAccepted", data.getBoolean(KEY_OPERATION_ACCEPTED));

		// Currency and reroll counts come from the live inventory, not from the tag.
		tag.putInt("coins",
				countInventoryItem(player, JujutsucraftaddonModItems.JUJUTSU_COIN.get()));
		tag.putInt("clanRerolls",
				countInventoryItem(player, JujutsucraftaddonModItems.CLAN_CHANGER.get()));
		tag.putInt("traitRerolls",
				countInventoryItem(player, JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get()));
		tag.putInt("activeVows", countActiveVows(data));

		tag.putString("specName", CombatSpecialization.byId(data.getString(KEY_SPEC_ACTIVE)).title);
		tag.putString("bfHint", buildBlackFlashHint(data));
		tag.putString("domainHint", buildDomainHint(data));
		tag.putString("vowHint", buildVowHint(data));
		tag.putString("specHint", buildSpecializationHint(data));
		tag.putString("opsHint", buildOperationHint(data));
		tag.putString("opFailure", buildOperationFailure(data));
		tag.putString("clanName", ClanSystemManager.getDisplayName(currentClan));
		tag.putString("clanRarity", ClanSystemManager.getRarityLabel(currentClan));
		tag.putInt("clanColor", ClanSystemManager.getRarityColor(currentClan));
		tag.putString("clanPassive", ClanSystemManager.getPassiveSummary(currentClan));
		tag.putString("clanRevamp", ClanSystemManager.getRevampSummary(currentClan));
		tag.putString("clanPath", ClanSystemManager.getPathSummary(currentClan));
		tag.putString("clanNext", ClanSystemManager.getNextStep(currentClan));
		tag.putString("clanStorage", ClanSystemManager.getStorageSummary(currentClan));
		tag.putString("clanOpBonus",
				ClanSystemManager.getOperationBonusSummary(currentClan, data.getString(KEY_OPERATION_TYPE)));
		tag.putString("clanRollRules", ClanSystemManager.buildRollRulesSummary());
		// Empty slot ids map to empty labels and a fixed fallback color instead of a clan lookup.
		tag.putString("clanSlot1", slot1.isEmpty() ? "" : ClanSystemManager.getDisplayName(slot1));
		tag.putString("clanSlot2", slot2.isEmpty() ? "" : ClanSystemManager.getDisplayName(slot2));
		tag.putString("clanSlot3", slot3.isEmpty() ? "" : ClanSystemManager.getDisplayName(slot3));
		tag.putString("clanSlot1Rarity", slot1.isEmpty() ? "" : ClanSystemManager.getRarityLabel(slot1));
		tag.putString("clanSlot2Rarity", slot2.isEmpty() ? "" : ClanSystemManager.getRarityLabel(slot2));
		tag.putString("clanSlot3Rarity", slot3.isEmpty() ? "" : ClanSystemManager.getRarityLabel(slot3));
		tag.putInt("clanSlot1Color", slot1.isEmpty() ? 0xFFA0A0A0 : ClanSystemManager.getRarityColor(slot1));
		tag.putInt("clanSlot2Color", slot2.isEmpty() ? 0xFFA0A0A0 : ClanSystemManager.getRarityColor(slot2));
		tag.putInt("clanSlot3Color", slot3.isEmpty() ? 0xFFA0A0A0 : ClanSystemManager.getRarityColor(slot3));

		// The trait and menu managers add their keys to the same tag, so any key they reuse
		// overwrites the value set here.
		TraitSystemManager.populateSnapshot(player, tag);
		MainMenuSystemManager.populateSnapshot(player, tag);

		return tag;
	}

	/**
	 * Stores its own copy, so later changes to the received tag do not reach the cache; null
	 * resets the cache to empty.
	 */
	public static void setClientCachedSnapshot(CompoundTag tag) {
		clientCache = tag == null ? new CompoundTag() : tag.copy();
	}

	/**
	 * Returns a new copy on each call, so callers may change the result without touching the
	 * cache.
	 */
	public static CompoundTag getClientCachedSnapshot() {
		return clientCache == null ? new CompoundTag() : clientCache.copy();
	}

	/**
	 * Returns the cached tag itself, without copying; writes to it change the cache.
	 */
	public static CompoundTag getClientCachedSnapshotView() {
		return clientCache == null ? EMPTY_CLIENT_CACHE : clientCache;
	}

	/**
	 * Fills the three keys whose absence marks a new or older save: domain mode, equipped
	 * specialization and an operation offer. Domain mode is seeded from the capability's
	 * BarrierlessDomain flag, or from a fresh PlayerVariables when the capability is absent.
	 * Returns true when anything was added, so the caller can save.
	 */
	private static boolean ensureDefaults(Player player, CompoundTag data) {
		boolean dirty = false;
		if (!data.contains(KEY_DOMAIN_OPEN, Tag.TAG_BYTE)) {
			boolean currentOpen = player
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).BarrierlessDomain;
			data.putBoolean(KEY_DOMAIN_OPEN, currentOpen);
			dirty = true;
		}
		if (!data.contains(KEY_SPEC_ACTIVE, Tag.TAG_STRING)) {
			data.putString(KEY_SPEC_ACTIVE, CombatSpecialization.NONE.id);
			dirty = true;
		}
		if (!data.contains(KEY_OPERATION_TYPE, Tag.TAG_STRING)) {
			// The forced roll writes every op_ key, including op_type, so this branch runs only
			// once per player.
			rollOperationOffer(player, data, true);
			dirty = true;
		}
		return dirty;
	}

	/**
	 * Counts four tick timers down by one per call, stopping at 0. The BF window gates the timing
	 * bonus, burnout and penalty gate effects and multipliers, and the clash timer holds the last
	 * clash label for 30 ticks after a rival is gone.
	 */
	private static boolean tickTimers(CompoundTag data) {
		boolean dirty = false;
		if (data.getInt(KEY_BF_WINDOW_TICKS) > 0) {
			data.putInt(KEY_BF_WINDOW_TICKS, data.getInt(KEY_BF_WINDOW_TICKS) - 1);
			dirty = true;
		}
		if (data.getInt(KEY_DOMAIN_CLASH_TIMER) > 0) {
			data.putInt(KEY_DOMAIN_CLASH_TIMER, data.getInt(KEY_DOMAIN_CLASH_TIMER) - 1);
			dirty = true;
		}
		if (data.getInt(KEY_DOMAIN_BURNOUT) > 0) {
			data.putInt(KEY_DOMAIN_BURNOUT, data.getInt(KEY_DOMAIN_BURNOUT) - 1);
			dirty = true;
		}
		if (data.getInt(KEY_VOW_PENALTY) > 0) {
			data.putInt(KEY_VOW_PENALTY, data.getInt(KEY_VOW_PENALTY) - 1);
			dirty = true;
		}
		return dirty;
	}

	/**
	 * Tracks this player's domain through the Domain Expansion effect. During burnout the effect
	 * is removed at once, and a warning is sent only on the first such tick. On the first tick
	 * with the effect, the use counter rises and 3 exp is granted; while it lasts, the nearest
	 * rival domain within reach is scored every tick. When the effect ends, burnout starts. The
	 * colony zone check at the end runs whatever the domain state.
	 */
	private static boolean handleDomainState(Player player, CompoundTag data) {
		boolean hasDomain = player.hasEffect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		boolean wasDomain = data.getBoolean(KEY_DOMAIN_ACTIVE);
		boolean dirty = false;

		if (hasDomain && data.getInt(KEY_DOMAIN_BURNOUT) > 0) {
			player.removeEffect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
			if (!data.getBoolean(KEY_DOMAIN_WARN)) {
				sendMessage(player, "Domain burnout: espere recuperar antes de expandir outro dominio.");
				data.putBoolean(KEY_DOMAIN_WARN, true);
				dirty = true;
			}
			hasDomain = false;
		} else if (data.getBoolean(KEY_DOMAIN_WARN) && data.getInt(KEY_DOMAIN_BURNOUT) <= 0) {
			data.putBoolean(KEY_DOMAIN_WARN, false);
			dirty = true;
		}

		if (hasDomain) {
			data.putBoolean(KEY_DOMAIN_ACTIVE, true);
			data.putInt(KEY_DOMAIN_CAST_TICKS, data.getInt(KEY_DOMAIN_CAST_TICKS) + 1);
			dirty = true;

			// wasDomain holds the stored flag from the previous call, so this branch marks the
			// first tick of a cast.
			if (!wasDomain) {
				data.putInt(KEY_DOMAIN_USES, data.getInt(KEY_DOMAIN_USES) + 1);
				data.putInt(KEY_DOMAIN_EXP, data.getInt(KEY_DOMAIN_EXP) + 3);
				data.putString(KEY_DOMAIN_CLASH_STATE, "Domain deployed");
			}

			LivingEntity rival = findDomainRival(player);
			if (rival != null) {
				int ownScore = computeDomainScore(player, data);
				int rivalScore = computeDomainScore(rival,
						rival instanceof Player other ? getData(other) : new CompoundTag());
				if (ownScore > rivalScore) {
					data.putString(KEY_DOMAIN_CLASH_STATE, "Advantage");
					// Cast ticks rise by one per call, so a win is counted and 2 exp granted on
					// cast ticks 40, 80 and so on while the advantage holds.
					if (data.getInt(KEY_DOMAIN_CAST_TICKS) % 40 == 0) {
						data.putInt(KEY_DOMAIN_CLASH_WINS, data.getInt(KEY_DOMAIN_CLASH_WINS) + 1);
						data.putInt(KEY_DOMAIN_EXP, data.getInt(KEY_DOMAIN_EXP) + 2);
					}
				} else if (ownScore < rivalScore) {
					data.putString(KEY_DOMAIN_CLASH_STATE, "Pressured");
					if (data.getInt(KEY_DOMAIN_CAST_TICKS) % 40 == 0) {
						data.putInt(KEY_DOMAIN_CLASH_LOSSES, data.getInt(KEY_DOMAIN_CLASH_LOSSES) + 1);
					}
				} else {
					data.putString(KEY_DOMAIN_CLASH_STATE, "Even clash");
				}
				// Keeps the clash label for 30 ticks after the rival disappears, before the
				// control label below replaces it.
				data.putInt(KEY_DOMAIN_CLASH_TIMER, 30);
				dirty = true;
			} else if (data.getInt(KEY_DOMAIN_CLASH_TIMER) <= 0) {
				data.putString(KEY_DOMAIN_CLASH_STATE,
						data.getBoolean(KEY_DOMAIN_OPEN) ? "Open domain control" : "Closed barrier control");
				dirty = true;
			}
		} else if (wasDomain) {
			data.putBoolean(KEY_DOMAIN_ACTIVE, false);
			data.putInt(KEY_DOMAIN_CAST_TICKS, 0);
			// Taking the max keeps a longer burnout already running, such as the 120 ticks for
			// leaving a colony.
			data.putInt(KEY_DOMAIN_BURNOUT, Math.max(data.getInt(KEY_DOMAIN_BURNOUT), computeBurnoutTicks(player, data)));
			data.putString(KEY_DOMAIN_CLASH_STATE, "Burnout");
			dirty = true;
		}

		// Colony failure: with a radius of 46, standing 47 blocks from the accept point cancels
		// the operation, clears progress and imposes at least 120 burnout ticks.
		if (data.getBoolean(KEY_OPERATION_ACCEPTED) && "colony".equals(data.getString(KEY_OPERATION_TYPE))
				&& data.getInt(KEY_OPERATION_RADIUS) > 0) {
			Vec3 center = new Vec3(data.getDouble(KEY_OPERATION_CENTER_X), data.getDouble(KEY_OPERATION_CENTER_Y),
					data.getDouble(KEY_OPERATION_CENTER_Z));
			if (player.position().distanceTo(center) > data.getInt(KEY_OPERATION_RADIUS)) {
				data.putBoolean(KEY_OPERATION_ACCEPTED, false);
				data.putInt(KEY_OPERATION_PROGRESS, 0);
				data.putInt(KEY_DOMAIN_BURNOUT, Math.max(data.getInt(KEY_DOMAIN_BURNOUT), 120));
				data.putString(KEY_OPERATION_NEXT, "Voce saiu da mini-colonia. Gere uma nova tentativa.");
				sendMessage(player, "Mini-colonia falhou: abandonar a zona aciona burnout leve.");
				dirty = true;
			}
		}

		return dirty;
	}

	/**
	 * Applies the vow rules each tick. Having the Reverse Cursed Technique effect while RCT Lock
	 * is held breaks that vow. Rapid Cycle takes two extra ticks off both cooldown effects per
	 * call. Open Domain Edict forces the domain mode flag on.
	 */
	private static boolean enforceVows(Player player, CompoundTag data) {
		boolean dirty = false;
		if (data.getBoolean(KEY_VOW_RCT_LOCK) && hasReverseCursedTechnique(player)) {
			breakVow(player, data, KEY_VOW_RCT_LOCK, "Voce usou RCT durante o vow de lock.");
			dirty = true;
		}
		if (data.getBoolean(KEY_VOW_RAPID)) {
			dirty |= trimCooldown(player, JujutsucraftModMobEffects.COOLDOWN_TIME.get());
			dirty |= trimCooldown(player, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		}
		if (data.getBoolean(KEY_VOW_OPEN_DOMAIN) && !data.getBoolean(KEY_DOMAIN_OPEN)) {
			data.putBoolean(KEY_DOMAIN_OPEN, true);
			dirty = true;
		}
		return dirty;
	}

	/**
	 * Sets each unlock flag once its counter reaches the target. Flags are never cleared here, so
	 * falling below a target later, for example by dropping vows, keeps the unlock.
	 */
	private static boolean updateSpecializationUnlocks(Player player, CompoundTag data) {
		boolean dirty = false;
		if (!data.getBoolean(KEY_SPEC_BF) && data.getInt(KEY_BF_SUCCESSES) >= 6) {
			dirty |= unlockSpecialization(player, data, KEY_SPEC_BF, "Black Flash Savant");
		}
		if (!data.getBoolean(KEY_SPEC_DOMAIN) && data.getInt(KEY_DOMAIN_USES) + data.getInt(KEY_DOMAIN_CLASH_WINS) >= 6) {
			dirty |= unlockSpecialization(player, data, KEY_SPEC_DOMAIN, "Domain Savant");
		}
		if (!data.getBoolean(KEY_SPEC_ENGINE) && data.getInt(KEY_OPS_COMPLETED) >= 2) {
			dirty |= unlockSpecialization(player, data, KEY_SPEC_ENGINE, "Cursed Engine");
		}
		if (!data.getBoolean(KEY_SPEC_VOW) && countActiveVows(data) >= 3) {
			dirty |= unlockSpecialization(player, data, KEY_SPEC_VOW, "Vowbound");
		}
		return dirty;
	}

	/**
	 * Pushes values derived from the tag out to other systems. Example: BF level 2 with 70%
	 * consistency gives mastery 1 + 0.7 + 0.7 = 2.4. Capability fields are compared within 0.001,
	 * and a sync goes out only when one of them changed. The health modifier and the weakness and
	 * slowness effects follow the vow and timer state.
	 */
	private static void applyDerivedCombatState(Player player, CompoundTag data) {
		double targetLegacyMastery = 1.0 + resolveLevel(data.getInt(KEY_BF_EXP), BF_LEVEL_THRESHOLDS) * 0.35
				+ getConsistencyPercent(data) / 100.0;
		double targetLegacyChance = computeLegacyBfChance(player, data);
		boolean domainOpen = data.getBoolean(KEY_DOMAIN_OPEN) || data.getBoolean(KEY_VOW_OPEN_DOMAIN);

		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			boolean changed = false;
			if (Math.abs(capability.blackflashmastery - targetLegacyMastery) > 0.001) {
				capability.blackflashmastery = targetLegacyMastery;
				changed = true;
			}
			if (Math.abs(capability.BFChance - targetLegacyChance) > 0.001) {
				capability.BFChance = targetLegacyChance;
				changed = true;
			}
			if (capability.BarrierlessDomain != domainOpen) {
				capability.BarrierlessDomain = domainOpen;
				changed = true;
			}
			if (changed) {
				capability.syncPlayerVariables(player);
			}
		});

		AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
		if (maxHealth != null) {
			AttributeModifier existing = maxHealth.getModifier(GLASS_ENGINE_HEALTH_UUID);
			// Glass Engine multiplies final max health by 0.75, for example 20 down to 15. A
			// transient modifier is not saved with the player, so this re-adds it whenever it is
			// missing.
			if (data.getBoolean(KEY_VOW_GLASS)) {
				if (existing == null) {
					maxHealth.addTransientModifier(new AttributeModifier(GLASS_ENGINE_HEALTH_UUID, "jjkur_glass_engine",
							-0.25, AttributeModifier.Operation.MULTIPLY_TOTAL));
				}
			} else if (existing != null) {
				maxHealth.removeModifier(existing);
			}
		}

		// These short effects are re-added only when absent, so they last while the timer runs and
		// fade within 60 or 40 ticks after it ends.
		if (data.getInt(KEY_VOW_PENALTY) > 0 && !player.hasEffect(MobEffects.WEAKNESS)) {
			player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, false, true));
		}
		if (data.getInt(KEY_DOMAIN_BURNOUT) > 0 && !player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
			player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, true));
		}
	}

	/**
	 * Picks a random operation type and writes every op_ key: texts, target, goal, zero progress,
	 * not accepted, and rewards that already include clan and trait bonuses. Unless forced, it
	 * does nothing while an operation is accepted. The seed combines game time, the UUID hash and
	 * the completed count, so two rolls in the same tick with the same completed count produce the
	 * same type.
	 */
	private static void rollOperationOffer(Player player, CompoundTag data, boolean forced) {
		if (!forced && data.getBoolean(KEY_OPERATION_ACCEPTED))
			return;

		RandomSource random = RandomSource.create(player.level().getGameTime() + player.getUUID().hashCode()
				+ data.getInt(KEY_OPS_COMPLETED));
		String clan = ClanSystemManager.getCurrentClan(player);
		String trait = TraitSystemManager.getCurrentTrait(player);
		OperationType type = OperationType.values()[random.nextInt(OperationType.values().length)];
		int completed = data.getInt(KEY_OPS_COMPLETED);

		// Goals grow with completed operations up to a cap. Example with 3 completed: outbreak
		// 5+3=8, rogue 3+1=4, colony 7+3=10; exorcism always needs one kill.
		int goal = switch (type) {
			case OUTBREAK -> 5 + Math.min(4, completed);
			case ROGUE_HUNT -> 3 + Math.min(3, completed / 2);
			case MINI_COLONY -> 7 + Math.min(4, completed);
			case EXORCISM -> 1;
		};
		int bfReward = switch (type) {
			case OUTBREAK -> 4;
			case ROGUE_HUNT -> 5;
			case MINI_COLONY -> 6;
			case EXORCISM -> 8;
		};
		int domainReward = switch (type) {
			case OUTBREAK -> 2;
			case ROGUE_HUNT -> 4;
			case MINI_COLONY -> 6;
			case EXORCISM -> 8;
		};
		int coinReward = switch (type) {
			case OUTBREAK -> 2;
			case ROGUE_HUNT -> 3;
			case MINI_COLONY -> 4;
			case EXORCISM -> 6;
		};

		bfReward += ClanSystemManager.getOperationBonusBf(clan, type.id);
		domainReward += ClanSystemManager.getOperationBonusDomain(clan, type.id);
		coinReward += ClanSystemManager.getOperationBonusCoins(clan, type.id);
		bfReward += TraitSystemManager.getOperationBonusBf(trait, type.id);
		domainReward += TraitSystemManager.getOperationBonusDomain(trait, type.id);
		coinReward += TraitSystemManager.getOperationBonusCoins(trait, type.id);

		data.putString(KEY_OPERATION_TYPE, type.id);
		data.putString(KEY_OPERATION_TITLE, type.title);
		data.putString(KEY_OPERATION_OBJECTIVE, switch (type) {
			case OUTBREAK -> "Exorcise " + goal + " cursed spirits.";
			case ROGUE_HUNT -> "Eliminate " + goal + " rogue sorcerers or curse users.";
			case MINI_COLONY -> "Hold a mini-colony and clear " + goal + " hostile signatures.";
			case EXORCISM -> "Defeat the elite target that spawns from this contract.";
		});
		data.putString(KEY_OPERATION_RISK, switch (type) {
			case OUTBREAK -> "Risk: dense swarms keep pressure high and punish hesitation.";
			case ROGUE_HUNT -> "Risk: rogue users fight smarter and spike damage harder.";
			case MINI_COLONY -> "Risk: leaving the marked zone fails the run and applies burnout.";
			case EXORCISM -> "Risk: elite target arrives buffed and punishes sloppy domain use.";
		});
		// Money is worked out here for display and stored; finishOperation pays it through a
		// separate call with the same type and goal.
		int moneyReward = JjkuServerMoneyRewards.operationAmount(player, type.id, goal);
		String moneyRewardText = moneyReward > 0
				? ", +" + JjkuServerMoneyRewards.formatMoney(moneyReward) + " server money"
				: "";
		data.putString(KEY_OPERATION_REWARD, "Reward: +" + bfReward + " BF exp, +" + domainReward
				+ " domain exp, +" + coinReward + " coins" + moneyRewardText + ".");
		data.putString(KEY_OPERATION_NEXT,
				"Next: accept, clear the target, then reopen the menu for a new roll.");
		data.putString(KEY_OPERATION_TARGET, switch (type) {
			case OUTBREAK -> "cursed_spirit";
			case ROGUE_HUNT -> "rogue";
			case MINI_COLONY -> "mixed";
			case EXORCISM -> "elite";
		});
		data.putInt(KEY_OPERATION_GOAL, goal);
		data.putInt(KEY_OPERATION_PROGRESS, 0);
		data.putBoolean(KEY_OPERATION_ACCEPTED, false);
		data.putInt(KEY_OPERATION_BF_REWARD, bfReward);
		data.putInt(KEY_OPERATION_DOMAIN_REWARD, domainReward);
		data.putInt(KEY_OPERATION_COIN_REWARD, coinReward);
		data.putInt(KEY_OPERATION_MONEY_REWARD, moneyReward);
		// Only colonies get a zone radius; a radius of 0 turns off the distance check in
		// handleDomainState.
		data.putInt(KEY_OPERATION_RADIUS, type == OperationType.MINI_COLONY ? 46 : 0);
	}

	/**
	 * Marks the current offer accepted, records the player's position as the zone center and
	 * spawns the encounter there. Refuses when an operation is already running.
	 */
	private static void acceptOperation(Player player, CompoundTag data) {
		if (data.getBoolean(KEY_OPERATION_ACCEPTED)) {
			sendMessage(player, "Ja existe uma operacao ativa.");
			return;
		}
		data.putBoolean(KEY_OPERATION_ACCEPTED, true);
		data.putInt(KEY_OPERATION_PROGRESS, 0);
		data.putDouble(KEY_OPERATION_CENTER_X, player.getX());
		data.putDouble(KEY_OPERATION_CENTER_Y, player.getY());
		data.putDouble(KEY_OPERATION_CENTER_Z, player.getZ());
		spawnOperationEncounter(player, data);
		sendMessage(player, "Operacao aceita: " + data.getString(KEY_OPERATION_TITLE)
				+ ". Leia o risco e cumpra o objetivo.");
	}

	/**
	 * Cancels the running operation, clears its progress and applies at least 100 penalty ticks.
	 * The offer itself stays and can be accepted again.
	 */
	private static void abandonOperation(Player player, CompoundTag data) {
		if (!data.getBoolean(KEY_OPERATION_ACCEPTED)) {
			sendMessage(player, "Nenhuma operacao ativa para abandonar.");
			return;
		}
		data.putBoolean(KEY_OPERATION_ACCEPTED, false);
		data.putInt(KEY_OPERATION_PROGRESS, 0);
		data.putInt(KEY_VOW_PENALTY, Math.max(data.getInt(KEY_VOW_PENALTY), 100));
		data.putString(KEY_OPERATION_NEXT, "Abandonada. Gere outra oferta quando quiser.");
		sendMessage(player, "Operacao abandonada. Penalidade leve aplicada.");
	}

	/**
	 * Pays the stored rewards and rolls the next offer. The completed count rises first, so the
	 * new offer's goal and seed already reflect it.
	 */
	private static void finishOperation(Player player, CompoundTag data) {
		data.putBoolean(KEY_OPERATION_ACCEPTED, false);
		data.putInt(KEY_OPS_COMPLETED, data.getInt(KEY_OPS_COMPLETED) + 1);
		data.putInt(KEY_BF_EXP, data.getInt(KEY_BF_EXP) + data.getInt(KEY_OPERATION_BF_REWARD));
		data.putInt(KEY_DOMAIN_EXP, data.getInt(KEY_DOMAIN_EXP) + data.getInt(KEY_OPERATION_DOMAIN_REWARD));
		// At least one coin is paid even if the stored reward is zero or negative.
		int coins = Math.max(1, data.getInt(KEY_OPERATION_COIN_REWARD));
		ItemStack coinStack = new ItemStack(JujutsucraftaddonModItems.JUJUTSU_COIN.get(), coins);
		// Inventory.add shrinks the stack by what fit, so any remainder is dropped at the player.
		player.getInventory().add(coinStack);
		if (!coinStack.isEmpty()) {
			player.drop(coinStack, false);
		}
		int moneyReward = JjkuServerMoneyRewards.payOperationReward(player, data.getString(KEY_OPERATION_TYPE),
				data.getInt(KEY_OPERATION_GOAL));
		String moneyText = moneyReward > 0
				? " Dinheiro: " + JjkuServerMoneyRewards.formatMoney(moneyReward) + "."
				: "";
		sendMessage(player, "Operacao concluida. Recompensas entregues." + moneyText + " Nova oferta gerada.");
		rollOperationOffer(player, data, true);
	}

	/**
	 * Replaces the offer only when none is accepted.
	 */
	private static void rerollOperation(Player player, CompoundTag data) {
		if (data.getBoolean(KEY_OPERATION_ACCEPTED)) {
			sendMessage(player, "Conclua ou abandone a operacao ativa antes de rerolar.");
			return;
		}

		rollOperationOffer(player, data, true);
		sendMessage(player, "Nova operacao gerada. Revise risco, recompensa e proximo passo.");
	}

	/**
	 * Charges coins from the inventory and gives one item. The balance is checked first, so a
	 * short balance is reported as current/cost without removing anything. If the inventory is
	 * full, the item is dropped instead.
	 */
	private static void buyShopItem(Player player, Item item, int cost, String itemLabel, String nextStep) {
		if (player == null || item == null || cost <= 0)
			return;

		int coins = countInventoryItem(player, JujutsucraftaddonModItems.JUJUTSU_COIN.get());
		if (coins < cost) {
			sendMessage(player,
					"Saldo insuficiente: " + coins + "/" + cost + " Jujutsu Coins para comprar " + itemLabel + ".");
			return;
		}

		if (!consumeInventoryItem(player, JujutsucraftaddonModItems.JUJUTSU_COIN.get(), cost)) {
			sendMessage(player, "Falha ao consumir Jujutsu Coins. Tente novamente.");
			return;
		}

		ItemStack reward = new ItemStack(item);
		if (!player.getInventory().add(reward)) {
			player.drop(reward, false);
			sendMessage(player, "Comprado: " + itemLabel + " por " + cost
					+ " Jujutsu Coins. Inventario cheio, item dropado no chao.");
			sendMessage(player, nextStep);
			return;
		}

		sendMessage(player, "Comprado: " + itemLabel + " por " + cost + " Jujutsu Coins.");
		sendMessage(player, nextStep);
	}

	/**
	 * Spawns the encounter for the operation type around the player; does nothing outside a server
	 * level. Unknown type ids fall back to the outbreak group through OperationType.byId.
	 */
	private static void spawnOperationEncounter(Player player, CompoundTag data) {
		if (!(player.level() instanceof ServerLevel serverLevel))
			return;
		Vec3 center = player.position();
		switch (OperationType.byId(data.getString(KEY_OPERATION_TYPE))) {
			case OUTBREAK -> spawnBatch(serverLevel, center, 5, false,
					"jujutsucraft:cursed_spirit_grade_01", "jujutsucraft:cursed_spirit_grade_19");
			case ROGUE_HUNT -> spawnBatch(serverLevel, center, 3, false,
					"jujutsucraft:curse_user", "jujutsucraft:curse_user_1", "jujutsucraft:jujutsu_sorcerer");
			// A colony spawns both groups, up to eight mobs.
			case MINI_COLONY -> {
				spawnBatch(serverLevel, center, 5, false,
						"jujutsucraft:cursed_spirit_grade_01", "jujutsucraft:cursed_spirit_grade_19");
				spawnBatch(serverLevel, center, 3, false,
						"jujutsucraft:curse_user", "jujutsucraft:jujutsu_sorcerer");
			}
			case EXORCISM -> spawnBatch(serverLevel, center, 1, true,
					"jujutsucraft:cursed_spirit_grade_39", "jujutsucraft:curse_user");
		}
	}

	/**
	 * Tries to place count mobs on a ring around the center, picking ids at random from the list.
	 * It stops after count * 5 attempts, so unknown ids or failed spawns can leave fewer mobs.
	 * Example with count 5: each attempt advances the angle by 36 degrees; non-elite mobs land 8
	 * to 12 blocks out, elites at exactly 6.
	 */
	private static void spawnBatch(ServerLevel level, Vec3 center, int count, boolean elite, String... ids) {
		RandomSource random = RandomSource.create(level.getGameTime() + count * 31L);
		int spawnedCount = 0;
		int attempts = 0;
		while (spawnedCount < count && attempts < count * 5) {
			attempts++;
			String id = ids[random.nextInt(ids.length)];
			EntityType<?> type = ForgeRegistries.ENTITY_TYPES
					.getValue(new ResourceLocation(id));
			if (type == null)
				continue;
			// The angle uses the attempt number, not the spawn count, so skipped attempts still
			// rotate the position.
			double angle = (Math.PI * 2.0) * attempts / Math.max(1, count * 2);
			double radius = elite ? 6.0 : 8.0 + random.nextDouble() * 4.0;
			double x = center.x + Math.cos(angle) * radius;
			double z = center.z + Math.sin(angle) * radius;
			BlockPos preferredPos = BlockPos.containing(x, center.y, z);
			Entity entity = JjkuManualSpawnHelper.createPreparedEntity(level, type,
					preferredPos, MobSpawnType.EVENT, "contract");
			if (entity instanceof LivingEntity living && JjkuManualSpawnHelper.addPreparedEntity(level, entity)) {
				if (elite) {
					living.getPersistentData().putBoolean("jjkur_revamp_elite", true);
					AttributeInstance health = living.getAttribute(Attributes.MAX_HEALTH);
					if (health != null) {
						health.setBaseValue(health.getBaseValue() * 1.6);
					}
					living.setHealth(living.getMaxHealth());
					living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 1, false, false, true));
					living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 0, false, false, true));
				}
				spawnedCount++;
			}
		}
	}

	/**
	 * Replaces the effect with a copy two ticks shorter, keeping its amplifier; durations of 2 or
	 * less are left to expire normally. forceAddEffect overwrites the running instance, which a
	 * plain addEffect with the same amplifier would not shorten.
	 */
	private static boolean trimCooldown(Player player, MobEffect effect) {
		MobEffectInstance current = player.getEffect(effect);
		if (current == null || current.getDuration() <= 2)
			return false;
		player.forceAddEffect(new MobEffectInstance(effect, current.getDuration() - 2, current.getAmplifier(), false, false,
				true), null);
		return true;
	}

	/**
	 * Turns the vow off, counts the break and sets the penalty to 240 plus the trait adjustment,
	 * floored at 120 (an adjustment of -150 still gives 120); a longer running penalty is kept. It
	 * also applies a 240-tick binding vow cooldown and 200 ticks of Weakness II.
	 */
	private static void breakVow(Player player, CompoundTag data, String key, String message) {
		data.putBoolean(key, false);
		data.putInt(KEY_VOW_BREAKS, data.getInt(KEY_VOW_BREAKS) + 1);
		int adjustedPenalty = Math.max(120, 240 + TraitSystemManager.getVowPenaltyAdjustment(TraitSystemManager.getCurrentTrait(player)));
		data.putInt(KEY_VOW_PENALTY, Math.max(data.getInt(KEY_VOW_PENALTY), adjustedPenalty));
		player.addEffect(new MobEffectInstance(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get(), 240, 0, false,
				false, true));
		player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1, false, false, true));
		sendMessage(player, message);
	}

	/**
	 * Flips a vow flag and reports the new state; vow effects are read from the flag elsewhere.
	 */
	private static void toggleVow(Player player, CompoundTag data, String key, String enabledMessage,
			String disabledMessage) {
		boolean enabled = !data.getBoolean(key);
		data.putBoolean(key, enabled);
		sendMessage(player, enabled ? enabledMessage : disabledMessage);
	}

	/**
	 * Equips a specialization only if its unlock flag is set, otherwise reports the remaining
	 * requirement. NONE returns early without a message.
	 */
	private static void activateSpecialization(Player player, CompoundTag data, CombatSpecialization spec) {
		if (spec == CombatSpecialization.NONE) {
			data.putString(KEY_SPEC_ACTIVE, CombatSpecialization.NONE.id);
			return;
		}

		String unlockKey = switch (spec) {
			case BLACK_FLASH_ADEPT -> KEY_SPEC_BF;
			case DOMAIN_SAVANT -> KEY_SPEC_DOMAIN;
			case CURSED_ENGINE -> KEY_SPEC_ENGINE;
			case VOWBOUND -> KEY_SPEC_VOW;
			default -> "";
		};
		if (!unlockKey.isEmpty() && !data.getBoolean(unlockKey)) {
			sendMessage(player, "Trait bloqueada: " + getSpecializationRequirement(data, spec));
			return;
		}

		data.putString(KEY_SPEC_ACTIVE, spec.id);
		sendMessage(player, "Trait ativa: " + spec.title + ". " + getSpecializationPlaystyle(spec));
	}

	/**
	 * Always returns true so callers can OR it into their dirty flag.
	 */
	private static boolean unlockSpecialization(Player player, CompoundTag data, String key, String title) {
		data.putBoolean(key, true);
		sendMessage(player, "Trait liberada: " + title + ". Abra Combat Systems para equipar.");
		return true;
	}

	/**
	 * Returns the nearest other living entity with Domain Expansion inside the player's bounding
	 * box grown by 18 blocks each way, or null. Squared distance is enough for ordering.
	 */
	private static LivingEntity findDomainRival(Player player) {
		double bestDistance = Double.MAX_VALUE;
		LivingEntity best = null;
		for (LivingEntity living : player.level().getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(18), candidate -> candidate != null && candidate != player)) {
			if (!living.hasEffect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
				continue;
			double distance = living.distanceToSqr(player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = living;
			}
		}
		return best;
	}

	/**
	 * Players score 20, plus 6 per domain level, plus 4 when closed or 2 when open, plus bonuses.
	 * Example: level 2, closed, Domain Savant: 20 + 12 + 4 + 6 = 42. Other entities get a fixed
	 * 44, 34 or 28, chosen by substrings of their registry id. For a non-player rival the caller
	 * passes an empty tag, which only the player branch would read.
	 */
	private static int computeDomainScore(LivingEntity entity, CompoundTag data) {
		if (entity instanceof Player player) {
			int level = resolveLevel(data.getInt(KEY_DOMAIN_EXP), DOMAIN_LEVEL_THRESHOLDS);
			boolean openDomain = data.getBoolean(KEY_DOMAIN_OPEN) || data.getBoolean(KEY_VOW_OPEN_DOMAIN);
			int score = 20 + level * 6 + (openDomain ? 2 : 4);
			if (data.getBoolean(KEY_VOW_OPEN_DOMAIN))
				score += 4;
			if (data.getBoolean(KEY_VOW_SURE_HIT))
				score += 3;
			if (isSpecActive(data, CombatSpecialization.DOMAIN_SAVANT))
				score += 6;
			if (player.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()))
				score += 2;
			score += ClanSystemManager.getDomainScoreBonus(ClanSystemManager.getCurrentClan(player), openDomain);
			score += TraitSystemManager.getDomainScoreBonus(TraitSystemManager.getCurrentTrait(player), openDomain);
			return score;
		}

		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
		String id = key == null ? "" : key.toString();
		if (id.contains("gojo") || id.contains("sukuna"))
			return 44;
		if (id.contains("mahito") || id.contains("hakari"))
			return 34;
		return 28;
	}

	private static boolean hasReverseCursedTechnique(Player player) {
		return player.hasEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
	}

	/**
	 * Returns the stored tag, or a new, unattached empty tag when none exists; changes to the
	 * latter are kept only after saveData.
	 */
	private static CompoundTag getData(Player player) {
		CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED_TAG);
		return persisted.contains(ROOT_TAG, Tag.TAG_COMPOUND) ? persisted.getCompound(ROOT_TAG) : new CompoundTag();
	}

	/**
	 * Stores a copy of data and puts the wrapper back, which covers the case where getCompound
	 * returned a new tag not yet attached to the player.
	 */
	private static void saveData(Player player, CompoundTag data) {
		CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED_TAG);
		persisted.put(ROOT_TAG, data.copy());
		player.getPersistentData().put(PLAYER_PERSISTED_TAG, persisted);
	}

	/**
	 * Attack charge plus the timing assist decides quality: at least 0.92 gives 100, at least 0.84
	 * gives 65, anything lower gives 0. Example: a charge of 0.88 with no assist gives 65.
	 */
	private static int calculateBlackFlashTimingQuality(Player player, float strength) {
		float adjustedStrength = strength + JjkuBlackFlashSupport.getTimingAssist(player);
		if (adjustedStrength >= 0.92F) {
			return 100;
		}
		if (adjustedStrength >= 0.84F) {
			return 65;
		}
		return 0;
	}

	/**
	 * Integer chance fed to the legacy capability and the snapshot. Example: level 2, 70%
	 * consistency, stored quality 100: 18 + 12 + 12.6 + 8 = 50.6, which rounds to 51 before
	 * bonuses. The result is clamped to 10..125. Stored quality is read even after its window has
	 * ended.
	 */
	private static int computeLegacyBfChance(Player player, CompoundTag data) {
		int level = resolveLevel(data.getInt(KEY_BF_EXP), BF_LEVEL_THRESHOLDS);
		double chance = 18.0 + level * 6.0 + getConsistencyPercent(data) * 0.18;
		chance += data.getInt(KEY_BF_WINDOW_QUALITY) * 0.08;
		if (isSpecActive(data, CombatSpecialization.BLACK_FLASH_ADEPT))
			chance += 10.0;
		if (data.getBoolean(KEY_VOW_GLASS))
			chance += 6.0;
		if (data.getBoolean(KEY_VOW_RCT_LOCK))
			chance += 5.0;
		if (data.getInt(KEY_VOW_PENALTY) > 0)
			chance -= 8.0;
		// A null player skips the outside bonuses, leaving only the terms taken from the tag.
		chance += player == null ? 0.0 : JjkuBlackFlashSupport.getLegacyChanceBonus(player);
		chance += player == null ? 0.0 : ClanSystemManager.getBlackFlashChanceBonus(ClanSystemManager.getCurrentClan(player));
		chance += player == null ? 0.0 : TraitSystemManager.getBlackFlashChanceBonus(TraitSystemManager.getCurrentTrait(player));
		return Mth.clamp((int) Math.round(chance), 10, 125);
	}

	/**
	 * Burnout length after a domain ends. Example: domain level 3, open mode, no other modifiers:
	 * 180 - 54 + 40 = 166 ticks. The result is clamped to 60..260. The mode toggle and the Open
	 * Domain vow each add 40, so both together add 80.
	 */
	private static int computeBurnoutTicks(Player player, CompoundTag data) {
		int level = resolveLevel(data.getInt(KEY_DOMAIN_EXP), DOMAIN_LEVEL_THRESHOLDS);
		int ticks = 180 - level * 18;
		if (data.getBoolean(KEY_DOMAIN_OPEN))
			ticks += 40;
		if (data.getBoolean(KEY_VOW_OPEN_DOMAIN))
			ticks += 40;
		if (data.getBoolean(KEY_VOW_SURE_HIT))
			ticks += 30;
		if (isSpecActive(data, CombatSpecialization.DOMAIN_SAVANT))
			ticks -= 40;
		if (player.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()))
			ticks -= 15;
		ticks += ClanSystemManager.getBurnoutAdjustment(ClanSystemManager.getCurrentClan(player),
				data.getBoolean(KEY_DOMAIN_OPEN) || data.getBoolean(KEY_VOW_OPEN_DOMAIN));
		ticks += TraitSystemManager.getBurnoutAdjustment(TraitSystemManager.getCurrentTrait(player),
				data.getBoolean(KEY_DOMAIN_OPEN) || data.getBoolean(KEY_VOW_OPEN_DOMAIN));
		return Mth.clamp(ticks, 60, 260);
	}

	/**
	 * Highest index whose threshold the exp reaches; the thresholds must be ascending. Negative
	 * exp stays at level 0. Example with BF thresholds: 100 exp gives level 4.
	 */
	private static int resolveLevel(int exp, int[] thresholds) {
		int level = 0;
		for (int i = 0; i < thresholds.length; i++) {
			if (exp >= thresholds[i])
				level = i;
		}
		return level;
	}

	/**
	 * First threshold above exp; at or past the last one it returns the last, so 200 BF exp
	 * reports 150.
	 */
	private static int nextThreshold(int exp, int[] thresholds) {
		for (int threshold : thresholds) {
			if (exp < threshold) {
				return threshold;
			}
		}
		return thresholds[thresholds.length - 1];
	}

	/**
	 * Percentage of hits that were timed. The total is floored at 1, so zero hits gives 0 instead
	 * of a division by zero. Example: 7 timed of 10 gives 70.
	 */
	private static int getConsistencyPercent(CompoundTag data) {
		int total = Math.max(1, data.getInt(KEY_BF_TOTAL_HITS));
		int timed = data.getInt(KEY_BF_TIMED_HITS);
		return Mth.clamp((int) Math.round((timed * 100.0) / total), 0, 100);
	}

	/**
	 * Counts the five vow flags; Vowbound unlocks at 3.
	 */
	private static int countActiveVows(CompoundTag data) {
		int count = 0;
		count += data.getBoolean(KEY_VOW_RCT_LOCK) ? 1 : 0;
		count += data.getBoolean(KEY_VOW_OPEN_DOMAIN) ? 1 : 0;
		count += data.getBoolean(KEY_VOW_RAPID) ? 1 : 0;
		count += data.getBoolean(KEY_VOW_SURE_HIT) ? 1 : 0;
		count += data.getBoolean(KEY_VOW_GLASS) ? 1 : 0;
		return count;
	}

	private static int countInventoryItem(Player player, Item item) {
		return player == null || item == null ? 0 : player.getInventory().countItem(item);
	}

	/**
	 * Removes amount items matching by item identity, crafting grid slots included. Returns false
	 * without removing anything when fewer are held.
	 */
	private static boolean consumeInventoryItem(Player player, Item item, int amount) {
		if (player == null || item == null || amount <= 0)
			return false;
		if (countInventoryItem(player, item) < amount)
			return false;
		ItemStack stackToRemove = new ItemStack(item);
		player.getInventory().clearOrCountMatchingItems(stack -> stack.getItem() == stackToRemove.getItem(), amount,
				player.inventoryMenu.getCraftSlots());
		return true;
	}

	private static boolean isSpecActive(CompoundTag data, CombatSpecialization spec) {
		return spec.id.equals(data.getString(KEY_SPEC_ACTIVE));
	}

	/**
	 * Matches by the persistent flag or by a substring of the lowercased registry id.
	 */
	private static boolean isCursedSpirit(Entity entity) {
		if (entity == null)
			return false;
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
		String id = key == null ? "" : key.toString().toLowerCase(Locale.ROOT);
		return entity.getPersistentData().getBoolean("CursedSpirit") || id.contains("cursed_spirit")
				|| id.contains("curse_spirit");
	}

	/**
	 * A persistent flag or a registry id substring marks curse users and sorcerers alike.
	 */
	private static boolean isRogueSorcerer(Entity entity) {
		if (entity == null)
			return false;
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
		String id = key == null ? "" : key.toString().toLowerCase(Locale.ROOT);
		return entity.getPersistentData().getBoolean("CurseUser")
				|| entity.getPersistentData().getBoolean("JujutsuSorcerer") || id.contains("curse_user")
				|| id.contains("jujutsu_sorcerer");
	}

	/**
	 * Sends a chat line, not an action bar message, and only from the server side.
	 */
	private static void sendMessage(Player player, String message) {
		if (player != null && !player.level().isClientSide) {
			player.displayClientMessage(Component.literal(message), false);
		}
	}

	/**
	 * At the top BF level (index 5) the next-rank text is replaced, since nextThreshold would only
	 * repeat 150.
	 */
	private static String buildBlackFlashHint(CompoundTag data) {
		int level = resolveLevel(data.getInt(KEY_BF_EXP), BF_LEVEL_THRESHOLDS);
		if (level >= BF_LEVEL_THRESHOLDS.length - 1) {
			return "Do: keep chaining BF. Reward: sustain pressure. Next: defend your streak.";
		}
		return "Do: hit near full charge. Reward: BF exp. Next rank at "
				+ nextThreshold(data.getInt(KEY_BF_EXP), BF_LEVEL_THRESHOLDS) + " exp.";
	}

	private static String buildDomainHint(CompoundTag data) {
		if (data.getInt(KEY_DOMAIN_BURNOUT) > 0) {
			return "Do: wait out burnout. Consequence: no new domain until recovery ends.";
		}
		return data.getBoolean(KEY_DOMAIN_OPEN)
				? "Open: more area and pressure. Cost: heavier burnout. Next: win clashes to stabilize."
				: "Closed: safer clash control. Next: use Simple Domain and force clean clashes.";
	}

	private static String buildVowHint(CompoundTag data) {
		if (data.getInt(KEY_VOW_PENALTY) > 0) {
			return "Penalty active. Consequence: weaker output. Next: play safe until backlash ends.";
		}
		return "Each vow adds power now and a clear risk. Breaking one applies immediate backlash.";
	}

	private static String buildSpecializationHint(CompoundTag data) {
		CombatSpecialization active = CombatSpecialization.byId(data.getString(KEY_SPEC_ACTIVE));
		if (active == CombatSpecialization.NONE) {
			return "Pick one trait after meeting its unlock target.";
		}
		return "Active role: " + active.title + ". " + getSpecializationPlaystyle(active);
	}

	private static String buildOperationHint(CompoundTag data) {
		if (data.getBoolean(KEY_OPERATION_ACCEPTED)) {
			return "Current step: " + data.getString(KEY_OPERATION_OBJECTIVE);
		}
		return "Accept to spawn the encounter and start progress in the world.";
	}

	/**
	 * Only colonies list leaving the zone as a failure, matching the check in handleDomainState.
	 */
	private static String buildOperationFailure(CompoundTag data) {
		if ("colony".equals(data.getString(KEY_OPERATION_TYPE))) {
			return "Failure: die, abandon, or leave the marked zone.";
		}
		return "Failure: die or abandon before completion.";
	}

	/**
	 * Requirement text for the locked message; the caps match the targets in
	 * updateSpecializationUnlocks.
	 */
	private static String getSpecializationRequirement(CompoundTag data, CombatSpecialization spec) {
		return switch (spec) {
			case BLACK_FLASH_ADEPT -> "consiga 6 Black Flashes. Progresso: "
					+ Math.min(6, data.getInt(KEY_BF_SUCCESSES)) + "/6.";
			case DOMAIN_SAVANT -> "alcance 6 entre usos e vitorias de clash. Progresso: "
					+ Math.min(6, data.getInt(KEY_DOMAIN_USES) + data.getInt(KEY_DOMAIN_CLASH_WINS)) + "/6.";
			case CURSED_ENGINE -> "conclua 2 operacoes. Progresso: "
					+ Math.min(2, data.getInt(KEY_OPS_COMPLETED)) + "/2.";
			case VOWBOUND -> "mantenha 3 vows ativas ao mesmo tempo. Progresso: "
					+ Math.min(3, countActiveVows(data)) + "/3.";
			default -> "sem requisito.";
		};
	}

	private static String getSpecializationPlaystyle(CombatSpecialization spec) {
		return switch (spec) {
			case BLACK_FLASH_ADEPT -> "Next: jogue no timing e mantenha chain viva.";
			case DOMAIN_SAVANT -> "Next: force clashes e use anti-domain para segurar o sure-hit.";
			case CURSED_ENGINE -> "Next: pressione antes que sua margem de erro te puna.";
			case VOWBOUND -> "Next: empilhe vows certas e respeite as consequencias.";
			default -> "Next: escolha uma direcao de build.";
		};
	}

	/**
	 * id is the value stored under spec_active and compared by isSpecActive; title is the text
	 * shown to the player.
	 */
	public enum CombatSpecialization {
		NONE("none", "Neutral"),
		BLACK_FLASH_ADEPT("black_flash_adept", "Black Flash Savant"),
		DOMAIN_SAVANT("domain_savant", "Domain Savant"),
		CURSED_ENGINE("cursed_engine", "Cursed Engine"),
		VOWBOUND("vowbound", "Vowbound");

		final String id;
		final String title;

		CombatSpecialization(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Unknown or empty ids map to NONE, so an unrecognized stored value behaves as no
		 * specialization.
		 */
		public static CombatSpecialization byId(String id) {
			for (CombatSpecialization value : values()) {
				if (value.id.equals(id))
					return value;
			}
			return NONE;
		}
	}

	/**
	 * The ids match the onKill switch and are passed to the clan, trait and money reward lookups.
	 */
	private enum OperationType {
		OUTBREAK("outbreak", "Curse Outbreak"),
		ROGUE_HUNT("rogue", "Rogue Sorcerer Hunt"),
		MINI_COLONY("colony", "Mini-Colony"),
		EXORCISM("exorcism", "Exorcism Contract");

		final String id;
		final String title;

		OperationType(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Unknown ids fall back to OUTBREAK.
		 */
		static OperationType byId(String id) {
			for (OperationType value : values()) {
				if (value.id.equals(id))
					return value;
			}
			return OUTBREAK;
		}
	}
}
