package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityIdResolver;

import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks SetRangedAmmoProcedure (signature {@code (Entity entity, Entity entityiterator)}).
 *
 * Stamps the resolved ability id of the shooter onto {@code entityiterator}
 * (the projectile), but only when its entity type carries the
 * {@code forge:ranged_ammo} tag.
 */
@Mixin(SetRangedAmmoProcedure.class)
public abstract class SetRangedAmmoProcedureMixin {

    /**
     * Built once per class load; the tag's members come from data, so which projectiles qualify
     * can change without touching this code.
     */
    private static final TagKey<EntityType<?>> JJKUR$RANGED_AMMO =
            TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation("forge", "ranged_ammo"));

    /**
     * Runs at HEAD and never cancels, so the original procedure always runs after the stamp
     * attempt.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjkur$stampAbilityId(Entity entity, Entity entityiterator, CallbackInfo ci) {
        try {
            if (entity == null || entityiterator == null) return;

            // Only stamp projectiles whose entity type is tagged as ranged ammo.
            if (!entityiterator.m_6095_().m_204039_(JJKUR$RANGED_AMMO)) {
                return;
            }

            // The ability id is stored on the projectile itself.
            String abilityId = AbilityIdResolver.forCarrierSpawn(entity);
            // A null id writes nothing, so any value already stored on the projectile stays.
            if (abilityId != null) {
                entityiterator.getPersistentData().m_128359_(
                        "jjkur_gc_carrier_ability", abilityId);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failure here from interrupting the procedure; the spawn
            // still proceeds and the error is only logged.
            JujutsucraftaddonMod.LOGGER.error(
                    "JJKUR SetRangedAmmoProcedureMixin failed (spawn kept intact)", t);
        }
    }
}
