/*
 * Registers the operator-gated "jjkuostplayer" command for the JJKU_OST_PLAYER boolean game rule.
 * Called bare, it inverts the rule's current value; called with a boolean, it sets that value.
 * Both routes share setRule, which writes the rule and then sends feedback naming the new state.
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
public class JjkuOstPlayerCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("jjkuostplayer").requires(source -> source.m_6761_(2))
				.executes(context -> toggleRule(context.getSource()))
				.then(Commands.m_82129_("enabled", BoolArgumentType.bool())
						.executes(context -> setRule(context.getSource(), BoolArgumentType.getBool(context, "enabled")))));
	}

	/**
	 * The current value is read here and inverted before delegating. For example, if the rule is
	 * false, setRule receives true and reports "JJKU OST Player enabled.".
	 */
	private static int toggleRule(CommandSourceStack source) {
		ServerLevel level = source.m_81372_();
		boolean current = level.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OST_PLAYER);
		return setRule(source, !current);
	}

	private static int setRule(CommandSourceStack source, boolean value) {
		ServerLevel level = source.m_81372_();
		GameRules.BooleanValue gameRule = level.m_6106_().m_5470_().m_46170_(JujutsucraftaddonModGameRules.JJKU_OST_PLAYER);
		// The rule is written first, so the feedback that follows reflects a change that has
		// already been applied.
		gameRule.m_46246_(value, level.m_7654_());
		source.m_288197_(() -> Component.m_237113_("JJKU OST Player " + (value ? "enabled" : "disabled") + "."), true);
		// Both routes return 1.
		return 1;
	}
}
