// Stand-in for Minecraft: BlockParticleOption, with only what the mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements net.minecraft.core.particles.ParticleOptions {
	private final ParticleType<BlockParticleOption> type;
	private final net.minecraft.world.level.block.state.BlockState state;

	public BlockParticleOption(ParticleType<BlockParticleOption> type, net.minecraft.world.level.block.state.BlockState state) {
		this.type = type;
		this.state = state;
	}

}
