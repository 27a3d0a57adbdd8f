/*
 * Block-textured debris particle whose spin sign, lifetime, start angle and size all come from a
 * single seed; after that, each tick turns it by a fixed step while f_107220_ is false.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Spinning block debris for Black Flash impacts. */
public final class BlackFlashDebrisParticle extends TerrainParticle {
    private final float spin;

    public BlackFlashDebrisParticle(ClientLevel level, double x, double y, double z,
                                    double vx, double vy, double vz, BlockState state,
                                    BlockPos position, long seed) {
        super(level, x, y, z, vx, vy, vz, state, position);
        // The XOR with the value shifted by 33 mixes high seed bits into the low bits read below.
        // Bit 0 picks the spin sign, mod 9 adds up to 8 ticks to a base of 18, bits 0 to 9 set the
        // start angle, and bits 10 to 17 add up to 0.85 to a scale of 1.75.
        long mixed = seed ^ (seed >>> 33);
        this.spin = (mixed & 1L) == 0L ? 0.13f : -0.13f;
        this.f_107226_ = 0.92f;
        this.f_172258_ = 0.86f;
        this.f_107225_ = 18 + (int) (Math.abs(mixed) % 9L);
        this.f_107204_ = this.f_107231_ = (float) (((mixed & 0x3ffL) / 1023.0) * Math.PI * 2.0);
        this.m_6569_(1.75f + (float) (((mixed >>> 10) & 0xffL) / 255.0) * 0.85f);
    }

    @Override public void m_5989_() {
        super.m_5989_();
        if (!this.f_107220_) {
            // f_107204_ takes the old f_107231_ before the spin is added, so the two stay exactly
            // one step apart.
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += this.spin;
        }
    }
}
