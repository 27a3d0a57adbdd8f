/*
 * Enforces stored bans and mutes against online players and clears expired records about once a
 * minute. The login and chat handlers each look up the player's UUID in the server's BanRegistry
 * and act only when a record comes back. A static tick counter shared across calls triggers
 * pruneExpired.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.moderation.BanRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class ModerationEnforcementEvents {

    private static int pruneTickCounter = 0;

    /**
     * HIGHEST priority makes the ban message go out before normal-priority login handlers run for
     * this player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        BanRegistry reg = BanRegistry.get(sp.f_8924_);
        BanRegistry.Entry ban = reg.getBan(sp.m_20148_());
        if (ban == null) return;
        long now = System.currentTimeMillis();
        long remainingMs = ban.remainingMillis(now);
        // An expiresAtMillis of 0 marks a permanent entry. Minutes are integer-divided and then
        // incremented, so 90,000 ms left shows 2 min, and exactly 60,000 ms also shows 2.
        String humanDuration = ban.expiresAtMillis == 0L
                ? "permanent"
                : "expires in " + (remainingMs / 60000L + 1) + " min";
        sp.f_8906_.m_9942_(Component.m_237113_(
                "§cBanned: §f" + (ban.reason != null && !ban.reason.isEmpty() ? ban.reason : "no reason given") + "\n§7(" + humanDuration + ")"
        ));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        if (sender == null) return;
        BanRegistry reg = BanRegistry.get(sender.f_8924_);
        BanRegistry.Entry mute = reg.getMute(sender.m_20148_());
        if (mute == null) return;
        // Cancelling the chat event stops the muted message from being broadcast, and only the
        // sender gets the notice below.
        event.setCanceled(true);
        long now = System.currentTimeMillis();
        long remainingMs = mute.remainingMillis(now);
        String msg = mute.expiresAtMillis == 0L
                ? "You are permanently muted."
                : "You are muted for " + (remainingMs / 60000L + 1) + " more minute(s).";
        sender.m_5661_(
                Component.m_237113_(msg).m_130940_(ChatFormatting.YELLOW),
                false
        );
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Only END phases are counted, so 1200 counted ticks is one minute at 20 ticks per second.
        // The counter resets before the null-server check so the cadence holds either way.
        if (++pruneTickCounter < 1200) return;
        pruneTickCounter = 0;
        if (event.getServer() == null) return;
        BanRegistry.get(event.getServer()).pruneExpired();
    }
}
