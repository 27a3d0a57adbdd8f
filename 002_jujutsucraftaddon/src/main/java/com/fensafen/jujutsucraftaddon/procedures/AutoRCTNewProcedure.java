package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyReleasedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Automatic reverse cursed technique (RCT).
 *
 * With at least 1000 cursed power:
 *   - while the cursed technique effect is active, RCT is released;
 *   - otherwise RCT is pressed while health is more than 0.5 below max,
 *     and released once health is (nearly) full.
 * With less cursed power the reverse cursed technique effect is removed.
 */
public class AutoRCTNewProcedure {

    public static void execute(Entity entity) {
        if (entity == null) return;

        // Global gamerule check
        if (entity.m_9236_().m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT)) {
            return;
        }

        // When this condition fails, nothing is pressed or released, so any RCT state stays as it
        // was.
        if (entity.m_6084_() && entity instanceof LivingEntity _livEnt0) {

            if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower >= 1000) {
                // The cursed technique check comes before the health check, so an active technique
                // always releases RCT, even at low health, and the return skips the health branch.
                if (entity instanceof LivingEntity _livEnt1 && _livEnt1.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
                    // Cursed technique active: release RCT
                    KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(entity);
                    return;
                }

                double __h1 = (entity instanceof LivingEntity _l1) ? _l1.m_21223_() : -1;
                double __mh1 = (entity instanceof LivingEntity _l2) ? _l2.m_21233_() : -1;
                // The 0.5 margin treats near-full health as full. With a max of 20, health 19.4
                // presses RCT and 19.6 releases it. The -1 fallbacks cannot be reached, because
                // the entity is already known to be a LivingEntity.
                if (__h1 < __mh1 - 0.5) {
                    // Needs healing: press RCT
                    KeyReverseCursedTechniqueOnKeyPressedProcedure.execute(entity);
                } else {
                    // Full HP: release RCT
                    KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(entity);
                }
            } else if (entity instanceof LivingEntity _rctEnt) {
                // Too little cursed power for RCT
                _rctEnt.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
            }
        }
    }
}
