/*
 * Plays and stops keyframe animations on a player's layer registered as
 * jujutsucraftaddon:player_animation. The layer is fetched through JjkuClientProxy on every call
 * and accepted only if it is a SetupAnimationsProcedure.Layer. Both play and stop therefore do
 * nothing for a player without such a layer.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.procedures.SetupAnimationsProcedure;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class PlayerAnimationHelper {
    private static final ResourceLocation PLAYER_ANIMATION_LAYER = new ResourceLocation("jujutsucraftaddon",
            "player_animation");

    private PlayerAnimationHelper() {
    }

    /**
     * A null player, or a layer object of any other type, gives null.
     */
    public static ModifierLayer<IAnimation> getPlayerAnimationLayer(Player player) {
        if (player == null)
            return null;
        Object layer = JjkuClientProxy.getPlayerAnimLayer(player, PLAYER_ANIMATION_LAYER);
        return layer instanceof SetupAnimationsProcedure.Layer animationLayer ? animationLayer : null;
    }

    /**
     * When requireInactive is true, an animation that is already running is left untouched;
     * otherwise the new one replaces it. An animation id that is not in the registry makes
     * requireNonNull throw a NullPointerException.
     */
    public static void play(Player player, ResourceLocation animationId, boolean requireInactive) {
        ModifierLayer<IAnimation> layer = getPlayerAnimationLayer(player);
        if (layer == null || animationId == null)
            return;
        if (!requireInactive || !layer.isActive()) {
            layer.setAnimation(new KeyframeAnimationPlayer(
                    Objects.requireNonNull(PlayerAnimationRegistry.getAnimation(animationId))));
        }
    }

    /**
     * The layer is cleared only while an animation is active.
     */
    public static void stop(Player player) {
        ModifierLayer<IAnimation> layer = getPlayerAnimationLayer(player);
        if (layer != null && layer.isActive())
            layer.setAnimation(null);
    }
}
