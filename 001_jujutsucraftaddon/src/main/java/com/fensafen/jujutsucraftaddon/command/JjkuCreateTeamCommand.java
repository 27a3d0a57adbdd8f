/*
 * Registers jjkuCreateTeam, which takes the rest of the input as a greedy team name, so spaces are
 * allowed. It passes the level, the context and an entity to JjkuCreateProcedure, and no requires
 * predicate limits who may run it.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.JjkuCreateProcedure;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuCreateTeamCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkuCreateTeam").then(Commands
				.m_82129_("teamName", Objects.requireNonNull(StringArgumentType.greedyString())).executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					Entity entity = arguments.getSource().m_81373_();
					// When the source has no entity, such as a console run, a fake player stands
					// in on a ServerLevel so the procedure still receives an entity. On any other
					// level the entity stays null.
					if (entity == null && world instanceof ServerLevel _servLevel)
						entity = FakePlayerFactory.getMinecraft(_servLevel);

					JjkuCreateProcedure.execute(world, arguments, entity);
					return 1;
				})));
	}
}
