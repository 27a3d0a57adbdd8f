package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.LevelAccessor;

public class SetIdolOfHungerProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		// Applies this custom technique under its display name through the shared command
		// setter, the same id and name jjkuCTForce uses.
		CustomTechniqueCommandSetSupport.apply(arguments, IdolOfHungerTechniqueProcedure.CT_ID, "Idol of Hunger: Idol Bite");
	}
}
