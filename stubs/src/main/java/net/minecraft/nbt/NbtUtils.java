// Stand-in for Minecraft: NbtUtils, with only what the mod calls.
package net.minecraft.nbt;

import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
	private NbtUtils() {
	}

	/** writeBlockState: the stand-in's block states carry no data, so the compound is empty. */
	public static CompoundTag m_129202_(BlockState state) {
		return new CompoundTag();
	}
}
