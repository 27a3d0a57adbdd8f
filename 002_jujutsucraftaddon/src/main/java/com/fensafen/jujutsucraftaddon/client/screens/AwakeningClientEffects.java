/*
 * Watches the awakening phase that AwakeningPresentation reports for the local player, once per
 * client tick, and starts a matching keyframe animation when that phase changes. onClientTick
 * compares the phase with the shared lastPhase field, so each animation starts once per transition
 * instead of every tick. play then fetches the player's animation layer stored under the
 * jujutsucraftaddon player_animation key and swaps in the named animation from
 * PlayerAnimationRegistry. Phases without a branch still update lastPhase but start nothing, so
 * whatever animation is running carries on.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class AwakeningClientEffects {
    /**
     * Phase handled on an earlier tick, shared by all ticks; it is reset to empty when there is no
     * local player.
     */
    private static String lastPhase = "";

    private AwakeningClientEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the comparison runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        // With no local player, lastPhase is cleared, so a phase that is still set when a player
        // appears again counts as new and replays its animation.
        if (localPlayer == null) {
            lastPhase = "";
            return;
        }

        String phase = AwakeningPresentation.getPhase(localPlayer);
        // An unchanged phase returns here, which keeps an animation that has already started from
        // restarting every tick.
        if (phase.equals(lastPhase)) {
            return;
        }
        // The phase is stored before dispatch, so a phase that has no branch below is still
        // remembered and causes no further work.
        lastPhase = phase;

        // Several phases share an animation; for example, gojo_domain_flash_damage and
        // gojo_domain_flash_finisher both play speedsword2. Moving from one to the other still
        // restarts it, because the phase string differs.
        if ("gojo_domain_flash_windup".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "infinitevoid");
        } else if ("gojo_domain_flash_speed_i".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "runningidle");
        } else if ("gojo_domain_flash_speed_ii".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "speedsword1");
        } else if ("gojo_domain_flash_damage".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "speedsword2");
        } else if ("gojo_domain_flash_finisher".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "speedsword2");
        } else if ("gojo_hollow_ascension_start".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "awakeninggojo");
        } else if ("gojo_hollow_ascension_active".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "runweapon");
        } else if ("sukuna_kingly_windup".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "sukunawaken1");
        } else if ("sukuna_kingly_slash".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "speedsword1");
        } else if ("sukuna_kingly_dash".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "speedsword2");
        } else if ("sukuna_shrine_open".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "sukunawaken1");
        } else if ("sukuna_shrine_active".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "runweapon");
        } else if ("sukuna_shrine_burst".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "speedsword2");
        } else if ("sukuna_apex_transform".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "sukunawaken1");
        } else if ("sukuna_apex_active".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "runweapon");
        } else if ("sukuna_apex_final".equals(phase)) {
            play((AbstractClientPlayer) localPlayer, "speedsword2");
        }
    }

    /**
     * If nothing is stored under this key, or the stored object is not a ModifierLayer, the call
     * does nothing.
     */
    private static void play(AbstractClientPlayer player, String animationId) {
        Object rawAnim = PlayerAnimationAccess.getPlayerAssociatedData(player)
                .get(new ResourceLocation("jujutsucraftaddon", "player_animation"));
        if (!(rawAnim instanceof ModifierLayer<?> modLayer)) {
            return;
        }

        // The cast is unchecked because generics are erased at runtime; only the ModifierLayer
        // type itself was checked above.
        @SuppressWarnings("unchecked")
        ModifierLayer<KeyframeAnimationPlayer> animation = (ModifierLayer<KeyframeAnimationPlayer>) modLayer;
        // Animation ids resolve in the jujutsucraftaddon namespace. An id that is not in the
        // registry yields null and leaves the current animation untouched.
        KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(new ResourceLocation("jujutsucraftaddon", safe(animationId)));
        if (anim == null) {
            return;
        }
        // Setting a fresh KeyframeAnimationPlayer starts the new animation from its beginning,
        // even when it is the same animation as before.
        animation.setAnimation(new KeyframeAnimationPlayer(anim));
    }

    /**
     * Maps null to the empty string so the ResourceLocation path is never null.
     */
    @Nonnull
    private static String safe(String value) {
        return Objects.requireNonNullElse(value, "");
    }
}
