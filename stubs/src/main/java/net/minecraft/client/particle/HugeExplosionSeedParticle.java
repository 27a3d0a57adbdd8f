// Stand-in for Minecraft: HugeExplosionSeedParticle, with only what the mod calls.
package net.minecraft.client.particle;

public class HugeExplosionSeedParticle extends net.minecraft.client.particle.NoRenderParticle {
	HugeExplosionSeedParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
		super(level, x, y, z);
	}
}
