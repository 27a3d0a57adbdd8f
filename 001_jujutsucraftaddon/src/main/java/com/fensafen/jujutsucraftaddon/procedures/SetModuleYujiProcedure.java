/*
 * Command handler that resolves the Player argument and passes that entity to
 * ModuleYujiAbilitySystem.activateTechnique.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SetModuleYujiProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		// If the argument cannot be resolved, the exception is swallowed, so the command does
		// nothing and reports no error.
		try {
			Entity p = EntityArgument.m_91452_(arguments, "Player");
			ModuleYujiAbilitySystem.activateTechnique(p);
		} catch (CommandSyntaxException ignored) {
		}
	}
}
