/*
 * Sends a player three chat lines: the amplifier of the effect MobEffects.f_19600_, the
 * PlayerTechniqueUsedNumber and the PlayerFame values from the jujutsucraft player-variables
 * capability. Each block repeats the same Player and m_5776_ guard on its own, so either all three
 * messages are sent, in this order, or none are.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class StatusProcedure {
    public static void execute(Entity entity) {
        if (entity == null) return;

        // Display player's power level (strength effect amplifier)
        if (entity instanceof Player _plr && !_plr.m_9236_().m_5776_()) {
            // Stays 0 when the effect is absent; an active effect at its first level also has
            // amplifier 0, so both cases print the same number.
            int powerAmp = 0;
            if (entity instanceof LivingEntity _living && _living.m_21023_(MobEffects.f_19600_)) {
                var _mei = _living.m_21124_(MobEffects.f_19600_);
                powerAmp = _mei != null ? _mei.m_19564_() : 0;
            }
            _plr.m_5661_(Component.m_237113_("Your Power is: " + powerAmp), false);
        }

        // Display technique mastery level (number of techniques used)
        if (entity instanceof Player _plr && !_plr.m_9236_().m_5776_()) {
            // If the capability is missing, orElse supplies a fresh PlayerVariables, so the line
            // shows that object's default instead of failing.
            var ctVar = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            _plr.m_5661_(Component.m_237113_("Your Cursed Technique Mastery is: " + ctVar.PlayerTechniqueUsedNumber), false);
        }

        // Display player's fame level
        if (entity instanceof Player _plr && !_plr.m_9236_().m_5776_()) {
            // Fetched again because ctVar is scoped to the previous block; the same fallback to a
            // new PlayerVariables applies.
            var vFame = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            _plr.m_5661_(Component.m_237113_("Your Fame is: " + vFame.PlayerFame), false);
        }
    }
}
