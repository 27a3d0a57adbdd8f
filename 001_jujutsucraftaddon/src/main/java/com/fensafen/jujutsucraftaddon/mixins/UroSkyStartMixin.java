/*
 * When technique 38 is active and the selected slot maps to a sky ability, the start-technique key
 * casts through UroTechniqueHelper instead of the native procedure. The hook runs at the head of
 * KeyStartTechniqueOnKeyPressedProcedure.execute and cancels that procedure only after every check
 * passes. In every other case the native code runs unchanged.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.UroSkySelection;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyStartTechniqueOnKeyPressedProcedure.class, priority = 2000)
public abstract class UroSkyStartMixin {

    @Inject(method = "execute",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void start(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        JujutsucraftModVariables.PlayerVariables vars = entity
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        if (vars == null) return;
        // The active technique is the second one when SecondTechnique is set, otherwise the
        // primary one. Only the value 38.0 goes on.
        double technique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (technique != 38.0) return;
        int slot = (int) vars.PlayerSelectCurseTechnique;
        // A null id from UroSkySelection means the slot has no sky mapping, so the native key
        // handling runs.
        if (UroSkySelection.abilityId(slot) == null) return;
        ci.cancel();
        // The native procedure is cancelled for any entity that got this far, but only a
        // ServerPlayer gets the cast.
        if (entity instanceof ServerPlayer player) {
            UroTechniqueHelper.cast(player, slot);
        }
    }
}
