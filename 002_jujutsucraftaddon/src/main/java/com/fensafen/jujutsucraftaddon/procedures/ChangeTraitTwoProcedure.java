/*
 * Command handler that resolves the "Player" argument, sets that entity's capability Trait to
 * "Cursed" and syncs it, then calls ApplyAddonTraitProcedure. A failed lookup is printed, reported
 * to the command source, and ends the run with nothing changed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ChangeTraitTwoProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		String JujutsuVar = "Cursed";
		Entity entity = null;
		try {
			entity = EntityArgument.m_91452_(arguments, "Player");
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
			arguments.getSource().m_81352_(Component.m_237113_(e.getMessage()));
			return;
		}
		{
			Entity _ent = entity;
			_ent.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Trait = JujutsuVar;
				capability.syncPlayerVariables(_ent);
			});
		}
		// Called even when the entity lacks the capability and Trait stayed unchanged.
		ApplyAddonTraitProcedure.execute(entity);
	}
}
