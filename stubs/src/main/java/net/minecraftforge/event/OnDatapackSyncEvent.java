// Stand-in for Forge: OnDatapackSyncEvent, posted when data pack contents are sent to one player (on join) or to all (on reload).
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
	private final PlayerList playerList;
	private final ServerPlayer player;

	/** The player is null when the data goes to every player (after a reload). */
	public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
		this.playerList = playerList;
		this.player = player;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public ServerPlayer getPlayer() {
		return player;
	}
}
