/*
 * Command handler that resets the chosen player's Vessel One trait through
 * ApplyAddonTraitProcedure. When someone other than that player ran the command, it also tells the
 * sender that the trait is unavailable.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ChangeTrait10Procedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		// When the exception has no message, its toString is shown instead.
		try {
			// Any exception, including a bad selector, is reported to the command source as a
			// failure.
			ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
			Entity entity = player;
			ApplyAddonTraitProcedure.resetVesselOneWip(player);
			// Only the sender is told, so a player targeting themselves gets no message here.
			if (((CommandSourceStack) arguments.getSource()).m_81373_() != player) {
				((CommandSourceStack) arguments.getSource())
						.m_288197_(() -> Component.m_237113_(player.m_7755_().getString() + ": Vessel One (WIP) is not available yet. Trait set to None."), false);
			}
		} catch (Exception e) {
			((CommandSourceStack) arguments.getSource()).m_81352_(Component.m_237113_(e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	/**
	 * Sets Trait to "Vessel One" on the given capability, then syncs it for the entity.
	 */
	private static void setVesselOneTrait(Entity entity, JujutsucraftaddonModVariables.PlayerVariables capability) {
		capability.Trait = "Vessel One";
		capability.syncPlayerVariables(entity);
	}
}
