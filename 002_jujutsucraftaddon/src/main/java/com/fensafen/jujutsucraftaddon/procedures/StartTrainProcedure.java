package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.TrainingSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Only runs for a ServerPlayer; any other entity, including a client-side player, does nothing.
 */
public class StartTrainProcedure {
    public static void execute(Entity entity) {
        if (entity == null) return;

        if (entity instanceof ServerPlayer player) {
            // Close any open container screen
            player.m_6915_();
            
            // Spawn a training spirit for the player
            TrainingSystem.spawnTrainingSpirit(player);
        }
    }
}
