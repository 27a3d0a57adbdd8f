package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ChangeTrait11Procedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		Entity entity = null;
		try {
			// Every exception from here on, including ones from ApplyAddonTraitProcedure, is
			// reported to the command source as a failure. A failed run may stop after Trait was
			// already synced.
			entity = EntityArgument.m_91474_(arguments, "Player");
			{
				Entity _ent = entity;
				_ent.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.Trait = "Cursed Queen";
					capability.syncPlayerVariables(_ent);
				});
			}
			ApplyAddonTraitProcedure.execute(entity);
		} catch (Exception e) {
			((CommandSourceStack) arguments.getSource()).m_81352_(Component.m_237113_(e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}
}
