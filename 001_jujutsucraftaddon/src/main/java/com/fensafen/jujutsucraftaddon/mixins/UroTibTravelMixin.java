/*
 * Stops a living entity from moving by cancelling LivingEntity.travel at its head whenever
 * UroTibHold.held reports that entity.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.UroTibHold;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class UroTibTravelMixin {

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void jjkur$heldTravel(Vec3 input, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The m_5776_ check on the entity's level must be false, so the block applies on one side
        // only. On the other side, travel runs unchanged.
        if (!self.m_9236_().m_5776_() && UroTibHold.held(self)) ci.cancel();
    }
}
