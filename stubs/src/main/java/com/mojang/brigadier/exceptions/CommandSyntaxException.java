// Stand-in for Brigadier: CommandSyntaxException, the error of a command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
	/** How many characters before the cursor getContext() shows. */
	private static final int CONTEXT_WIDTH = 10;

	private final CommandExceptionType type;
	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(CommandExceptionType type, Message message) {
		this(type, message, null, -1);
	}

	public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
		super(message.getString());
		this.type = type;
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	/** The message, followed by where in the typed line the error stands when that is known. */
	@Override
	public String getMessage() {
		String text = message.getString();
		String context = getContext();
		if (context != null) {
			text += " at position " + cursor + ": " + context;
		}
		return text;
	}

	public Message getRawMessage() {
		return message;
	}

	/** The end of the text before the error, marked with <--[HERE]; null without input. */
	public String getContext() {
		if (input == null || cursor < 0) {
			return null;
		}
		int end = Math.min(input.length(), cursor);
		StringBuilder out = new StringBuilder();
		if (end > CONTEXT_WIDTH) {
			out.append("...");
		}
		out.append(input, Math.max(0, end - CONTEXT_WIDTH), end);
		out.append("<--[HERE]");
		return out.toString();
	}

	public CommandExceptionType getType() {
		return type;
	}

	public String getInput() {
		return input;
	}

	public int getCursor() {
		return cursor;
	}
}
