/*
 * Client-only particle that stays still at its spawn point, has a fixed light blue tint, draws at
 * a constant light value and flips through 13 sprite frames. The nested provider's m_6966_ builds
 * each particle and passes it the provider's SpriteSet. The constructor sets size, f_107225_, zero
 * motion and colour. Each m_5989_ call then picks the next frame from that same set.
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
public class BluePunchParticle extends TextureSheetParticle {

    private final SpriteSet spriteSet;

    public static BluePunchParticleProvider provider(SpriteSet spriteSet) {
        return new BluePunchParticleProvider(spriteSet);
    }

    /**
     * Holds one SpriteSet and hands it to every particle it creates; typeIn is not read.
     */
    public static class BluePunchParticleProvider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet spriteSet;

        public BluePunchParticleProvider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new BluePunchParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
        }
    }

    protected BluePunchParticle(ClientLevel world, double x, double y, double z,
                               double vx, double vy, double vz, SpriteSet spriteSet) {
        super(world, x, y, z);
        this.spriteSet = spriteSet;

        this.m_107250_(0.2F, 0.2F);
        this.f_107663_ *= 5.0F;

        // Base 20 plus m_188503_(4) minus 2, so a roll of 3 gives 21; Math.max keeps the result at
        // least 1.
        this.f_107225_ = Math.max(1, 20 + (this.f_107223_.m_188503_(4) - 2));
        this.f_107226_ = 0.0F; // no gravity
        this.f_107219_ = true;

        // keep the velocity zero
        this.f_107215_ = vx * 0.0;
        this.f_107216_ = vy * 0.0;
        this.f_107217_ = vz * 0.0;

        // light blue tint
        this.f_107227_ = 0.33333334F;
        this.f_107228_ = 0.6666667F;
        this.f_107229_ = 1.0f;

        // Picks a starting sprite so the particle has a texture before its first m_5989_ call
        // replaces it.
        this.m_108339_(spriteSet);
    }

    @Override
    public int m_6355_(float partialTick) {
        // Constant value, independent of partialTick and of where the particle is.
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107432_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (!this.f_107220_) {
            // Integer division holds each frame for two values of f_107224_, and the modulo wraps
            // to frames 1 to 13: f_107224_ = 27 gives 13 % 13 + 1 = 1.
            this.m_108337_(this.spriteSet.m_5819_(this.f_107224_
                    / 2 %
                    13 + 1, 13));
        }
    }

}
