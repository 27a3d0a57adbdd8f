/*
 * Command handler that stores the Output argument as the Output player variable of the entity
 * given by the Player argument, then syncs it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

public class SetOuputProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		// The value is read before the player lookup and written unchanged; this code does no
		// rounding or clamping.
		double output = DoubleArgumentType.getDouble(arguments, "Output");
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
		// A failed player lookup yields null here, so nothing is written.
		if (p == null)
			return;
		p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Output = output;
			// The sync call resolves the Player argument again instead of reusing p.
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
