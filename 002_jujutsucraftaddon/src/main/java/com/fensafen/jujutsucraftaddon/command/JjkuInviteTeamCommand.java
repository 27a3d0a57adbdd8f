/*
 * Registers jjkuInviteTeam, with no permission check, which takes one entity argument named Player
 * and passes the whole context plus the caller to IniviteTeamProcedure. The procedure gets the
 * target only through the context, under that name.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.IniviteTeamProcedure;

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
public class JjkuInviteTeamCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuInviteTeam")
						.then(Commands.m_82129_("Player",
								Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									Level world = arguments.getSource().getUnsidedLevel();
									Entity entity = arguments.getSource().m_81373_();
									// Sources without an entity get a fake player on a server
									// level, so the procedure still receives an inviting entity.
									if (entity == null && world instanceof ServerLevel _servLevel)
										entity = FakePlayerFactory.getMinecraft(_servLevel);
									IniviteTeamProcedure.execute(arguments, entity);
									// The result is always 0.
									return 0;
								})));
	}
}
