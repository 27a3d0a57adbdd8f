/*
 * Drives a StandInGame server to check two kinds of protection. One kind is operator-saved regions
 * from /jjkusavespot, which must refuse block breaks, attacks and jujutsu spawns and must outlast
 * a restart. The other is structure claims made by using a claim anchor, which shut out all but
 * the owner. Region assertions run inside withRegion, and each test undoes what it changes, such
 * as game mode, claims and joined players.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.claim.JjkuStructureClaimData;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Protected regions (no-go zones) and structure claims. */
class ProtectionTest {
	/**
	 * JUnit makes a new instance per test by default, so start() runs and the online snapshot is
	 * taken before every test; the snapshot must stay declared after this field because
	 * initialisers run in order and it reads game.
	 */
	private final StandInGame game = StandInGame.start();
	/** The players online before the test. */
	private final Set<UUID> online = ids(game.server().m_6846_().m_11314_());

	/** The players the test joined log out again: they stand in the region at x/z 2000, where other tests want to be alone. */
	@AfterEach
	void theJoinedPlayersLeave() {
		// Walks a copy because disconnecting can remove players from the server's own list while
		// that list is being iterated.
		for (ServerPlayer p : new ArrayList<>(game.server().m_6846_().m_11314_()))
			if (!online.contains(p.m_20148_()))
				StandInGame.disconnect(p, Component.m_237113_("test over"));
	}

	private static Set<UUID> ids(List<ServerPlayer> players) {
		Set<UUID> ids = new HashSet<>();
		for (ServerPlayer p : players)
			ids.add(p.m_20148_());
		return ids;
	}

	/** A region around x/z 2000..2010 (y 60..70), saved by an operator; the action runs while it stands. */
	private void withRegion(String name, Runnable action) {
		// The corners are 2000 60 2000 and 2010 70 2010; the edge test shows both ends are inside,
		// so x 2010 is protected and 2011 is not.
		game.command("/jjkusavespot save " + name + " 2000 60 2000 2010 70 2010");
		try {
			action.run();
		} finally {
			// Removing the region in finally keeps a failed assertion from leaving it saved for
			// later tests.
			game.command("/jjkusavespot remove " + name);
		}
	}

	@Test
	void aProtectedRegionRefusesABlockBreakByAPlayer() {
		ServerPlayer p = game.joinSecondPlayer("R21Breaker");
		BlockPos pos = new BlockPos(2005, 63, 2005);
		// the notice comes at most every 60 ticks of world time
		game.tick(61);
		withRegion("R21Spot", () -> {
			// The refused break returns false, the next line shows the block still there, and the
			// 61 ticks above keep the notice clear of its 60-tick limit.
			assertFalse(game.breakBlock(p, pos));
			assertEquals(Blocks.f_50069_, game.overworld().m_8055_(pos).m_60734_());
			assertTrue(game.chatOf(p).contains("\u26a0 JJK abilities are disabled inside this safe spot."), game.chatOf(p).toString());
		});
		// With the region removed, the same break succeeds, so the refusal came from the region
		// alone.
		assertTrue(game.breakBlock(p, pos));
	}

	@Test
	void theBlockNextToTheRegionsFarCornerMayBeBroken() {
		ServerPlayer p = game.joinSecondPlayer("R21Neighbour");
		withRegion("R21Edge", () -> {
			assertFalse(game.breakBlock(p, new BlockPos(2010, 63, 2005)));
			assertTrue(game.breakBlock(p, new BlockPos(2011, 63, 2005)));
		});
	}

	@Test
	void onlyAnOperatorInCreativeBreaksInsideTheRegion() {
		ServerPlayer host = game.player();
		BlockPos pos = new BlockPos(2006, 63, 2006);
		withRegion("R21Admin", () -> {
			assertFalse(game.breakBlock(host, pos));
			host.f_8941_.m_143473_(GameType.CREATIVE);
			try {
				assertTrue(game.breakBlock(host, pos));
			} finally {
				// Survival is restored in finally so that the host, the game's first player, is
				// not left in creative.
				host.f_8941_.m_143473_(GameType.SURVIVAL);
			}
		});
	}

	@Test
	void nobodyIsHurtInsideTheRegion() {
		ServerPlayer victim = game.joinSecondPlayer("R21Victim");
		ServerPlayer attacker = game.joinSecondPlayer("R21Attacker");
		victim.m_6034_(2005.5, 64, 2005.5);
		withRegion("R21Peace", () -> {
			float before = victim.m_21223_();
			assertFalse(game.attack(attacker, victim));
			assertEquals(before, victim.m_21223_());
		});
	}

