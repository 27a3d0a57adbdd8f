/*
 * Registers an argument-free, operator-filtered command that runs RemoveBrokenBrain2Procedure on
 * the entity behind the command source, substituting a fake player when there is none.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.RemoveBrokenBrain2Procedure;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuRemoveBrokenBrainCommand {
	@SubscribeEvent
	public static void registerCommand(final RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkuRemoveBrokenBrain").requires(s -> {
			return s.m_6761_(2);
		}).executes(arguments -> {
			Level world = arguments.getSource().getUnsidedLevel();
			// Falls back to a fake player when the source has no entity
			Entity entity = arguments.getSource().m_81373_();

			// Only a missing entity on a server level gets the substitute; if the level is not a
			// ServerLevel, entity stays null and is passed on as null.
			if (entity == null && world instanceof ServerLevel _servLevel)
				entity = FakePlayerFactory.getMinecraft(_servLevel);
			RemoveBrokenBrain2Procedure.execute(entity);
			// Returns 0 after the procedure runs.
			return 0;
		}));
	}

}
