/*
 * Registers /jjkuProfessionLevel for sources passing the level-2 check, with a player argument and
 * a level from 1 to 5. It passes the whole command context, not parsed values, to
 * ProfessionLevelProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.ProfessionLevelProcedure;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuProfessionLevelCommand {

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkuProfessionLevel").requires(s -> s.m_6761_(2))
				.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
						.then(Commands.m_82129_("Level", IntegerArgumentType.integer(1, 5)).executes(arguments -> {

							ProfessionLevelProcedure.execute(arguments);
							return 1;
						}))));
	}
}
