/*
 * Command handler that sets the Profession player variable of the entity given by the Player
 * argument to "Healer", then syncs the variables.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

public class SetHealerProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		String profession = "Healer";
		// The anonymous object turns a failed argument lookup into null and prints the stack trace
		// instead of throwing.
		Entity p = new Object() {
			public Entity getEntity() {
				try {
					return EntityArgument.m_91452_(arguments, "Player");
				} catch (CommandSyntaxException e) {
					e.printStackTrace();
					return null;
				}
			}
		}.getEntity();
		if (p == null)
			return;
		// Entities without the player-variables capability are skipped without any change.
		p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Profession = profession;
			// The sync target comes from resolving the Player argument a second time rather than
			// from reusing p.
			capability.syncPlayerVariables(new Object() {
				public Entity getEntity() {
					try {
						return EntityArgument.m_91452_(arguments, "Player");
					} catch (CommandSyntaxException e) {
						e.printStackTrace();
						return null;
					}
				}
			}.getEntity());
		});
	}
}
