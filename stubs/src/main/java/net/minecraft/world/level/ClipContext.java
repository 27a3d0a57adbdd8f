// Stand-in for Minecraft: ClipContext, with only what the mod calls.
package net.minecraft.world.level;

/**
 * Unlike the game, getBlockShape ignores the Block mode and the entity, always giving the state's
 * collision shape.
 */
public class ClipContext {
	private final net.minecraft.world.phys.Vec3 from;
	private final net.minecraft.world.phys.Vec3 to;
	private final Block block;
	private final Fluid fluid;
	private final net.minecraft.world.entity.Entity entity;

	public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) {
		this.from = from;
		this.to = to;
		this.block = block;
		this.fluid = fluid;
		this.entity = entity;
	}

	public enum Block {
		COLLIDER,
		OUTLINE,
		VISUAL,
		FALLDAMAGE_RESETTING;
	}

	public enum Fluid {
		NONE,
		SOURCE_ONLY,
		ANY,
		WATER;
	}

	/** getTo */
	public net.minecraft.world.phys.Vec3 m_45693_() {
		return to;
	}

	/** getFrom */
	public net.minecraft.world.phys.Vec3 m_45702_() {
		return from;
	}

	/** getBlockShape */
	public net.minecraft.world.phys.shapes.VoxelShape m_45694_(net.minecraft.world.level.block.state.BlockState state, BlockGetter level, net.minecraft.core.BlockPos pos) {
		return state.m_60812_(level, pos);
	}
}
