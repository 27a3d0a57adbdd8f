package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;
import com.fensafen.jujutsucraftaddon.util.JjkuMasteryGrants;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Domain use counting and domain variant unlocks.
 *
 * Listens for:
 *   - {@link MobEffectEvent.Added} with {@link JujutsucraftModMobEffects#DOMAIN_EXPANSION}
 *     on any ServerPlayer: increment DailyDomainUseCount, track quest progress,
 *     award +20 clan XP.
 *   - {@link AdvancementEvent.AdvancementEarnEvent} for the domain variant
 *     advancements: flip the dedicated boolean on the player.
 *   - Player ticks: grant Barrierless Domain Perfected at 100 domain uses.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class DomainVariantUnlockEvents {

	/**
	 * These three ids are only mirrored onto capability booleans in onAdvancementEarn; nothing in
	 * this class grants them.
	 */
	private static final ResourceLocation ADV_COMPRESS = new ResourceLocation("jujutsucraftaddon", "variant_compress_unlocked");
	private static final ResourceLocation ADV_BARRIERLESS = new ResourceLocation("jujutsucraftaddon", "variant_barrierless_unlocked");
	private static final ResourceLocation ADV_BURST = new ResourceLocation("jujutsucraftaddon", "variant_burst_unlocked");
	// Granted server-side once DailyDomainUseCount >= USE_PRT.
	private static final ResourceLocation ADV_PRT = new ResourceLocation("jujutsucraftaddon", "barrierless_domain_perfected");

	/**
	 * Compared against DailyDomainUseCount, which this class only ever increments.
	 */
	private static final int USE_PRT = 100;
	private static final int USE_COMPRESS = 25;
	private static final int USE_BARRIERLESS = 75;
	private static final int USE_BURST = 150;
	@SuppressWarnings("unused")
	private static final int BF_COMPRESS = 5;
	@SuppressWarnings("unused")
	private static final int BOSS_BARRIERLESS = 2;
	@SuppressWarnings("unused")
	private static final int BOSS_BURST = 8;
	/**
	 * One check every 40 ticks, about every 2 seconds at 20 ticks per second.
	 */
	private static final int CHECK_INTERVAL = 40;

	private DomainVariantUnlockEvents() {
	}

	@SubscribeEvent
	public static void onDomainEffectAdded(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// A re-applied or refreshed effect carries the previous instance, so casting again while
		// the effect is still active is not counted twice.
		if (event.getOldEffectInstance() != null)
			return; // only on first application
		MobEffectInstance added = event.getEffectInstance();
		if (added == null || added.m_19544_() != JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
			return;
		// Only a long-duration application counts as a real cast; short
		// applications would otherwise inflate the use counters.
		if (added.m_19557_() <= 20)
			return;
		// Without the capability the counter is skipped, but quest and clan credit below still
		// apply.
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.DailyDomainUseCount += 1;
			vars.syncPlayerVariables(player);
		});
		// Rebirth Quest — every real Domain cast counts toward the daily Domain goal.
		RebirthQuestTracker.onDomainUsed(player);

		com.fensafen.jujutsucraftaddon.util.quest.QuestEngine.track(player, com.fensafen.jujutsucraftaddon.util.quest.QuestDefs.ObjectiveType.USE_DOMAIN, 1);

		// Clan XP: +20 per Domain cast.
		ClanManager.addClanXp(player.f_8924_, player.m_20148_(), 20L);
	}

	@SubscribeEvent
	public static void onSimpleDomainAdded(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (event.getOldEffectInstance() != null)
			return; // only on first application
		MobEffectInstance added = event.getEffectInstance();
		if (added == null || added.m_19544_() != JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())
			return;
		// Simple Domain counts as a domain use only for players who cannot cast
		// Domain Expansion, or whose special grade replaces the USE_DOMAIN objective.
		if (AdvancementHelper.canUseDomainExpansion(player) && !QuestEngine.specialGradeReplaces(player, QuestDefs.ObjectiveType.USE_DOMAIN))
			return;
		com.fensafen.jujutsucraftaddon.util.quest.QuestEngine.track(player, com.fensafen.jujutsucraftaddon.util.quest.QuestDefs.ObjectiveType.USE_DOMAIN, 1);
	}

	/**
	 * Every {@value #CHECK_INTERVAL} ticks, grants Barrierless Domain Perfected
	 * once the player reaches {@value #USE_PRT} domain uses. Failures are logged
	 * and never propagate.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.PlayerTickEvent event) {
		// Catches Throwable so any error is logged rather than escaping the event bus on every
		// player tick.
		try {
			if (event.phase != TickEvent.Phase.END)
				return;
			if (!(event.player instanceof ServerPlayer sp))
				return;
			// Throttles the check to one tick in CHECK_INTERVAL for each player.
			if (sp.f_19797_ % CHECK_INTERVAL != 0)
				return;
			LazyOptional<JujutsucraftaddonModVariables.PlayerVariables> caps = sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null);
			if (!caps.isPresent())
				return;
			JujutsucraftaddonModVariables.PlayerVariables vars = caps.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			// Truncated to a whole number before comparing with USE_PRT.
			int uses = (int) vars.DailyDomainUseCount;
			// The advancement check stops the grant from repeating every interval once the count
			// is past the threshold.
			if (uses >= USE_PRT && !SafeGameAccess.hasAdvancement(sp, ADV_PRT)) {
				JjkuMasteryGrants.grantWithBypass(sp, ADV_PRT);
			}
		} catch (Throwable t) {
			com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.LOGGER.error(
					"JJKUR handler DomainVariantUnlockEvents.onServerTick failed (crash prevented)", t);
		}
	}

	/**
	 * Mirrors the domain variant advancements onto matching booleans on the
	 * capability, and starts Gojo training when Barrierless Domain Perfected is
	 * earned. Failures are logged and never propagate.
	 */
	@SubscribeEvent
	public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
		try {
			if (!(event.getEntity() instanceof ServerPlayer sp))
				return;
			ResourceLocation id = event.getAdvancement().m_138327_();

			// Handled before the variant ids and returns early, so earning it starts Gojo training
			// but sets no variant boolean.
			if (ADV_PRT.equals(id)) {
				startGojoIntro(sp);
				return;
			}

			boolean compress = ADV_COMPRESS.equals(id);
			boolean barrierless = ADV_BARRIERLESS.equals(id);
			boolean burst = ADV_BURST.equals(id);
			// Any other advancement leaves the capability untouched and triggers no sync.
			if (!(compress || barrierless || burst))
				return;
			// Flags are only ever set to true here, never cleared; one sync covers whichever flag
			// matched.
			sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
				if (compress)
					vars.DomainCompressUnlocked = true;
				if (barrierless)
					vars.DomainBarrierlessUnlocked = true;
				if (burst)
					vars.DomainBurstUnlocked = true;
				vars.syncPlayerVariables(sp);
			});
		} catch (Throwable t) {
			com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.LOGGER.error(
					"JJKUR handler DomainVariantUnlockEvents.onAdvancementEarn failed (crash prevented)", t);
		}
	}

	/** Starts Gojo training for the player via {@link GojoTrainingManager}. */
	private static void startGojoIntro(ServerPlayer sp) {
		GojoTrainingManager.tryStart(sp);
	}
}
