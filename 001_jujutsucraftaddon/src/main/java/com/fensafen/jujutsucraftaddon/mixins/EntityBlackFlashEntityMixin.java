/*
 * Makes black flash entities report that they should not be saved. It also removes them on the
 * server before their base tick runs when they carry the cnt1 persistent key at tick count 0 or 1.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.entity.EntityBlackFlashEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityBlackFlashEntity.class, remap = false)
public abstract class EntityBlackFlashEntityMixin {

    public boolean shouldBeSaved() {
        return false;
    }

    @Inject(method = "m_6075_", at = @At("HEAD"), cancellable = true, remap = false)
    private void jjku$discardLoadedTemporaryBlackFlash(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // A client-side entity, a tick count above 1, or a missing cnt1 key all leave the normal
        // tick running.
        if (self.m_9236_().m_5776_() || self.f_19797_ > 1 || !self.getPersistentData().m_128441_("cnt1")) {
            return;
        }

        // discard removes the entity, and cancel skips the rest of this tick for it.
        self.m_146870_();
        ci.cancel();
    }
}
