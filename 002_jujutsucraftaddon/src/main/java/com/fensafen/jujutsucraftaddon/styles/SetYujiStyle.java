/*
 * Writes style code 2 into the player variables of the entity from the command's "Player" argument
 * and then syncs them; an entity without the capability gets no change.
 */
package com.fensafen.jujutsucraftaddon.styles;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SetYujiStyle {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		// The argument lookup's checked exception is caught in this inner method, which prints the
		// trace and returns null so that the following check can end the command quietly.
		Entity target = new Object() {
			public Entity getEntity() {
				try {
					return EntityArgument.m_91452_(arguments, "Player");
				} catch (CommandSyntaxException e) {
					e.printStackTrace();
					return null;
				}
			}
		}.getEntity();
		if (target == null)
			return;
		// Style 2 is the code ReturnFightingStyle names "Yuji(Base)".
		target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Style = 2;
			capability.syncPlayerVariables(target);
		});
	}
}
