package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Module Yuji (999): a saved Module Yuji technique loads only once the Strongest of Today questline is done. */
class ModuleYujiKitTest {
	@Test
	void moduleYujiLoadsOnlyAfterTheStrongestOfTodayQuestline() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		ResourceLocation id = new ResourceLocation("jujutsucraftaddon:strongest_of_today");
		Advancement mastery = game.server().m_129889_().m_136041_(id);
		JujutsucraftaddonModVariables.PlayerVariables addon = KitTestSupport.addon(player);
		KitTestSupport.technique(game, 0); // no technique before the load
		addon.CTSaveSlots = 1;
		addon.CTSlot1 = 999;
		try {
			game.clearChat();
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(40, 0, 0, 0));
			game.tick(1);
			assertTrue(game.actionBar().contains("Finish the Strongest of Today questline to awaken this technique."), game.actionBar().toString());
			assertEquals(0.0D, KitTestSupport.jjc(player).PlayerCurseTechnique, 0.001D);
			game.command("/yujiTest max");
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(40, 0, 0, 0));
			game.tick(1);
			assertEquals(999.0D, KitTestSupport.jjc(player).PlayerCurseTechnique, 0.001D);
			assertEquals(999.0D, KitTestSupport.jjc(player).PlayerCurseTechnique2, 0.001D);
			assertTrue(player.m_8960_().m_135996_(mastery).m_8193_());
		} finally {
			player.m_8960_().m_135998_(mastery, "done");
			player.getPersistentData().m_128473_("module_yuji");
			addon.CTSaveSlots = 0;
			addon.CTSlot1 = 0;
			addon.YujiQuestStage = 0;
			addon.InfusedDomain = false;
			addon.YujiFullMasteryUnlocked = false;
			KitTestSupport.technique(game, 0);
			KitTestSupport.jjc(player).PlayerCursePower = 0;
		}
	}
}
