/*
 * Client-only sprite particle in a near-black, mostly opaque tint that drifts only horizontally,
 * cycles eight frames, grows and fades over its life. Its provider keeps the SpriteSet and creates
 * one instance per spawn. The tick override derives the frame from f_107224_ and recomputes size
 * and alpha from the elapsed fraction of f_107225_.
 */
package com.fensafen.jujutsucraftaddon.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ShadowRippleParticle extends TextureSheetParticle {

	private final SpriteSet spriteSet;

	public static ShadowRippleParticleProvider provider(SpriteSet spriteSet) {
		return new ShadowRippleParticleProvider(spriteSet);
	}

	public static class ShadowRippleParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public ShadowRippleParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new ShadowRippleParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected ShadowRippleParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
			SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		// 深渊 近黑的暗蓝色
		this.f_107227_ = 0.0f;
		this.f_107228_ = 0.0f;
		this.f_107229_ = 0.02f;
		this.f_107230_ = 0.9f;
		this.m_107250_(0.5f, 0.1f);
		this.f_107663_ *= 5.5F;
		// 中等寿命，带少量随机浮动
		this.f_107225_ = Math.max(1, 22 + (this.f_107223_.m_188503_(6) - 3));
		this.f_107226_ = 0.0F;
		this.f_107219_ = false;
		// Horizontal speed is kept at 4% of what the spawner passes; vertical speed is zeroed, so
		// the ripple spreads flat.
		this.f_107215_ = vx * 0.04;
		this.f_107216_ = 0.0;
		this.f_107217_ = vz * 0.04;
		this.m_108339_(spriteSet);
	}

	// 全亮
	@Override
	public int m_6355_(float partialTick) {
		return 0xF000F0;
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (this.f_107220_)
			return;
		// 用完整 1..8 帧
		this.m_108337_(spriteSet.m_5819_((this.f_107224_ / 2) % 8 + 1, 8));
		// t is the elapsed fraction of life, 0 at spawn; for example, 11 of 22 ticks gives 0.5.
		float t = (float) this.f_107224_ / (float) this.f_107225_;
		// 随寿命放大，再统一整体缩小
		this.f_107663_ = (5.5F + t * 3.5F) * 0.2F;
		// Alpha falls quadratically from 0.9: t=0.5 gives 0.675, and it approaches zero as t nears
		// 1.
		this.f_107230_ = 0.9F * (1.0F - t * t);
	}
}
