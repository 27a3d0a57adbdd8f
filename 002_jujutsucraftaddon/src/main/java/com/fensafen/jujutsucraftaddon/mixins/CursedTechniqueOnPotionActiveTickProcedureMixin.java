/*
 * Replaces CursedTechniqueOnPotionActiveTickProcedure.execute with a call to itself that swallows
 * LinkageError. A per-thread EXECUTING flag makes that nested call skip this injector, so it runs
 * the original body. The outer call has already cancelled, so the body runs exactly once per outer
 * call.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueOnPotionActiveTickProcedure.class, priority = 1000000)
public class CursedTechniqueOnPotionActiveTickProcedureMixin {
    private static final ThreadLocal<Boolean> EXECUTING = ThreadLocal.withInitial(() -> false);

    @Inject(at = @At(value = "HEAD"), method = "execute", remap = false, cancellable = true)
    private static void jjku$wrapWithLinkageErrorCatch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (EXECUTING.get()) return;
        EXECUTING.set(true);
        ci.cancel(); // Cancel the original method so only our wrapped version runs
        try {
            CursedTechniqueOnPotionActiveTickProcedure.execute(world, x, y, z, entity);
        } catch (LinkageError e) {
            // Suppress LinkageErrors thrown by the original procedure
        } finally {
            // The flag is cleared in finally, so an error of any kind still lets the next call be
            // wrapped again.
            EXECUTING.set(false);
        }
    }
}
