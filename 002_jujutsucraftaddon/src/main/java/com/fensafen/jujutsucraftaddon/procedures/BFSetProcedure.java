/*
 * Admin command handler that writes one double into the target's addon capability field
 * blackflashmastery and then syncs it. A target that cannot be resolved ends the command with only
 * an error message.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * /jjkuBlackFlashMastery: sets the "Player" target's black flash mastery to "Value".
 */
public class BFSetProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		double value = DoubleArgumentType.getDouble(arguments, "Value");
		Entity p = new Object() {
			public Entity getEntity() {
				try {
					// A syntax failure in the Player argument is printed and its message sent back
					// to the command source; the null return then stops execute before anything is
					// written.
					return EntityArgument.m_91452_(arguments, "Player");
				} catch (CommandSyntaxException e) {
					e.printStackTrace();
					arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
					return null;
				}
			}
		}.getEntity();
		if (p == null)
			return;
		// If the entity has no addon capability, ifPresent skips the block and nothing is set; no
		// range check is done on the value here.
		p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.blackflashmastery = value;
			capability.syncPlayerVariables(p);
		});
	}
}
