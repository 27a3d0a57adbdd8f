/*
 * Client-only particle for dark, drifting puffs tinted from a player's stored colour at 20%
 * strength, fading out as f_107224_ nears f_107225_. The provider's m_6966_ builds each particle
 * with its shared SpriteSet. The constructor sets size, a jittered f_107225_, a small drift and
 * the starting f_107230_, then colours the particle and picks a first sprite. Each m_5989_ call
 * adds a sideways swirl, lowers f_107230_ and steps through 12 frames.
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
public class CeSmokeParticle extends TextureSheetParticle {
	private final SpriteSet spriteSet;

	public static CeSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new CeSmokeParticleProvider(spriteSet);
	}

	public static class CeSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public CeSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
        public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
			return new CeSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected CeSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
                             SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;

		this.m_107250_(0.4f, 0.4f);
		this.f_107663_ *= 3.3f;

		this.f_107225_ = Math.max(1, 18 + (this.f_107223_.m_188503_(6) - 3));
		this.f_107226_ = 0.0F;
		this.f_107219_ = false;

		// Slight drift outward and upward to suggest CE emission
		this.f_107215_ = vx * 0.2 + ((this.f_107223_.m_188500_() - 0.5) * 0.012);
		// Ignores vy entirely; m_188500_() = 0.5 gives 0.0084 + 0.0049 = 0.0133.
		this.f_107216_ = 0.0084 + this.f_107223_.m_188500_() * 0.0098;
		this.f_107217_ = vz * 0.2 + ((this.f_107223_.m_188500_() - 0.5) * 0.012);

		// Matches the 0.6 peak that the fade in m_5989_ starts from, so opacity does not jump on
		// the first step.
		this.f_107230_ = 0.6f;

		// Apply a darkened player CE color
		applyCEColor(world, x, y, z);

		this.m_108339_(spriteSet);
	}

	private void applyCEColor(ClientLevel world, double x, double y, double z) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            player = world.m_45924_(x, y, z, 64, false);
        }

        if (player != null) {
            JujutsucraftaddonModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            // Each channel is scaled to 20% of its stored value, so a ceColorR of 200 gives
            // 200/255 × 0.2 ≈ 0.157; no clamp is applied here.
            this.f_107227_ = (vars.ceColorR / 255.0F) * 0.2f;
            this.f_107228_ = (vars.ceColorG / 255.0F) * 0.2f;
            this.f_107229_ = (vars.ceColorB / 255.0F) * 0.2f;
        } else {
            // Fixed dark colour, used only when no player is found.
            this.f_107227_ = 0.05019608f;
            this.f_107228_ = 0.17568628f;
            this.f_107229_ = 0.18039216f;
        }
    }

	@Override
	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (!this.f_107220_) {
			// Gentle swirl and opacity fade
			this.f_107215_ += Math.sin(this.f_107224_ * 0.35) * 0.0009;
			// The float cast keeps the division fractional; plain int division would give 0 until
			// the end. f_107224_ 9 of f_107225_ 18 gives 0.6 × 0.5 = 0.3, and Math.max stops the
			// result going negative once f_107224_ passes f_107225_.
			this.f_107230_ = Math.max(0.0f, 0.6f * (1.0F - (float) this.f_107224_ / this.f_107225_));
			// One frame per step of f_107224_, wrapping after 12: f_107224_ = 13 gives frame 2.
			int frame = (this.f_107224_ % 12) + 1;
			this.m_108337_(this.spriteSet.m_5819_(frame, 12));
		}
	}
}
