package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command procedure that sets Trait to "Sword Master" and then runs the addon trait step.
 */
public class ChangeTrait12Procedure {
    /**
     * Command procedure to change the targeted player's trait to "Sword Master".
     * <p>
     * Expects the command context to include a "Player" argument (ServerPlayer).
     * If the player and capability are available, the capability's "Trait" value
     * is set to "Sword Master" and the capability is synchronized to the player.
     * After updating the capability, it calls ApplyAddonTraitProcedure.execute(player)
     * to apply any trait-specific effects.
     *
     * @param arguments Command context containing the "Player" argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        // Failures are reported to the command source here: argument errors and anything thrown
        // by ApplyAddonTraitProcedure are both caught. The Trait may already be set by then.
        try {
            ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.Trait = "Sword Master";
                capability.syncPlayerVariables(player);
            });
            // Runs after the Trait has been set and synced, and runs regardless of whether the
            // capability was present.
            ApplyAddonTraitProcedure.execute(player);
        } catch (Exception e) {
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
