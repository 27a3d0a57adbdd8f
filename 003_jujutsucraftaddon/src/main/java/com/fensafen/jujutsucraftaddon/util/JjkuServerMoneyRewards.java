/*
 * Works out and pays money rewards for operations, story stages and legacy quests. Each amount
 * method picks a base sum, then scaledServerAmount returns zero off a dedicated server or for a
 * non-ServerPlayer, and otherwise multiplies by the player's rank and rounds to the nearest 50.
 * The pay methods hand that sum to an eco give console command and report the amount only when the
 * command ran without throwing.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class JjkuServerMoneyRewards {
	private static final String COMMAND_ECO_GIVE = "eco give %s %d";

	private JjkuServerMoneyRewards() {
	}

	public static int operationAmount(Player player, String operationId, int goal) {
		int safeGoal = Math.max(1, goal);
		// A null id uses the default formula, and a goal below 1 counts as 1, e.g. rogue with goal
		// 0 gives 5200 + 600 = 5800.
		int base = switch (operationId == null ? "" : operationId) {
			case "rogue" -> 5200 + safeGoal * 600;
			case "mini_colony" -> 6500 + safeGoal * 450;
			case "exorcism" -> 12000;
			default -> 3500 + safeGoal * 300;
		};
		return scaledServerAmount(player, base);
	}

	public static int storyStageAmount(Player player, int stageIndex) {
		// floorMod keeps negative indexes in 0..2, e.g. -1 maps to 2 and gets 28000.
		int base = switch (Math.floorMod(stageIndex, 3)) {
			case 0 -> 9000;
			case 1 -> 16000;
			default -> 28000;
		};
		return scaledServerAmount(player, base);
	}

	public static int legacyQuestAmount(Player player, int tier) {
		int safeTier = Math.max(1, tier);
		int base = switch (safeTier) {
			case 1 -> 10000;
			case 2 -> 18000;
			case 3 -> 30000;
			case 4 -> 45000;
			default -> 55000;
		};
		return scaledServerAmount(player, base);
	}

	public static int payOperationReward(Player player, String operationId, int goal) {
		return pay(player, operationAmount(player, operationId, goal));
	}

	public static int payStoryStageReward(Player player, int stageIndex) {
		return pay(player, storyStageAmount(player, stageIndex));
	}

	public static int payLegacyQuestReward(Player player, int tier) {
		return pay(player, legacyQuestAmount(player, tier));
	}

	public static void notifyMoneyReward(Player player, int amount) {
		if (player != null && amount > 0 && !player.m_9236_().m_5776_()) {
			player.m_5661_(Component.m_237113_("Server money: " + formatMoney(amount)), false);
		}
	}

	public static String formatMoney(int amount) {
		return "$" + amount;
	}

	private static int scaledServerAmount(Player player, int baseAmount) {
		if (!(player instanceof ServerPlayer serverPlayer) || !isDedicatedServer(serverPlayer)) {
			return 0;
		}
		// Example: the default operation with goal 1 is 3800; times the aprendiz 1.15 gives 4370,
		// and 4370 / 50 = 87.4 rounds to 87, giving 4350.
		double scaled = (double) baseAmount * rankMultiplier(serverPlayer);
		return Math.max(0, roundToNearest(scaled, 50));
	}

	private static int pay(Player player, int amount) {
		if (!(player instanceof ServerPlayer serverPlayer) || amount <= 0 || !isDedicatedServer(serverPlayer)) {
			return 0;
		}
		if (!dispatchEcoGive(serverPlayer, amount)) {
			return 0;
		}
		return amount;
	}

	private static boolean isDedicatedServer(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		return server != null && server.m_6982_();
	}

	private static boolean dispatchEcoGive(ServerPlayer player, int amount) {
		MinecraftServer server = player.m_20194_();
		if (server == null) {
			return false;
		}
		try {
			// Success means only that the call returned without throwing; the command runs from
			// the server source m_129893_ with the name from m_36316_().
			String command = String.format(Locale.ROOT, COMMAND_ECO_GIVE, player.m_36316_().getName(), amount);
			server.m_129892_().m_230957_(server.m_129893_(), command);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static double rankMultiplier(ServerPlayer player) {
		// Checks run from the highest rank down and the first match wins, so a player with several
		// rank nodes gets the largest multiplier.
		if (hasPermission(player, "jjk.rank.opmascarado") || hasPermission(player, "jjk.rank.bypassautoset")) {
			return 4.25;
		}
		if (hasPermission(player, "jjk.rank.calamidade")) {
			return 3.75;
		}
		if (hasPermission(player, "jjk.rank.especial")) {
			return 3.20;
		}
		if (hasPermission(player, "jjk.rank.semiespecial")) {
			return 2.70;
		}
		if (hasPermission(player, "jjk.rank.grau1")) {
			return 2.25;
		}
		if (hasPermission(player, "jjk.rank.grau2")) {
			return 1.90;
		}
		if (hasPermission(player, "jjk.rank.grau3")) {
			return 1.60;
		}
		if (hasPermission(player, "jjk.rank.grau4")) {
			return 1.35;
		}
		if (hasPermission(player, "jjk.rank.aprendiz")) {
			return 1.15;
		}
		return 1.0;
	}

	private static boolean hasPermission(ServerPlayer player, String permission) {
		try {
			// Looked up by reflection; with no Bukkit class, no matching player or any failure the
			// answer is false, so every rank check fails and the multiplier stays 1.0.
			Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
			Method getPlayer = bukkitClass.getMethod("getPlayer", UUID.class);
			Object bukkitPlayer = getPlayer.invoke(null, player.m_20148_());
			if (bukkitPlayer == null) {
				return false;
			}
			Method hasPermission = bukkitPlayer.getClass().getMethod("hasPermission", String.class);
			return Boolean.TRUE.equals(hasPermission.invoke(bukkitPlayer, permission));
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static int roundToNearest(double value, int step) {
		if (step <= 1) {
			return (int) Math.round(value);
		}
		// Halves round up through Math.round, e.g. 4375 / 50 = 87.5 gives 88 and so 4400.
		return (int) (Math.round(value / step) * step);
	}
}
