package com.fensafen.jujutsucraftaddon.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

/** Cursed energy cost helpers. */
public final class JJKURCEMath {

    private JJKURCEMath() {}

    /** Deducts a plain CE cost, floored at zero. */
    public static double spend(double currentCE, double amount) {
        // A negative amount raises the value rather than lowering it.
        return Math.max(0.0D, currentCE - amount);
    }

    /**
     * Deducts a cost directly from the entity's JJC cursed energy pool, floored at zero, and syncs
     * the variables.
     */
    public static void safeSpendJJC(Entity entity, double amount) {
        // This does nothing when the capability is absent. Unlike a heal charge, it writes
        // PlayerCursePower directly.
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            v.PlayerCursePower = spend(v.PlayerCursePower, amount);
            v.syncPlayerVariables(entity);
        });
    }
}
