/*
 * Registers the operator-only, argument-free jjkuSokaMona command, which runs SokaProcedure on the
 * entity that issued it.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SokaProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuSokaMonaCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkuSokaMona").requires(s -> s.m_6761_(2))
				.executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					// Without an issuing entity, such as from the console, Forge's fake player for
					// the server level stands in, so the procedure gets a non-null entity whenever
					// the level is a ServerLevel.
					Entity entity = arguments.getSource().m_81373_();
					if (entity == null && world instanceof ServerLevel _servLevel)
						entity = FakePlayerFactory.getMinecraft(_servLevel);
					SokaProcedure.execute(entity);
					return 0;
				}));
	}
}
