/*
 * Admin command handler that stores the given double in the target's addon CursedLevel field and
 * syncs it. No range check is done in this method.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

/**
 * /jjkuCursedLevel: sets the "Player" target's cursed level to "CursedLevelYouWant".
 */
public class CursedLevelProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		double level = DoubleArgumentType.getDouble(arguments, "CursedLevelYouWant");
		Entity p = new Object() {
			public Entity getEntity() {
				try {
					return EntityArgument.m_91452_(arguments, "Player");
				} catch (CommandSyntaxException e) {
					// Unlike the black flash command, a bad Player argument here is only printed
					// to the log, so the sender gets no error message.
					e.printStackTrace();
					return null;
				}
			}
		}.getEntity();
		if (p == null)
			return;
		// Entities without the capability are skipped without notice.
		p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.CursedLevel = level;
			capability.syncPlayerVariables(p);
		});
	}
}
