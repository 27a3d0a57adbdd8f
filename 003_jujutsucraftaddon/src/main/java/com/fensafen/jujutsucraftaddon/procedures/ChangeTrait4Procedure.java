package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Command procedure that sets Trait to "Strong" for the resolved entity and then runs the addon
 * trait step.
 */
public class ChangeTrait4Procedure {
    /**
     * Command procedure that sets the targeted player's Trait to "Strong".
     * <p>
     * Expects a "Player" entity argument in the CommandContext. If found, updates
     * the player's PLAYER_VARIABLES_CAPABILITY Trait field, syncs the capability,
     * and invokes ApplyAddonTraitProcedure to apply any corresponding addon logic.
     * <p>
     * Any CommandSyntaxException during argument resolution is caught and the
     * exception stack trace is printed.
     *
     * @param arguments the command context containing the "Player" entity argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        String traitValue = "Strong";
        Entity player;
        try {
            // Any entity can be returned here, not only a player. On a syntax error the trace is
            // printed and the method returns with no changes.
            player = EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return;
        }
        // Without the capability, neither the write nor the sync happens.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.Trait = traitValue;
            capability.syncPlayerVariables(player);
        });
        // Runs whether or not the Trait was written, after the sync when it was. Exceptions from
        // it propagate to the caller.
        ApplyAddonTraitProcedure.execute(player);
    }
}
