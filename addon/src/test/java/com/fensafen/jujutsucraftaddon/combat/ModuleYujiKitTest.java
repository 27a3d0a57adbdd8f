/*
 * Two Module Yuji checks. The first saves technique 999 in slot 1 and sends the same load message
 * twice. Before the Strongest of Today questline it is refused with an action-bar hint and the
 * technique stays 0. After /yujiTest max it loads into both technique slots and the mastery
 * advancement is done. The second applies Toxic Blood from a Module Yuji to a 1000-health panda
 * and checks health on either side of its last pulse.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.dungeon.ModuleYujiNpcEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiToxicBloodProcedure;

import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Panda;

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
		// A single save slot holding 999 is set up for the load to read.
		addon.CTSaveSlots = 1;
		addon.CTSlot1 = 999;
		try {
			game.clearChat();
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(40, 0, 0, 0));
			// One tick lets the server handle the message before the checks.
			game.tick(1);
			assertTrue(game.actionBar().contains("Finish the Strongest of Today questline to awaken this technique."), game.actionBar().toString());
			assertEquals(0.0D, KitTestSupport.jjc(player).PlayerCurseTechnique, 0.001D);
			// /yujiTest max finishes the questline, as the completed mastery advancement checked
			// below confirms.
			game.command("/yujiTest max");
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(40, 0, 0, 0));
			game.tick(1);
			assertEquals(999.0D, KitTestSupport.jjc(player).PlayerCurseTechnique, 0.001D);
			assertEquals(999.0D, KitTestSupport.jjc(player).PlayerCurseTechnique2, 0.001D);
			assertTrue(player.m_8960_().m_135996_(mastery).m_8193_());
		} finally {
			player.m_8960_().m_135998_(mastery, "done");
			// Clears what the questline and the load wrote, so the player ends with no technique,
			// no quest progress and no cursed energy.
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

	@Test
	void toxicBloodLandsItsFinalPulseWhenTheTargetOutlastsIt() {
		StandInGame game = StandInGame.start();
		// Both entities are placed far from spawn, three blocks apart along x.
		ModuleYujiNpcEntity yuji = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.MODULE_YUJI.get(), 2700, 2700);
		Panda target = KitTestSupport.spawn(game, EntityType.f_20507_, 2703, 2700);
		yuji.m_21557_(true);
		target.m_21557_(true);
		// enough health that no pulse kills it, whatever the owner's attack damage
		target.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
		target.m_21153_(1000.0F);
		try {
			ModuleYujiToxicBloodProcedure.apply(yuji, target, UUID.randomUUID());
			// the first three of its four pulses land by the 79th tick, the last one on the 80th
			game.tick(79);
			float health = target.m_21223_();
			assertTrue(health < target.m_21233_(), "health " + health + "; errors " + game.errors());
			// Three more ticks bring the count to 82, past the 80th tick on which the last pulse
			// falls, so health must drop again.
			game.tick(3);
			assertTrue(target.m_21223_() < health, "health " + target.m_21223_() + " after " + health);
		} finally {
			yuji.m_146870_();
			target.m_146870_();
			// One last tick lets the removals take effect.
			game.tick(1);
		}
	}
}
