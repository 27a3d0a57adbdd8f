/*
 * Registers the jjkuTP command when Forge raises its command registration event, and on each run
 * passes the world, the whole command context and the calling entity to TPLocationProcedure, which
 * then reads the coordinates itself.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.TPLocationProcedure;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /jjkuTP Location &lt;X&gt; &lt;Y&gt; &lt;Z&gt;: Gojo's teleport, the command TPLocationProcedure reads its arguments from. */
@Mod.EventBusSubscriber
public class JjkuTPCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// X, Y and Z are parsed as doubles in that order, and only the node after Z has an action,
		// so a command that stops early is incomplete and does nothing.
		event.getDispatcher().register(Commands.m_82127_("jjkuTP").then(Commands.m_82127_("Location").then(Commands.m_82129_("X", DoubleArgumentType.doubleArg())
				.then(Commands.m_82129_("Y", DoubleArgumentType.doubleArg()).then(Commands.m_82129_("Z", DoubleArgumentType.doubleArg()).executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					Entity entity = arguments.getSource().m_81373_();
					// A source with no entity, such as a server console, is given Forge's fake
					// player when the level is a server level, so the procedure still gets an
					// entity.
					if (entity == null && world instanceof ServerLevel _servLevel)
						entity = FakePlayerFactory.getMinecraft(_servLevel);
					TPLocationProcedure.execute(world, arguments, entity);
					// The command reports 0 whatever the procedure does.
					return 0;
				}))))));
	}
}
