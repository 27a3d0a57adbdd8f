package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prefixes a clan member's display name with the colored clan tag, the same prefix ClanChatEvent
 * adds to chat.
 */
@Mod.EventBusSubscriber
public class ClanNameTagEvent {

    /**
     * LOW priority prepends the tag after higher-priority formatting. LOWEST handlers can still
     * change the name afterwards.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerNameFormat(PlayerEvent.NameFormat event) {
        Player player = event.getEntity();
        if (player == null) return;

        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
        // No clan or an empty tag leaves the name unchanged.
        if (clan == null || clan.getClanTag().isEmpty()) return;

        int rgb = clan.getClanColorRGB();

        // Prepend the clan tag in the clan's color
        MutableComponent tagComponent = Component.m_237113_("[" + clan.getClanTag() + "] ")
            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));

        // The display name is already a Component, so we create a new one with both parts
        MutableComponent fullName = tagComponent.m_7220_(event.getDisplayname());

        // Set the display name
        event.setDisplayname(fullName);
    }
}
