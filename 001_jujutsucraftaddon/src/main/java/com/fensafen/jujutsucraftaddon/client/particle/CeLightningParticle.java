/*
 * Client-only particle for short flashes that keep part of their spawn speed, glow at a constant
 * light value and cycle through 8 frames. The provider's m_6966_ passes position, speed and its
 * SpriteSet to the constructor. The constructor scales size and speed and picks a jittered
 * f_107225_. It then tints the particle from a player's capability data through applyCEColor
 * before choosing a first sprite, and each m_5989_ call advances the frame.
 */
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

@OnlyIn(Dist.CLIENT)
public class CeLightningParticle extends TextureSheetParticle {
	private final SpriteSet spriteSet;

	public static CeLightningParticleProvider provider(SpriteSet spriteSet) {
		return new CeLightningParticleProvider(spriteSet);
	}

	public static class CeLightningParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public CeLightningParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new CeLightningParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected CeLightningParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
			SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;

		// large, flashy spark-like base size
		this.m_107250_(1.0F, 1.0F);
		this.f_107663_ *= 1.6f;

		// short-lived flashes
		this.f_107225_ = Math.max(1, 11 + (this.f_107223_.m_188503_(6) - 3));
		this.f_107226_ = 0.0F;
		this.f_107219_ = false;

		// quicker, scattering motion to feel energetic
		this.f_107215_ = vx * 0.3;
		this.f_107216_ = vy * 0.3;
		this.f_107217_ = vz * 0.3;

		// Apply CE color via player capability (client-side). Fallback to a blue-ish white if unavailable.
		applyCEColor(world, x, y, z);

		this.m_108339_(spriteSet);
	}

	// Try to read player's CE color from capability and apply to particle colors.
	private void applyCEColor(ClientLevel world, double x, double y, double z) {
        // The value read from the Minecraft instance is preferred; only when it is null is
        // world.m_45924_ asked with 64 and false around the spawn point. The colour therefore
        // comes from whichever player is found here, not from anything passed to the provider.
        Player player = Minecraft.m_91087_().f_91074_;

        if (player == null) {
            player = world.m_45924_(x, y, z, 64, false);
        }

        if (player != null) {
			// If the capability is absent, a freshly built PlayerVariables supplies whatever
			// colour fields it starts with instead of failing.
			JujutsucraftaddonModVariables.PlayerVariables vars = player
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

			// One jitter value scales all three channels, so the hue holds while brightness
			// varies; Math.min caps each channel at 1: ceColorR 255 with jitter 1.2 gives 1.2,
			// capped to 1.0, while 100 with jitter 0.9 gives about 0.353.
			float jitter = 0.9f + (this.f_107223_.m_188501_() * 0.4f);
			this.f_107227_ = Math.min(1.0F, (vars.ceColorR / 255.0F) * jitter);
			this.f_107228_ = Math.min(1.0F, (vars.ceColorG / 255.0F) * jitter);
			this.f_107229_ = Math.min(1.0F, (vars.ceColorB / 255.0F) * jitter);
		} else {
			this.f_107227_ = 0.33333334F;
			this.f_107228_ = 0.6666667F;
			this.f_107229_ = 1.0f;
		}
	}

	@Override
	public int m_6355_(float partialTick) {
		return 0xF000F0; // full-bright so lightning is visible
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (!this.f_107220_) {
			// Advances one frame per step of f_107224_ and wraps after 8: f_107224_ = 10 gives
			// frame 3.
			int frame = (this.f_107224_ % 8) + 1;
			this.m_108337_(this.spriteSet.m_5819_(frame, 8));
		}
	}
}
