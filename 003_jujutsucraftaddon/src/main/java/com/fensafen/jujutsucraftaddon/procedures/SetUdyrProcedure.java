package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.LevelAccessor;

public class SetUdyrProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		// Applies this custom technique under its display name through the shared command
		// setter, the same id and name jjkuCTForce uses.
		CustomTechniqueCommandSetSupport.apply(arguments, UdyrTechniqueProcedure.CT_ID, "Udyr: Wilding Claw Stance");
	}
}
