// Stand-in for Minecraft: Commands, the server's command dispatcher and the builders commands are written with.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
	private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

	public static final int LEVEL_ALL = 0;
	public static final int LEVEL_MODERATORS = 1;
	public static final int LEVEL_GAMEMASTERS = 2;
	public static final int LEVEL_ADMINS = 3;
	public static final int LEVEL_OWNERS = 4;

	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public Commands() {
	}

	/** A server's commands: the vanilla commands the stand-in has (the same for every selection), before the mods add theirs. */
	public Commands(CommandSelection selection) {
		net.minecraft.server.commands.AdvancementCommands.register(dispatcher);
		net.minecraft.server.commands.EffectCommands.m_136953_(dispatcher);
		net.minecraft.server.commands.GameRuleCommand.register(dispatcher);
		net.minecraft.server.commands.GiveCommand.register(dispatcher);
		net.minecraft.server.commands.KillCommand.m_137807_(dispatcher);
	}

	/** Which server the commands are for; the stand-in host is the integrated server. */
	public enum CommandSelection {
		ALL, DEDICATED, INTEGRATED;
	}

	/** getDispatcher */
	public CommandDispatcher<CommandSourceStack> m_82094_() {
		return dispatcher;
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return m_82094_();
	}

	/** literal */
	public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return m_82127_(name);
	}

	/** argument */
	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return m_82129_(name, type);
	}

	/** performPrefixedCommand: runs a typed command line (a leading '/' is dropped). */
	public int m_230957_(CommandSourceStack source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		return m_82117_(dispatcher.parse(line, source), line);
	}

	public int performPrefixedCommand(CommandSourceStack source, String command) {
		return m_230957_(source, command);
	}

	/** performCommand: runs a parsed line; a syntax error or a failing command is told to the source in red and gives 0. */
	public int m_82117_(ParseResults<CommandSourceStack> parse, String command) {
		CommandSourceStack source = parse.getContext().getSource();
		com.mojang.brigadier.ResultConsumer<CommandSourceStack> callback = source.callback();
		try {
			int result = dispatcher.execute(parse);
			if (callback != null)
				callback.onCommandComplete(parse.getContext().build(command), true, result);
			return result;
		} catch (CommandSyntaxException e) {
			if (callback != null)
				callback.onCommandComplete(parse.getContext().build(command), false, 0);
			source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
			if (e.getInput() != null && e.getCursor() >= 0)
				source.m_81352_(Component.m_237113_(e.getContext()));
			return 0;
		} catch (RuntimeException e) {
			LOGGER.error("Command exception: /{}", command, e);
			source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
			return 0;
		}
	}
}
