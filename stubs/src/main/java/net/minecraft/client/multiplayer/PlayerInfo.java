// Stand-in for Minecraft: PlayerInfo, with only what the mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
	protected PlayerInfo() {
	}
	public com.mojang.authlib.GameProfile m_105312_() {
		return null;
	}

	public net.minecraft.world.level.GameType m_105325_() {
		return null;
	}

	public net.minecraft.resources.ResourceLocation m_105337_() {
		return null;
	}
}
