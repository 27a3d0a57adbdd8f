/*
 * Tests that moderation, audit records and inventory backups reach files in the world save and
 * still hold after a restart or a death. Each test acts the way a live server would: an operator
 * command for a ban, a client clan packet for an audited action, and real damage for a death. It
 * then checks both what the player sees and what was written. Cleanup sits in finally blocks so a
 * failed assertion leaves no ban or clan behind for other tests.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;
import com.fensafen.jujutsucraftaddon.util.admin.InventoryBackupStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Moderation (the saved ban list), the audit log and inventory backups. */
class ModerationTest {
	private final StandInGame game = StandInGame.start();

	@Test
	void aBannedPlayerIsTurnedAwayWhenLoggingInAgainEvenAfterARestart() {
		game.joinSecondPlayer("M25Banned");
		// Given the expected "(permanent)" kick message below, the 0 argument yields a ban with no
		// end, and the remaining words become the reason.
		game.command("/jjkuban M25Banned 0 cheating");
		try {
			// The lookup by name returns null, so banning also removed the online player.
			assertNull(game.server().m_6846_().m_11255_("M25Banned"));
			game.restartServer();
			// Clearing first keeps the messages from before the restart out of what is searched
			// after the rejoin.
			game.clearChat();
			game.joinSecondPlayer("M25Banned");
			assertNull(game.server().m_6846_().m_11255_("M25Banned"));
			assertTrue(game.output().contains("[server] M25Banned was disconnected: Banned: cheating (permanent)"), game.output().toString());
		} finally {
			// The unban runs even if an assertion fails, and the join after the try shows that it
			// lifts the saved ban.
			game.command("/jjkuunban M25Banned");
		}
		assertNotNull(game.joinSecondPlayer("M25Banned"));
	}

	@Test
	void anAuditedActionIsWrittenToTheWorldsAuditFolder() throws Exception {
		ServerPlayer p = game.joinSecondPlayer("M25Audited");
		sendFrom(p, new ClanActionPacket(ClanActionPacket.CREATE, "M25Audit", "AUD"));
		try {
			// The folder is read only after a restart, so the record must have reached disk, not
			// only memory.
			game.restartServer();
			Path dir = game.gameDir().resolve("saves/World/jjkur_audit");
			try (Stream<Path> files = Files.list(dir)) {
				// A single file holding both the action name and the clan name is enough; a file
				// that cannot be read counts as no match instead of failing the test.
				assertTrue(files.anyMatch(f -> {
					try {
						String text = Files.readString(f);
						return text.contains("CLAN_CREATE") && text.contains("M25Audit");
					} catch (java.io.IOException e) {
						return false;
					}
				}));
			}
		} finally {
			ClanManager.forceDeleteClan(ClanManager.getPlayerClanId(p.m_20148_()));
		}
	}

	@Test
	void theInventoryIsBackedUpWhenThePlayerDiesAndCanBeRestored() throws Exception {
		ServerPlayer p = game.joinSecondPlayer("M25Backup");
		p.m_150109_().m_36054_(new ItemStack(JujutsucraftaddonModItems.JUJUTSU_COIN.get(), 5));
		// A hit of 1000 kills the player, and the death has to leave a backup file named by the
		// player's UUID.
		p.m_6469_(p.m_269291_().m_269264_(), 1000);
		assertTrue(Files.exists(game.gameDir().resolve("saves/World/jjku_inventory_backups/" + p.m_20148_() + ".dat")));
		ServerPlayer back = game.respawn(p);
		ListTag entries = InventoryBackupStore.entries(back);
		// The newest backup is taken as the last entry in the list.
		CompoundTag last = entries.m_128728_(entries.size() - 1);
		assertTrue(last.m_128461_("reason").contains("DEATH"), last.toString());
		// The respawned inventory holds no coins, so the five counted after the restore can only
		// come from the backup.
		assertEquals(0, back.m_150109_().m_18947_(JujutsucraftaddonModItems.JUJUTSU_COIN.get()));
		assertTrue(InventoryBackupStore.restore(back, last.m_128454_("id")));
		assertEquals(5, back.m_150109_().m_18947_(JujutsucraftaddonModItems.JUJUTSU_COIN.get()));
	}
}
