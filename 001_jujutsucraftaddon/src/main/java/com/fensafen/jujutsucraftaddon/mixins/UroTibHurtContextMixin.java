/*
 * Wraps LivingEntity.hurt so that UroTibHold knows which entity and damage source are being
 * processed. enterHurt runs at the head and exitHurt runs at the return, so the two calls pair up
 * around each hurt call.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.UroTibHold;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class UroTibHurtContextMixin {

    @Inject(method = "hurt", at = @At("HEAD"))
    private void jjkur$tibHurtBegin(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        UroTibHold.enterHurt((LivingEntity) (Object) this, source);
    }

    /**
     * RETURN matches every return point, so exitHurt runs for both true and false results. An
     * exception thrown out of hurt skips it.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void jjkur$tibHurtEnd(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        UroTibHold.exitHurt();
    }
}
