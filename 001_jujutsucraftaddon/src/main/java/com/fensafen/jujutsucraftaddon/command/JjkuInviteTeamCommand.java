/*
 * Registers /jjkuInviteTeam with one player argument and hands the whole command context plus an
 * acting entity to IniviteTeamProcedure. It is the only command in this package with no requires
 * check, so any source can run it.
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
		event.getDispatcher().register(Commands.m_82127_("jjkuInviteTeam").then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
			Level world = arguments.getSource().getUnsidedLevel();
			// With no source entity, as from the console, a server level supplies a fake player,
			// so the procedure still gets an entity. On a level that is not a ServerLevel, entity
			// stays null.
			Entity entity = arguments.getSource().m_81373_() == null ? (world instanceof ServerLevel _servLevel ? FakePlayerFactory.getMinecraft(_servLevel) : null) : arguments.getSource().m_81373_();

			IniviteTeamProcedure.execute(arguments, entity);
			return 1;
		})));
	}
}
