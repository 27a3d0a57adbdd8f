/*
 * Helper for commands that assign a custom cursed technique to the player named by the command's
 * "Player" argument. It can first check CustomTechniqueUnlockPolicy, and then writes the technique
 * id and default skill selection into the base mod's player variables. The sacred technique id
 * also gets a fixed skill name, a fixed cost and cleared technique flags.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class CustomTechniqueCommandSetSupport {
    private CustomTechniqueCommandSetSupport() {
    }

    /**
     * The three-argument form always enforces the unlock requirements.
     */
    public static void apply(CommandContext<CommandSourceStack> arguments, double ctId, String defaultSkillName) {
        apply(arguments, ctId, defaultSkillName, true);
    }

    public static void apply(CommandContext<CommandSourceStack> arguments, double ctId, String defaultSkillName, boolean enforceRequirements) {
        Entity target = getTarget(arguments);
        if (target == null) {
            return;
        }
        // Passing notify=true makes the policy tell the target what is missing, while the command
        // source gets its own failure message; in that case nothing is written.
        if (enforceRequirements && !CustomTechniqueUnlockPolicy.canUse(target, ctId, true)) {
            arguments.getSource().m_81352_(Component.m_237113_("CT custom bloqueada para esse jogador (grade/CE maximo insuficiente)."));
            return;
        }
        target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCurseTechnique2 = ctId;
            // The first sync happens right after PlayerCurseTechnique2 is set; the final sync
            // below sends the remaining fields.
            vars.syncPlayerVariables(target);
            vars.PlayerCurseTechnique = ctId;
            vars.PlayerSelectCurseTechnique = 3.0;
            vars.PlayerSelectCurseTechniqueName = defaultSkillName;
            // The id is a double, so it is compared to SacredTechniqueProcedure.CT_ID within
            // 0.0001 rather than with ==.
            if (Math.abs(ctId - SacredTechniqueProcedure.CT_ID) < 0.0001) {
                vars.SecondTechnique = false;
                vars.PlayerSelectCurseTechnique = 3.0;
                vars.PlayerSelectCurseTechniqueName = SacredTechniqueProcedure.resolveSkillName(3.0, false);
                // Both the current and the base skill cost are set to 180 for this technique.
                vars.PlayerSelectCurseTechniqueCost = 180.0;
                vars.PlayerSelectCurseTechniqueCostOrgin = 180.0;
                vars.PassiveTechnique = false;
                vars.PhysicalAttack = false;
            }
            vars.syncPlayerVariables(target);
        });
    }

    private static Entity getTarget(CommandContext<CommandSourceStack> arguments) {
        try {
            // The argument name "Player" must match the one the command registers. On a parse
            // failure the stack trace is printed and null is returned, so apply leaves every value
            // unchanged.
            return EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
