package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: the Quests tab's buttons reach the quest actions on the server (AwakeningQuestSpawnMessage). */
class QuestsTabTest {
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
		Advancement prt = game.server().m_129889_().m_136041_(PERFECT_RYOIKI_TENKAI);
		if (prt != null)
			player.m_8960_().m_135998_(prt, "done");
		// the call button has a 100-tick cooldown
		game.tick(100);
		MenuClicks.moveHost(game, 0.5, 64, 0.5);
	}

	private List<TrainerGojoEntity> gojos() {
		return game.overworld().standInEntities().stream().filter(e -> e instanceof TrainerGojoEntity && !e.m_213877_()).map(e -> (TrainerGojoEntity) e).toList();
	}

	private void openDomainView() {
		// training is one-on-one and not on clan land: away from what other tests leave at the spawn
		MenuClicks.moveHost(game, -15000.5, 64, 15000.5);
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "QUESTS");
		MenuClicks.clickText(game, "DOMAIN");
	}

	@Test
	void callGojoBringsTheTrainerForThePlayer() {
		openDomainView();
		// earning Perfect Ryoiki Tenkai calls Gojo once by itself; that visit is sent away first
		Advancement prt = game.server().m_129889_().standInAdd(PERFECT_RYOIKI_TENKAI, null);
		player.m_8960_().m_135988_(prt, "done");
		game.tick(21);
		game.command("/jjkurTrainGojo stop");
		game.tick(1);
		assertTrue(gojos().isEmpty());

		MenuClicks.clickText(game, "Call Gojo");
		game.tick(21);

		List<TrainerGojoEntity> gojos = gojos();
		assertEquals(1, gojos.size());
		assertEquals(player.m_20149_(), gojos.get(0).getPersistentData().m_128461_("TrainerDuelUUID"));
		assertTrue(GojoTrainingManager.isTraining(player));
	}

	@Test
	void gojoTrainsOnlyThoseWithPerfectRyoikiTenkaiAndTheButtonCoolsDown() {
		openDomainView();
		game.clearChat();

		MenuClicks.clickText(game, "Call Gojo");
		game.tick(21);
		assertTrue(gojos().isEmpty());
		assertFalse(GojoTrainingManager.isTraining(player));
		assertTrue(game.chat().contains("You haven't mastered Perfect Ryoiki Tenkai yet - Gojo only trains those who reached it."), game.chat().toString());

		MenuClicks.clickText(game, "Call Gojo");
		assertTrue(game.chat().contains("Please wait a moment."), game.chat().toString());
	}
}
