/*
 * Registers the jjkuSetPVPBase command, gated by m_6761_(2), with two literal subcommands, Team1
 * and Team2. Each resolves the level and the executing entity in the same way and passes both to
 * SetPVPBaseProcedure or SetPVPBase2Procedure respectively. When no entity runs the command on a
 * server level, a Forge fake player is used instead. Both branches return 0.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SetPVPBase2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.SetPVPBaseProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@SuppressWarnings("null")
@Mod.EventBusSubscriber
public class JjkurSetBaseCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkuSetPVPBase").requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("Team1").executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					Entity entity = arguments.getSource().m_81373_();
					// A run from the console or a command block gets a fake player here, so on
					// server levels the procedure never receives a null entity.
					if (entity == null && world instanceof ServerLevel _servLevel)
						entity = FakePlayerFactory.getMinecraft(_servLevel);

					SetPVPBaseProcedure.execute(world, entity);
					return 0;
				})).then(Commands.m_82127_("Team2").executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					Entity entity = arguments.getSource().m_81373_();
					if (entity == null && world instanceof ServerLevel _servLevel)
						entity = FakePlayerFactory.getMinecraft(_servLevel);

					SetPVPBase2Procedure.execute(world, entity);
					return 0;
				})));
	}

}
