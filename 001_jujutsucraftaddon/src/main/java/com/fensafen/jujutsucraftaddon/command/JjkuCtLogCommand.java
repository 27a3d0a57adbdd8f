/*
 * Backs the jjkuctlog command, which sits behind a requires check at level 2 and reads CT history
 * from the CtHistoryStorage fetched for the level that m_129783_ returns. register routes the bare
 * command to help text and list to a roster of tracked names with their current CT. clear wipes
 * one player's history, and a bare name gives a dated log per entry with per-CT and overall
 * totals. Names go through resolvePlayer to a UUID before any storage call, and formatDuration
 * renders every time span.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.util.CtHistoryStorage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Op-only command for inspecting CT history.
 *
 * /jjkuctlog                    — usage help
 * /jjkuctlog &lt;player&gt;           — show full CT history for a player (uses their username)
 * /jjkuctlog list               — list which players have history + their current CT
 * /jjkuctlog clear &lt;player&gt;     — wipe a player's history
 */
@Mod.EventBusSubscriber
public class JjkuCtLogCommand {

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(
				Commands.m_82127_("jjkuctlog")
						.requires(s -> s.m_6761_(2))
						.executes(ctx -> {
							showHelp(ctx.getSource());
							return 1;
						})
						.then(Commands.m_82127_("list")
								.executes(ctx -> {
									list(ctx.getSource());
									return 1;
								}))
						.then(Commands.m_82127_("clear")
								.then(Commands.m_82129_("player", StringArgumentType.word())
										.suggests((c, b) -> suggestPlayers(c.getSource(), b))
										.executes(ctx -> {
											clear(ctx.getSource(),
													StringArgumentType.getString(ctx, "player"));
											return 1;
										})))
						.then(Commands.m_82129_("player", StringArgumentType.word())
								.suggests((c, b) -> suggestPlayers(c.getSource(), b))
								.executes(ctx -> {
									showPlayer(ctx.getSource(),
											StringArgumentType.getString(ctx, "player"));
									return 1;
								}))
		);
	}

	private static void showHelp(CommandSourceStack src) {
		src.m_288197_(() -> Component.m_237113_("§6§l=== CT History ===").m_6881_(), false);
		src.m_288197_(() -> Component.m_237113_("§e/jjkuctlog <player>  §7— show that player's CT history"), false);
		src.m_288197_(() -> Component.m_237113_("§e/jjkuctlog list      §7— list all tracked players"), false);
		src.m_288197_(() -> Component.m_237113_("§e/jjkuctlog clear <player> §7— wipe that player's history"), false);
	}

	private static void list(CommandSourceStack src) {
		ServerLevel overworld = src.m_81377_().m_129783_();
		CtHistoryStorage store = CtHistoryStorage.get(overworld);
		Map<UUID, String> players = store.knownPlayers();
		if (players.isEmpty()) {
			src.m_288197_(() -> Component.m_237113_("§7No tracked players yet."), false);
			return;
		}
		src.m_288197_(() -> Component.m_237113_("§6§l=== Tracked Players (" + players.size() + ") ==="), false);
		// Iteration follows whatever order knownPlayers() returns. A null getCurrent prints the
		// offline/unknown suffix in place of a CT and duration.
		for (Map.Entry<UUID, String> e : players.entrySet()) {
			UUID id = e.getKey();
			String name = e.getValue();
			CtHistoryStorage.Entry cur = store.getCurrent(id);
			String suffix = cur != null
					? "§a" + cur.ctName + " §7(" + formatDuration(cur.durationMs()) + ")"
					: "§8offline / unknown";
			src.m_288197_(() -> Component.m_237113_("§f" + name + " §7→ " + suffix), false);
		}
	}

	private static void showPlayer(CommandSourceStack src, String playerName) {
		ServerLevel overworld = src.m_81377_().m_129783_();
		CtHistoryStorage store = CtHistoryStorage.get(overworld);

		UUID target = resolvePlayer(src.m_81377_(), store, playerName);
		if (target == null) {
			src.m_81352_(Component.m_237113_("§cNo tracked player named '" + playerName + "'"));
			return;
		}

		List<CtHistoryStorage.Entry> history = store.getHistory(target);
		// A name that resolves but has no recorded entries, such as a ServerPlayer found only
		// through the fallback lookup, gets this message instead of an empty table.
		if (history.isEmpty()) {
			src.m_288197_(() -> Component.m_237113_("§7No recorded CT changes for " + playerName), false);
			return;
		}

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		src.m_288197_(() -> Component.m_237113_("§6§l=== " + playerName + " CT History ==="), false);
		long totalByTick = 0;
		// LinkedHashMap keeps each CT in first-seen order, and merge adds up repeat stints. For
		// example, history [A 60s, B 30s, A 90s] gives A 2m 30s, B 30s and a total of 3m 0s.
		Map<String, Long> perCt = new LinkedHashMap<>();
		for (int i = 0; i < history.size(); i++) {
			CtHistoryStorage.Entry ent = history.get(i);
			long dur = ent.durationMs();
			perCt.merge(ent.ctName, dur, Long::sum);
			totalByTick += dur;
			final int idx = i + 1;
			final String start = fmt.format(new Date(ent.startTime));
			// An endTime of 0 or less marks the running entry, which is shown as active. Its
			// duration still comes from durationMs() like every other entry.
			final String end = ent.endTime > 0 ? fmt.format(new Date(ent.endTime)) : "§a(active)";
			final String line = "§7#" + idx + " §f" + ent.ctName + " §8["
					+ start + " → " + end + "§8] §e" + formatDuration(dur);
			src.m_288197_(() -> Component.m_237113_(line), false);
		}

		src.m_288197_(() -> Component.m_237113_("§6─── Summary ───"), false);
		for (Map.Entry<String, Long> e : perCt.entrySet()) {
			final String ct = e.getKey();
			final long dur = e.getValue();
			src.m_288197_(() -> Component.m_237113_("§f" + ct + " §7total: §e" + formatDuration(dur)), false);
		}
		final long total = totalByTick;
		src.m_288197_(() -> Component.m_237113_("§6Total tracked time: §e" + formatDuration(total)), false);
	}

	private static void clear(CommandSourceStack src, String playerName) {
		ServerLevel overworld = src.m_81377_().m_129783_();
		CtHistoryStorage store = CtHistoryStorage.get(overworld);

		UUID target = resolvePlayer(src.m_81377_(), store, playerName);
		if (target == null) {
			src.m_81352_(Component.m_237113_("§cNo tracked player named '" + playerName + "'"));
			return;
		}
		// Only the history of the resolved UUID is dropped, and an unknown name returns with an
		// error before reaching the store.
		store.clear(target);
		src.m_288197_(() -> Component.m_237113_("§aCleared CT history for §f" + playerName), true);
	}

	/**
	 * Stored names are matched ignoring case and take priority, so players with stored history
	 * resolve whether or not they are connected. Otherwise the name is looked up as a ServerPlayer
	 * through the server, and null means neither source knows it.
	 */
	private static UUID resolvePlayer(MinecraftServer server, CtHistoryStorage store, String name) {
		for (Map.Entry<UUID, String> e : store.knownPlayers().entrySet()) {
			if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
		}
		ServerPlayer online = server.m_6846_().m_11255_(name);
		return online == null ? null : online.m_20148_();
	}

	private static CompletableFuture<Suggestions> suggestPlayers(CommandSourceStack src, SuggestionsBuilder b) {
		List<String> names = new ArrayList<>();
		ServerLevel ow = src.m_81377_().m_129783_();
		// Without that level, only the ServerPlayer names gathered by the loop below are offered.
		if (ow != null) {
			for (String n : CtHistoryStorage.get(ow).knownPlayers().values()) names.add(n);
		}
		for (ServerPlayer p : src.m_81377_().m_6846_().m_11314_()) {
			names.add(p.m_36316_().getName());
		}
		return SharedSuggestionProvider.m_82970_(names, b);
	}

	/**
	 * Uses integer division, so any sub-second remainder is dropped. Zero days, hours or minutes
	 * are skipped, but seconds are always printed. For example, 90061000 ms is 90061 s, which
	 * becomes 1d (86400), 1h (3600), 1m and 1s; 3600000 prints "1h 0s" and 999 prints "0s".
	 */
	private static String formatDuration(long millis) {
		long seconds = millis / 1000L;
		long days = seconds / 86400; seconds %= 86400;
		long hours = seconds / 3600; seconds %= 3600;
		long mins  = seconds / 60;   seconds %= 60;
		StringBuilder sb = new StringBuilder();
		if (days > 0) sb.append(days).append("d ");
		if (hours > 0) sb.append(hours).append("h ");
		if (mins > 0) sb.append(mins).append("m ");
		sb.append(seconds).append("s");
		return sb.toString();
	}
}
