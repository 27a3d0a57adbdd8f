/*
 * Registers the operator-only jjkuBlackFlashMastery command, which takes a decimal Value and then
 * a Player target and passes the whole command context to BFSetProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.BFSetProcedure;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuSetBlackFlashMasteryCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// Value comes before Player, so the syntax is jjkuBlackFlashMastery <Value> <Player>;
		// doubleArg has no bounds, so any double, negative included, is accepted.
		event.getDispatcher().register(Commands.m_82127_("jjkuBlackFlashMastery").requires(s -> s.m_6761_(2))

				.then(Commands.m_82129_("Value", DoubleArgumentType.doubleArg()).then(Commands
						.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();

							Entity entity = null;
							if (arguments.getSource().m_81373_() != null)
								entity = arguments.getSource().m_81373_();
							else if (world instanceof ServerLevel _servLevel)
								entity = FakePlayerFactory.getMinecraft(_servLevel);

							// The procedure gets the context rather than parsed values, so it
							// reads both arguments itself.
							BFSetProcedure.execute(arguments);
							return 0;
						}))));

	}
}
