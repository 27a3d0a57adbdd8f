package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Command procedure that sets Trait to "Gifted" for the resolved entity and then runs the addon
 * trait step.
 */
public class ChangeTraitProcedure {
    /**
     * Sets the targeted player's trait to "Gifted".
     * <p>
     * Expects an EntityArgument named "Player" in the provided CommandContext.
     * If present, updates the player's capability Trait property, syncs the
     * capability, and invokes ApplyAddonTraitProcedure to apply
     * any additional trait-related effects.
     *
     * @param arguments command context containing the "Player" argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        String traitValue = "Gifted";
        Entity player;
        try {
            // The argument may resolve to any entity, not only a player. A failure prints the
            // trace and returns with no changes.
            player = EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return;
        }
        // Trait is written and synced only for a target that carries the capability.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.Trait = traitValue;
            capability.syncPlayerVariables(player);
        });
        // Runs after the Trait is already set, and also when the capability was absent. Exceptions
        // from it propagate.
        ApplyAddonTraitProcedure.execute(player);
    }
}
