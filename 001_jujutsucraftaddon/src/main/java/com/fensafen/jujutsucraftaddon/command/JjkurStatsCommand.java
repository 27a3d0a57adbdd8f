/*
 * Registers two commands, jjkustats and jjkustatsbase, that pass the command source's entity to
 * CellphoneRightclickedProcedure or StatusProcedure and return 1. Neither has a requires check.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.CellphoneRightclickedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.StatusProcedure;
import com.mojang.brigadier.Command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkurStatsCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		Command<CommandSourceStack> stats = arguments -> {
			// The source entity is passed as is, with no player check, unlike the Sukuna command.
			Entity entity = arguments.getSource().m_81373_();
			CellphoneRightclickedProcedure.execute(entity);
			return 1;
		};
		Command<CommandSourceStack> statsBase = arguments -> {
			Entity entity = arguments.getSource().m_81373_();
			StatusProcedure.execute(entity);
			return 1;
		};

		// There is no requires filter, so any command source can run both commands, not just those
		// allowed by m_6761_(2).
		event.getDispatcher().register(Commands.m_82127_("jjkustats").executes(stats));
		event.getDispatcher().register(Commands.m_82127_("jjkustatsbase").executes(statsBase));
	}
}
