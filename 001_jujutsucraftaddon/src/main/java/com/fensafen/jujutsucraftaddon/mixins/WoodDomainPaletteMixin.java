/*
 * Gives the wood domain its own block palette in place of GetDomainBlockProcedure's native choice.
 * The technique id comes from skill_domain and falls back to select. The checked value comes from
 * the DOMAIN_EXPANSION effect instance through m_19564_ when that effect is present, otherwise
 * from cnt2.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GetDomainBlockProcedure.class, priority = 999_999)
public abstract class WoodDomainPaletteMixin {
    @Inject(method = "execute", at = @At("HEAD"),
            cancellable = true, remap = false, require = 1)
    private static void wood$palette(Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        double id = entity.getPersistentData().m_128459_("skill_domain");
        // A skill_domain of 0.0 counts as unset, so select supplies the id.
        if (id == 0.0) id = entity.getPersistentData().m_128459_("select");
        MobEffectInstance effect = entity instanceof LivingEntity living
                ? living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                : null;
        // An entity without the effect, including any non-living entity, uses its cnt2 value. For
        // example, an entity with no effect, cnt2 of 0.0 and the wood id gets the wood palette.
        double close = effect != null ? effect.m_19564_() : entity.getPersistentData().m_128459_("cnt2");
        // Only the wood technique id with a zero value gets the wood palette and skips the native
        // block choice.
        if (id == WoodTechnique.CT_ID && close == 0.0) {
            WoodDomainTechnique.palette(entity);
            ci.cancel();
        }
    }
}
