/*
 * Command handler that reads the target player from the Player argument and a flag from the True
 * argument. It passes both to SecondTechniqueSupport.setSecondTechniqueEnabled with a fixed third
 * argument of true. A CommandSyntaxException while reading either argument is printed and
 * swallowed, so nothing changes.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public class TechniqueRandomizerProcedure
{
    public static void execute(final CommandContext<CommandSourceStack> arguments) {
        try {
            final ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
            final boolean enabled = BoolArgumentType.getBool(arguments, "True");
            SecondTechniqueSupport.setSecondTechniqueEnabled(player, enabled, true);
        }
        catch (final CommandSyntaxException exception) {
            exception.printStackTrace();
        }
    }
}
