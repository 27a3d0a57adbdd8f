package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.LimbsEffectOnEffectActiveTickProcedure;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the persistent animation clip of a player (meditation, awakening hold
 * phase, limb-gone pose, or a locked soka clip) to an observer the moment the
 * observer starts tracking that player.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerAnimTrackingEvents {
    private PlayerAnimTrackingEvents() {}

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Both the observer and the target must be server players. Any other pair is ignored.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer owner)) {
            return;
        }
        JujutsucraftaddonModVariables.PlayerVariables vars =
                owner.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // Without the target's capability, no clip is sent.
        if (vars == null) {
            return;
        }
        // Clips are chosen in priority order: meditation, then the awakening hold phase, then the
        // limb pose, then soka. At most one is sent.
        String clip = null;
        if (vars.Meditating) {
            clip = "meditation";
        } else if (AwakeningPresentation.isHoldPhase(vars.awakening.phase)) {
            clip = AwakeningPresentation.phaseClip(vars.awakening.phase);
        } else {
            // Limb-gone pose while the limbs effect is active.
            if (owner.m_21023_(JujutsucraftaddonModMobEffects.LIMBS_EFFECT.get())) {
                // If this gives null, the soka fallback below still applies.
                clip = LimbsEffectOnEffectActiveTickProcedure.goneClip(vars.Limb);
            }
        }
        if (clip == null && ExtensionAnimPlayPacket.isClipLocked(owner, "soka")) {
            clip = "soka";
        }
        if (clip != null) {
            ExtensionAnimPlayPacket.sendTo(observer, owner, clip);
        }
    }

    /**
     * Clears the animation state held for the original player instance when it
     * is cloned.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only the original instance's animation state is cleared. The new instance starts with
        // none held here.
        if (event.getOriginal() instanceof ServerPlayer old) {
            ExtensionAnimPlayPacket.clearAnimState(old);
        }
    }
}
