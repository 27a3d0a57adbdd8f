/*
 * Client-only particle that stays fixed where it spawns, gets an exact f_107225_ of 20, draws at a
 * constant light value and animates across 15 sprite frames. The provider's m_6966_ builds each
 * particle with its shared SpriteSet. The constructor zeroes motion and picks a first sprite, and
 * each m_5989_ call selects the next frame from the same set.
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
public class CursedPowerHakariParticle extends TextureSheetParticle {

    private final SpriteSet spriteSet;

    public static CursedPowerHakariParticleProvider provider(SpriteSet spriteSet) {
        return new CursedPowerHakariParticleProvider(spriteSet);
    }

    /**
     * Holds one SpriteSet and passes it to every particle it makes; typeIn is unused.
     */
    public static class CursedPowerHakariParticleProvider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet spriteSet;

        public CursedPowerHakariParticleProvider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
    		return new CursedPowerHakariParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
    	}
    }

    protected CursedPowerHakariParticle(ClientLevel world, double x, double y, double z,
                               double vx, double vy, double vz, SpriteSet spriteSet) {
        super(world, x, y, z);
        this.spriteSet = spriteSet;

        this.m_107250_(0.5F, 0.5F);
        this.f_107663_ *= 3.0F;

        // Fixed, with no random offset, so every particle of this kind gets the same value.
        this.f_107225_ = 20;
        this.f_107226_ = 0.0F; // no gravity
        this.f_107219_ = true;

        // keep the velocity zero
        this.f_107215_ = vx * 0.0;
        this.f_107216_ = vy * 0.0;
        this.f_107217_ = vz * 0.0;

        // Sets an initial sprite so the particle is textured before m_5989_ first runs.
        this.m_108339_(spriteSet);
    }

	@Override
	public int m_6355_(float partialTick) {
		return 0xF000F0;
	}

	@Override
	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107432_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (!this.f_107220_) {
			// Animate across sprites
			this.m_108337_(this.spriteSet.m_5819_(this.f_107224_ / 2 % 15 + 1, 15));
		}
	}

}
