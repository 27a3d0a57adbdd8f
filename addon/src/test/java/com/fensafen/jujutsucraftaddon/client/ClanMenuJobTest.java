package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;
import com.fensafen.jujutsucraftaddon.network.ClanSyncPacket;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The clan key opens the menu in clan mode (GuildTab); its buttons send ClanActionPacket / RequestClanInvitesPacket to ClanManager. */
class ClanMenuJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	/** The player leaves whatever clan it is in (its clan is deleted), and its client is told. */
	private static void noClan(ServerPlayer player) {
		ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
		if (clan != null)
			ClanManager.forceDeleteClan(clan.getClanId());
		ClanSyncPacket.sendToPlayer(player);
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
			// the clan's sync comes back and the guild tab turns from the create form to the clan's pages
			game.tick(2);
			assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith(" Your clan at a glance.")), JobSteps.texts(game).toString());
			// its home page counts the founder, who is on the client's player list, as online
			assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith(" 1 online")), JobSteps.texts(game).toString());
		} finally {
			noClan(host);
		}
	}

	@Test
	void anotherPlayersClanReachesOnlyHisClient() {
		StandInGame game = JobSteps.game();
		ServerPlayer host = game.player();
		noClan(host);
		ServerPlayer founder = game.joinSecondPlayer("T28Founder");
		noClan(founder);
		try {
			game.commandAs(founder, "/clan create T28Other");
			assertNotNull(ClanManager.getPlayerClan(founder.m_20148_()), game.chatOf(founder).toString());
			game.key("clan_menu");
			game.tick(1);
			assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith(" You are not in a clan.")), JobSteps.texts(game).toString());
		} finally {
			noClan(founder);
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
			noClan(host);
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
