/*
 * Connects Forge server events to SukunaEnchainManager for the enchain holder mechanic. Login and
 * logout pass the player and its server to the manager, and server shutdown clears the manager's
 * pending state. An active holder deals 15% more damage to other entities and gains 2 cursed
 * energy on every 20th tick count, up to the maximum. When an armed player attacks, the hit is
 * cancelled if the manager confirms a transfer onto the target.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.enchain;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class SukunaEnchainEvents {

    /** Refresh dormancy state when a player joins */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
           MinecraftServer server = sp.m_20194_();
          SukunaEnchainManager.refreshDormancy(server, sp);
        }
    }

    /** Notify the manager when a player disconnects */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
        MinecraftServer server = sp.m_20194_();
          SukunaEnchainManager.onPlayerLogout(server, sp);
        }
    }

    /** Holder +15% damage dealt */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHolderDamage(LivingHurtEvent event) {
        // Only hits whose source m_7639_ entity is a ServerPlayer count, and the next check drops
        // self-inflicted hits, so a holder never boosts damage to themselves.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (event.getEntity() == attacker) return;
        // HIGH priority runs this before normal-priority listeners, so they already see the
        // boosted amount: a 10-point hit becomes 11.5.
        if (SukunaEnchainManager.isActiveHolder(attacker))
            event.setAmount(event.getAmount() * 1.15f);
    }

    /** Holder cursed energy +2/sec while active */
    @SubscribeEvent
    public static void onTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Acts once per player tick in the END phase, and returns early when m_5776_() on the
        // player's level is true.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (event.player.m_9236_().m_5776_()) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Continues only when f_19797_ is a multiple of 20.
        if (sp.f_19797_ % 20 != 0) return;
        if (!SukunaEnchainManager.isActiveHolder(sp)) return;
        sp.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            // The value is written and synced only when it actually rises. For example, 99 of 100
            // becomes 100, not 101, and a full bar sends no sync.
            if (cap.PlayerCursePower < cap.PlayerCursePowerMAX) {
                cap.PlayerCursePower = Math.min(cap.PlayerCursePowerMAX, cap.PlayerCursePower + 2);
                cap.syncPlayerVariables(sp);
            }
        });
    }

    /** Armed holder: cancel the hit when the transfer onto the target is confirmed */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!SukunaEnchainManager.isArmed(sp)) return;
        // Cancelling the event stops the normal attack, so a confirmed transfer deals no damage.
        // An unconfirmed attack lands as usual.
        if (SukunaEnchainManager.confirmArmedTransferOn(sp, event.getTarget()))
            event.setCanceled(true);
    }

    /** Clear pending state on shutdown */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SukunaEnchainManager.clearPending();
    }
}
