package com.fensafen.jujutsucraftaddon.client.particle;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Scattering mote in the player's exact colour that circles a little and fades over its last 35%.
 */
@OnlyIn(Dist.CLIENT)
public class CursedEnergyParticle extends TextureSheetParticle {
	private final SpriteSet spriteSet;

	public static CursedEnergyParticleProvider provider(SpriteSet spriteSet) {
		return new CursedEnergyParticleProvider(spriteSet);
	}

	public static class CursedEnergyParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public CursedEnergyParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
        public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
			return new CursedEnergyParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected CursedEnergyParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
                                  SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;

		// small, flashy energy mote
		this.m_107250_(0.3F, 0.3F);
		this.f_107663_ *= 2.5F;

		// short lifetime so particles burst and fade
		this.f_107225_ = Math.max(1, 16 + (this.f_107223_.m_188503_(8) - 4));
		this.f_107226_ = 0.0F; // not affected by gravity
		this.f_107219_ = false; // allow movement to be applied each tick

		// scatter and slight upward drift for a shattered cloud effect
		this.f_107215_ = vx + ((this.f_107223_.m_188500_() - 0.5) * 0.04);
		this.f_107216_ = vy + 0.03; // slight rise
		// x and z spread by up to ±0.02 on top of the incoming speed, while y always adds a fixed
		// 0.03.
		this.f_107217_ = vz + ((this.f_107223_.m_188500_() - 0.5) * 0.04);

		// Apply CE color via player capability (client-side). Fallback to white if unavailable.
		applyCEColor(world, x, y, z);

		this.m_108339_(spriteSet);
	}

	// Try to read player's CE color from capability and apply to particle colors.
    private void applyCEColor(ClientLevel world, double x, double y, double z) {
        Player local = Minecraft.m_91087_().f_91074_;
        // Local player first; otherwise m_45924_ with range 64 around the particle.
        Player player = (local != null) ? local : world.m_45924_(x, y, z, 64, false);
        // No else branch, so without a player the colour keeps whatever the base constructor set.
        if (player != null) {
            JujutsucraftaddonModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            // No jitter and no cap here; a channel of 255 gives exactly 1.0.
            this.f_107227_ = vars.ceColorR / 255.0F;
            this.f_107228_ = vars.ceColorG / 255.0F;
            this.f_107229_ = vars.ceColorB / 255.0F;
        }
    }

	@Override
	public int m_6355_(float partialTick) {
		return 0xF000F0; // make particle appear bright/full light
	}

	@Override
	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (!this.f_107220_) {
			// simple animation over exported base frames
			int frame = (this.f_107224_ % 10) + 1;
			// The second argument 10 must match the modulus above.
			this.m_108337_(this.spriteSet.m_5819_(frame, 10));

			// small burst/flash behavior: slight oscillation then fade
			this.f_107215_ += Math.sin(this.f_107224_ * 0.4) * 0.003;
			// Sine on x and cosine on z at the same rate push the particle around a small circle,
			// repeating about every 16 steps (2π / 0.4). The nudges accumulate.
			this.f_107217_ += Math.cos(this.f_107224_ * 0.4) * 0.003;

			// fade out near the end
			if (this.f_107224_ > this.f_107225_ * 0.65F) {
				// t runs from 0 to 1 over the last 35% of f_107225_; e.g. with f_107225_ 16,
				// fading starts past 10.4, and at 12 t is 1.6 / 5.6 ≈ 0.29, so alpha is about
				// 0.71. f_107225_ is at least 1, so the divisor is at least 0.35.
				float t = (float) (this.f_107224_ - this.f_107225_ * 0.65F) / (this.f_107225_ * 0.35F);
				// Math.max holds alpha at 0 if f_107224_ runs past f_107225_.
				this.f_107230_ = Math.max(0.0f, 1.0F - t);
			}
		}
	}
}
