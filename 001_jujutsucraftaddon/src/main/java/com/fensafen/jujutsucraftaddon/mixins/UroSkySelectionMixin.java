/*
 * Takes over the change-technique key: for a server player with the Uro extension enabled, it
 * opens the Uro sky selection bar and cancels the base procedure; everyone else falls through to
 * the normal technique change.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.UroSkySelection;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;

import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For server players with the Uro extension enabled, the change-technique key opens the Uro sky
 * selection bar instead of the base technique change.
 */
@Mixin(value = KeyChangeTechniqueOnKeyPressedProcedure.class, priority = 2000)
public abstract class UroSkySelectionMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void select(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        // Client-side entities and players without the extension fail this test and reach the base
        // procedure untouched.
        if (entity instanceof ServerPlayer player && UroTechniqueHelper.extensionEnabled(player)) {
            UroSkySelection.selectBar(player);
            // Cancelled only after the bar opens, so the base technique change doesn't also run on
            // the same key press.
            ci.cancel();
        }
    }
}
