/*
 * Registers jjkuResetSubrace, which takes the source's entity, falls back to a fake player on a
 * server level, and passes it to ResetSubraceProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.ResetSubraceProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuResetSubraceCommand {
	@SubscribeEvent
	public static void registerCommand(final RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuResetSubrace")
						.requires(s -> s.m_6761_(0)).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							Entity entity = arguments.getSource().m_81373_();
							if (entity == null && world instanceof ServerLevel _servLevel)
								entity = FakePlayerFactory.getMinecraft(_servLevel);
							// This assert only runs when JVM assertions are enabled; otherwise a
							// null entity reaches the procedure unchecked.
							assert entity != null;
							ResetSubraceProcedure.execute(entity);
							return 0;
						}));
	}
}
