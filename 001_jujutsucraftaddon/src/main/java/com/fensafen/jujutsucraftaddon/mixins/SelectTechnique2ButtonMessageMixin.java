package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.events.PowerLevelGuardEvents;

import java.util.HashMap;

import net.mcreator.jujutsucraft.network.SelectTechnique2ButtonMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SelectTechnique2ButtonMessage.class, priority = -10000)
public class SelectTechnique2ButtonMessageMixin {

    /** Map a buttonID to its CT Tuning key (button 4 = dabura). Null = not a CT. */
    @Unique
    private static String jjku$ctTuningKey(int buttonID) {
        // Only button 4 is subject to a CT Tuning toggle here. Every other button passes
        // unchecked.
        return buttonID == 4 ? "dabura" : null;
    }

    /** Refuse to select a cursed technique whose CT Tuning toggle is off. */
    @Inject(at = @At("HEAD"), method = "handleButtonAction", remap = false, cancellable = true)
    private static void jjku$blockDisabledCt(Player entity, int buttonID, int x, int y, int z, HashMap<String, String> textstate, CallbackInfo ci) {
        try {
            String key = jjku$ctTuningKey(buttonID);
            if (key == null)
                return;
            // The key is built as "CT Tuning.<key>_enabled", e.g. "CT Tuning.dabura_enabled".
            Object b = ServerConfigRegistry.getAll().get("CT Tuning." + key + "_enabled");
            // A missing or non-Boolean value counts as enabled, and only Boolean.FALSE blocks.
            boolean enabled = !Boolean.FALSE.equals(b);
            if (enabled)
                return;
            // Only players pick cursed techniques; notify them and swallow the packet.
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_213846_(
                        Component.m_237113_("\u00A7cThis cursed technique is disabled on this server."));
            }
            // Cancels even for non-player entities, which just get no message.
            ci.cancel();
        } catch (Throwable t) {
            // Any failure is logged and the packet falls through to the original handler, so the
            // technique is still selected.
            LogManager.getLogger().error(
                    "SelectTechnique2ButtonMessageMixin: CT-enabled check failed for button {}", buttonID, t);
        }
    }

    /**
     * Runs after the original handler completes. It is not reached when the HEAD check cancelled
     * the call.
     */
    @Inject(at = @At("RETURN"), method = "handleButtonAction", remap = false)
    private static void jjku$resyncTeamFlags(Player entity, int buttonID, int x, int y, int z,
            HashMap<String, String> textstate, CallbackInfo ci) {
        // Re-sync the team flags after the original handler has run for button 4.
        if (buttonID == 4 && entity instanceof ServerPlayer sp) {
            PowerLevelGuardEvents.resyncTeamFlags(sp);
        }
    }
}
