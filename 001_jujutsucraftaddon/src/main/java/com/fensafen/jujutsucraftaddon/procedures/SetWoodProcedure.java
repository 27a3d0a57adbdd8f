/*
 * Gives the player named by a command's "Player" argument the technique value 948 in both
 * technique slots of the base mod's player capability. execute resolves the player and passes it
 * to set, which writes both fields and then syncs.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public final class SetWoodProcedure {
	/**
	 * The private constructor keeps this holder of static methods from being instantiated.
	 */
	private SetWoodProcedure() {
	}

	public static void set(Player player) {
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(cap -> {
			cap.PlayerCurseTechnique = 948;
			cap.PlayerCurseTechnique2 = 948;
			cap.syncPlayerVariables(player);
		});
	}

	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		try {
			set(EntityArgument.m_91474_(arguments, "Player"));
		} catch (CommandSyntaxException ex) {
			// A lookup failure is rethrown unchecked rather than swallowed, so the error
			// propagates to the caller.
			throw new IllegalArgumentException("Player argument missing", ex);
		}
	}
}
