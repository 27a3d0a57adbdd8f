// Stand-in for Minecraft: TextureSheetParticle, with only what the mod calls.
package net.minecraft.client.particle;

public abstract class TextureSheetParticle extends net.minecraft.client.particle.SingleQuadParticle {
	protected net.minecraft.client.renderer.texture.TextureAtlasSprite f_108321_;

	protected TextureSheetParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
		super(level, x, y, z);
	}

	protected TextureSheetParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		super(level, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	protected void m_108337_(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
		this.f_108321_ = sprite;
	}

	public void m_108339_(net.minecraft.client.particle.SpriteSet sprites) {
		if (!this.f_107220_)
			this.m_108337_(sprites.m_5819_(this.f_107224_, this.f_107225_));
	}
}
