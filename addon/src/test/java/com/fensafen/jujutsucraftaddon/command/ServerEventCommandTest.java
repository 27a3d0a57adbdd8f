/*
 * Runs /jjkuevent against JjkuEventManager, whose current event and countdown are global. Before
 * each test the overworld's entities are noted. After each test events are ended and every
 * non-player entity not in that note is removed, so bosses and treasure do not carry into the next
 * test.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.events.JjkuEventManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Server events: /jjkuevent. */
class ServerEventCommandTest {
	private final StandInGame game = StandInGame.start();
	private final List<Entity> before = new ArrayList<>();

	@BeforeEach
	void noteTheWorld() {
		before.addAll(game.overworld().standInEntities());
	}

	/** No event is left running, and what the events spawned (bosses, treasure) is gone. */
	@AfterEach
	void endTheEvent() {
		JjkuEventManager.endEvent(game.server());
		JjkuEventManager.endEvent(game.server());
		// Iterates over a copy because entities are removed from the world list inside the loop.
		for (Entity e : new ArrayList<>(game.overworld().standInEntities()))
			if (!(e instanceof Player) && !before.contains(e))
				game.overworld().standInRemove(e);
	}

	@Test
	void anOperatorStartsABossEventForEveryoneAndEndsIt() {
		ServerPlayer bob = game.joinSecondPlayer("EventBob");
		game.clearChat();
		game.command("/jjkuevent boss");
		assertTrue(game.chat().contains("✓ Boss Event started."), game.chat().toString());
		assertTrue(game.chatOf(bob).contains("⚔ BOSS EVENT STARTED — player friendly-fire is DISABLED. Mobs still hurt!"), game.chatOf(bob).toString());
		assertEquals(JjkuEventManager.EventType.BOSS, JjkuEventManager.current());
		game.command("/jjkuevent end");
		assertTrue(game.chat().contains("✓ Event ended."), game.chat().toString());
		assertTrue(game.chatOf(bob).contains("◼ Event ENDED — all rules restored. (BOSS)"), game.chatOf(bob).toString());
		assertEquals(JjkuEventManager.EventType.NONE, JjkuEventManager.current());
	}

	@Test
	void aSecondEventIsRefusedWhileOneRuns() {
		game.clearChat();
		game.command("/jjkuevent treasure_hunt");
		assertTrue(game.chat().contains("✓ Treasure Hunt started."), game.chat().toString());
		game.clearChat();
		game.command("/jjkuevent boss");
		assertTrue(game.chat().contains("Another event is already running. Use /jjkuevent end first."), game.chat().toString());
		assertEquals(JjkuEventManager.EventType.TREASURE_HUNT, JjkuEventManager.current());
	}

	@Test
	void aPlayerWithAFullInventoryDoesNotWinTheTreasureHunt() {
		ServerPlayer finder = game.joinSecondPlayer("EventFinder");
		game.command("/jjkuevent treasure_hunt");
		// The treasure is taken to be the first item entity that appeared after the hunt started.
		ItemEntity treasure = (ItemEntity) game.overworld().standInEntities().stream()
				.filter(e -> e instanceof ItemEntity && !before.contains(e)).findFirst().orElseThrow();
		// 36 stacks of 64 fill every main inventory slot, so the treasure has no room.
		for (int i = 0; i < 36; i++)
			finder.m_150109_().m_6836_(i, new ItemStack(Items.f_42584_, 64));
		try {
			finder.m_6034_(treasure.m_20185_(), treasure.m_20186_(), treasure.m_20189_());
			game.pickUp(finder, null);
			// One tick lets the event react to the pickup attempt; the hunt must still be running,
			// with no winner.
			game.tick(1);
			assertEquals(JjkuEventManager.EventType.TREASURE_HUNT, JjkuEventManager.current());
		} finally {
			// Clears the filled inventory and moves the finder back so the filler items do not
			// affect other tests.
			finder.m_150109_().m_6211_();
			finder.m_6034_(0.5D, 64.0D, 0.5D);
		}
	}

	@Test
	void aScheduledEventStartsWhenItsCountdownRunsOut() {
		game.clearChat();
		// The trailing 1 is the delay in minutes; until it runs out the countdown is active and no
		// event is current.
		game.command("/jjkuevent culling_games 1");
		assertTrue(game.chat().contains("✓ Culling Games scheduled in 1 min."), game.chat().toString());
		assertTrue(JjkuEventManager.isCountdownActive());
		assertEquals(JjkuEventManager.EventType.NONE, JjkuEventManager.current());
		// 20 * 60 ticks is one minute at 20 ticks per second, enough for the scheduled start.
		game.tick(20 * 60);
		assertEquals(JjkuEventManager.EventType.CULLING_GAMES, JjkuEventManager.current());
	}
}
