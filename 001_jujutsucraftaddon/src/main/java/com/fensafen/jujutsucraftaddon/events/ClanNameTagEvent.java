/*
 * Both listeners run at LOW priority, so they wrap whatever name higher-priority listeners have
 * already produced. Each one looks up the player's clan by UUID and returns early if there is no
 * clan or the tag is empty. Otherwise it builds a "[tag] " component coloured with the clan's RGB
 * and appends the current name to it.
 */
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
 * Prepends a [CLAN] tag in the clan's colour to player names.
 *
 * Uses Forge PlayerEvent.NameFormat and PlayerEvent.TabListNameFormat
 * to prepend the colored clan tag to the display and tab-list names.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class ClanNameTagEvent {

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onPlayerNameFormat(PlayerEvent.NameFormat event) {
		Player player = event.getEntity();
		if (player == null) return;

		ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
		if (clan == null || clan.getClanTag().isEmpty()) return;

		int rgb = clan.getClanColorRGB();
		MutableComponent tagComponent = Component.m_237113_("[" + clan.getClanTag() + "] ")
				.m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
		// The name is added as a sibling of the tag, so it takes on the clan colour unless its own
		// style sets a colour.
		MutableComponent fullName = tagComponent.m_7220_(event.getDisplayname());
		event.setDisplayname(fullName);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
		Player player = event.getEntity();
		if (player == null) return;

		ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
		if (clan == null || clan.getClanTag().isEmpty()) return;

		int rgb = clan.getClanColorRGB();
		MutableComponent tagComponent = Component.m_237113_("[" + clan.getClanTag() + "] ")
				.m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
		// The tab-list name may be null when no listener has set one. In that case the player's
		// name is used, so the tag is never shown alone.
		Component current = event.getDisplayName() != null ? event.getDisplayName() : player.m_7755_();
		event.setDisplayName(tagComponent.m_7220_(current));
	}


}
