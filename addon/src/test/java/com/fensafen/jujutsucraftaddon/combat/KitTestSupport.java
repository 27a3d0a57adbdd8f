package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;

import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;

import standin.StandInGame;

/** What the combat tests share: spawning a mob as /summon would, the player's variables, and the server config screen's message. */
final class KitTestSupport {
	private KitTestSupport() {
	}

	static <T extends Entity> T spawn(StandInGame game, EntityType<T> type, int x, int z) {
		return type.m_262496_(game.overworld(), new BlockPos(x, 64, z), MobSpawnType.COMMAND);
	}

	static JujutsucraftModVariables.PlayerVariables jjc(Player player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	static JujutsucraftaddonModVariables.PlayerVariables addon(Player player) {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The host changes a server config value on the config screen (applied to its game rule too). */
	static void serverConfig(StandInGame game, String key, Object value) {
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(key, value)));
		game.tick(1);
	}

	/** The host's technique set with /jjkuCTNum (both slots). */
	static void technique(StandInGame game, double ct) {
		game.command("/jjkuCTNum " + ct);
	}
}
