/*
 * Before each run of the base mod's Effect17 procedure, passes both its entity and the entity it
 * is iterating over to AntiGravityFallDamageGuard.rememberIfFalling. The injection is not
 * cancellable, so this hook never stops the procedure from continuing.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.AntiGravityFallDamageGuard;

import net.mcreator.jujutsucraft.procedures.Effect17Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Effect17Procedure.class, priority = -10000)
public abstract class Effect17AntiGravityFallMixin {

    @Inject(at = @At("HEAD"), method = "execute", remap = false)
    private static void jjku$preserveFallDistanceBeforeAntiGravity(LevelAccessor world, Entity entity,
            Entity entityiterator, CallbackInfo ci) {
        AntiGravityFallDamageGuard.rememberIfFalling(entity, entityiterator);
    }
}
