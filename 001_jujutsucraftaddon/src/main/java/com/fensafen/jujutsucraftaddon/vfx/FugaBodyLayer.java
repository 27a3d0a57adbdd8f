/*
 * Provides a distinct ModifierLayer type for the Fuga body whose get3DTransform defers entirely to
 * the parent implementation, so transforms pass through unchanged.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Modifier layer that passes transforms straight through. */
public final class FugaBodyLayer extends ModifierLayer<IAnimation> {
    @Override
    public Vec3f get3DTransform(String part, TransformType type, float tickDelta,
                                Vec3f value) {
        return super.get3DTransform(part, type, tickDelta, value);
    }
}
