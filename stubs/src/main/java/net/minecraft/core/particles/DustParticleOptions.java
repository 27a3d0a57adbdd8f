// Stand-in for Minecraft: DustParticleOptions, with only what the mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions implements net.minecraft.core.particles.ParticleOptions {
	/** REDSTONE */
	public static final DustParticleOptions f_123656_ = new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.0F, 0.0F), 1.0F);

	private final org.joml.Vector3f color;
	private final float scale;

	public DustParticleOptions(org.joml.Vector3f color, float scale) {
		this.color = color;
		this.scale = scale;
	}

	/** getScale */
	public float m_175813_() {
		return scale;
	}

	/** getColor */
	public org.joml.Vector3f m_252837_() {
		return color;
	}
}
