/*
 * Checks the clan admin panel from both sides. An operator host sneaks and presses the clan key,
 * gets `ClanAdminScreen`, and its "X" button deletes a clan. A non-operator sends the force-delete
 * packet directly, and the clan must survive. Each test makes a clan owned by a second joined
 * player and force-deletes it in `finally`, so the clan store stays clean whether the asserts pass
 * or not.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.client.gui.ClanAdminScreen;
import com.fensafen.jujutsucraftaddon.network.ClanAdminPacket;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** With sneak, the clan key opens the operators' clan admin panel (ClanAdminPacket → ClanManager, ClanAdminSyncPacket back). */
class ClanAdminJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	@Test
	void anOperatorForceDeletesAClan() {
		StandInGame game = JobSteps.game();
		ServerPlayer owner = game.joinSecondPlayer("T29Owner");
		ClanData clan = ClanManager.createClan(owner.m_20148_(), "T29Owner", "T29Clan", "T29");
		try {
			// The sneak is held only while the key is pressed. The inner `finally` releases it
			// even if the key press throws.
			game.sneak(game.player(), true);
			try {
				game.key("clan_menu");
			} finally {
				game.sneak(game.player(), false);
			}
			assertInstanceOf(ClanAdminScreen.class, game.screen());
			// The label is matched as a prefix, so the first visible widget starting with "X" gets
			// the click.
			JobSteps.click(game, "X");
			assertNull(ClanManager.getClanById(clan.getClanId()));
		} finally {
			ClanManager.forceDeleteClan(clan.getClanId());
		}
	}

	@Test
	void theServerRefusesAdminActionsFromANonOperator() {
		StandInGame game = JobSteps.game();
		ServerPlayer owner = game.joinSecondPlayer("T29Owner2");
		ClanData clan = ClanManager.createClan(owner.m_20148_(), "T29Owner2", "T29Kept", "T29K");
		// Takes operator status from the host for this test. The `finally` block restores it at
		// level 4, which the other admin test needs.
		game.server().m_6846_().m_5750_(game.player().m_36316_());
		try {
			// Sends the packet straight to the server, so the server's own check is what gets
			// tested.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanAdminPacket(ClanAdminPacket.FORCE_DELETE, clan.getClanId(), ""));
			assertNotNull(ClanManager.getClanById(clan.getClanId()));
		} finally {
			game.server().m_6846_().op(game.player().m_36316_(), 4);
			ClanManager.forceDeleteClan(clan.getClanId());
		}
	}
}
