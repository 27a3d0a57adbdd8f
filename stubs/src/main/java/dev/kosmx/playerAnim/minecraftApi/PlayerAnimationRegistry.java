// Stand-in for the player animation library: PlayerAnimationRegistry, with only what the mod calls.
package dev.kosmx.playerAnim.minecraftApi;

public final class PlayerAnimationRegistry {
	private static final java.util.HashMap<net.minecraft.resources.ResourceLocation, dev.kosmx.playerAnim.core.data.KeyframeAnimation> animations = new java.util.HashMap<>();

	private PlayerAnimationRegistry() {
	}

	public static dev.kosmx.playerAnim.core.data.KeyframeAnimation getAnimation(net.minecraft.resources.ResourceLocation identifier) {
		return animations.get(identifier);
	}

}
