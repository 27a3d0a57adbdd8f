/*
 * For the wood domain skill, WoodDomainTechnique.cast takes the place of the native potion-tick
 * procedure. The hook sits at the head of CursedTechniqueOnPotionActiveTick3Procedure.execute. It
 * cancels that procedure only when the skill value equals WoodDomainTechnique.SKILL and
 * WoodTechnique reports the entity active.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTick3Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueOnPotionActiveTick3Procedure.class, priority = 1_000_002)
public abstract class WoodDomainCastMixin {
    @Inject(method = "execute",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void wood$domain(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Only the wood domain skill on an entity with WoodTechnique active is taken over.
        // Anything else runs natively.
        if (entity == null || entity.getPersistentData().m_128459_("skill") != WoodDomainTechnique.SKILL) return;
        if (!WoodTechnique.active(entity)) return;
        // Cancelling happens before the type check, so a non-living entity that passes both checks
        // gets neither the native procedure nor the wood cast.
        ci.cancel();
        if (entity instanceof LivingEntity owner) WoodDomainTechnique.cast(owner);
    }
}
