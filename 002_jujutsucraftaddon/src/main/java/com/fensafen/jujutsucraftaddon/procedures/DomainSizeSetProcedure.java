/*
 * Command handler that overwrites the world-wide DomainExpansionRadius with whatever double the
 * argument holds. It then syncs the map variables and reports the new value to the command source.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelAccessor;

/**
 * /jjkuDomainSizeSet: sets the world's domain expansion radius to "DomainSize" and tells the
 * source.
 */
public class DomainSizeSetProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		double size = DoubleArgumentType.getDouble(arguments, "DomainSize");
		JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius = size;
		JujutsucraftModVariables.MapVariables.get(world).syncData(world);
		// The true flag marks the feedback for broadcast, so other operators and the log also
		// receive it.
		arguments.getSource().m_288197_(() -> Component.m_237113_("Domain Size now Is: " + size), true);
	}
}
