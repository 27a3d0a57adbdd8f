// Stand-in for Brigadier: DoubleArgumentType, reads a decimal number within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike Brigadier's, this type overrides no getExamples(), so it gives the interface's empty
 * list; it also has no getMinimum() or getMaximum().
 */
public class DoubleArgumentType implements ArgumentType<Double> {
	private final double minimum;
	private final double maximum;

	private DoubleArgumentType(double minimum, double maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static DoubleArgumentType doubleArg() {
		return doubleArg(-Double.MAX_VALUE);
	}

	public static DoubleArgumentType doubleArg(double min) {
		return doubleArg(min, Double.MAX_VALUE);
	}

	public static DoubleArgumentType doubleArg(double min, double max) {
		return new DoubleArgumentType(min, max);
	}

	public static double getDouble(CommandContext<?> context, String name) {
		return context.getArgument(name, Double.class);
	}

	@Override
	public Double parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		double value = reader.readDouble();
		if (value < minimum) {
			reader.setCursor(start);
			throw BuiltInExceptions.DOUBLE_TOO_LOW.createWithContext(reader, value, minimum);
		}
		if (value > maximum) {
			reader.setCursor(start);
			throw BuiltInExceptions.DOUBLE_TOO_HIGH.createWithContext(reader, value, maximum);
		}
		return value;
	}
}
