/*
 * Registers the permission-level-4 command jjkuDomainSizeSet, which takes one unbounded double
 * named DomainSize and hands the source's level and the entire context to DomainSizeSetProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.DomainSizeSetProcedure;
import com.mojang.brigadier.arguments.DoubleArgumentType;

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
public class JjkuDomainSizeSetCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkuDomainSizeSet").requires(s -> s.m_6761_(4))
				.then(Commands.m_82129_("DomainSize", Objects.requireNonNull(DoubleArgumentType.doubleArg())).executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					Entity entity = arguments.getSource().m_81373_();
					if (entity == null && world instanceof ServerLevel _servLevel)
						FakePlayerFactory.getMinecraft(_servLevel);
					DomainSizeSetProcedure.execute(world, arguments);
					// The result is always 0, whatever the procedure did.
					return 0;
				})));
	}
}
