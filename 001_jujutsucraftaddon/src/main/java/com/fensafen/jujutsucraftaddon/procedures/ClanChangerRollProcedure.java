package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ClanChangerRollProcedure {
	/** The Legendary clans, the pool of the Mythic Clan Changer's wheel. */
	public static final List<String> MYTHIC_CLANS = List.of("Sukuna", "Kenjaku", "Gojo", "Rejected Zenin", "Itadori");

	/**
	 * True when the clan name, without formatting codes, is one of the Legendary clans.
	 */
	public static boolean isLegendaryClan(String clan) {
		if (clan == null)
			return false;
		return MYTHIC_CLANS.contains(ChatFormatting.m_126649_(clan).trim());
	}

	/**
	 * Rolls a new active clan for a player. With the JJKU_MythicClanChanger flag set the clan is
	 * picked from the Legendary pool, otherwise by the weighted clan roll. The caller pays for the
	 * roll.
	 */
	public static void execute(Entity entity) {
		if (!(entity instanceof Player player))
			return;
		if (player.m_9236_().m_5776_())
			return;
		String clan;
		if (player.getPersistentData().m_128471_("JJKU_MythicClanChanger")) {
			clan = MYTHIC_CLANS.get(player.m_217043_().m_188503_(MYTHIC_CLANS.size()));
		} else {
			clan = ClanSystemManager.rollClan(player).id;
		}
		ClanSystemManager.ClanProfile profile = ClanSystemManager.assignClan(player, clan);
		player.m_5661_(Component.m_237113_("Clan rolled: " + profile.displayName + " [" + profile.rarity.label + "]"), false);
	}
}
