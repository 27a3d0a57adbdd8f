/*
 * Registers the operator-gated "jjkumobOST" command, which controls the JJKU_MOB_OSTS boolean game
 * rule. With no argument it flips the rule; with a boolean argument it sets the rule to that
 * value. Both paths end in setRule, which writes the rule and sends feedback.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuMobOSTCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkumobOST").requires(source -> source.m_6761_(2))
				.executes(context -> toggleRule(context.getSource()))
				.then(Commands.m_82129_("enabled", BoolArgumentType.bool())
						.executes(context -> setRule(context.getSource(), BoolArgumentType.getBool(context, "enabled")))));
	}

	/**
	 * Reads the rule's current value and passes its negation on, so the write and the message come
	 * from setRule alone. For example, if the rule is true, the command disables it.
	 */
	private static int toggleRule(CommandSourceStack source) {
		ServerLevel level = source.m_81372_();
		boolean current = level.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS);
		return setRule(source, !current);
	}

	private static int setRule(CommandSourceStack source, boolean value) {
		ServerLevel level = source.m_81372_();
		GameRules.BooleanValue gameRule = level.m_6106_().m_5470_().m_46170_(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS);
		gameRule.m_46246_(value, level.m_7654_());
		// The text follows the new value; passing false gives "JJKU Mob OST disabled.".
		source.m_288197_(() -> Component.m_237113_("JJKU Mob OST " + (value ? "enabled" : "disabled") + "."), true);
		// Returns 1 for both the toggle path and the explicit-set path.
		return 1;
	}
}
