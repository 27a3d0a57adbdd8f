package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.InfinityActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevents crashes in Infinity active tick procedure when capability variables are missing.
 */
@Mixin(value = InfinityActiveTickProcedure.class, priority = -10000)
public abstract class InfinityActiveTickProcedureMixin {

    @Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
    private static void jjku$guardNullPVars(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) {
            // A null entity skips the original procedure entirely.
            ci.cancel();
            return;
        }
        // Ensures the player capability exists; if not, cancel to avoid a crash in the original procedure.
        if (!entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).isPresent()) {
            // Any entity lacking the capability never runs the original procedure.
            ci.cancel();
        }
    }
}
