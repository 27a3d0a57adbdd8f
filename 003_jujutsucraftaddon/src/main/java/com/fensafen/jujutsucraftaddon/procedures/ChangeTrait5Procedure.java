package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Command procedure that sets Trait to "Resistant" for the resolved entity and then runs the addon
 * trait step.
 */
public class ChangeTrait5Procedure {
    /**
     * Sets the targeted player's Trait capability to "Resistant" and applies addon-specific
     * trait logic.
     *
     * <p>
     * This procedure reads a player entity from the provided command context and updates the
     * player's capability (PLAYER_VARIABLES_CAPABILITY) Trait field to "Resistant". It then
     * calls {@link ApplyAddonTraitProcedure#execute(Entity)} to apply any addon-related changes
     * for the updated trait. If the entity cannot be resolved from the command context, the
     * method prints the exception stack trace and returns without changing any data.
     * </p>
     *
     * @param arguments the command context containing the "Player" argument that targets the entity
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        String traitValue = "Resistant";
        Entity player;
        try {
            // The target may be any entity. A CommandSyntaxException is printed and stops the
            // command before the capability or the trait step is reached.
            player = EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return;
        }
        // Only a target carrying the capability gets the new Trait and a sync; any other target
        // keeps its current state.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.Trait = traitValue;
            capability.syncPlayerVariables(player);
        });
        // Reached even when the capability was absent. Nothing here catches its exceptions.
        ApplyAddonTraitProcedure.execute(player);
    }
}
