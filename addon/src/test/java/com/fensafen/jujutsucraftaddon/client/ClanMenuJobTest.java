package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 28: the clan key opens the menu in clan mode (GuildTab); its buttons send ClanActionPacket / RequestClanInvitesPacket to ClanManager. */
class ClanMenuJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	/** The host leaves whatever clan it is in (its clan is deleted). */
	private static void noClan(ServerPlayer host) {
		ClanData clan = ClanManager.getPlayerClan(host.m_20148_());
		if (clan != null)
			ClanManager.forceDeleteClan(clan.getClanId());
	}

	@Test
	void theClanMenuCreatesAClan() {
		StandInGame game = JobSteps.game();
		ServerPlayer host = game.player();
		noClan(host);
		try {
			game.key("clan_menu");
			game.tick(1);
			JobSteps.click(game, "Clan Name");
			game.type("T28Clan");
			JobSteps.click(game, "TAG");
			game.type("T28");
			JobSteps.click(game, "Create Clan");
			ClanData clan = ClanManager.getPlayerClan(host.m_20148_());
			assertNotNull(clan, "no clan made");
			assertEquals("T28Clan", clan.getClanName());
			assertTrue(game.chat().contains("[Clan] Clan 'T28Clan' created!"), game.chat().toString());
		} finally {
			noClan(host);
		}
	}

	@Test
	void aPendingInviteIsListedAndAccepted() {
		StandInGame game = JobSteps.game();
		ServerPlayer host = game.player();
		noClan(host);
		ServerPlayer leader = game.joinSecondPlayer("T28Leader");
		noClan(leader);
		ClanData clan = ClanManager.createClan(leader.m_20148_(), "T28Leader", "T28Inv", "INV");
		try {
			ClanManager.invitePlayer(clan.getClanId(), leader.m_20148_(), host.m_20148_());
			game.key("clan_menu");
			game.tick(2); // the invites come back from the server and the list is rebuilt
			JobSteps.click(game, "Accept");
			assertEquals(clan.getClanId(), ClanManager.getPlayerClanId(host.m_20148_()));
		} finally {
			ClanManager.forceDeleteClan(clan.getClanId());
		}
	}

	@Test
	void aPlayerInAClanCannotCreateAnother() {
		StandInGame game = JobSteps.game();
		ServerPlayer host = game.player();
		noClan(host);
		ClanData first = ClanManager.createClan(host.m_20148_(), "Dev", "T28First", "ONE");
		try {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 0, "T28Second", "TWO"));
			assertEquals(first.getClanId(), ClanManager.getPlayerClanId(host.m_20148_()));
			assertTrue(game.chat().contains("[Clan] You are already in a clan!"), game.chat().toString());
		} finally {
			noClan(host);
		}
	}
}
