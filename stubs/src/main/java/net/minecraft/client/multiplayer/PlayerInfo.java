// Stand-in for Minecraft: PlayerInfo, with only what the mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
	private final net.minecraft.server.level.ServerPlayer player;

	PlayerInfo(net.minecraft.server.level.ServerPlayer player) {
		this.player = player;
	}

	/** getProfile */
	public com.mojang.authlib.GameProfile m_105312_() {
		return player.m_36316_();
	}

	/** getGameMode */
	public net.minecraft.world.level.GameType m_105325_() {
		return player.f_8941_.m_9290_();
	}

	/** getSkinLocation: the default skin of the player's id (no skins are downloaded here). */
	public net.minecraft.resources.ResourceLocation m_105337_() {
		return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(player.m_20148_());
	}
}
