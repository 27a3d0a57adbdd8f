package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueFushiguroProcedure;
import net.mcreator.jujutsucraft.procedures.SummonNueProcedure;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Strips the Yuta Copy prefix (see {@link YutaCopyStorage}) from
 * {@link JujutsucraftModVariables.PlayerVariables#PlayerSelectCurseTechniqueName} wherever
 * {@link CursedTechniqueFushiguroProcedure} and {@link SummonNueProcedure} read it.
 */
@Mixin(
        value = {
                CursedTechniqueFushiguroProcedure.class,
                SummonNueProcedure.class
        },
        remap = false
)
public abstract class YutaCopyNameMixin {
    /** Redirects every read of the field to its prefix-free value. */
    @Redirect(method = "execute", at = @At(
            value = "FIELD",
            target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;"
                    + "PlayerSelectCurseTechniqueName:Ljava/lang/String;",
            opcode = Opcodes.GETFIELD
    ), require = 1)
    private static String jjku$withoutCopyPrefix(JujutsucraftModVariables.PlayerVariables vars) {
        // Every GETFIELD read of the name inside execute gets the stripped value. The field itself
        // is never written here, so other readers still see the prefix. require = 1 makes the
        // mixin fail to apply when no such read is found.
        return YutaCopyStorage.withoutCopyPrefix(vars.PlayerSelectCurseTechniqueName);
    }
}
