/*
 * Watches the yaw and pitch setters on every Entity and passes any NaN or infinite value, with the
 * axis name, to JjcTransientEntityReaper.probeRotation, then returns the value unchanged. Both
 * injections use require = 0, so the mixin still applies if a setter cannot be matched.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.events.JjcTransientEntityReaper;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Reports non-finite rotation writes without changing the values.
 */
@Mixin(Entity.class)
public abstract class NanRotationProbeMixin {

    @ModifyVariable(method = "setYRot(F)V", at = @At("HEAD"), argsOnly = true, require = 0)
    private float jjku$probeYRot(float value) {
        // Float.isFinite is false only for NaN and ±Infinity, so ordinal rotation writes skip the
        // probe call entirely.
        if (!Float.isFinite(value)) JjcTransientEntityReaper.probeRotation((Entity) (Object) this, "yRot", value);
        return value;
    }

    @ModifyVariable(method = "setXRot(F)V", at = @At("HEAD"), argsOnly = true, require = 0)
    private float jjku$probeXRot(float value) {
        // Same probe as for yaw, tagged "xRot" so reports can tell the two axes apart.
        if (!Float.isFinite(value)) JjcTransientEntityReaper.probeRotation((Entity) (Object) this, "xRot", value);
        return value;
    }
}
