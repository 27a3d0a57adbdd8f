// Stand-in for Minecraft: AbstractClientPlayer, with only what the mod calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
	protected AbstractClientPlayer() {
	}

	/** Stand-in: a player as the client sees it. */
	protected AbstractClientPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
		super(level, profile);
	}
	public double m_21324_(float fValue) {
		return 0.0D;
	}

	public net.minecraft.resources.ResourceLocation m_108560_() {
		return null;
	}

	/** getModelName */
	public String m_108564_() {
		return "default";
	}
}
