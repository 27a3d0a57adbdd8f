/*
 * Registers the same operator-gated tree under two root literals, "jjkuSecondTechnique" and
 * "jjkusecondtechnique", because Brigadier literals are case-sensitive. Given only a Player, the
 * command reports that player's stored second technique name and whether it is enabled, and
 * changes nothing. Adding the boolean argument named "True" runs TechniqueRandomizerProcedure with
 * the whole command context, so any use of the boolean's value happens inside that procedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SecondTechniqueSupport;
import com.fensafen.jujutsucraftaddon.procedures.TechniqueRandomizerProcedure;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkurSecondTechniqueCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// Each call builds a fresh tree, so the two roots do not share nodes.
		event.getDispatcher().register(buildRoot("jjkuSecondTechnique"));
		event.getDispatcher().register(buildRoot("jjkusecondtechnique"));
	}

	private static LiteralArgumentBuilder<CommandSourceStack> buildRoot(String rootLiteral) {
		return (LiteralArgumentBuilder<CommandSourceStack>) Commands.m_82127_(rootLiteral)
				.requires(source -> source.m_6761_(2))
				.then(Commands.m_82129_("Player", EntityArgument.m_91466_())
						.executes(arguments -> {
							ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
							// Both values are read once, before the message is built, and the
							// feedback supplier captures them.
							boolean enabled = SecondTechniqueSupport.isSecondTechniqueEnabled(player);
							String storedName = SecondTechniqueSupport.getStoredSecondTechniqueName(player);
							// Passing false means only the command source receives this status
							// message.
							arguments.getSource().m_288197_(
									() -> Component.m_237113_("2a tecnica de " + player.m_36316_().getName() + ": "
											+ storedName + " | ativa: " + enabled),
									false);
							return 1;
						})
						.then(Commands.m_82129_("True", BoolArgumentType.bool())
								.executes(arguments -> {
									// The procedure receives the raw context and resolves the
									// Player and boolean arguments itself. This executor returns 1
									// whatever the outcome.
									TechniqueRandomizerProcedure.execute(arguments);
									return 1;
								})));
	}
}
