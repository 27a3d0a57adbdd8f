/*
 * Registers the operator-only jjkuSPAdd command, which takes a decimal Points value and a Player
 * target and hands the context plus a resolved source entity to SPAddProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SPAddProcedure;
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
public class JjkuSkillPointsCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuSPAdd").requires(s -> s.m_6761_(2))
						.then(Commands.m_82129_("Points", DoubleArgumentType.doubleArg()).then(Commands
								.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
									Level world = arguments.getSource().getUnsidedLevel();
									// The issuing entity is used when present; console and
									// command-block sources get Forge's shared fake player for the
									// level, so on a ServerLevel the procedure always receives a
									// non-null entity.
									Entity entity = arguments.getSource().m_81373_();
									if (entity == null && world instanceof ServerLevel _servLevel)
										entity = FakePlayerFactory.getMinecraft(_servLevel);
									// Both the context, for Points and Player, and the resolved
									// entity are passed on.
									SPAddProcedure.execute(arguments, entity);
									return 0;
								}))));
	}
}
