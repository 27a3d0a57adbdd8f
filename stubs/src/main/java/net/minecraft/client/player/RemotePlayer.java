// Stand-in for Minecraft: RemotePlayer, another player as this client sees it (the stand-in game makes one for each player the server tracks for the host).
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.AbstractClientPlayer implements dev.kosmx.playerAnim.impl.IAnimatedPlayer {
	public RemotePlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
		super(level, profile);
	}
}
