/*
 * Redirects the AbilityIdResolver.forDamage call inside JJKURDamageEvents.handleLivingHurt so a
 * wood domain hit can supply its own key. The handler's LivingHurtEvent is captured as the extra
 * trailing parameter, which gives access to the entity being hurt.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.events.JJKURDamageEvents;
import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityIdResolver;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(JJKURDamageEvents.class)
public abstract class WoodDomainDamageScaleMixin {
    @Redirect(method = "handleLivingHurt", at = @At(value = "INVOKE", target = "Lcom/fensafen/jujutsucraftaddon/util/gamechange/AbilityIdResolver;forDamage(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;Ljava/lang/String;)Ljava/lang/String;"),
            remap = false, require = 1)
    private static String wood$damageKey(Entity attacker, Entity direct, String key, LivingHurtEvent event) {
        // A null key from WoodDomainTechnique keeps the original key. In both cases the result
        // still passes through forDamage, so its resolution is applied as before.
        String own = WoodDomainTechnique.damageKey(attacker, direct, event.getEntity());
        return AbilityIdResolver.forDamage(attacker, direct, own == null ? key : own);
    }
}