	@Test
	void aJujutsuEntityDoesNotAppearInsideTheRegion() {
		withRegion("R21NoSpawn", () -> {
			Entity mob = JujutsucraftModEntities.SUKUNA.get().m_20615_(game.overworld());
			mob.m_6034_(2004.5, 64, 2004.5);
			// m_20615_ only builds the entity; m_7967_ returns whether it joined the level, and
			// false means the spawn at 2004.5, 64, 2004.5 was refused.
			assertFalse(game.overworld().m_7967_(mob));
		});
	}

	@Test
	void theRegionsAreSavedWithTheWorldAndStillProtectAfterARestart() throws Exception {
		ServerPlayer p = game.joinSecondPlayer("R21Later");
		BlockPos pos = new BlockPos(2007, 63, 2007);
		withRegion("R21Kept", () -> {
			// Because the restart happens inside withRegion, the remove in its finally runs on the
			// restarted server; the refused break afterwards shows the region was reloaded, not
			// only written.
			game.restartServer();
			try {
				assertTrue(Files.readString(game.gameDir().resolve("saves/World/jjkur_protected_regions.json")).contains("R21Kept"));
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
			assertFalse(game.breakBlock(p, pos));
		});
	}

	@Test
	void aClaimAnchorClaimsTheStructureAroundItForItsOwner() {
		ServerPlayer owner = game.joinSecondPlayer("C22Owner");
		ServerPlayer stranger = game.joinSecondPlayer("C22Stranger");
		BlockPos anchor = new BlockPos(5000, 64, 5000);
		assertTrue(game.placeBlock(owner, anchor, JujutsucraftaddonModBlocks.CLAIM_ANCHOR.get().m_49966_()));
		game.useBlock(owner, anchor);
		try {
			// The message names a 112-block radius; the probe point at 5100, 5050 lies 100 blocks
			// east and 50 south of the core, both within it.
			assertTrue(game.chatOf(owner).contains("Estrutura claimada. Area protegida em 112 blocos ao redor do nucleo."), game.chatOf(owner).toString());
			BlockPos inside = new BlockPos(5100, 63, 5050);
			assertFalse(game.breakBlock(stranger, inside));
			assertTrue(game.chatOf(stranger).contains("Area protegida por C22Owner."), game.chatOf(stranger).toString());
			assertFalse(game.placeBlock(stranger, inside.m_7494_(), Blocks.f_50069_.m_49966_()));
			// The owner breaking the probe block leaves y 63 empty, which is why the check after
			// the release uses y 62.
			assertTrue(game.breakBlock(owner, inside));
		} finally {
			// Using the anchor while sneaking releases the claim, as the next test's refusal
			// message tells the player; the sneak is switched off again right after.
			owner.m_20260_(true);
			game.useBlock(owner, anchor);
			owner.m_20260_(false);
		}
		assertTrue(game.breakBlock(stranger, new BlockPos(5100, 62, 5050)));
	}

	@Test
	void aPlayerHoldsOneClaimAndTheClaimsAreSavedWithTheWorld() throws Exception {
		ServerPlayer owner = game.joinSecondPlayer("C22Keeper");
		BlockPos first = new BlockPos(6000, 64, 6000);
		BlockPos second = new BlockPos(7000, 64, 7000);
		game.placeBlock(owner, first, JujutsucraftaddonModBlocks.CLAIM_ANCHOR.get().m_49966_());
		game.useBlock(owner, first);
		game.placeBlock(owner, second, JujutsucraftaddonModBlocks.CLAIM_ANCHOR.get().m_49966_());
		game.useBlock(owner, second);
		try {
			assertTrue(game.chatOf(owner).contains("Voce ja tem uma estrutura claimada. Agache e clique no nucleo dela para liberar."), game.chatOf(owner).toString());
			game.restartServer();
			// After the restart the claim must come back from the world's data folder and be found
			// by owner UUID.
			assertTrue(Files.exists(game.gameDir().resolve("saves/World/data/" + JjkuStructureClaimData.DATA_NAME + ".dat")));
			assertEquals(owner.m_20148_(), JjkuStructureClaimData.get(game.server()).findByOwner(owner.m_20148_()).owner());
		} finally {
			owner.m_20260_(true);
			game.useBlock(owner, first);
			owner.m_20260_(false);
		}
	}
}
