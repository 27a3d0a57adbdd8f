/*
 * Puts the clan tag, such as "[ABC] ", in the clan's color in front of each chat message from a
 * player whose clan has a non-empty tag. It runs at LOWEST priority, so any message other handlers
 * set first is the one that gets wrapped, and the result is written back into the event.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ClanChatEvent {

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;

        // The clan is looked up by the sender's UUID, and a player in no clan gets null.
        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
        // A missing clan or an empty tag leaves the message exactly as it was.
        if (clan == null || clan.getClanTag().isEmpty()) return;

        // The packed RGB int is passed straight to TextColor, so 0xFF0000 gives a red tag.
        int rgb = clan.getClanColorRGB();

        // Rebuild the message with color formatting
        MutableComponent tagPrefix = Component.m_237113_("[" + clan.getClanTag() + "] ")
            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));

        // Append the original message content
        MutableComponent newMessage = tagPrefix.m_7220_(event.getMessage());
        event.setMessage(newMessage);
    }
}
