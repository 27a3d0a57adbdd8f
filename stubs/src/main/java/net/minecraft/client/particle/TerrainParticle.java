// Stand-in for Minecraft: TerrainParticle, with only what the mod calls.
package net.minecraft.client.particle;

public class TerrainParticle extends net.minecraft.client.particle.TextureSheetParticle {
	private final net.minecraft.core.BlockPos pos;

	public TerrainParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, net.minecraft.world.level.block.state.BlockState state) {
		this(level, x, y, z, xSpeed, ySpeed, zSpeed, state, net.minecraft.core.BlockPos.m_274561_(x, y, z));
	}

	public TerrainParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {
		// No sprite or tint is taken from the block state, unlike Minecraft.
		super(level, x, y, z, xSpeed, ySpeed, zSpeed);
		this.pos = pos;
		this.f_107226_ = 1.0F;
		this.f_107663_ /= 2.0F;
	}

	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return net.minecraft.client.particle.ParticleRenderType.f_107429_;
	}

}
