package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Forwards to DivergentProcedure at the source entity's position,
 * unless the Module Yuji ability is active for that entity.
 */
public class InfComboProcedure
{
    public static void execute(LevelAccessor world, Entity sourceentity) {
        // The check runs first, so an active Module Yuji suppresses DivergentProcedure entirely.
        if (ModuleYujiAbilitySystem.isModuleYujiActive(sourceentity)) return;
        DivergentProcedure.execute(world, sourceentity.m_20185_(), sourceentity.m_20186_(), sourceentity.m_20189_(), sourceentity);
    }
}
