/*
 * Counts technique uses toward quests when the technique key message is handled. The injection
 * only observes and never cancels. For a ServerPlayer pressing action type 0 with no COOLDOWN_TIME
 * or COOLDOWN_TIME_COMBAT and a nonzero active technique, it passes one USE_TECHNIQUE unit to
 * QuestEngine.track.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
        value = KeyStartTechniqueMessage.class,
        priority = -10000
)
public class KeyStartTechniqueMessageMixin {

    /**
     * At HEAD, the check uses the player's state before pressAction runs and does not see the
     * outcome of pressAction.
     */
    @Inject(method = "pressAction", at = @At("HEAD"), remap = false)
    private static void jjku$trackTechniqueUse(Player entity, int type, int pressedms, CallbackInfo ci) {
        if (type != 0) return; // only action type 0 is tracked
        if (!(entity instanceof ServerPlayer sp)) return;

        // Skip if player is on technique cooldown
        if (sp.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) ||
            sp.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) return;

        // Skip if player has no active technique (CT slot empty)
        JujutsucraftModVariables.PlayerVariables jjcVars = sp.getCapability(
                Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null
        ).orElse(new JujutsucraftModVariables.PlayerVariables());
        // SecondTechnique picks the slot: with it true and PlayerCurseTechnique2 at 5 the use is
        // tracked, but with slot 2 at 0 the use is skipped even when PlayerCurseTechnique is set.
        double activeCt = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        if (activeCt == 0) return;

        // Each qualifying call adds exactly 1 toward USE_TECHNIQUE objectives.
        QuestEngine.track(sp, QuestDefs.ObjectiveType.USE_TECHNIQUE, 1);
    }
}
