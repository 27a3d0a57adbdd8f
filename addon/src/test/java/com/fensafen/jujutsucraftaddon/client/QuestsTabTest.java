/*
 * Drives the Quests tab of the J menu in a test game and checks what the server does with its
 * buttons: starting the Yuji questline from the History view, showing the story chapter and daily
 * quests with kill progress, and calling the Gojo trainer from the Domain view. Each test changes
 * player state that close() or a try/finally block puts back. close() also waits out the 100-tick
 * call cooldown and moves the player back to the spawn, so no test starts inside another's
 * cooldown or far from the spawn.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;
import com.fensafen.jujutsucraftaddon.util.QuestDisplaySource;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Quests tab's buttons reach the quest actions on the server (AwakeningQuestSpawnMessage). */
class QuestsTabTest {
	/**
	 * Advancement id granted in callGojoBringsTheTrainerForThePlayer and reset in close(), so the
	 * refusal test finds the player without it.
	 */
	private static final ResourceLocation PERFECT_RYOIKI_TENKAI = new ResourceLocation("jujutsucraftaddon", "barrierless_domain_perfected");

	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		GojoTrainingManager.leave(player, false);
		for (Entity e : gojos())
			e.m_146870_();
		game.tick(1);
		// When the server knows the Perfect Ryoiki Tenkai id, its "done" criterion is taken back
		// from the player; a null lookup skips this step.
		Advancement prt = game.server().m_129889_().m_136041_(PERFECT_RYOIKI_TENKAI);
		if (prt != null)
			player.m_8960_().m_135998_(prt, "done");
		// the call button has a 100-tick cooldown
		game.tick(100);
		MenuClicks.moveHost(game, 0.5, 64, 0.5);
	}

	/**
	 * Only TrainerGojoEntity instances for which m_213877_ is false are counted, so trainers
	 * already handled in close() no longer show up.
	 */
	private List<TrainerGojoEntity> gojos() {
		return game.overworld().standInEntities().stream().filter(e -> e instanceof TrainerGojoEntity && !e.m_213877_()).map(e -> (TrainerGojoEntity) e).toList();
	}

	/**
	 * Worked case: the host goes to x -15000.5, z 15000.5, and a world still below game time 100
	 * is ticked up to 100 before the menu opens, so the first Call Gojo click falls outside the
	 * cooldown.
	 */
	private void openDomainView() {
		// training is one-on-one and not on clan land: away from what other tests leave at the spawn
		MenuClicks.moveHost(game, -15000.5, 64, 15000.5);
		// the call button's 100-tick cooldown counts from game time 0 for a player who never pressed it
		while (game.overworld().m_46467_() < 100L)
			game.tick(1);
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "QUESTS");
		MenuClicks.clickText(game, "DOMAIN");
	}

	@Test
	void theYujiHistoryRowStartsTheQuestlineForAnItadoriPlayer() {
		// The base mod's capability is read with orElse(null), so the test assumes it is attached;
		// both technique slots are saved first and restored in the finally block.
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		double ct1 = jjc.PlayerCurseTechnique, ct2 = jjc.PlayerCurseTechnique2;
		jjc.PlayerCurseTechnique = 21; // Itadori
		jjc.syncPlayerVariables(player);
		// the start button's 100-tick cooldown counts from game time 0 for a player who never pressed it
		while (game.overworld().m_46467_() < 100L)
			game.tick(1);
		try {
			MenuClicks.openMainMenu(game);
			MenuClicks.click(game, "QUESTS");
			MenuClicks.clickText(game, "HISTORY");
			MenuClicks.clickText(game, "Strongest of Today");
			// Chat is cleared just before the start click so the assertion sees only what that
			// click produced.
			game.clearChat();

			MenuClicks.clickText(game, "START / CONTINUE");

			assertTrue(game.chat().contains("Yuji questline started"), game.chat().toString());
		} finally {
			// Clears the display of the questline the button started, so later tests see no Yuji
			// quest.
			QuestStateService.clearDisplay(player, QuestDisplaySource.YUJI);
			jjc.PlayerCurseTechnique = ct1;
			jjc.PlayerCurseTechnique2 = ct2;
			jjc.syncPlayerVariables(player);
		}
	}

	@Test
	void theQuestsTabShowsTheShippedStoryChapterAndTodaysDailiesAndAKillCountsForBoth() {
		// The quest JSON is kept as a string and written back in the finally block, because
		// writeState below replaces it.
		String saved = MenuClicks.vars(player).questV2Json;
		// A fresh state whose dailyDay is today's day makes the three listed ids the day's
		// dailies, so the Daily view shows exactly the Defeat Spirits, Explore and Collect titles
		// checked below.
		QuestEngine.PlayerQuestState fresh = new QuestEngine.PlayerQuestState();
		fresh.dailyDay = QuestEngine.currentDay(player);
		fresh.dailyIds = new ArrayList<>(List.of("daily_geister_besiegen", "daily_erkunden", "daily_sammeln"));
		QuestEngine.writeState(player, fresh);
		try {
			MenuClicks.openMainMenu(game);
			MenuClicks.click(game, "QUESTS");
			// A Sukuna entity is spawned two blocks along x from the player and hit for 100000
			// with the player as the damage source, so one kill is credited to the player and both
			// the story objective (1/5) and the first daily (1 / 10) advance by one.
			Entity curse = JujutsucraftModEntities.SUKUNA.get().m_20615_(game.overworld());
			curse.m_6034_(player.m_20185_() + 2, 64, player.m_20189_());
			game.overworld().m_7967_(curse);
			((LivingEntity) curse).m_6469_(player.m_269291_().m_269075_(player), 100000);

			// Each text entry starts with its position and a space, so endsWith with a leading
			// space matches a whole label, not the tail of a longer one.
			List<String> story = MenuClicks.frame(game).standInTexts();
			assertTrue(story.stream().anyMatch(t -> t.endsWith(" Verfluchter Mutterleib")), story.toString());
			assertTrue(story.stream().anyMatch(t -> t.endsWith(" 1. Defeat Cursed Spirits  1/5")), story.toString());
			MenuClicks.clickText(game, "DAILY");
			List<String> daily = MenuClicks.frame(game).standInTexts();
			for (String title : List.of(" Defeat Spirits", " Explore", " Collect"))
				assertTrue(daily.stream().anyMatch(t -> t.endsWith(title)), daily.toString());
			assertTrue(daily.stream().anyMatch(t -> t.endsWith(" 1 / 10")), daily.toString());
		} finally {
			MenuClicks.vars(player).questV2Json = saved;
			MenuClicks.vars(player).syncPlayerVariables(player);
		}
	}

	@Test
	void callGojoBringsTheTrainerForThePlayer() {
		openDomainView();
		// earning Perfect Ryoiki Tenkai (the mod's data) calls Gojo once by itself; that visit is sent away first
		game.command("/advancement grant Dev only jujutsucraftaddon:barrierless_domain_perfected");
		// 21 ticks is the same wait used after Call Gojo below; the stop command then sends that
		// automatic visit away, so the list is empty before the button is tried.
		game.tick(21);
		game.command("/jjkurTrainGojo stop");
		game.tick(1);
		assertTrue(gojos().isEmpty());

		MenuClicks.clickText(game, "Call Gojo");
		game.tick(21);

		List<TrainerGojoEntity> gojos = gojos();
		assertEquals(1, gojos.size());
		// The trainer's TrainerDuelUUID tag must equal the player's m_20149_ string, which ties
		// the spawned duel to this player.
		assertEquals(player.m_20149_(), gojos.get(0).getPersistentData().m_128461_("TrainerDuelUUID"));
		assertTrue(GojoTrainingManager.isTraining(player));
	}

	@Test
	void gojoTrainsOnlyThoseWithPerfectRyoikiTenkaiAndTheButtonCoolsDown() {
		openDomainView();
		game.clearChat();

		// Without the advancement the call is refused with a chat line, yet the cooldown still
		// starts: the second click, 21 ticks later, falls inside the 100-tick cooldown and gets
		// the wait message.
		MenuClicks.clickText(game, "Call Gojo");
		game.tick(21);
		assertTrue(gojos().isEmpty());
		assertFalse(GojoTrainingManager.isTraining(player));
		assertTrue(game.chat().contains("You haven't mastered Perfect Ryoiki Tenkai yet - Gojo only trains those who reached it."), game.chat().toString());

		MenuClicks.clickText(game, "Call Gojo");
		assertTrue(game.chat().contains("Please wait a moment."), game.chat().toString());
	}
}
