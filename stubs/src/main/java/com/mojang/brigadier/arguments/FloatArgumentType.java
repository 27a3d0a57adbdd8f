// Stand-in for Brigadier: FloatArgumentType, reads a float within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike Brigadier's, this type overrides no getExamples(), so it gives the interface's empty
 * list; it also has no getMinimum() or getMaximum().
 */
public class FloatArgumentType implements ArgumentType<Float> {
	private final float minimum;
	private final float maximum;

	private FloatArgumentType(float minimum, float maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static FloatArgumentType floatArg() {
		return floatArg(-Float.MAX_VALUE);
	}

	public static FloatArgumentType floatArg(float min) {
		return floatArg(min, Float.MAX_VALUE);
	}

	public static FloatArgumentType floatArg(float min, float max) {
		return new FloatArgumentType(min, max);
	}

	public static float getFloat(CommandContext<?> context, String name) {
		return context.getArgument(name, Float.class);
	}

	@Override
	public Float parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		float value = reader.readFloat();
		if (value < minimum) {
			reader.setCursor(start);
			throw BuiltInExceptions.FLOAT_TOO_LOW.createWithContext(reader, value, minimum);
		}
		if (value > maximum) {
			reader.setCursor(start);
			throw BuiltInExceptions.FLOAT_TOO_HIGH.createWithContext(reader, value, maximum);
		}
		return value;
	}
}
