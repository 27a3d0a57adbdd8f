/*
 * Forwards every living-entity fall to AntiGravityFallDamageGuard.restoreOnFall and every living
 * tick to clearExpired, so the guard can act on landings and drop entries whose time has passed.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.AntiGravityFallDamageGuard;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class AntiGravityFallDamageEvents {
    private AntiGravityFallDamageEvents() {
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        AntiGravityFallDamageGuard.restoreOnFall(event);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        AntiGravityFallDamageGuard.clearExpired(event.getEntity());
    }
}
