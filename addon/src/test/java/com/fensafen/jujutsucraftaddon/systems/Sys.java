package com.fensafen.jujutsucraftaddon.systems;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.simple.SimpleChannel;

import standin.StandInGame;

/** What the systems tests read and do in the stand-in game. */
final class Sys {
	private Sys() {
	}

	/** The addon's player variables. */
	static JujutsucraftaddonModVariables.PlayerVariables vars(Player p) {
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The base mod's player variables. */
	static JujutsucraftModVariables.PlayerVariables jjc(Player p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The advancement the data packs define under that id (loaded once). */
	static Advancement advancement(String id) {
		ServerAdvancementManager manager = StandInGame.start().server().m_129889_();
		ResourceLocation key = new ResourceLocation(id);
		Advancement adv = manager.m_136041_(key);
		return adv != null ? adv : manager.standInAdd(key, null);
	}

	/** Completes the advancement for the player, as its criteria would. */
	static void award(ServerPlayer p, String id) {
		Advancement adv = advancement(id);
		for (String c : p.m_8960_().m_135996_(adv).m_8219_())
			p.m_8960_().m_135988_(adv, c);
	}

	static boolean has(ServerPlayer p, String id) {
		return p.m_8960_().m_135996_(advancement(id)).m_8193_();
	}

	/** A message the player's own client sends to the server. */
	static void sendFrom(ServerPlayer p, Object message) {
		ServerPlayer before = SimpleChannel.getLocalPlayer();
		SimpleChannel.setLocalPlayer(p);
		try {
			com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(message);
		} finally {
			SimpleChannel.setLocalPlayer(before);
		}
	}
}
