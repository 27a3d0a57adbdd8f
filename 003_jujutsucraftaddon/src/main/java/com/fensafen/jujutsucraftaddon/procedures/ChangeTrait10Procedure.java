package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command procedure that sets Trait to "Vessel One" and then runs the addon trait step.
 */
public class ChangeTrait10Procedure {
    /**
     * Command procedure: changes the player's trait to "Vessel One".
     * <p>
     * Expects the command context to contain a "Player" argument of type ServerPlayer.
     * When successful, the player's capability Trait field is updated, the player capability
     * is synchronized, and ApplyAddonTraitProcedure is executed to apply trait-specific logic.
     *
     * @param arguments Command context providing the "Player" argument (ServerPlayer).
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        // Any exception ends the command with a failure message to the source. This includes one
        // thrown by ApplyAddonTraitProcedure after the Trait has already been set and synced.
        try {
            ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.Trait = "Vessel One";
                capability.syncPlayerVariables(player);
            });
            // Runs after the Trait is set, and also when the capability is absent.
            ApplyAddonTraitProcedure.execute(player);
        } catch (Exception e) {
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
