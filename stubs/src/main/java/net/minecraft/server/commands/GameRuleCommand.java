// Stand-in for Minecraft: GameRuleCommand, the vanilla /gamerule command that shows or sets one of the server's game rules (the mod's JJKU_* rules among them).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

/**
 * A rule is named by one free word and its value parsed from another, where Minecraft registers a
 * literal per rule with a typed value. An integer is accepted only with at most nine digits, so
 * 1000000000 is refused here. Both the query and the set return 1, where Minecraft returns the
 * rule's own command result.
 */
public class GameRuleCommand {
	private static final DynamicCommandExceptionType ERROR_UNKNOWN_RULE = new DynamicCommandExceptionType(name -> new LiteralMessage("Unknown game rule: " + name));
	private static final DynamicCommandExceptionType ERROR_INVALID_VALUE = new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid value: " + value));

	/** register: /gamerule RULE tells the rule's value, /gamerule RULE VALUE sets it (true or false, or a whole number), for permission level 2. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("gamerule").requires(s -> s.m_6761_(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.m_82129_("rule", StringArgumentType.word())
						.executes(c -> rule(c.getSource(), StringArgumentType.getString(c, "rule"), null))
						.then(Commands.m_82129_("value", StringArgumentType.word())
								.executes(c -> rule(c.getSource(), StringArgumentType.getString(c, "rule"), StringArgumentType.getString(c, "value"))))));
	}

	private static int rule(CommandSourceStack source, String name, String value) throws CommandSyntaxException {
		GameRules.Key<?> key = GameRules.standInKey(name);
		if (key == null)
			throw ERROR_UNKNOWN_RULE.create(name);
		GameRules.Value<?> rule = source.m_81377_().m_129900_().m_46170_(key);
		if (value == null) {
			source.m_288197_(() -> Component.m_237113_("Gamerule " + name + " is currently set to: " + rule), false);
			return 1;
		}
		if (rule instanceof GameRules.BooleanValue bool && (value.equals("true") || value.equals("false")))
			bool.m_46246_(Boolean.parseBoolean(value), source.m_81377_());
		else if (rule instanceof GameRules.IntegerValue integer && value.matches("-?\\d{1,9}"))
			integer.m_151489_(Integer.parseInt(value), source.m_81377_());
		else
			throw ERROR_INVALID_VALUE.create(value);
		source.m_288197_(() -> Component.m_237113_("Gamerule " + name + " is now set to: " + rule), true);
		return 1;
	}
}
