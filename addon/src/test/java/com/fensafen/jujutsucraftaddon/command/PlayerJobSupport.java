package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

import standin.StandInGame;

/** What the tests of the commands that act on a player read and set up in the stand-in game. */
public final class PlayerJobSupport {
	private PlayerJobSupport() {
	}

	static StandInGame game() {
		return StandInGame.start();
	}

	/** A player (no operator) who joined for one test; the host "Dev" types the op commands at it. */
	static ServerPlayer target(String name) {
		return game().joinSecondPlayer(name);
	}

	/** A player who joined for one test and was made an operator (level 2), to type op commands that act on the sender. */
	static ServerPlayer operator(String name) {
		ServerPlayer p = target(name);
		game().server().m_6846_().op(p.m_36316_(), 2);
		return p;
	}

	/** The addon's player variables. */
	static JujutsucraftaddonModVariables.PlayerVariables vars(Player p) {
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The base mod's player variables. */
	static JujutsucraftModVariables.PlayerVariables base(Player p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The advancement the data packs define under that id (the addon's data, or the base mod's). */
	public static Advancement advancement(String id) {
		return java.util.Objects.requireNonNull(game().server().m_129889_().m_136041_(new ResourceLocation(id)), id);
	}

	/** Completes the advancement for the player, as its criteria would. */
	public static void award(ServerPlayer p, String id) {
		Advancement adv = advancement(id);
		for (String c : p.m_8960_().m_135996_(adv).m_8219_())
			p.m_8960_().m_135988_(adv, c);
	}

	public static boolean has(ServerPlayer p, String id) {
		return p.m_8960_().m_135996_(advancement(id)).m_8193_();
	}

	/** Sets a boolean game rule of the overworld; returns the value it had. */
	public static boolean gameRule(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
		GameRules.BooleanValue rule = game().overworld().m_6106_().m_5470_().m_46170_(key);
		boolean old = rule.m_46223_();
		rule.m_46246_(value, game().server());
		return old;
	}
}
