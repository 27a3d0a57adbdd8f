/*
 * Registers a command with one entity argument named Friend and no permission requirement, which
 * hands the whole command context, plus the entity that ran it, to JJKUFrienddProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.JJKUFrienddProcedure;

import java.util.Objects;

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
public class JjkurFriendCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuFriend").then(Commands.m_82129_("Friend", Objects.requireNonNull(EntityArgument.m_91466_()))

						.executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();

							Entity entity = arguments.getSource().m_81373_();
							// Sources with no entity, such as the server console, get a fake
							// player for the server level, so the procedure gets a non-null entity
							// whenever the level is a ServerLevel.
							if (entity == null && world instanceof ServerLevel servLevel)
								entity = FakePlayerFactory.getMinecraft(servLevel);
							JJKUFrienddProcedure.execute(arguments, entity);
							// Returns 0 whatever the procedure did.
							return 0;
						})));
	}
}
