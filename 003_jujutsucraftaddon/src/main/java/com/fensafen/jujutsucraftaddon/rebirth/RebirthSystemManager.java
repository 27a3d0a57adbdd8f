/*
 * Runs a three-tier rebirth progression for players and mirrors its state to the client for
 * tooltips. On the server, tryPerformRebirth builds a Snapshot from advancements, boss-kill flags
 * kept in the player's persistent NBT, the RCT capability fields and the coin count. If every
 * requirement holds and the coins are removed, it grants the tier advancement, adds the tier's
 * buffs, revokes the listed advancements, clears the kill flags and stores the new tier.
 * createSnapshotTag flattens a Snapshot into a tag that syncToClient sends. The client keeps the
 * received tag in clientCache, and every client-side builder reads only that cache.
 */
package com.fensafen.jujutsucraftaddon.rebirth;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.RebirthSyncDataMessage;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.network.PacketDistributor;

public final class RebirthSystemManager {
	/**
	 * Tiers run from 0 (no rebirth) to this value; setTier and getOrMigrateTier clamp stored tiers
	 * into that range, and the tier check blocks any rebirth past it.
	 */
	public static final int MAX_REBIRTH_TIER = 3;
	/**
	 * Coin threshold used by both the readiness check in buildSnapshot and consumeCoins; the
	 * displayed "/64" texts are separate literals.
	 */
	public static final int REQUIRED_COINS = 64;

	/**
	 * Name of the child compound inside the player's persistent data that holds every rebirth key
	 * below.
	 */
	private static final String NBT_ROOT = "jjkur_rebirth";
	private static final String NBT_TIER = "tier";
	private static final String NBT_KILL_GOJO = "kill_gojo";
	private static final String NBT_KILL_SUKUNA = "kill_sukuna";
	private static final String NBT_KILL_SUKUNA_FUSHIGURO = "kill_sukuna_fushiguro";
	private static final String NBT_KILL_SUKUNA_PERFECT = "kill_sukuna_perfect";
	private static final String NBT_BONUS_OUTPUT = "bonus_output";
	private static final String NBT_BONUS_RCT_REGEN = "bonus_rct_regen";
	private static final String NBT_BONUS_RCT_MASTERY = "bonus_rct_mastery";
	private static final String NBT_BONUS_CE_BASE = "bonus_ce_base";
	private static final String NBT_BONUS_CE_MAX = "bonus_ce_max";

	private static final String BASE_ADV_SPECIAL_GRADE = "jujutsucraft:sorcerer_grade_special";
	private static final String BASE_ADV_FAME_SPECIAL = "jujutsucraft:fame_special";
	private static final String BASE_ADV_DOMAIN = "jujutsucraft:mastery_domain_expansion";
	private static final String BASE_ADV_GIFTED = "jujutsucraft:completely_physically_gifted";

	/**
	 * Revoked on every rebirth by resetForRebirth, so the special-grade, fame and domain/gifted
	 * requirements must be earned again before the next tier.
	 */
	private static final String[] RESET_ADVANCEMENTS = {BASE_ADV_SPECIAL_GRADE, BASE_ADV_FAME_SPECIAL, BASE_ADV_DOMAIN,
			BASE_ADV_GIFTED, "jujutsucraftaddon:special_grade_one", "jujutsucraftaddon:strong_sorcerer_grade",
			"jujutsucraftaddon:sorcerer_strongest_of_history", "jujutsucraftaddon:sorcerer_strongest_of_modern"};

	/**
	 * Indexed by tier minus one: tier 1 maps to element 0, tier 3 to element 2. None of these is
	 * in RESET_ADVANCEMENTS, so granted tier advancements survive later rebirths.
	 */
	private static final String[] REBIRTH_TIERS = {"jujutsucraftaddon:grade_wu",
			"jujutsucraftaddon:grade_ryomen_sage", "jujutsucraftaddon:grade_yin_yang"};
	/**
	 * Shared empty tag returned by getClientCachedSnapshotView while the cache is null, so no new
	 * tag is built on each call.
	 */
	private static final CompoundTag EMPTY_CLIENT_CACHE = new CompoundTag();

