// Stand-in for Minecraft: Coordinates, a typed position that is resolved against the command's source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public interface Coordinates {
	/** getBlockPos */
	BlockPos m_119566_(CommandSourceStack source);
}
