// Stand-in for Brigadier: IntegerArgumentType, reads a whole number within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike Brigadier's, this type overrides no getExamples(), so it gives the interface's empty
 * list; it also has no getMinimum() or getMaximum().
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
	private final int minimum;
	private final int maximum;

	private IntegerArgumentType(int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static IntegerArgumentType integer() {
		return integer(Integer.MIN_VALUE);
	}

	public static IntegerArgumentType integer(int min) {
		return integer(min, Integer.MAX_VALUE);
	}

	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		int value = reader.readInt();
		if (value < minimum) {
			reader.setCursor(start);
			throw BuiltInExceptions.INTEGER_TOO_LOW.createWithContext(reader, value, minimum);
		}
		if (value > maximum) {
			reader.setCursor(start);
			throw BuiltInExceptions.INTEGER_TOO_HIGH.createWithContext(reader, value, maximum);
		}
		return value;
	}
}
