/*
 * After each WombProfusionActiveProcedure run, writes 0.0 to the entity's y_knockback persistent
 * value, so no value the procedure left there carries past the call.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.procedures.WombProfusionActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WombProfusionActiveProcedure.class, priority = 1000000)
public abstract class WombProfusionActiveProcedureMixin {

    @Inject(at = @At("TAIL"), method = "execute", remap = false)
    private static void jjkur$resetYKnockback(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // A null entity has no persistent data to reset.
        if (entity == null)
            return;
        entity.getPersistentData().m_128347_("y_knockback", 0.0);
    }
}
