package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.LevelAccessor;

public class SetAbyssalGravityProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		// Applies this custom technique under its display name through the shared command
		// setter.
		CustomTechniqueCommandSetSupport.apply(arguments, AbyssalGravityTechniqueProcedure.CT_ID, "Darkness: Black World");
	}
}
