/*
 * Tells a player about their current clan in four chat lines, each built from ClanSystemManager:
 * the display name with its rarity label, the passive summary, the revamp summary and the next
 * step.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ClanInformationProcedure {
   public static void execute(Entity entity) {
      if (entity instanceof Player player) {
         // Runs only when the level is not client-side, so the lines are sent once, from the
         // server.
         if (!player.m_9236_().m_5776_()) {
            String clan = ClanSystemManager.getCurrentClan(player);
            // All four lookups use the same clan string read just above, and the false flag sends
            // each line to chat rather than the action bar.
            player.m_5661_(Component.m_237113_("Clan atual: " + ClanSystemManager.getDisplayName(clan) + " ["
               + ClanSystemManager.getRarityLabel(clan) + "]"), false);
            player.m_5661_(Component.m_237113_(ClanSystemManager.getPassiveSummary(clan)), false);
            player.m_5661_(Component.m_237113_(ClanSystemManager.getRevampSummary(clan)), false);
            player.m_5661_(Component.m_237113_("Proximo passo: " + ClanSystemManager.getNextStep(clan)), false);
         }
      }
   }
}
