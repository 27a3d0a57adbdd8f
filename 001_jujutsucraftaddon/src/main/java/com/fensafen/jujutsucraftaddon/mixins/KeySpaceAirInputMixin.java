/*
 * Runs at the head of the space-key procedure. A ServerPlayer's press is passed to AirFollowCombat
 * first, so it is recorded even when the base procedure is then cancelled.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;

import net.mcreator.jujutsucraft.procedures.KeySpaceOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drives {@link AirFollowCombat#onSpacePressed} and cancels the double-jump when {@link AirFollowCombat#noAirDoubleJump} says so. */
@Mixin(KeySpaceOnKeyPressedProcedure.class)
public abstract class KeySpaceAirInputMixin {
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void jjku$airInput(LevelAccessor world, double x, double y, double z, Entity entity,
                                       CallbackInfo ci) {
        // Entities that are not ServerPlayers skip onSpacePressed but still reach the double-jump
        // check below.
        if (entity instanceof ServerPlayer sp) {
            AirFollowCombat.onSpacePressed(sp);
        }
        // Cancelling at HEAD skips the whole base procedure, not only the jump part.
        if (AirFollowCombat.noAirDoubleJump(entity)) {
            ci.cancel();
        }
    }
}
