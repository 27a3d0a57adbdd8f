/*
 * Checks that technique hotbar slots are stored per technique. The player is put on technique 9
 * with skill 5 selected, and a save_slot_0 action message is sent through the packet handler.
 * After a tick, the action bar and the client's cached snapshot must show the slot. Switching to
 * technique 6 and using slot 0 must report the slot empty. The finally block goes back to
 * technique 9 before clearing, so the slot cleared is technique 9's. It then resets the technique
 * and the selection to 0 and "".
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarSystemManager;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarActionMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarUseMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Technique input routing, the technique hotbar: a selected skill saved to a slot shows on the client; loadouts belong to one technique. */
class TechniqueHotbarTest {
	@Test
	void aSkillSavedToTheHotbarShowsOnTheClientAndBelongsToItsTechnique() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		KitTestSupport.technique(game, 9);
		JujutsucraftModVariables.PlayerVariables jjc = KitTestSupport.jjc(player);
		jjc.PlayerSelectCurseTechnique = 5;
		// This name must show both in the action bar and in slot0Name of the client snapshot.
		jjc.PlayerSelectCurseTechniqueName = "T32 Star Rage";
		try {
			game.clearChat();
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TechniqueHotbarActionMessage("save_slot_0"));
			// One tick lets the server handle the message and sync the snapshot back to the
			// client.
			game.tick(1);
			assertTrue(game.actionBar().contains("Hotbar 1: T32 Star Rage"), game.actionBar().toString());
			assertTrue(TechniqueHotbarSystemManager.getClientCachedSnapshotView().m_128471_("slot0Configured"));
			assertEquals("T32 Star Rage", TechniqueHotbarSystemManager.getClientCachedSnapshotView().m_128461_("slot0Name"));
			KitTestSupport.technique(game, 6);
			// Uses slot 0, which shows to the player as "Slot 1", under technique 6, which has no
			// saved loadout.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TechniqueHotbarUseMessage(0, 0, 0));
			game.tick(1);
			assertTrue(game.actionBar().contains("Slot 1 vazio."), game.actionBar().toString());
		} finally {
			KitTestSupport.technique(game, 9);
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TechniqueHotbarActionMessage("clear_slot_0"));
			game.tick(1);
			KitTestSupport.technique(game, 0);
			jjc.PlayerSelectCurseTechnique = 0;
			jjc.PlayerSelectCurseTechniqueName = "";
		}
	}
}
