/*
 * Turns six registered Black Flash particle types into client particles that differ only by a
 * per-kind table of constants. registerProviders binds each type's sprite set to a Provider
 * carrying one ParticleKind, and each Provider builds an InkParticle with that kind. The
 * constructor picks motion, timing, size, color and flags from the kind. m_5989_ then fades and
 * resizes the particle each tick and, for three kinds, bends its horizontal motion. At draw time,
 * m_5744_ swaps in a distance-limited size only for the length of the superclass draw.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client providers for the Black Flash particles.
 *
 * <p>Rendered quads are limited in size by distance to the camera.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlackFlashParticleFactory {
    private BlackFlashParticleFactory() {}

    /**
     * Runs once on the client mod bus and gives each of the six types its own kind, so a new type
     * needs both a BlackFlashParticles entry and a line here.
     */
    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(BlackFlashParticles.BLACK_INK.get(),
            sprites -> new Provider(sprites, ParticleKind.INK));
        event.registerSpriteSet(BlackFlashParticles.WHITE_STAR.get(),
            sprites -> new Provider(sprites, ParticleKind.STAR));
        event.registerSpriteSet(BlackFlashParticles.ENERGY_DROPLET.get(),
            sprites -> new Provider(sprites, ParticleKind.DROPLET));
        event.registerSpriteSet(BlackFlashParticles.CRIMSON_INK.get(),
            sprites -> new Provider(sprites, ParticleKind.FLOATING_INK));
        event.registerSpriteSet(BlackFlashParticles.BLACK_SHARD.get(),
            sprites -> new Provider(sprites, ParticleKind.SHARD));
        event.registerSpriteSet(BlackFlashParticles.CRIMSON_TUFT.get(),
            sprites -> new Provider(sprites, ParticleKind.THORN_TUFT));
    }

    private enum ParticleKind { INK, STAR, DROPLET, FLOATING_INK, SHARD, THORN_TUFT }

    /**
     * Holds only the sprite set and kind bound at registration; m_6966_ ignores the type argument
     * and passes the raw position and motion values straight to InkParticle.
     */
    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final ParticleKind kind;

        private Provider(SpriteSet sprites, ParticleKind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle m_6966_(
            SimpleParticleType type,
            ClientLevel level,
            double x,
            double y,
            double z,
            double dx,
            double dy,
            double dz
        ) {
            return new InkParticle(level, x, y, z, dx, dy, dz, sprites, kind);
        }
    }

    private static final class InkParticle extends TextureSheetParticle {
        private final SpriteSet sprites;
        /**
         * Fixed at spawn; each tick recomputes f_107663_ from this base, so the per-tick scaling
         * never compounds.
         */
        private final float initialSize;

        private InkParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double dx,
            double dy,
            double dz,
            SpriteSet sprites,
            ParticleKind kind
        ) {
            super(level, x, y, z, dx, dy, dz);
            this.sprites = sprites;
            // Assigns the caller's dx, dy and dz directly after super, so these fields hold
            // exactly the spawn values whatever super stored.
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            boolean star = kind == ParticleKind.STAR;
            boolean droplet = kind == ParticleKind.DROPLET;
            boolean floatingInk = kind == ParticleKind.FLOATING_INK;
            boolean shard = kind == ParticleKind.SHARD;
            boolean thornTuft = kind == ParticleKind.THORN_TUFT;
            // INK and STAR are not named in the chain, so both fall through to 0.18F here and
            // 0.91F below; DROPLET, FLOATING_INK and SHARD get negative values and THORN_TUFT gets
            // zero.
            this.f_107226_ = droplet ? -0.015F : (floatingInk ? -0.0025F : (shard ? -0.0012F : (thornTuft ? 0.0F : 0.18F)));
            this.f_172258_ = droplet ? 0.95F : (floatingInk ? 0.975F : (shard ? 0.986F : (thornTuft ? 0.9F : 0.91F)));
            // Each kind adds a random term to a fixed base: STAR and THORN_TUFT use base 7 with
            // argument 4, DROPLET 10 with 5, FLOATING_INK 60 with 41, SHARD 40 with 21, and INK 12
            // with 7.
            this.f_107225_ = star ? 7 + this.f_107223_.m_188503_(4)
                : droplet ? 10 + this.f_107223_.m_188503_(5)
                : floatingInk ? 60 + this.f_107223_.m_188503_(41)
                : shard ? 40 + this.f_107223_.m_188503_(21)
                : thornTuft ? 7 + this.f_107223_.m_188503_(4)
                : 12 + this.f_107223_.m_188503_(7);
            // STAR is the only kind with a fixed size (0.16F); every other kind adds a random term
            // times a spread to its base, and INK has the largest base at 0.18F.
            this.initialSize = star ? 0.16F
                : droplet ? 0.09F + this.f_107223_.m_188501_() * 0.07F
                : floatingInk ? 0.10F + this.f_107223_.m_188501_() * 0.10F
                : shard ? 0.13F + this.f_107223_.m_188501_() * 0.13F
                : thornTuft ? 0.13F + this.f_107223_.m_188501_() * 0.10F
                : 0.18F + this.f_107223_.m_188501_() * 0.12F;
            this.f_107663_ = this.initialSize;
            this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2.0);
            // Starts f_107204_ equal to the random starting f_107231_, so the pair begins with no
            // difference between them.
            this.f_107204_ = this.f_107231_;
            // False only for FLOATING_INK, SHARD and THORN_TUFT; m_5989_ reads it to decide on the
            // swirl and on the slower kindRotation step.
            this.f_107219_ = !floatingInk && !shard && !thornTuft;
            // Only FLOATING_INK gets a randomly varying tint, with a first component of 0.46F plus
            // a random term and the other two near zero; STAR is slightly off white and the rest
            // pass 1, 1, 1.
            if (star) {
                m_107253_(1.0F, 0.96F, 0.96F);
            } else if (droplet) {
                m_107253_(1.0F, 1.0F, 1.0F);
            } else if (floatingInk) {
                m_107253_(0.46F + this.f_107223_.m_188501_() * 0.18F, 0.015F, 0.08F);
            } else if (shard) {
                m_107253_(1.0F, 1.0F, 1.0F);
            } else if (thornTuft) {
                m_107253_(1.0F, 1.0F, 1.0F);
            } else {
                m_107253_(1.0F, 1.0F, 1.0F);
            }
            m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Stops once super.m_5989_() has set f_107220_, so a finished particle is not resized
            // or moved any further.
            if (this.f_107220_) return;
            // life runs from 1 toward 0 as f_107224_ nears f_107225_; for example, f_107225_ = 20
            // and f_107224_ = 5 give life = 0.75 and f_107230_ = 0.5625.
            float life = 1.0F - (float) this.f_107224_ / this.f_107225_;
            // Ramps in over three ticks: f_107224_ values of 0, 1, 2 and 3 give 0, 1/3, 2/3 and 1,
            // so the size is 0 when f_107224_ is 0.
            float materialize = Math.min(1.0F, this.f_107224_ / 3.0F);
            this.f_107230_ = life * life;
            // The life factor falls from 1.2 at life 1 to 0.38 at life 0; in the example above
            // (life 0.75, materialize 1), the size is initialSize times 0.995.
            this.f_107663_ = this.initialSize * materialize * (0.38F + life * 0.82F);
            if (!this.f_107219_ && this.f_107224_ > 10) {
                // The old f_107215_ is kept because the next line overwrites it before the
                // f_107217_ update needs it; each tick turns the horizontal pair by a small fixed
                // angle and scales it by about 0.992.
                double dx = this.f_107215_;
                this.f_107215_ = dx * 0.992 - this.f_107217_ * 0.018;
                this.f_107217_ = this.f_107217_ * 0.992 + dx * 0.018;
                // The wobble phase is offset by initialSize, so particles of different sizes bob
                // out of step.
                this.f_107216_ += Math.sin(this.f_107224_ * 0.24 + this.initialSize * 17.0) * 0.0007;
            }
            // Copies the current angle before advancing it, so f_107204_ holds the previous tick's
            // value.
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += this.f_107219_ ? 0.17F : kindRotation();
            m_108339_(sprites);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
            // Recomputes the draw position from partialTick and the two stored coordinates on each
            // axis, then measures the straight-line distance from the camera.
            double x = Mth.m_14139_(partialTick, f_107209_, f_107212_);
            double y = Mth.m_14139_(partialTick, f_107210_, f_107213_);
            double z = Mth.m_14139_(partialTick, f_107211_, f_107214_);
            double dx = x - camera.m_90583_().f_82479_;
            double dy = y - camera.m_90583_().f_82480_;
            double dz = z - camera.m_90583_().f_82481_;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            float safeSize = (float) BlackFlashMath.clampedParticleQuadSize(this.f_107663_, distance);
            // A non-positive size from BlackFlashMath skips the draw entirely.
            if (safeSize <= 0.0F) return;
            // The limited size is swapped in only for the superclass draw and restored in finally,
            // so m_5989_ keeps animating from the unlimited value even if the draw throws.
            float originalSize = this.f_107663_;
            this.f_107663_ = safeSize;
            try {
                super.m_5744_(buffer, camera, partialTick);
            } finally {
                this.f_107663_ = originalSize;
            }
        }

        /**
         * The slower step applies when f_107225_ is 40 or more; the constructor's bases for
         * FLOATING_INK (60) and SHARD (40) already reach that, while THORN_TUFT's base is 7.
         */
        private float kindRotation() {
            return this.f_107225_ >= 40 ? 0.028F : 0.045F;
        }
    }
}
