/*
 * Provides a command entry point that receives the level and the parsed Brigadier command context.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.LevelAccessor;

public class SetModuleYujiProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
	}
}
