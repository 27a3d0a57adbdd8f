/*
 * Overrides the client's glow decision so that ids held by the client's glow list always glow, and
 * leaves all other entities to the normal logic.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.client.TodoGlowClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces the glowing outline on every entity whose id is listed in {@link TodoGlowClient}.
 */
@Mixin(Minecraft.class)
public abstract class TodoGlowMinecraftMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void jjku$showTodoSwapTarget(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Fast path: with an empty set, the id lookup is skipped for every entity.
        if (TodoGlowClient.EMPTY)
            return;
        // Only a match forces true; a miss leaves the vanilla result alone.
        if (TodoGlowClient.contains(entity.m_19879_()))
            cir.setReturnValue(true);
    }
}
