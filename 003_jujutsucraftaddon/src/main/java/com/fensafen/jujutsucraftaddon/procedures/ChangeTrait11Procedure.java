package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command procedure that sets Trait to "Cursed Queen" and then runs the addon trait step.
 */
public class ChangeTrait11Procedure {
    /**
     * Command procedure: change the player's Trait to "Cursed Queen".
     * <p>
     * Expects the command arguments to contain an entity/player argument named "Player".
     * Updates the player's capability Trait value, syncs capability data, and calls
     * ApplyAddonTraitProcedure to finalize addon-related trait setup. Exceptions during
     * command execution are reported to the command source as a failure.
     *
     * @param arguments command context containing the target Player argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        // Every exception is reported to the command source as a failure. A failure inside
        // ApplyAddonTraitProcedure still leaves the new Trait in place.
        try {
            ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.Trait = "Cursed Queen";
                capability.syncPlayerVariables(player);
            });
            // Called even when the capability was missing and no Trait was written.
            ApplyAddonTraitProcedure.execute(player);
        } catch (Exception e) {
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
