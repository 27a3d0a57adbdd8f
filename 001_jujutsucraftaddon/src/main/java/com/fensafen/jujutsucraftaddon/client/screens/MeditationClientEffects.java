/*
 * Plays the meditation pose on the local player's mod animation layer while the player's
 * Meditating capability flag is set, and clears it when the flag drops. The work runs once per
 * client tick at END phase. Static fields carry across ticks whether the pose is playing and which
 * layer it was put on. That lets the pose be stopped even after the player goes away.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SetupAnimationsProcedure;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class MeditationClientEffects {

    private static final ResourceLocation PLAYER_ANIMATION_LAYER =
            new ResourceLocation("jujutsucraftaddon", "player_animation");
    private static final ResourceLocation MEDITATION =
            new ResourceLocation("jujutsucraftaddon", "meditation");

    /**
     * True once this class has started the meditation animation; it stops the pose from being
     * restarted on every tick.
     */
    private static boolean posePlaying = false;
    /**
     * The layer seen on the last tick; it is remembered so the pose can be cleared when the player
     * becomes null.
     */
    private static ModifierLayer<IAnimation> lastLayer = null;

    private MeditationClientEffects() {}

    // Drive the pose locally on the CLIENT for the local player.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only END phase, so the update runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player, clears the animation on the remembered layer and forgets it, so
        // nothing is left over for a later player.
        if (player == null) {
            if (posePlaying && lastLayer != null) lastLayer.setAnimation(null);
            posePlaying = false;
            lastLayer = null;
            return;
        }

        // If the capability is absent, the player counts as not meditating.
        boolean meditating = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.Meditating)
                .orElse(false);

        var data = PlayerAnimationAccess.getPlayerAssociatedData(player);

        Object raw = data.get(PLAYER_ANIMATION_LAYER);
        // Without a SetupAnimationsProcedure.Layer stored under this key, returns and leaves
        // posePlaying and lastLayer as they were.
        if (!(raw instanceof SetupAnimationsProcedure.Layer modLayer)) return;

        lastLayer = modLayer;


        if (meditating) {
            // Restarts the animation if it ended or was replaced, where isActive turns false, not
            // just on the first tick of meditating.
            if (!posePlaying || !modLayer.isActive()) {
                KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(MEDITATION);
                // If the animation is not registered, posePlaying stays false and the lookup is
                // tried again on the next tick.
                if (anim != null) {
                    modLayer.setAnimation(new KeyframeAnimationPlayer(anim));
                    posePlaying = true;
                }
            }
        } else if (posePlaying) {
            modLayer.setAnimation(null);
            posePlaying = false;
        }
    }
}
