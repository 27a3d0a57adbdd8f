/*
 * Marks an entity's selected technique as "Blood Recover" and syncs that to its player variables.
 * When the selection matches, it grants a vanilla effect that the entity does not already have.
 * While REVERSE_CURSED_TECHNIQUE is active, it also sends blood particles.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class BloodRecoverRegen {

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Only entities that carry the player-variables capability get the name written and
        // synced.
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    capability.PlayerSelectCurseTechniqueName = "Blood Recover";
                    capability.syncPlayerVariables(entity);
                });

        // Entities without the capability are checked against a fresh default PlayerVariables
        // object. For them the branch runs only if that default name equals "Blood Recover".
        if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()))
                .PlayerSelectCurseTechniqueName.equals("Blood Recover")) {
            // The effect is granted only when it is absent, so calling this every tick does not
            // keep resetting a running 60-tick effect.
            if (!((entity instanceof LivingEntity _livEnt47 && _livEnt47.m_21023_(MobEffects.f_19605_)))) {
                if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                    _entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 1, false, false));
                }
            }
            if (entity instanceof LivingEntity _livEnt50 && _livEnt50.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
                if (world instanceof ServerLevel level) {
                    // Two particles are spread up to 3 blocks vertically around one block above
                    // the entity, with speed 1.
                    level.m_8767_(
                            JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                            x, y + 1, z,
                            2, 0.0, 3.0, 0.0, 1.0
                    );
                }
            }
        }
    }
}
