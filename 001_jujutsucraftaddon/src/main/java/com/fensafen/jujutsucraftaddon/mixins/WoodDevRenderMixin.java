/*
 * Whenever the jjkur.autocapture property starts with wood:, cancels onAddLayers at its head, so
 * AdminGojoRigRenderLayer's layer registration is skipped. With require = 1, the mixin fails to
 * apply with an error if the injection finds no target.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.client.renderer.AdminGojoRigRenderLayer;

import net.minecraftforge.client.event.EntityRenderersEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AdminGojoRigRenderLayer.ClientRegistration.class, remap = false)
public abstract class WoodDevRenderMixin {
    @Inject(method = "onAddLayers", at = @At("HEAD"), cancellable = true, require = 1)
    private static void wood$skipTestRig(EntityRenderersEvent.AddLayers event, CallbackInfo ci) {
        if (System.getProperty("jjkur.autocapture", "").startsWith("wood:")) ci.cancel();
    }
}
