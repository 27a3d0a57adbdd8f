package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Command procedure that sets Trait to "The Fallen One" for the resolved entity and then runs the
 * addon trait step.
 */
public class ChangeTrait8Procedure {
    /**
     * Command procedure that sets the targeted player's Trait to "The Fallen One".
     * <p>
     * This method reads a "Player" entity from the provided CommandContext, updates
     * the player's capability Trait field to "The Fallen One" and syncs the capability.
     * After updating and syncing, it invokes ApplyAddonTraitProcedure to apply any
     * additional trait-related behavior.
     * <p>
     * If the player argument cannot be retrieved, the exception stack trace is printed
     * and the method returns without making changes.
     *
     * @param arguments the command context containing the "Player" argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        String newTrait = "The Fallen One";
        Entity player;
        try {
            // Any entity may be returned here. A syntax error prints its trace and returns before
            // anything is modified.
            player = EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return;
        }
        // When the capability is missing, the Trait is neither written nor synced.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.Trait = newTrait;
            capability.syncPlayerVariables(player);
        });
        // Still called in that case. Exceptions thrown here are not caught.
        ApplyAddonTraitProcedure.execute(player);
    }
}
