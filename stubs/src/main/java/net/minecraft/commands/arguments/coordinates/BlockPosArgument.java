// Stand-in for Minecraft: BlockPosArgument, a command argument for a block position ("x y z", "~ ~ ~").
package net.minecraft.commands.arguments.coordinates;

import java.util.Arrays;
import java.util.Collection;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
	protected BlockPosArgument() {
	}

	/** blockPos */
	public static BlockPosArgument m_118239_() {
		return new BlockPosArgument();
	}

	public static BlockPosArgument blockPos() {
		return m_118239_();
	}

	@Override
	public Coordinates parse(StringReader reader) throws CommandSyntaxException {
		return WorldCoordinates.parseInt(reader);
	}

	/** getBlockPos */
	public static BlockPos m_174395_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, Coordinates.class).m_119566_(context.getSource());
	}

	/** getLoadedBlockPos, as the code calls it with the context alone. */
	public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		// Neither overload checks that the position is loaded or inside the world, and the level
		// is ignored; Minecraft throws in either case.
		return m_174395_(context, name);
	}

	/** getLoadedBlockPos in a given level. */
	public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, ServerLevel level, String name) throws CommandSyntaxException {
		return m_174395_(context, name);
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("0 0 0", "~ ~ ~", "~1 ~-2 ~0.5");
	}
}
