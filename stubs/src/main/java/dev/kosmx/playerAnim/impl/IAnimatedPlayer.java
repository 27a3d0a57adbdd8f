// Stand-in for the player animation library: IAnimatedPlayer, with only what the mod calls.
package dev.kosmx.playerAnim.impl;

public interface IAnimatedPlayer {
	dev.kosmx.playerAnim.api.layered.AnimationStack getAnimationStack();

	dev.kosmx.playerAnim.impl.animation.AnimationApplier playerAnimator_getAnimation();

	dev.kosmx.playerAnim.api.layered.IAnimation playerAnimator_getData(net.minecraft.resources.ResourceLocation id);

	dev.kosmx.playerAnim.api.layered.IAnimation playerAnimator_setData(net.minecraft.resources.ResourceLocation id, dev.kosmx.playerAnim.api.layered.IAnimation animation);
}
