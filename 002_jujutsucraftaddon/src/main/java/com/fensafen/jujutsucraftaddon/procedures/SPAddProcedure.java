/*
 * Adds the command's Points to the SP of the player named by the Player argument, syncs it to
 * clients, and reports the new balance to the command's own entity.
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
import net.minecraft.world.entity.player.Player;

public class SPAddProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		// A negative amount takes SP away; the balance does not go below 0.
		double points = DoubleArgumentType.getDouble(arguments, "Points");
		// The Player argument is resolved in an anonymous object so the checked
		// CommandSyntaxException can be caught; on failure the trace is printed and null returned.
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
		p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			// Example: sp 5 with points -8 gives max(0, -3) = 0; with points 2.5 it gives 7.5.
			capability.sp = Math.max(0, capability.sp + points);
			capability.syncPlayerVariables(p);
			// The report goes to the caller, not p, and the long cast drops fractions, so 7.5
			// shows as 7.
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("SP of " + p.m_7755_().getString() + ": " + (long) capability.sp), false);
		});
	}
}
