/*
 * Registers an operator command for the mod's JJKU_OST_PLAYER boolean game rule, reachable as a
 * plain toggle or with an explicit true/false argument. The toggle path reads the current rule
 * value and inverts it, then both paths call one setter, which writes the value to the source's
 * server level and sends a confirmation.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.mojang.brigadier.arguments.BoolArgumentType;

import java.util.Objects;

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
		// The bare literal and the "enabled" child each have their own executes, so the argument
		// is optional: omitting it toggles, supplying it sets.
		event.getDispatcher().register(Commands.m_82127_("jjkuostplayer")
				// Permission level filter: 2 = OP level
				.requires(source -> source.m_6761_(2))

				// Default: /jjkuostplayer (toggles the gamerule)
				.executes(context -> {
					return toggleRule(context.getSource());
				})

				// Specific: /jjkuostplayer <true/false>
				.then(Commands.m_82129_("enabled", BoolArgumentType.bool()).executes(context -> {
					boolean newValue = BoolArgumentType.getBool(context, "enabled");
					return setRule(context.getSource(), newValue);
				})));
	}

	/**
	 * Toggles the current gamerule value.
	 */
	private static int toggleRule(CommandSourceStack source) {
		ServerLevel level = source.m_81372_();
		// The toggle depends on the stored value at call time, so starting from false one run
		// stores true; requireNonNull fails fast with a NullPointerException if the rule key has
		// not been assigned.
		boolean currentValue = level.m_6106_().m_5470_()
				.m_46207_(Objects.requireNonNull(JujutsucraftaddonModGameRules.JJKU_OST_PLAYER));
		boolean newValue = !currentValue;
		return setRule(source, newValue);
	}

	/**
	 * Sets the gamerule to the given value and sends success feedback.
	 */
	private static int setRule(CommandSourceStack source, boolean value) {
		ServerLevel level = source.m_81372_();
		// Set the gamerule value in the world's game rules
		GameRules.BooleanValue rule = level.m_6106_().m_5470_()
				.m_46170_(Objects.requireNonNull(JujutsucraftaddonModGameRules.JJKU_OST_PLAYER));
		rule.m_46246_(value, level.m_7654_());
		// The message mirrors the value written, e.g. true gives "JJKU OST Player enabled.", and
		// the method then returns 1.
		source.m_288197_(() -> Component.m_237113_("JJKU OST Player " + (value ? "enabled" : "disabled") + "."), true);
		return 1;
	}
}
