/*
 * Integration tests that drive the clan feature the way a client would. Players join one running
 * game, ClanActionPacket messages go through sendFrom, and the tests then check ClanManager's
 * state, chat lines, files in the world save, and whether block breaks and attacks go through. The
 * helpers found and claim create every clan and claim used here, and each asserts success before
 * returning, so a later failure points at the step that really broke. Every clan name starts with
 * S19 so the AfterEach cleanup can delete exactly these clans from ClanManager.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;

import java.nio.file.Files;
import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Player clans (guilds): saved clans, the clan chat and name tags, chunk claims. */
class ClanSystemTest {
	/**
	 * ClanManager is reached statically, so the clans it holds are not bound to this field and
	 * have to be removed after each test.
	 */
	private final StandInGame game = StandInGame.start();

	/** The clans these tests found are gone afterwards. */
	@AfterEach
	void removeTheClans() {
		// The loop runs over a copy, so deleting a clan never changes the collection while it is
		// being iterated.
		for (ClanData clan : new ArrayList<>(ClanManager.getAllClans()))
			if (clan.getClanName().startsWith("S19"))
				ClanManager.forceDeleteClan(clan.getClanId());
	}

	/** The player founds a clan with a tag from the guild screen. */
	private ClanData found(ServerPlayer p, String name, String tag) {
		sendFrom(p, new ClanActionPacket(ClanActionPacket.CREATE, name, tag));
		// Membership is the proof that the clan was created, since sendFrom gives no result; the
		// founder's chat goes into the failure message so a refusal reason is visible.
		ClanData clan = ClanManager.getPlayerClan(p.m_20148_());
		assertNotNull(clan, game.chatOf(p).toString());
		return clan;
	}

	/** The player stands in the chunk and claims it from the guild screen. */
	private void claim(ServerPlayer p, int cx, int cz) {
		// Puts the player in the middle of the chunk at y 64, since chunk coordinates shifted left
		// by four give block coordinates: chunk 40 becomes 640 + 8 = 648 on both x and z.
		p.m_6034_((cx << 4) + 8, 64, (cz << 4) + 8);
		// The chunk travels as one "cx,cz" text argument, for example "40,40", with an empty third
		// field.
		sendFrom(p, new ClanActionPacket(ClanActionPacket.CLAIM_CHUNK, cx + "," + cz, ""));
		// endsWith accepts any prefix before the confirmation, which writes the coordinates with a
		// comma and a space.
		assertTrue(game.chatOf(p).stream().anyMatch(l -> l.endsWith("Claimed chunk " + cx + ", " + cz + ".")), game.chatOf(p).toString());
	}

	@Test
	void aClanAndItsClaimsSurviveAServerRestart() throws Exception {
		ServerPlayer owner = game.joinSecondPlayer("S19Keeper");
		ClanData clan = found(owner, "S19Keep", "KEEP");
		claim(owner, 40, 40);
		game.restartServer();
		ClanData loaded = ClanManager.getPlayerClan(owner.m_20148_());
		// Not the same object shows the clan was rebuilt from the save during the restart, not
		// kept in memory.
		assertNotSame(clan, loaded);
		assertEquals("S19Keep", loaded.getClanName());
		// The claim is looked up by dimension id and chunk coordinates, so it has to have been
		// reloaded too.
		assertEquals(clan.getClanId(), ClanManager.getClanIdAtChunk("minecraft:overworld", 40, 40));
		// The saved player map must contain the owner's UUID as text.
		assertTrue(Files.readString(game.gameDir().resolve("saves/World/jjkur_clans/player_map.json")).contains(owner.m_20148_().toString()));
	}

	@Test
	void aMembersChatLineAndNameCarryTheClanTag() {
		ServerPlayer member = game.joinSecondPlayer("S19Talker");
		ServerPlayer other = game.joinSecondPlayer("S19Listener");
		found(member, "S19Talk", "TLK");
		game.say(member, "hello");
		// The listener's chat is checked, so the tag has to be in the line other players receive,
		// placed after the bracketed sender name.
		assertTrue(game.chatOf(other).contains("<S19Talker> [TLK] hello"), game.chatOf(other).toString());
		assertEquals("[TLK] S19Talker", member.m_5446_().getString());
	}

	@Test
	void aStrangerCannotBreakABlockInAClaimedChunk() {
		ServerPlayer owner = game.joinSecondPlayer("S19Lord");
		ServerPlayer stranger = game.joinSecondPlayer("S19Stranger");
		found(owner, "S19Land", "LND");
		claim(owner, 41, 41);
		// Block x and z are 41 × 16 + 3 = 659, inside chunk 41, at y 63.
		BlockPos pos = new BlockPos((41 << 4) + 3, 63, (41 << 4) + 3);
		assertFalse(game.breakBlock(stranger, pos));
		// The block must still be there, so the break was undone and not only reported as failing.
		assertEquals(Blocks.f_50069_, game.overworld().m_8055_(pos).m_60734_());
		assertTrue(game.chatOf(stranger).contains("[Clan] This chunk is claimed by S19Land!"), game.chatOf(stranger).toString());
		// The owner breaking the same block afterwards shows that the refusal came from the claim,
		// not from the block itself.
		assertTrue(game.breakBlock(owner, pos));
	}

	@Test
	void playersDoNotHurtEachOtherOnClaimedLand() {
		ServerPlayer owner = game.joinSecondPlayer("S19Host");
		ServerPlayer guest = game.joinSecondPlayer("S19Guest");
		found(owner, "S19Peace", "PCE");
		claim(owner, 42, 42);
		// The guest is moved onto the owner's x and z in chunk 42, so both stand on claimed land.
		guest.m_6034_(owner.m_20185_(), 64, owner.m_20189_());
		float before = owner.m_21223_();
		assertFalse(game.attack(guest, owner));
		// The owner's health must be unchanged, not only the attack reported as failed.
		assertEquals(before, owner.m_21223_());
	}
}
