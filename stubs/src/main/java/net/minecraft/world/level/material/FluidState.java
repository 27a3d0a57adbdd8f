// Stand-in for Minecraft: FluidState, with only what the mod calls.
package net.minecraft.world.level.material;

public class FluidState {
	/** The empty fluid state (no fluid in the block). */
	public static final FluidState EMPTY = new FluidState();

	protected FluidState() {
	}

	/** isEmpty */
	public boolean m_76178_() {
		return true;
	}

	public boolean isEmpty() {
		return m_76178_();
	}

	/** is(TagKey) */
	public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) {
		return false;
	}

	/** createLegacyBlock */
	public net.minecraft.world.level.block.state.BlockState m_76188_() {
		return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
	}
}
