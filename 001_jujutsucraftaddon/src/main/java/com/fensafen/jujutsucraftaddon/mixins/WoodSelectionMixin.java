/*
 * Takes over the change-technique key while Wood is active for the entity, sending the press to
 * the Wood selection instead of the upstream technique cycling.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.WoodSelection;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces technique cycling with the Wood selection whenever Wood is active for the entity.
 */
@Mixin(
        value = KeyChangeTechniqueOnKeyPressedProcedure.class,
        priority = 1000001
)
public abstract class WoodSelectionMixin {
    @Inject(
            method = "execute",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void wood$select(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Without Wood active this returns early, and the upstream cycling runs unchanged.
        if (!WoodTechnique.active(entity)) return;
        // The cancel comes before the player check, so a non-player entity with Wood active gets
        // neither the upstream cycling nor a Wood selection.
        ci.cancel();
        if (entity instanceof ServerPlayer player) WoodSelection.select(player);
    }
}
