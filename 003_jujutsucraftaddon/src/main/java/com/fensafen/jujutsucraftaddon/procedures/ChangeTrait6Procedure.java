package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Command procedure that sets Trait to "Healthy" for the resolved entity and then runs the addon
 * trait step.
 */
public class ChangeTrait6Procedure {
    /**
     * Command procedure that sets the targeted player's Trait capability value to "Healthy".
     * <p>
     * The method expects a command context containing a "Player" entity argument.
     * If the entity is present, its PlayerVariables capability is updated to set
     * Trait = "Healthy" and the capability is synchronized to the player. After updating
     * the capability, ApplyAddonTraitProcedure.execute(player) is called to perform any
     * additional trait-specific setup.
     * <p>
     * If the EntityArgument cannot be retrieved, the CommandSyntaxException stack trace is
     * printed and no further action is taken.
     *
     * @param arguments Command context containing CommandSourceStack and the "Player" argument
     */
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        String newTrait = "Healthy";
        Entity player;
        try {
            // Not restricted to players. A syntax error prints its trace and returns before any
            // data is changed.
            player = EntityArgument.m_91452_(arguments, "Player");
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
            arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return;
        }
        // The write and sync happen only if the capability is present; a target without it keeps
        // its old state.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.Trait = newTrait;
            capability.syncPlayerVariables(player);
        });
        // Always reached once the entity resolves, even if no Trait was written. Its exceptions
        // are not caught here.
        ApplyAddonTraitProcedure.execute(player);
    }
}
