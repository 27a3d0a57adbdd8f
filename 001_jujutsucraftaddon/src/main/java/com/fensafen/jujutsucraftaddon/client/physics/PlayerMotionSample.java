/*
 * Turns one player's position change between the previous and current tick into forward, sideways
 * and vertical offsets in the body's frame, plus a turn rate, as input for the spring chains. It
 * flags a discontinuity instead when the entity's m_21224_() is true, a delta is not finite, or
 * the move is too large. It then zeroes all outputs so callers can reset their chains.
 */
package com.fensafen.jujutsucraftaddon.client.physics;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public final class PlayerMotionSample {

    /**
     * Compared squared, so any tick move of 4 or more (squared 16) counts as a discontinuity.
     */
    public static final double TELEPORT_DISTANCE = 4.0D;

    private float forward;
    private float sideways;
    private float vertical;
    private float turnRate;
    private boolean discontinuity;

    public float forward() {
        return forward;
    }

    public float sideways() {
        return sideways;
    }

    public float vertical() {
        return vertical;
    }

    public float turnRate() {
        return turnRate;
    }

    public boolean isDiscontinuity() {
        return discontinuity;
    }

    public void sample(Player player) {
        double dx = player.m_20185_() - player.f_19854_;
        double dy = player.m_20186_() - player.f_19855_;
        double dz = player.m_20189_() - player.f_19856_;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        discontinuity = player.m_21224_()
                || !Double.isFinite(dx)
                || !Double.isFinite(dy)
                || !Double.isFinite(dz)
                || distanceSq >= TELEPORT_DISTANCE * TELEPORT_DISTANCE;
        if (discontinuity) {
            clearMotion();
            return;
        }

        float bodyYaw = player.f_20883_ * 0.017453292F;
        float sin = Mth.m_14031_(bodyYaw);
        float cos = Mth.m_14089_(bodyYaw);
        // Rotates the world x/z delta by the body angle f_20883_ × π/180. Example: at angle 0, sin
        // is 0 and cos is 1, so forward equals dz and sideways equals dx.
        forward = (float) (dz * cos - dx * sin);
        sideways = (float) (dx * cos + dz * sin);
        vertical = (float) dy;
        // The change in f_20883_ since the previous tick, passed through Mth.m_14177_ and
        // multiplied by π/180.
        turnRate = Mth.m_14177_(player.f_20883_ - player.f_20884_) * 0.017453292F;
    }

    /**
     * Unlike a discontinuity found by sample, this zeroes the outputs and also sets the flag,
     * until the next sample call recomputes it.
     */
    public void reset() {
        clearMotion();
        discontinuity = true;
    }

    private void clearMotion() {
        forward = 0.0F;
        sideways = 0.0F;
        vertical = 0.0F;
        turnRate = 0.0F;
    }
}
