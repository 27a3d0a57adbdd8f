// Stand-in for Minecraft: ResourceLocationArgument, a command argument read as a resource location (namespace:path; minecraft when no namespace is given).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
	private static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

	/** id */
	public static ResourceLocationArgument m_106984_() {
		return new ResourceLocationArgument();
	}

	@Override
	public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		ResourceLocation id = ResourceLocation.m_135820_(read(reader));
		if (id == null || reader.getCursor() == start) {
			reader.setCursor(start);
			throw ERROR_INVALID.createWithContext(reader);
		}
		return id;
	}

	/** Reads the characters a resource location may hold, up to the next other one. */
	public static String read(StringReader reader) {
		int start = reader.getCursor();
		while (reader.canRead() && isIdChar(reader.peek()))
			reader.skip();
		return reader.getString().substring(start, reader.getCursor());
	}

	private static boolean isIdChar(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
	}
}