	/**
	 * Client-side copy of the last tag received through setClientCachedSnapshot; it stays empty
	 * until the first sync arrives.
	 */
	private static CompoundTag clientCache = new CompoundTag();

	private RebirthSystemManager() {
	}

	/**
	 * Rebirth steps in a fixed order. All checks and the coin removal come before any change, so a
	 * blocked attempt changes no tier, buff or flag. The tier advancement is granted before
	 * resetForRebirth runs, and setTier runs last, so the closing sync sends the new tier with
	 * cleared kill flags. Example: at tier 1 with all requirements met, nextTier is 2 and the
	 * tier-2 reward (+20 Output, +250 CE) is applied.
	 */
	public static void tryPerformRebirth(ServerPlayer player) {
		if (player == null)
			return;
		Snapshot snapshot = buildSnapshot(player);
		if (snapshot.rebirthTier >= MAX_REBIRTH_TIER) {
			player.m_5661_(Component.m_237113_("Rebirth maximo ja alcancado."), false);
			// Each early exit still syncs, so the client cache reflects the state that caused the
			// refusal.
			syncToClient(player);
			return;
		}
		List<String> missing = getMissingRequirements(snapshot);
		if (!missing.isEmpty()) {
			player.m_5661_(Component.m_237113_("Rebirth bloqueado."), false);
			for (String row : missing) {
				player.m_5661_(Component.m_237113_(" - " + row), false);
			}
			syncToClient(player);
			return;
		}
		// Coins are removed only after every requirement passed; if removal reports failure,
		// nothing else has been changed yet.
		if (!consumeCoins(player, REQUIRED_COINS)) {
			player.m_5661_(Component.m_237113_("Falha ao consumir as Jujutsu Coins. Tente novamente."), false);
			syncToClient(player);
			return;
		}
		int nextTier = snapshot.rebirthTier + 1;
		TierReward reward = getTierReward(nextTier);
		applyTierAdvancement(player, nextTier);
		applyRebirthBuffs(player, reward);
		resetForRebirth(player);
		resetRequirementProgress(player);
		setTier(player, nextTier);
		syncToClient(player);
		player.f_8906_.m_9942_(
				Component.m_237113_("Rebirth concluido! Voce retornara mais forte na proxima vez que entrar. [Tier " + nextTier + "]"));
	}

	/**
	 * Records the first kill of each tracked boss type. The else-if chain sets at most one flag
	 * per call, and an already-set flag leaves changed false, so repeat kills send no sync.
	 */
	public static void onBossKill(Player killer, Entity killed) {
		// Only server players count, so kills seen on the client side or by non-player killers are
		// ignored.
		if (!(killer instanceof ServerPlayer serverPlayer) || killed == null)
			return;
		CompoundTag data = getData(serverPlayer);
		boolean changed = false;
		if (killed instanceof SukunaEntity && !data.m_128471_(NBT_KILL_SUKUNA)) {
			data.m_128379_(NBT_KILL_SUKUNA, true);
			changed = true;
		} else if (killed instanceof SukunaFushiguroEntity && !data.m_128471_(NBT_KILL_SUKUNA_FUSHIGURO)) {
			data.m_128379_(NBT_KILL_SUKUNA_FUSHIGURO, true);
			changed = true;
		} else if (killed instanceof SukunaPerfectEntity && !data.m_128471_(NBT_KILL_SUKUNA_PERFECT)) {
			data.m_128379_(NBT_KILL_SUKUNA_PERFECT, true);
			changed = true;
		} else if (killed instanceof GojoSatoruEntity && !data.m_128471_(NBT_KILL_GOJO)) {
			data.m_128379_(NBT_KILL_GOJO, true);
			changed = true;
		}
		if (changed) {
			syncToClient(serverPlayer);
		}
	}

	public static void syncToClient(ServerPlayer player) {
		if (player == null)
			return;
		JujutsucraftaddonModNetworkHandler.send(PacketDistributor.PLAYER.with(() -> player),
				new RebirthSyncDataMessage(createSnapshotTag(player)));
	}

