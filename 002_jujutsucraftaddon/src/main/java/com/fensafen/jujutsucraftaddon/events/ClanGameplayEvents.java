/*
 * Applies clan rules on the server. It cancels damage between clanmates when their clan turns
 * friendly fire off, and cancels block breaks and placements by non-members inside a clan's
 * territory. It also sends clan data to players when they log in and refreshes the stored member
 * name on respawn. The damage and block handlers run at HIGH priority, so the cancellation is set
 * before listeners with normal priority run.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.network.ClanSyncPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ClanGameplayEvents {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Only damage whose source entity is a ServerPlayer and whose victim is a ServerPlayer is
        // checked, so mobs and environmental damage pass through unchanged.
        if (!(source.m_7639_() instanceof ServerPlayer attacker)) return;
        if (!(event.getEntity() instanceof ServerPlayer target)) return;

        // Don't hurt yourself
        if (attacker.m_20148_().equals(target.m_20148_())) return;

        //friendly fire check
        if (ClanManager.areInSameClan(attacker.m_20148_(), target.m_20148_())) {
            // Both players share a clan here, so the attacker's clan is also the target's clan.
            // The null check covers a clan that cannot be found.
            ClanData clan = ClanManager.getPlayerClan(attacker.m_20148_());
            if (clan != null && !clan.isFriendlyFire()) {
                // Cancelling the hurt event means the hit deals no damage, and the attacker gets a
                // yellow notice as an overlay.
                event.setCanceled(true);
                attacker.m_5661_(
                    Component.m_237113_("[Clan] Friendly fire is disabled!")
                        .m_130940_(ChatFormatting.YELLOW), true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Block coordinates are unpacked from the event position and passed with the event itself,
        // so the shared check can cancel it.
        checkTerritoryAccess(player, event.getPos().m_123341_(), event.getPos().m_123342_(), event.getPos().m_123343_(), event);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        checkTerritoryAccess(player, event.getPos().m_123341_(), event.getPos().m_123342_(), event.getPos().m_123343_(), event);
    }

    /**
     * Builds the dimension id string, for example "minecraft:overworld", and scans the clans in
     * the order getAllClans returns them. The first clan that has territory containing the
     * position decides the outcome. If the player belongs to that clan the action is allowed, even
     * if another clan later in the order also covers the spot.
     */
    private static void checkTerritoryAccess(ServerPlayer player, int x, int y, int z, Event event) {
        String world = player.m_9236_().m_46472_().m_135782_().toString();

        for (ClanData clan : ClanManager.getAllClans()) {
            if (!clan.hasTerritory()) continue;
            // Clans without territory, or whose territory does not contain this position and
            // dimension, are skipped.
            if (!clan.isInTerritory(x, y, z, world)) continue;
            // Inside a clan's territory
            if (clan.isMember(player.m_20148_())) return; // Members can build

            // Non-member trying to build in territory
            if (event instanceof BlockEvent.BreakEvent) {
                ((BlockEvent.BreakEvent) event).setCanceled(true);
            } else if (event instanceof BlockEvent.EntityPlaceEvent) {
                ((BlockEvent.EntityPlaceEvent) event).setCanceled(true);
            }

            // Only a non-member reaches this point, after the event has been cancelled; the red
            // overlay names the protecting clan.
            player.m_5661_(
                Component.m_237113_("[Clan] This area is protected by " + clan.getClanName() + "!")
                    .m_130940_(ChatFormatting.RED), true);
            // Returning after the first protecting clan means each blocked action sends only one
            // message.
            return;
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Sends the clan state to the player who just joined.
            ClanSyncPacket.sendToPlayer(sp);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Players in no clan, or with no member record in their clan, are skipped. Otherwise
            // the record's name is set to the player's current name.
            ClanData clan = ClanManager.getPlayerClan(sp.m_20148_());
            if (clan != null) {
                ClanMember member = clan.getMember(sp.m_20148_());
                if (member != null) {
                    member.setPlayerName(sp.m_7755_().getString());
                }
            }
        }
    }
}
