package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Command procedure that sets Trait to "Speedy" for the resolved entity and then runs the addon
 * trait step.
 */
public class ChangeTrait3Procedure {
    /**
     * Sets the targeted player's trait to "Speedy".
     * <p>
     * Expects an EntityArgument named "Player" in the provided CommandContext. Updates
     * the player's capability Trait field, synchronizes the player capability, and
     * invokes ApplyAddonTraitProcedure to apply any addon-specific logic for the trait.
     * Handles CommandSyntaxException by printing the stack trace and returning.
     *
     * @param arguments the command context containing the "Player" argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        String traitValue = "Speedy";
        Entity player;
        try {
            // Resolves any entity, not only players. A failed resolution is printed and returns
            // before anything changes.
            player = EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return;
        }
        // Trait is written and synced only when the target has the capability; otherwise it is
        // left as it was.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.Trait = traitValue;
            capability.syncPlayerVariables(player);
        });
        // Still runs when the capability was absent. Exceptions thrown here are not caught.
        ApplyAddonTraitProcedure.execute(player);
    }
}