	/**
	 * Non-server players get an empty tag, which the client side treats as "no data yet". The
	 * next* values come from the Snapshot's nextReward, and the total* values are the running sums
	 * that applyRebirthBuffs writes under NBT_ROOT.
	 */
	public static CompoundTag createSnapshotTag(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer))
			return new CompoundTag();
		Snapshot snapshot = buildSnapshot(serverPlayer);
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("tier", snapshot.rebirthTier);
		tag.m_128405_("maxTier", MAX_REBIRTH_TIER);
		tag.m_128405_("coins", snapshot.coins);
		tag.m_128379_("ready", snapshot.ready);
		tag.m_128379_("specialGrade", snapshot.hasSpecialGrade);
		tag.m_128379_("fameSpecial", snapshot.hasFameSpecial);
		tag.m_128379_("sukuna", snapshot.killedSukuna);
		tag.m_128379_("sukunaFushiguro", snapshot.killedSukunaFushiguro);
		tag.m_128379_("sukunaPerfect", snapshot.killedSukunaPerfect);
		tag.m_128379_("gojo", snapshot.killedGojo);
		tag.m_128379_("rct", snapshot.hasRct);
		tag.m_128379_("domain", snapshot.hasDomainMastery);
		tag.m_128379_("gifted", snapshot.hasCompletelyGifted);
		tag.m_128379_("domainOrGifted", snapshot.hasDomainOrGifted);
		tag.m_128379_("coinsReq", snapshot.hasCoins);
		tag.m_128347_("nextBonusOutput", snapshot.nextReward.outputBonus);
		tag.m_128347_("nextBonusRctRegen", snapshot.nextReward.rctRegenBonus);
		tag.m_128347_("nextBonusRctMastery", snapshot.nextReward.rctMasteryBonus);
		tag.m_128347_("nextBonusCeBase", snapshot.nextReward.ceBaseBonus);
		tag.m_128347_("nextBonusCeMax", snapshot.nextReward.ceMaxBonus);
		// At tier 3 this asks for label 4, which falls to the default "Sem Rebirth" text.
		tag.m_128359_("nextTierLabel", getTierLabel(snapshot.rebirthTier + 1));
		tag.m_128359_("currentTierLabel", getTierLabel(snapshot.rebirthTier));
		tag.m_128347_("totalBonusOutput", getData(serverPlayer).m_128459_(NBT_BONUS_OUTPUT));
		tag.m_128347_("totalBonusRctRegen", getData(serverPlayer).m_128459_(NBT_BONUS_RCT_REGEN));
		tag.m_128347_("totalBonusRctMastery", getData(serverPlayer).m_128459_(NBT_BONUS_RCT_MASTERY));
		tag.m_128347_("totalBonusCeBase", getData(serverPlayer).m_128459_(NBT_BONUS_CE_BASE));
		tag.m_128347_("totalBonusCeMax", getData(serverPlayer).m_128459_(NBT_BONUS_CE_MAX));
		return tag;
	}

	/**
	 * Stores a copy so later changes to the incoming tag do not reach the cache; null resets it to
	 * an empty tag.
	 */
	public static void setClientCachedSnapshot(CompoundTag tag) {
		clientCache = tag == null ? new CompoundTag() : tag.m_6426_();
	}
	/**
	 * Hands out a copy on every call, so callers may modify the result without touching the cache.
	 */
	public static CompoundTag getClientCachedSnapshot() {
		return clientCache == null ? new CompoundTag() : clientCache.m_6426_();
	}

	/**
	 * Read-only view of the client cache, returned without copying.
	 */
	public static CompoundTag getClientCachedSnapshotView() {
		// Unlike getClientCachedSnapshot, changes made through this reference reach the cache or
		// the shared empty tag directly.
		return clientCache == null ? EMPTY_CLIENT_CACHE : clientCache;
	}

	/**
	 * Builds one line per requirement from the cached flags. Keys missing from the tag read as
	 * false or 0, so before the first sync every line shows "[X]".
	 */
	public static List<Component> buildClientRequirementLines() {
		CompoundTag tag = getClientCachedSnapshot();
		List<Component> out = new ArrayList<>();
		out.add(reqLine(tag.m_128471_("specialGrade"), "Grade Special (JJC)"));
		out.add(reqLine(tag.m_128471_("fameSpecial"), "Fama Special (JJC)"));
		out.add(reqLine(tag.m_128471_("sukuna"), "Sukuna abatido"));
		out.add(reqLine(tag.m_128471_("sukunaFushiguro"), "Sukuna Fushiguro abatido"));
		out.add(reqLine(tag.m_128471_("sukunaPerfect"), "Sukuna Perfect abatido"));
		out.add(reqLine(tag.m_128471_("gojo"), "Gojo abatido"));
		out.add(reqLine(tag.m_128471_("rct"), "RCT desbloqueado"));
		boolean domain = tag.m_128471_("domain");
		boolean gifted = tag.m_128471_("gifted");
		// The suffix names which of the two options are held. With both it reads " (Domain /
		// Gifted)", with only gifted " (Gifted)", and with neither " ()".
		out.add(reqLine(domain || gifted, "Domain Expansion ou Completely Gifted").m_6881_()
				.m_7220_(Component.m_237113_(" (" + (domain ? "Domain" : "") + (domain && gifted ? " / " : "")
						+ (gifted ? "Gifted" : "") + ")")));
		out.add(reqLine(tag.m_128471_("coinsReq"), "64 Jujutsu Coins").m_6881_()
				.m_7220_(Component.m_237113_(" [" + tag.m_128451_("coins") + "/64]")));
		return out;
	}

	/**
	 * The "next" section appears only below the maximum tier. Its buff lines come from the next*
	 * values in the cache through TierReward.fromTag, not from getTierReward. The accumulated
	 * totals are shown in every case, formatted with no decimals.
	 */
	public static List<Component> buildClientRebirthTooltip() {
		CompoundTag tag = getClientCachedSnapshot();
		List<Component> lines = new ArrayList<>();
		int tier = tag.m_128451_("tier");
		lines.add(Component.m_237113_("Rebirth Atual: " + getTierLabel(tier)));
		if (tier >= MAX_REBIRTH_TIER) {
			lines.add(Component.m_237113_("Maximo alcancado."));
		} else {
			lines.add(Component.m_237113_("Proximo: " + tag.m_128461_("nextTierLabel")));
			lines.add(Component.m_237113_("Requisitos:"));
			for (Component row : buildClientRequirementLines()) {
				lines.add(row);
			}
			lines.add(Component.m_237113_("Buffs do proximo rebirth:"));
			appendRewardLines(lines, TierReward.fromTag(tag));
		}
		lines.add(Component.m_237113_("Buffs acumulados:"));
		lines.add(Component.m_237113_(String.format("+%.0f Output | +%.0f RCT Regen | +%.0f RCT Mastery",
				tag.m_128459_("totalBonusOutput"), tag.m_128459_("totalBonusRctRegen"), tag.m_128459_("totalBonusRctMastery"))));
		lines.add(Component.m_237113_(String.format("+%.0f CE Base | +%.0f CE Max", tag.m_128459_("totalBonusCeBase"),
				tag.m_128459_("totalBonusCeMax"))));
		return lines;
	}

	/**
	 * tierIndex is zero-based, and status is judged against the cached tier. Example with a cached
	 * tier of 1: index 0 reads "Concluido", index 1 reads "Proximo rebirth", and index 2 reads
	 * "Bloqueado". The reward lines use getTierReward directly, so they show even when no sync has
	 * arrived.
	 */
	public static List<Component> buildClientTierTooltip(int tierIndex) {
		List<Component> lines = new ArrayList<>();
		int tier = tierIndex + 1;
		CompoundTag tag = getClientCachedSnapshot();
		int current = tag.m_128451_("tier");
		lines.add(Component.m_237113_(getTierLabel(tier)));
		if (tier <= current) {
			lines.add(Component.m_237113_("Status: Concluido"));
		} else if (tier == current + 1) {
			lines.add(Component.m_237113_("Status: Proximo rebirth"));
		} else {
			lines.add(Component.m_237113_("Status: Bloqueado (complete o tier anterior)"));
		}
		appendRewardLines(lines, getTierReward(tier));
		return lines;
	}

	/**
	 * An empty cache, meaning no sync has arrived, answers true, which leaves the decision to the
	 * server-side checks in tryPerformRebirth.
	 */
	public static boolean clientCanRebirth() {
		CompoundTag tag = getClientCachedSnapshot();
		if (tag.m_128456_()) {
			return true;
		}
		return tag.m_128471_("ready") && tag.m_128451_("tier") < MAX_REBIRTH_TIER;
	}

	private static Component reqLine(boolean ok, String label) {
		return Component.m_237113_((ok ? "[OK] " : "[X] ") + label);
	}

	private static void appendRewardLines(List<Component> lines, TierReward reward) {
		lines.add(Component.m_237113_(String.format("+%.0f Output", reward.outputBonus)));
		lines.add(Component.m_237113_(String.format("+%.0f RCT Regen", reward.rctRegenBonus)));
		lines.add(Component.m_237113_(String.format("+%.0f RCT Mastery", reward.rctMasteryBonus)));
		lines.add(Component.m_237113_(String.format("+%.0f CE Base / +%.0f CE Max", reward.ceBaseBonus, reward.ceMaxBonus)));
	}

	/**
	 * Gathers every requirement at one moment so the readiness check, the missing list and the
	 * client tag all agree. getOrMigrateTier may write the tier into data as a side effect.
	 */
	private static Snapshot buildSnapshot(ServerPlayer player) {
		CompoundTag data = getData(player);
		int tier = getOrMigrateTier(player, data);
		boolean hasSpecialGrade = hasAdvancement(player, BASE_ADV_SPECIAL_GRADE);
		boolean hasFameSpecial = hasAdvancement(player, BASE_ADV_FAME_SPECIAL);
		boolean killedSukuna = data.m_128471_(NBT_KILL_SUKUNA);
		boolean killedSukunaFushiguro = data.m_128471_(NBT_KILL_SUKUNA_FUSHIGURO);
		boolean killedSukunaPerfect = data.m_128471_(NBT_KILL_SUKUNA_PERFECT);
		boolean killedGojo = data.m_128471_(NBT_KILL_GOJO);
		boolean hasRct = hasRct(player);
		boolean hasDomainMastery = hasAdvancement(player, BASE_ADV_DOMAIN);
		boolean hasCompletelyGifted = hasAdvancement(player, BASE_ADV_GIFTED);
		boolean hasDomainOrGifted = hasDomainMastery || hasCompletelyGifted;
		int coins = player.m_150109_().m_18947_(JujutsucraftaddonModItems.JUJUTSU_COIN.get());
		boolean hasCoins = coins >= REQUIRED_COINS;
		// Clamped so that at the maximum tier the snapshot still carries the tier-3 reward rather
		// than the all-zero default.
		TierReward nextReward = getTierReward(Math.min(MAX_REBIRTH_TIER, tier + 1));
		// ready is true only when every requirement holds and the tier is below the maximum.
		// Domain mastery and complete gift count as one requirement, met by either.
		boolean ready = tier < MAX_REBIRTH_TIER && hasSpecialGrade && hasFameSpecial && killedSukuna
				&& killedSukunaFushiguro && killedSukunaPerfect && killedGojo && hasRct && hasDomainOrGifted
				&& hasCoins;
		return new Snapshot(tier, hasSpecialGrade, hasFameSpecial, killedSukuna, killedSukunaFushiguro,
				killedSukunaPerfect, killedGojo, hasRct, hasDomainMastery, hasCompletelyGifted, hasDomainOrGifted,
				coins, hasCoins, ready, nextReward);
	}

	/**
	 * Lists a line for each unmet requirement in a fixed order. The tier limit is not among them,
	 * because tryPerformRebirth checks it before calling this.
	 */
	private static List<String> getMissingRequirements(Snapshot snapshot) {
		List<String> missing = new ArrayList<>();
		if (!snapshot.hasSpecialGrade)
			missing.add("Achievement JJC: Sorcerer Grade Special");
		if (!snapshot.hasFameSpecial)
			missing.add("Achievement JJC: Fame Special");
		if (!snapshot.killedSukuna)
			missing.add("Abater Sukuna");
		if (!snapshot.killedSukunaFushiguro)
			missing.add("Abater Sukuna Fushiguro");
		if (!snapshot.killedSukunaPerfect)
			missing.add("Abater Sukuna Perfect");
		if (!snapshot.killedGojo)
			missing.add("Abater Gojo");
		if (!snapshot.hasRct)
			missing.add("Ter RCT");
		if (!snapshot.hasDomainOrGifted)
			missing.add("Ter Domain Expansion ou Completely Gifted");
		if (!snapshot.hasCoins)
			missing.add("64 Jujutsu Coins (" + snapshot.coins + "/64)");
		return missing;
	}

	/**
	 * Any positive RCT level, mastery or regen value, any of the three set flags, or a positive
	 * "RCT" number in persistent data counts as having RCT. Without the capability, a fresh
	 * PlayerVariables is checked in its place.
	 */
	private static boolean hasRct(Player player) {
		if (player == null)
			return false;
		JujutsucraftaddonModVariables.PlayerVariables addon = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return addon.levelrct > 0.0 || addon.RCTMastery > 0.0 || addon.RCTRegen > 0.0 || addon.RCTOutput
				|| addon.RCTOutputActive || addon.rctspirit || player.getPersistentData().m_128459_("RCT") > 0.0;
	}

	/**
	 * Adds the reward to both capabilities and then to the running totals under NBT_ROOT that
	 * createSnapshotTag reports. If a capability is absent, its ifPresent block is skipped, while
	 * the NBT totals are still increased.
	 */
	private static void applyRebirthBuffs(ServerPlayer player, TierReward reward) {
		if (reward == null)
			return;
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addon -> {
			addon.Output += reward.outputBonus;
			addon.RCTRegen += reward.rctRegenBonus;
			addon.RCTMastery += reward.rctMasteryBonus;
			// Reset cursed level on rebirth:
			addon.CursedLevel = 0.0;
			addon.syncPlayerVariables(player);
		});
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.PlayerCursePowerFormer += reward.ceBaseBonus;
			vars.PlayerCursePowerMAX += reward.ceMaxBonus;
			// Current CE rises by the base bonus but is capped at the new maximum. Example: 800 of
			// 1000 at tier 1 gives a maximum of 1150 and a current value of min(950, 1150) = 950.
			vars.PlayerCursePower = Math.min(vars.PlayerCursePower + reward.ceBaseBonus, vars.PlayerCursePowerMAX);
			// Lose first and second technique on rebirth:
			vars.PlayerCurseTechnique = 0.0;
			vars.PlayerCurseTechnique2 = 0.0;
			vars.SecondTechnique = false;
			vars.syncPlayerVariables(player);
		});
		CompoundTag data = getData(player);
		data.m_128347_(NBT_BONUS_OUTPUT, data.m_128459_(NBT_BONUS_OUTPUT) + reward.outputBonus);
		data.m_128347_(NBT_BONUS_RCT_REGEN, data.m_128459_(NBT_BONUS_RCT_REGEN) + reward.rctRegenBonus);
		data.m_128347_(NBT_BONUS_RCT_MASTERY, data.m_128459_(NBT_BONUS_RCT_MASTERY) + reward.rctMasteryBonus);
		data.m_128347_(NBT_BONUS_CE_BASE, data.m_128459_(NBT_BONUS_CE_BASE) + reward.ceBaseBonus);
		data.m_128347_(NBT_BONUS_CE_MAX, data.m_128459_(NBT_BONUS_CE_MAX) + reward.ceMaxBonus);
	}

	/**
	 * Removes the domain-expansion effect and revokes each advancement in RESET_ADVANCEMENTS; ids
	 * not registered are skipped inside revokeAdvancement.
	 */
	private static void resetForRebirth(ServerPlayer player) {
		if (player == null)
			return;
		player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		for (String id : RESET_ADVANCEMENTS) {
			revokeAdvancement(player, id);
		}
	}

	/**
	 * Clears only the four kill flags; the tier and bonus totals under NBT_ROOT are kept.
	 */
	private static void resetRequirementProgress(ServerPlayer player) {
		CompoundTag data = getData(player);
		data.m_128379_(NBT_KILL_GOJO, false);
		data.m_128379_(NBT_KILL_SUKUNA, false);
		data.m_128379_(NBT_KILL_SUKUNA_FUSHIGURO, false);
		data.m_128379_(NBT_KILL_SUKUNA_PERFECT, false);
	}

	/**
	 * Refuses a non-positive amount and any count below the amount before removing anything, so a
	 * partial removal does not start from this check. Matching is by item, so every coin stack in
	 * the inventory can supply the amount.
	 */
	private static boolean consumeCoins(Player player, int amount) {
		if (player == null || amount <= 0)
			return false;
		int coins = player.m_150109_().m_18947_(JujutsucraftaddonModItems.JUJUTSU_COIN.get());
		if (coins < amount) {
			return false;
		}
		ItemStack stackToRemove = new ItemStack((ItemLike) JujutsucraftaddonModItems.JUJUTSU_COIN.get());
		player.m_150109_().m_36022_(p -> p.m_41720_() == stackToRemove.m_41720_(), amount, player.f_36095_.m_39730_());
		return true;
	}

	/**
	 * Tiers outside 1 to MAX_REBIRTH_TIER are ignored, which keeps the REBIRTH_TIERS index in
	 * bounds.
	 */
	private static void applyTierAdvancement(ServerPlayer player, int tier) {
		if (tier < 1 || tier > MAX_REBIRTH_TIER)
			return;
		grantAdvancement(player, REBIRTH_TIERS[tier - 1]);
	}

	/**
	 * An id with no registered advancement is logged and skipped. Otherwise each remaining
	 * criterion is awarded until the advancement is done, and an already finished one is left as
	 * it is.
	 */
	private static void grantAdvancement(ServerPlayer player, String id) {
		if (player == null)
			return;
		Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
		if (adv == null) {
			JujutsucraftaddonMod.LOGGER.warn("Rebirth could not grant missing advancement {}", id);
			return;
		}
		AdvancementProgress progress = player.m_8960_().m_135996_(adv);
		if (!progress.m_8193_()) {
			for (String criteria : progress.m_8219_()) {
				player.m_8960_().m_135988_(adv, criteria);
			}
		}
	}

	/**
	 * The completed criteria are copied into a list before any is revoked, so revoking does not
	 * change the sequence being walked.
	 */
	private static void revokeAdvancement(ServerPlayer player, String id) {
		if (player == null)
			return;
		Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
		if (adv == null)
			return;
		AdvancementProgress progress = player.m_8960_().m_135996_(adv);
		List<String> completed = new ArrayList<>();
		for (String criteria : progress.m_8220_()) {
			completed.add(criteria);
		}
		for (String criteria : completed) {
			player.m_8960_().m_135998_(adv, criteria);
		}
	}

	/**
	 * An advancement that is not registered reads as not held, so a missing base advancement
	 * blocks the rebirth.
	 */
	private static boolean hasAdvancement(ServerPlayer player, String id) {
		if (player == null)
			return false;
		Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
		return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
	}

	/**
	 * Creates the child compound when it is absent or has another tag type, then returns the child
	 * stored in persistent data, so writes through it are kept with the player.
	 */
	private static CompoundTag getData(Player player) {
		CompoundTag root = player.getPersistentData();
		if (!root.m_128425_(NBT_ROOT, Tag.TAG_COMPOUND)) {
			root.m_128365_(NBT_ROOT, new CompoundTag());
		}
		return root.m_128469_(NBT_ROOT);
	}

	/**
	 * A stored tier above 0 wins, capped at the maximum. Otherwise the tier is taken from the
	 * highest tier advancement held, checked from tier 3 down, and written back. Example: a player
	 * with only the tier-2 advancement and no stored tier gets 2. When no tier advancement is
	 * held, nothing is written and 0 is returned.
	 */
	private static int getOrMigrateTier(ServerPlayer player, CompoundTag data) {
		int stored = data.m_128451_(NBT_TIER);
		if (stored > 0)
			return Math.min(MAX_REBIRTH_TIER, stored);
		int migrated = 0;
		if (hasAdvancement(player, REBIRTH_TIERS[2])) {
			migrated = 3;
		} else if (hasAdvancement(player, REBIRTH_TIERS[1])) {
			migrated = 2;
		} else if (hasAdvancement(player, REBIRTH_TIERS[0])) {
			migrated = 1;
		}
		if (migrated > 0) {
			data.m_128405_(NBT_TIER, migrated);
		}
		return migrated;
	}

	/**
	 * Clamps into 0 to MAX_REBIRTH_TIER before storing, so negative or oversized values cannot be
	 * saved.
	 */
	private static void setTier(Player player, int tier) {
		getData(player).m_128405_(NBT_TIER, Math.min(MAX_REBIRTH_TIER, Math.max(0, tier)));
	}

	/**
	 * Arguments are Output, RCT regen, RCT mastery, CE base and CE max, in constructor order; any
	 * tier outside 1 to 3 gets an all-zero reward.
	 */
	private static TierReward getTierReward(int tier) {
		return switch (tier) {
			case 1 -> new TierReward(15.0, 10.0, 10.0, 150.0, 150.0);
			case 2 -> new TierReward(20.0, 15.0, 15.0, 250.0, 250.0);
			case 3 -> new TierReward(25.0, 20.0, 20.0, 350.0, 350.0);
			default -> new TierReward(0.0, 0.0, 0.0, 0.0, 0.0);
		};
	}

	private static String getTierLabel(int tier) {
		return switch (tier) {
			case 1 -> "Grade Wu";
			case 2 -> "Grade Ryomen Sage";
			case 3 -> "Grade Yin Yang";
			default -> "Sem Rebirth";
		};
	}

	/**
	 * Immutable record of one evaluation by buildSnapshot, shared by the readiness check, the
	 * missing-requirement list and createSnapshotTag.
	 */
	private static final class Snapshot {
		final int rebirthTier;
		final boolean hasSpecialGrade;
		final boolean hasFameSpecial;
		final boolean killedSukuna;
		final boolean killedSukunaFushiguro;
		final boolean killedSukunaPerfect;
		final boolean killedGojo;
		final boolean hasRct;
		final boolean hasDomainMastery;
		final boolean hasCompletelyGifted;
		final boolean hasDomainOrGifted;
		final int coins;
		final boolean hasCoins;
		final boolean ready;
		final TierReward nextReward;

		Snapshot(int rebirthTier, boolean hasSpecialGrade, boolean hasFameSpecial, boolean killedSukuna,
				boolean killedSukunaFushiguro, boolean killedSukunaPerfect, boolean killedGojo, boolean hasRct,
				boolean hasDomainMastery, boolean hasCompletelyGifted, boolean hasDomainOrGifted, int coins,
				boolean hasCoins, boolean ready, TierReward nextReward) {
			this.rebirthTier = rebirthTier;
			this.hasSpecialGrade = hasSpecialGrade;
			this.hasFameSpecial = hasFameSpecial;
			this.killedSukuna = killedSukuna;
			this.killedSukunaFushiguro = killedSukunaFushiguro;
			this.killedSukunaPerfect = killedSukunaPerfect;
			this.killedGojo = killedGojo;
			this.hasRct = hasRct;
			this.hasDomainMastery = hasDomainMastery;
			this.hasCompletelyGifted = hasCompletelyGifted;
			this.hasDomainOrGifted = hasDomainOrGifted;
			this.coins = coins;
			this.hasCoins = hasCoins;
			this.ready = ready;
			this.nextReward = nextReward;
		}
	}

	/**
	 * Per-tier bonus amounts. The same values are added by applyRebirthBuffs and shown in
	 * tooltips.
	 */
	private static final class TierReward {
		final double outputBonus;
		final double rctRegenBonus;
		final double rctMasteryBonus;
		final double ceBaseBonus;
		final double ceMaxBonus;

		TierReward(double outputBonus, double rctRegenBonus, double rctMasteryBonus, double ceBaseBonus, double ceMaxBonus) {
			this.outputBonus = outputBonus;
			this.rctRegenBonus = rctRegenBonus;
			this.rctMasteryBonus = rctMasteryBonus;
			this.ceBaseBonus = ceBaseBonus;
			this.ceMaxBonus = ceMaxBonus;
		}

		/**
		 * Reads the next* keys written by createSnapshotTag; absent keys read as 0, so an empty
		 * cache yields an all-zero reward.
		 */
		static TierReward fromTag(CompoundTag tag) {
			return new TierReward(tag.m_128459_("nextBonusOutput"), tag.m_128459_("nextBonusRctRegen"),
					tag.m_128459_("nextBonusRctMastery"), tag.m_128459_("nextBonusCeBase"),
					tag.m_128459_("nextBonusCeMax"));
		}
	}
}
