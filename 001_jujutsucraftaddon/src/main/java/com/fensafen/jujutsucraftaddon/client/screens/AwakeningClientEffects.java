/*
 * Plays player animations on the client when the awakening phase reported by AwakeningPresentation
 * changes. Each client tick end compares the phase with lastPhase and acts only on a transition.
 * The three tsukumo star rage phases map to charge, suction and recover animations, which are set
 * on the mod's own animation layer. Any other phase just updates lastPhase.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;
import com.fensafen.jujutsucraftaddon.procedures.SetupAnimationsProcedure;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class AwakeningClientEffects {
    private static final ResourceLocation PLAYER_ANIMATION_LAYER = new ResourceLocation("jujutsucraftaddon", "player_animation");
    /**
     * Last phase seen. Clearing it when there is no player means a player who returns in the same
     * phase gets the animation again.
     */
    private static String lastPhase = "";

    private AwakeningClientEffects() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            lastPhase = "";
            return;
        }

        String phase = AwakeningPresentation.getPhase(player);
        // Acting only on changes keeps the same animation from restarting every tick.
        if (phase.equals(lastPhase)) return;
        lastPhase = phase;

        if ("tsukumo_star_rage_surge".equals(phase)) {
            play(player, "black_hole_charge");
        } else if ("tsukumo_star_rage_power".equals(phase)) {
            play(player, "black_hole_suction");
        } else if ("tsukumo_star_rage_collapse".equals(phase)) {
            play(player, "black_hole_recover");
        }
    }

    private static void play(AbstractClientPlayer player, String animationId) {
        var layer = PlayerAnimationAccess.getPlayerAssociatedData(player).get(PLAYER_ANIMATION_LAYER);
        // Nothing plays unless the registered layer is the mod's own Layer type.
        if (layer instanceof SetupAnimationsProcedure.Layer modLayer) {
            KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(new ResourceLocation("jujutsucraftaddon", safe(animationId)));
            // An id with no registered animation is skipped, leaving the layer's current animation
            // in place.
            if (anim == null) return;
            modLayer.setAnimation(new KeyframeAnimationPlayer(anim));
        }
    }

    @Nonnull
    private static String safe(String value) {
        // Maps null to an empty string so a ResourceLocation can still be built.
        return Objects.requireNonNullElse(value, "");
    }
}
