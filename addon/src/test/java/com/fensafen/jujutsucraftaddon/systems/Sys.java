package com.fensafen.jujutsucraftaddon.systems;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.simple.SimpleChannel;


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
