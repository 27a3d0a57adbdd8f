/*
 * Handles a command that resolves a target player and a level, writes the matching EXP into the
 * player's capability, then reports the change to the command source and to the player.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sets a player's profession EXP to the floor of the given level (clamped to 1..5).
 */
public class ProfessionLevelProcedure {

	public static void execute(CommandContext<CommandSourceStack> arguments) {
		ServerPlayer target;
		try {
			target = EntityArgument.m_91474_(arguments, "Player");
		} catch (CommandSyntaxException e) {
			// If the player argument cannot be resolved, the command ends without any feedback.
			return;
		}
		// Example: a requested 9 becomes 5 and 0 becomes 1, so levelFloor only sees values from 1
		// to 5.
		int requested = Math.max(1, Math.min(5, IntegerArgumentType.getInteger(arguments, "Level")));
		final double exp = ProfessionSystem.levelFloor(requested);
		target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(cap -> {
					cap.ProfessionEXP = exp;
					// The sync runs inside the lambda, so it happens only when the capability is
					// present.
					cap.syncPlayerVariables(target);
				});
		String prof = ProfessionSystem.professionOf(target);
		final String shown = ProfessionSystem.displayName(prof);
		arguments.getSource().m_288197_(() -> Component.m_237113_(
				"Profession level set: " + shown + " Lv." + requested + " (" + (int) exp + " EXP)"), true);
		target.m_5661_(Component.m_237113_("\u00a76\u272a Profession Level set: \u00a7e" + shown + " \u00a77Lv."
				+ requested), false);
		// The level is still set for a player with no profession; this note goes only to the
		// command source and is not broadcast to operators.
		if ("None".equals(prof))
			arguments.getSource().m_288197_(
					() -> Component.m_237113_("Note: this player has no profession yet \u2014 use /jjkuSetProfession first."),
					false);
	}
}
