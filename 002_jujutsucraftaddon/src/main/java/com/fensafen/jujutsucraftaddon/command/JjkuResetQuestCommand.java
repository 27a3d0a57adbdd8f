/*
 * Registers the argument-free jjkuResetQuest command, which resolves the source's entity, or a
 * fake player when absent on a server level, and passes it to JjkuResetProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.JjkuResetProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuResetQuestCommand {

	@SubscribeEvent
	public static void registerCommand(final RegisterCommandsEvent event) {
		// No requires filter is attached, so any command source can run this, unlike the
		// operator-only commands beside it.
		event.getDispatcher().register(Commands.m_82127_("jjkuResetQuest")
				.executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					// Falls back to a fake player when the source has no entity
					Entity entity = arguments.getSource().m_81373_();

					if (entity == null && world instanceof ServerLevel _servLevel)
						entity = FakePlayerFactory.getMinecraft(_servLevel);
					JjkuResetProcedure.execute(entity);
					// The result is 0 regardless of what the procedure did.
					return 0;
				})
		
		
				);
	}

}
