/*
 * When an item is finished, rolls Math.random() and, about one time in a thousand (values up to
 * 0.001), sets the addon Subrace to Tengen and syncs it. Otherwise nothing changes.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class TengenPlayerFinishesUsingItemProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        if (Math.random() <= 0.001) {
            {
                String _setval = "Tengen";
                entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    capability.Subrace = _setval;
                    capability.syncPlayerVariables(entity);
                });
            }
        }
    }
}
