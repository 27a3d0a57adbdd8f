/*
 * Routes combat, effect and lifecycle events for a player's blood shield to
 * ModuleYujiBloodShieldProcedure and ModuleYujiSwarmProtection. Damage is checked twice, at attack
 * and at hurt, both at HIGH priority so the shield acts before normal-priority handlers. Each
 * server player tick prunes swarm data and then advances the shield. Death, logout, dimension
 * change and clone each end the shield with a reason tag and clear that UUID's swarm state, and
 * server stop clears both globally.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiBloodShieldProcedure;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiSwarmProtection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiBloodShieldEvents {
    private ModuleYujiBloodShieldEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attack(LivingAttackEvent event) {
        // Cancelling the attack event stops the hit before any hurt processing takes place.
        if (ModuleYujiBloodShieldProcedure.block(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hurt(LivingHurtEvent event) {
        // Repeating the block test here covers any hit whose attack event was not cancelled. A
        // blocked hit is both zeroed and cancelled; otherwise the amount is passed through the
        // swarm reducer.
        if (ModuleYujiBloodShieldProcedure.block(event.getEntity(), event.getSource())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        } else {
            event.setAmount(ModuleYujiSwarmProtection.reduce(
                    event.getEntity(), event.getSource(), event.getAmount()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void effect(MobEffectEvent.Applicable event) {
        if (ModuleYujiBloodShieldProcedure.blockEffect(
                event.getEntity(), event.getEffectInstance().m_19544_()))
            event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer caster)) return;
        // Prune runs once per server player per tick, on that player's level, before the shield
        // tick.
        ModuleYujiSwarmProtection.prune(caster.m_284548_());
        try {
            ModuleYujiBloodShieldProcedure.tick(caster);
        } catch (RuntimeException exception) {
            ModuleYujiBloodShieldProcedure.finish(caster, "tick-error");
            JujutsucraftaddonMod.LOGGER.error("[BloodShield] Tick failed; shield removed", exception);
        }
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer caster) {
            ModuleYujiBloodShieldProcedure.finish(caster, "death");
            ModuleYujiSwarmProtection.clear(caster.m_20148_());
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ModuleYujiBloodShieldProcedure.finish(event.getEntity(), "logout");
        ModuleYujiSwarmProtection.clear(event.getEntity().m_20148_());
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        ModuleYujiBloodShieldProcedure.finish(event.getEntity(), "dimension");
        ModuleYujiSwarmProtection.clear(event.getEntity().m_20148_());
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Clone uses the original instance, whose shield and UUID-keyed swarm state belong to the
        // player being replaced.
        ModuleYujiBloodShieldProcedure.finish(event.getOriginal(), "clone");
        ModuleYujiSwarmProtection.clear(event.getOriginal().m_20148_());
    }

    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        ModuleYujiBloodShieldProcedure.stopAll();
        ModuleYujiSwarmProtection.stop();
    }
}
