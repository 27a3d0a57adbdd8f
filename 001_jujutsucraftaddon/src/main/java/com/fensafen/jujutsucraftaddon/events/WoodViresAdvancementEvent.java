package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Auto-grant the {@code wood_vires} advancement to hardcoded players on login.
 *
 * <ol>
 *   <li>Guard: only fire for the authorized UUID set.</li>
 *   <li>Grant: if the advancement isn't done yet, award every remaining
 *       criterion via {@link PlayerAdvancements}.</li>
 *   <li>Delay + payload: 200 ticks (~10 seconds) later, give the player a
 *       bonus item and broadcast a styled "virus" title to every online
 *       player.</li>
 * </ol>
 *
 * <p>Placeholder: if {@code TARGET_UUIDS} contains only the all-zero
 * placeholder UUID, the feature stays dormant and a warning is logged once.</p>
 *
 * <p>To target more players, add another UUID to {@code TARGET_UUIDS}.
 * The advancement grant is skipped when already done; the delayed payload
 * runs on every login of a target player.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class WoodViresAdvancementEvent {

	/**
	 * Set of UUIDs of players authorized to receive the advancement.
	 *
	 * <p>To change the recipients, replace (or add to) the entries below with
	 * the player's UUID — <b>never trust playerName for this logic, UUIDs only</b>.</p>
	 */
	private static final Set<UUID> TARGET_UUIDS = Set.of(UUID.fromString("5e1f2a3b-4c5d-4e6f-8a7b-9c0d1e2f3a4b"));

	/**
	 * This sentinel is compared against TARGET_UUIDS. While it is the only entry, the handler
	 * returns before any player lookup.
	 */
	private static final UUID PLACEHOLDER = UUID.fromString("00000000-0000-0000-0000-000000000000");

	/** Advancement resource id — must match the JSON under data/jujutsucraftaddon/advancements/wood_vires.json. */
	private static final ResourceLocation ADVANCEMENT_ID =
			new ResourceLocation("jujutsucraftaddon", "wood_vires");

	/** Tick delay between the advancement grant and the bonus payload (10 s = 200 ticks). */
	private static final int POST_GRANT_DELAY_TICKS = 200;

	/** Latch to suppress repeated warnings within a single MC process. */
	private static boolean warnedAboutPlaceholder = false;

	/* ================================================================== */
	/*  Login entry point                                                  */
	/* ================================================================== */
	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;

		// Placeholder sentinel — log once so the dormant feature is discoverable.
		if (TARGET_UUIDS.size() == 1 && TARGET_UUIDS.contains(PLACEHOLDER)) {
			// The latch is static, so the warning appears once per process however many players
			// log in.
			if (!warnedAboutPlaceholder) {
				warnedAboutPlaceholder = true;
				JujutsucraftaddonMod.LOGGER.warn(
						"[JJKUR] Birch Rover auto-grant is dormant: TARGET_UUIDS still contains the "
								+ "placeholder UUID. Edit WoodViresAdvancementEvent.java and redeploy to enable.");
			}
			return;
		}

		if (!TARGET_UUIDS.contains(player.m_20148_())) return;

		// Resolve the advancement by id. A missing advancement JSON is a soft
		// failure — we just skip the grant.
		Advancement wood_vires = player.f_8924_.m_129889_().m_136041_(ADVANCEMENT_ID);
		// Null means this server has no advancement under that id. Both the grant and the delayed
		// payload are then skipped for this login.
		if (wood_vires == null) {
			JujutsucraftaddonMod.LOGGER.warn(
					"[JJKUR] Birch Rover advancement JSON not found at {}; auto-grant skipped.",
					ADVANCEMENT_ID);
			return;
		}

		// Step 1 — grant the advancement by awarding each of its remaining criteria.
		PlayerAdvancements progress = player.m_8960_();
		AdvancementProgress advancementProgress = progress.m_135996_(wood_vires);
		// This is read before any criterion is awarded. Already-complete progress skips the loop,
		// but the payload below is still queued.
		boolean freshGrant = !advancementProgress.m_8193_();
		if (freshGrant) {
			// Once every criterion here is awarded the advancement counts as done, so the next
			// login finds freshGrant false.
			for (String criterion : advancementProgress.m_8219_()) {
				progress.m_135988_(wood_vires, criterion);
			}
		}

		// Step 2 — capture the UUID + server instead of the player and
		// re-resolve the player when the task fires, so a disconnect in
		// between is handled.
		final UUID targetUuid = player.m_20148_();
		final MinecraftServer srv = player.f_8924_;
		// This is queued on every login of a target, whether or not the grant just happened. Each
		// login therefore gives one more item and one more global title 200 ticks later, about 10
		// s at 20 TPS.
		JujutsucraftaddonMod.queueServerWork(POST_GRANT_DELAY_TICKS, () -> runVirusBroadcast(srv, targetUuid));
	}

	/* ================================================================== */
	/*  Delayed-task body                                                  */
	/* ================================================================== */
	/**
	 * Reward delivery + global styled-title broadcast.
	 *
	 * <ul>
	 *   <li>One bonus item for the target player, if still online and alive</li>
	 *   <li>Global "virus" title in DARK_RED + BOLD with a GOLD + BOLD subtitle</li>
	 * </ul>
	 */
	private static void runVirusBroadcast(MinecraftServer server, UUID targetUuid) {
		if (server == null) return;
		// Re-resolve the player — if they logged out before this fires, the
		// reward is skipped but the broadcast still goes out.
		ServerPlayer target = server.m_6846_().m_11259_(targetUuid);
		// An offline or dead target gets no item, but the title below still goes to everyone
		// online.
		if (target != null && target.m_6084_()) {
			// Only one item is given per run, at the default stack count.
			ItemStack wood = new ItemStack(Items.f_41837_);
			boolean added = target.m_150109_().m_36054_(wood);
			if (!added) {
				// Inventory full — drop at the player's feet so the reward isn't lost.
				target.m_36176_(wood, false);
			}
		}

		// Global broadcast as a title + subtitle sent to every online player.
		ClientboundSetTitlesAnimationPacket times =
				new ClientboundSetTitlesAnimationPacket(10, 60, 10);
		ClientboundSetTitleTextPacket titlePacket =
				new ClientboundSetTitleTextPacket(Component.m_237113_("WATCH OUT")
						.m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
		ClientboundSetSubtitleTextPacket subtitlePacket =
				new ClientboundSetSubtitleTextPacket(Component.m_237113_("THE VIRUS IS HERE — EVERYONE RUN!")
						.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
		// The animation packet goes first so the 10/60/10 timing, 80 ticks or about 4 s, is set
		// before the text. The same packet objects are sent to every player.
		for (ServerPlayer online : server.m_6846_().m_11314_()) {
			online.f_8906_.m_9829_(times);
			online.f_8906_.m_9829_(titlePacket);
			online.f_8906_.m_9829_(subtitlePacket);
		}
	}
}
