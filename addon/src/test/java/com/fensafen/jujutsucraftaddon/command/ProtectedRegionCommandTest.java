/*
 * Drives /jjkusavespot through the game harness and checks three things: the chat replies, the
 * in-memory ProtectedRegionRegistry and the JSON file kept in the world save. Regions are named
 * entries holding a dimension and two corners. Each test removes its region name from the registry
 * in a finally block so later tests do not start with it. The clan test also deletes any clan the
 * host ended up in and moves the host back to where he stood.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Protected regions: /jjkusavespot. */
class ProtectedRegionCommandTest {
	private final StandInGame game = StandInGame.start();

	/**
	 * Reads the live registry rather than the file, so it shows whether a removal took effect in
	 * the running game.
	 */
	private static boolean saved(String name) {
		return ProtectedRegionRegistry.all().stream().anyMatch(r -> r.name.equals(name));
	}

	@Test
	void anOperatorSavesAProtectedRegionListsItAndRemovesIt() throws IOException {
		try {
			game.clearChat();
			// The corners are given high corner first, yet the reply shows (100,60,100) →
			// (110,70,110), so the saved region has its corners ordered low to high.
			game.command("/jjkusavespot save P8Temple 110 70 110 100 60 100");
			assertTrue(game.chat().contains("✔ Saved protected region P8Temple at (100,60,100) → (110,70,110)"), game.chat().toString());
			// The region is written to this file as part of the save command, so the file can be
			// read straight after it.
			Path file = game.gameDir().resolve("saves/World/jjkur_protected_regions.json");
			assertTrue(Files.readString(file).contains("P8Temple"));
			game.command("/jjkusavespot list");
			assertTrue(game.chat().contains("- P8Temple [minecraft:overworld] (100,60,100) → (110,70,110)"), game.chat().toString());
			game.command("/jjkusavespot remove P8Temple");
			assertTrue(game.chat().contains("✔ Removed protected region: P8Temple"), game.chat().toString());
			assertFalse(saved("P8Temple"));
			assertFalse(Files.readString(file).contains("P8Temple"));
		} finally {
			ProtectedRegionRegistry.remove("P8Temple");
		}
	}

	@Test
	void aClanCannotClaimAChunkInsideAProtectedRegion() {
		ServerPlayer host = game.player();
		double x = host.m_20185_(), y = host.m_20186_(), z = host.m_20189_();
		try {
			// "here" builds the region around the host's current position, so the host is moved
			// first to put the chunk he will claim inside it.
			host.m_6034_(300.5D, 64.0D, 300.5D);
			game.command("/jjkusavespot here P8Shrine 3");
			game.command("/clan create C8Keepers");
			game.clearChat();
			// A return value of 0 is the refusal; the claimed-chunk count below confirms nothing
			// was added.
			assertEquals(0, game.command("/clan claim"));
			assertTrue(game.chat().contains("[Clan] You cannot claim land inside a protected area."), game.chat().toString());
			assertEquals(0, ClanManager.getPlayerClan(host.m_20148_()).getClaimedChunkCount());
		} finally {
			// If clan creation failed the host has no clan id, so the cleanup only deletes when
			// one exists.
			String clanId = ClanManager.getPlayerClanId(host.m_20148_());
			if (clanId != null)
				ClanManager.forceDeleteClan(clanId);
			ProtectedRegionRegistry.remove("P8Shrine");
			host.m_6034_(x, y, z);
		}
	}

	@Test
	void removingARegionThatDoesNotExistIsRefused() {
		game.clearChat();
		// Removing an unknown name returns 0 and reports the name rather than failing silently.
		assertEquals(0, game.command("/jjkusavespot remove P8Nowhere"));
		assertTrue(game.chat().contains("No region named P8Nowhere"), game.chat().toString());
	}
}
