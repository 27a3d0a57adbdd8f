/*
 * Keeps five jujutsucraft mastery advancements locked while their matching JJKU game rule reads
 * true. It revokes their completed criteria both when an advancement is earned and during a sweep
 * that runs at login and every 100 server ticks. ruleFor maps each id to its rule,
 * revokeAllCriteria removes progress under the REVOKING thread-local flag, and resetGrantDriver
 * zeroes PlayerTechniqueUsedNumber for the two domain ids. LAST_REVOKE_MS is shared state that
 * throttles the chat notice per player and advancement, and each player's entry is emptied on
 * logout.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.fensafen.jujutsucraftaddon.util.JjkuMasteryGrants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Blocks mastery advancements the server admin has disabled via gamerules.
 *
 * Strategy: revoke every completed criterion of a disabled mastery so the
 * advancement stays locked.
 *
 * Implementation notes:
 * - A ThreadLocal re-entry guard keeps the revoke call itself from
 *   re-triggering the handlers on the same thread.
 * - The grant driver is reset explicitly after revoking.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class MasteryAdvancementGuard {
	/** Guard against recursive revocation if revokeCriterion re-fires the tree. */
	private static final ThreadLocal<Boolean> REVOKING = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** Silent window between chat messages for the same (player, advancement). */
	private static final long SILENT_WINDOW_MS = 60_000L;

	/** playerUUID -> advid -> lastMessageMs. Cleared on disconnect. */
	private static final Map<UUID, Map<ResourceLocation, Long>> LAST_REVOKE_MS = new HashMap<>();

	/**
	 * These five ids are the full set that ruleFor recognises and the contents of ALL_GUARDED;
	 * every handler ignores any other advancement.
	 */
	private static final ResourceLocation ID_SIMPLE_DOMAIN = new ResourceLocation(
			"jujutsucraft", "mastery_simple_domain");
	private static final ResourceLocation ID_DOMAIN_EXPANSION = new ResourceLocation(
			"jujutsucraft", "mastery_domain_expansion");
	private static final ResourceLocation ID_DOMAIN_AMPLIFICATION = new ResourceLocation(
			"jujutsucraft", "mastery_domain_amplification");
	private static final ResourceLocation ID_RCT_1 = new ResourceLocation("jujutsucraft", "reverse_cursed_technique_1");
	private static final ResourceLocation ID_RCT_2 = new ResourceLocation("jujutsucraft", "reverse_cursed_technique_2");

	/** Periodic full-roster sweep list (see {@link #onServerTick}). */
	private static final ResourceLocation[] ALL_GUARDED = {
			ID_SIMPLE_DOMAIN, ID_DOMAIN_EXPANSION, ID_DOMAIN_AMPLIFICATION, ID_RCT_1, ID_RCT_2};

	/** How many server ticks between full-roster sweeps. */
	private static final int SWEEP_INTERVAL_TICKS = 100;

	private MasteryAdvancementGuard() {}

	/**
	 * Running at LOWEST priority lets other listeners see the earn event first. The handler does
	 * nothing while a revoke is in progress on this thread, while JjkuMasteryGrants reports a
	 * bypass, or when the entity is not a ServerPlayer.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
		if (Boolean.TRUE.equals(REVOKING.get())) return;
		if (JjkuMasteryGrants.isBypassActive()) return;
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;

		Advancement adv = event.getAdvancement();
		if (adv == null) return;
		ResourceLocation id = adv.m_138327_();
		if (id == null) return;

		GameRules.Key<GameRules.BooleanValue> rule = ruleFor(id);
		if (rule == null) return;

		// Continues only when the rule's value reads true for this player's level; a false rule
		// lets the advancement stand.
		if (!sp.m_9236_().m_6106_().m_5470_().m_46207_(rule)) return;

		revokeAllCriteria(sp, adv);
		resetGrantDriver(sp, id);
	}

	/**
	 * Returns null for every id outside the five, which callers treat as unguarded. Both RCT ids
	 * share one rule, so setting it locks reverse_cursed_technique_1 and
	 * reverse_cursed_technique_2 together.
	 */
	public static GameRules.Key<GameRules.BooleanValue> ruleFor(ResourceLocation id) {
		if (ID_SIMPLE_DOMAIN.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_SIMPLE_DOMAIN;
		if (ID_DOMAIN_EXPANSION.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_EXPANSION;
		if (ID_DOMAIN_AMPLIFICATION.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_AMPLIFICATION;
		if (ID_RCT_1.equals(id) || ID_RCT_2.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_RCT;
		return null;
	}

	/**
	 * Reset the capability field that upstream drivers use to decide
	 * whether to grant the advancement.
	 */
	private static void resetGrantDriver(ServerPlayer sp, ResourceLocation id) {
		// Only the simple domain and domain expansion ids touch the capability; the amplification
		// and RCT revocations leave PlayerTechniqueUsedNumber as it is.
		if (ID_SIMPLE_DOMAIN.equals(id)
				|| ID_DOMAIN_EXPANSION.equals(id)) {
			sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(caps -> {
				// A sync happens only when the value actually changes, and a sync that throws is
				// swallowed so the revoke already done still holds.
				if (caps.PlayerTechniqueUsedNumber > 0) {
					caps.PlayerTechniqueUsedNumber = 0;
					try { caps.syncPlayerVariables(sp); } catch (Throwable ignore) {}
				}
			});
		}
	}

	private static boolean shouldMessage(ServerPlayer sp, ResourceLocation advancementId) {
		UUID uid = sp.m_20148_();
		long now = System.currentTimeMillis();
		// The timestamp is stored only when a message is allowed, so repeated silent revokes do
		// not extend the window: a notice at 0 s suppresses one at 30 s, while one at 61 s is sent
		// and restarts the window.
		Map<ResourceLocation, Long> perPlayer = LAST_REVOKE_MS.computeIfAbsent(uid, k -> new HashMap<>());
		Long last = perPlayer.get(advancementId);
		if (last != null && (now - last) < SILENT_WINDOW_MS) {
			return false;
		}
		perPlayer.put(advancementId, now);
		return true;
	}

	/**
	 * Pulls every completed criterion out of the chosen advancement.
	 */
	private static void revokeAllCriteria(ServerPlayer sp, Advancement advToItem) {
		PlayerAdvancements pa = sp.m_8960_();
		AdvancementProgress progress = pa.m_135996_(advToItem);
		// Completed criteria are gathered first and revoked in a second loop, so the revoke calls
		// never run while the criteria key set is being iterated.
		List<String> completed = new ArrayList<>();
		for (String crit : advToItem.m_138325_().keySet()) {
			CriterionProgress cp = progress.m_8214_(crit);
			if (cp != null && cp.m_12911_()) {
				completed.add(crit);
			}
		}
		// With nothing completed, the method returns before setting the flag, messaging or
		// logging.
		if (completed.isEmpty()) return;

		// The flag stays set only around the revoke calls and is removed in finally, so a revoke
		// that throws cannot leave this thread ignoring later earns and sweeps.
		REVOKING.set(Boolean.TRUE);
		try {
			for (String crit : completed) {
				pa.m_135998_(advToItem, crit);
			}
		} finally {
			REVOKING.remove();
		}

		if (shouldMessage(sp, advToItem.m_138327_())) {
			try {
				sp.m_5661_(Component.m_237113_(
					"\u00a77This mastery is disabled on this server."), true);
			} catch (Throwable ignore) {}
		}
		// The audit entry is written on every revoke that removed criteria, even when the chat
		// notice is throttled.
		JjkuAuditLog.log(JjkuAuditLog.Category.PROGRESS, sp, "MASTERY_REVOKED",
			String.valueOf(advToItem.m_138327_()));
	}

	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Sweeping at login revokes a guarded advancement that is already complete when the player
		// joins, without waiting for the next 100-tick sweep.
		if (event.getEntity() instanceof ServerPlayer sp) {
			sweepPlayer(sp);
		}
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropping the player's entry stops the map from holding departed players; after a
		// reconnect there is no throttle, so the first revoke messages again.
		LAST_REVOKE_MS.remove(event.getEntity().m_20148_());
	}

	// ---- periodic sweep (full roster) --------------------------------------

	/**
	 * Every SWEEP_INTERVAL_TICKS server ticks, re-check every online player
	 * against the guarded advancements.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// The handler acts only in the END phase. The sweep fires when m_129921_ is a multiple of
		// 100, for example at 100, 200 and 300.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		if ((server.m_129921_() % SWEEP_INTERVAL_TICKS) != 0) return;

		for (ServerPlayer sp : server.m_6846_().m_11314_()) {
			sweepPlayer(sp);
		}
	}

	private static void sweepPlayer(ServerPlayer sp) {
		// Returns when f_8924_ is null, because the advancement lookup below goes through it, and
		// when a revoke is already running on this thread.
		if (sp == null || sp.f_8924_ == null) return;
		if (Boolean.TRUE.equals(REVOKING.get())) return;

		GameRules rules = sp.m_9236_().m_46469_();
		for (ResourceLocation advId : ALL_GUARDED) {
			GameRules.Key<GameRules.BooleanValue> rule = ruleFor(advId);
			if (rule == null) continue;
			if (!rules.m_46207_(rule)) continue;

			Advancement adv = sp.f_8924_.m_129889_().m_136041_(advId);
			if (adv == null) continue;
			AdvancementProgress prog = sp.m_8960_().m_135996_(adv);
			// Only advancements whose progress reports m_8193_ as true are revoked here, whereas
			// the earn handler reacts to the earn event itself.
			if (!prog.m_8193_()) continue;

			revokeAllCriteria(sp, adv);
			resetGrantDriver(sp, advId);
		}
	}
}
