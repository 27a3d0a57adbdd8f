/*
 * Client-only particle for glowing wisps that rise slowly, take a brightened copy of a player's
 * stored colour and fade from opaque to clear over f_107225_. The provider's m_6966_ hands each
 * new particle its shared SpriteSet. The constructor sets size, a jittered f_107225_ and the
 * drift, colours the particle through applyCEColor and picks a first sprite. Each m_5989_ call
 * adds a sideways swirl, recomputes f_107230_ and steps through 12 frames.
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
public class CursedEnergyAuraParticle extends TextureSheetParticle {
	private final SpriteSet spriteSet;

	public static CursedEnergyAuraParticleProvider provider(SpriteSet spriteSet) {
		return new CursedEnergyAuraParticleProvider(spriteSet);
	}

	public static class CursedEnergyAuraParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public CursedEnergyAuraParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
        public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
			return new CursedEnergyAuraParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected CursedEnergyAuraParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
                                      SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;

		this.m_107250_(0.4f, 0.4f);
		this.f_107663_ *= 2.2f;

		// Short-lived wisps
		this.f_107225_ = Math.max(1, 18 + (this.f_107223_.m_188503_(6) - 3));
		this.f_107226_ = 0.0F;
		this.f_107219_ = false;

		// Gentle drift outward and slightly upward
		this.f_107215_ = vx * 0.2 + ((this.f_107223_.m_188500_() - 0.5) * 0.012);
		// Ignores vy and rises faster than the smoke particle: m_188500_() = 0.5 gives 0.012 +
		// 0.007 = 0.019.
		this.f_107216_ = 0.012 + this.f_107223_.m_188500_() * 0.014;
		this.f_107217_ = vz * 0.2 + ((this.f_107223_.m_188500_() - 0.5) * 0.012);

        applyCEColor(world, x, y, z);

		this.m_108339_(spriteSet);
	}

    private void applyCEColor(ClientLevel world, double x, double y, double z) {
        // When f_91074_ on the Minecraft instance is null, the result of world.m_45924_(x, y, z,
        // 64, false) is used instead; if that is null too, the fixed fallback colour applies.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            player = world.m_45924_(x, y, z, 64, false);
        }

        if (player != null) {
            JujutsucraftaddonModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            // This jitter starts at 1.0, so channels are only ever brightened, and Math.min caps
            // them at 1: a ceColorG of 200 with jitter 1.4 gives 0.784 × 1.4 ≈ 1.098, capped to
            // 1.0.
            float jitter = 1.0f + (f_107223_.m_188501_() * 0.5f);
            this.f_107227_ = Math.min(1f, (vars.ceColorR / 255.0F) * jitter);
            this.f_107228_ = Math.min(1f, (vars.ceColorG / 255.0F) * jitter);
            this.f_107229_ = Math.min(1f, (vars.ceColorB / 255.0F) * jitter);
        } else {
            // Fallback colour written as channel/255 fractions, used when no player was found.
            this.f_107227_ = 64f / 255f;
            this.f_107228_ = 224f / 255f;
            this.f_107229_ = 230f / 255f;
        }
    }

	@Override
	public int m_6355_(float partialTick) {
		// Constant value, independent of partialTick.
		return 0xF000F0;
	}

	@Override
	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (!this.f_107220_) {
			// Slight swirl and fade out
			this.f_107215_ += Math.sin(this.f_107224_ * 0.35) * 0.0009;
			// Linear fade from 1 toward 0: f_107224_ 6 of f_107225_ 18 gives 1 − 0.333 ≈ 0.667.
			// The float cast avoids integer division, and Math.max clamps the result at 0.
			this.f_107230_ = Math.max(0.0f, 1.0F - (float) this.f_107224_ / this.f_107225_);
			// The frame advances on every step of f_107224_ and wraps after 12.
			int frame = (this.f_107224_ % 12) + 1;
			this.m_108337_(this.spriteSet.m_5819_(frame, 12));
		}
	}
}
