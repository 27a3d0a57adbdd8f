/*
 * Plays and stops keyframe animations on a per-player modifier layer that playerAnimator holds
 * under the jujutsucraftaddon:player_animation key. Both play and stop fetch that layer first and
 * return quietly when it is absent, so they do nothing for players without the layer.
 */
package com.fensafen.jujutsucraftaddon.util;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Objects;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationHelper {
	private static final ResourceLocation PLAYER_ANIMATION_LAYER = new ResourceLocation("jujutsucraftaddon", "player_animation");
	private PlayerAnimationHelper() {
	}
	public static ModifierLayer<IAnimation> getPlayerAnimationLayer(AbstractClientPlayer player) {
		if (player == null) return null;
		Object layer = PlayerAnimationAccess.getPlayerAssociatedData(player).get(PLAYER_ANIMATION_LAYER);
		// Any value under the key that is not a ModifierLayer is treated as absent; the generic
		// cast is unchecked.
		return layer instanceof ModifierLayer ? (ModifierLayer<IAnimation>) layer : null;
	}
	public static void play(AbstractClientPlayer player, ResourceLocation animationId, boolean requireInactive) {
		ModifierLayer<IAnimation> animationLayer = getPlayerAnimationLayer(player);
		if (animationLayer == null || animationId == null) return;
		// With requireInactive set, a running animation is left in place instead of being
		// replaced.
		if (requireInactive && animationLayer.isActive()) return;
		// If the registry returns null for animationId, requireNonNull throws here instead of
		// setting a broken animation.
		animationLayer.setAnimation(new KeyframeAnimationPlayer(Objects.requireNonNull(PlayerAnimationRegistry.getAnimation(animationId))));
	}
	public static void stop(AbstractClientPlayer player) {
		ModifierLayer<IAnimation> animationLayer = getPlayerAnimationLayer(player);
		if (animationLayer == null || !animationLayer.isActive()) return;
		// Setting null clears the layer; an already idle layer is left alone.
		animationLayer.setAnimation(null);
	}
}
