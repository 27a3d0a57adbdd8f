/*
 * Hooks the start of a cursed technique so the four Wood techniques (base, barrage, slam, follow)
 * can react. started runs right after the upstream counter reset, while the procedure is still
 * running. bind runs at the end of the method, after the rest of the upstream start logic. Only
 * server players are handled; other entities pass through untouched.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodFollowTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Activation and late binding for the Wood techniques.
 */
@Mixin(StartCursedTechniqueProcedure.class)
public abstract class WoodStartMixin {
    /**
     * require = 1 makes the mixin fail to apply if the ResetCounterProcedure call is not found,
     * rather than quietly dropping the hook. Shift AFTER places the hook just after that reset.
     */
    @Inject(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/ResetCounterProcedure;execute(Lnet/minecraft/world/entity/Entity;)V",
                    shift = At.Shift.AFTER,
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private static void wood$started(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) {
            WoodTechnique.started(player);
            WoodBarrageTechnique.started(player);
            WoodSlamTechnique.started(player);
            WoodFollowTechnique.started(player);
        }
    }

    /**
     * TAIL sits at the final return of execute, so a path that returns earlier in the procedure
     * skips binding.
     */
    @Inject(
            method = "execute",
            at = @At("TAIL"),
            remap = false
    )
    private static void wood$bind(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) {
            WoodTechnique.bindEngine(player);
            WoodBarrageTechnique.bind(player);
            WoodSlamTechnique.bind(player);
            WoodFollowTechnique.bind(player);
        }
    }
}
