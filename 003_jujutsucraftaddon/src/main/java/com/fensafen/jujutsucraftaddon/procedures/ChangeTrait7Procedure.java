package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Command procedure that sets Trait to "The Honored One" for the resolved entity and then runs the
 * addon trait step.
 */
public class ChangeTrait7Procedure {
    /**
     * Command procedure that sets the trait of the targeted player to "The Honored One".
     * <p>
     * Expects the command context to contain a player argument under the name "Player".
     * If the entity is found, its PlayerVariables capability's Trait is updated and the
     * capability is synchronized to the player. Finally, ApplyAddonTraitProcedure is
     * invoked to apply any additional trait-specific effects.
     * <p>
     * If the player argument cannot be resolved, the CommandSyntaxException is printed
     * to standard error and no changes are applied.
     *
     * @param arguments command context containing the target player argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        String traitName = "The Honored One";
        Entity player;
        try {
            // Resolves any entity type. A failure prints the trace and exits with no changes
            // applied.
            player = EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return;
        }
        // Trait and sync are applied only for a target that has the capability.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.Trait = traitName;
            capability.syncPlayerVariables(player);
        });
        // Runs after the Trait is set, or without it when the capability is absent. Exceptions
        // from it reach the caller.
        ApplyAddonTraitProcedure.execute(player);
    }
}
