// Stand-in for Minecraft: ParticleEngine, with only what the mod calls.
package net.minecraft.client.particle;

public class ParticleEngine {
	private final java.util.Map<net.minecraft.client.particle.ParticleRenderType, java.util.Queue<net.minecraft.client.particle.Particle>> f_107289_ = new java.util.IdentityHashMap<>();
	protected net.minecraft.client.multiplayer.ClientLevel f_107287_;

	public ParticleEngine() {
	}

	/** Makes a particle type's provider from the type's sprites (registered through Forge's RegisterParticleProvidersEvent). */
	@FunctionalInterface
	public interface SpriteParticleRegistration<T extends net.minecraft.core.particles.ParticleOptions> {
		net.minecraft.client.particle.ParticleProvider<T> create(net.minecraft.client.particle.SpriteSet sprites);
	}

	public void m_107342_(net.minecraft.client.multiplayer.ClientLevel level) {
		this.f_107287_ = level;
		this.f_107289_.clear();
	}

	public void m_107344_(net.minecraft.client.particle.Particle particle) {
		f_107289_.computeIfAbsent(particle.m_7556_(), type -> new java.util.ArrayDeque<>()).add(particle);
	}

	public net.minecraft.client.particle.Particle m_107370_(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		// Always null and adds nothing, unlike Minecraft, which builds the particle from its
		// provider and adds it.
		return null;
	}

	public String m_107403_() {
		return String.valueOf(f_107289_.values().stream().mapToInt(java.util.Collection::size).sum());
	}
}
