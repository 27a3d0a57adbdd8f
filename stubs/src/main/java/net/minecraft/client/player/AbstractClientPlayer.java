// Stand-in for Minecraft: AbstractClientPlayer, with only what the mod calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
	// The player animation library adds these to every client player through its mixin (LocalPlayer and RemotePlayer take its interface, IAnimatedPlayer).
	private final dev.kosmx.playerAnim.api.layered.AnimationStack animationStack = new dev.kosmx.playerAnim.api.layered.AnimationStack();
	private final java.util.Map<net.minecraft.resources.ResourceLocation, dev.kosmx.playerAnim.api.layered.IAnimation> animationData = new java.util.HashMap<>();

	public dev.kosmx.playerAnim.api.layered.AnimationStack getAnimationStack() {
		return animationStack;
	}

	public dev.kosmx.playerAnim.impl.animation.AnimationApplier playerAnimator_getAnimation() {
		return new dev.kosmx.playerAnim.impl.animation.AnimationApplier(animationStack);
	}

	public dev.kosmx.playerAnim.api.layered.IAnimation playerAnimator_getData(net.minecraft.resources.ResourceLocation id) {
		return animationData.get(id);
	}

	public dev.kosmx.playerAnim.api.layered.IAnimation playerAnimator_setData(net.minecraft.resources.ResourceLocation id, dev.kosmx.playerAnim.api.layered.IAnimation animation) {
		return animation == null ? animationData.remove(id) : animationData.put(id, animation);
	}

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
