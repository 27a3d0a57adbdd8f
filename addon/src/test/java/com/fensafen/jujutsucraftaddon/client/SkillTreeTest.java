package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.client.screens.SkillTreeFullScreen;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Skill Tree tab opens the full tree (view only: its nodes are marked work in
 * progress, so a click shows a node's card and nothing is spent). The tab follows the jjkuSkillTreeEnabled game rule, which the
 * server mirrors to the client once a second.
 */
class SkillTreeTest {
	private final StandInGame game = StandInGame.start();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		setRule(true);
	}

	/** As /gamerule jjkuSkillTreeEnabled would (the stand-in has no vanilla commands); the mirror reaches the client within a second. */
	private void setRule(boolean enabled) {
		game.overworld().m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED).m_46246_(enabled, game.server());
		game.tick(20);
	}

	@Test
	void theTabsButtonOpensTheFullTree() {
		setRule(true);
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "SKILL TREE");

		MenuClicks.click(game, "jjku.skill_tree_tab.button_open");

		assertInstanceOf(SkillTreeFullScreen.class, game.screen());
	}

	@Test
	void clickingANodeShowsItsCard() throws InterruptedException {
		setRule(true);
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "SKILL TREE");
		MenuClicks.click(game, "jjku.skill_tree_tab.button_open");
		Thread.sleep(1000); // the seals grow in as the tree opens; a seal's name shows below it once grown
		String label = JobSteps.texts(game).stream().filter(t -> t.endsWith(" Iron Body")).findFirst().orElseThrow(() -> new AssertionError(JobSteps.texts(game).toString()));
		String[] xy = label.substring(0, label.indexOf(' ')).split(",");

		game.click(Integer.parseInt(xy[0]) + game.minecraft().f_91062_.m_92895_("Iron Body") / 2.0, Integer.parseInt(xy[1]) - 6);

		assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith(" +2 max hearts")), JobSteps.texts(game).toString());
	}

	@Test
	void aDisabledSkillTreeKeepsTheTabShutAndSaysWhy() {
		setRule(false);
		MenuClicks.openMainMenu(game);
		game.clearChat();

		MenuClicks.click(game, "SKILL TREE");

		assertInstanceOf(JujutsuMenuScreen.class, game.screen());
		assertEquals(null, MenuClicks.find(game, "jjku.skill_tree_tab.button_open"));
		assertTrue(game.chat().contains("⚠ Skill Tree is locked. Enable with: /gamerule jjkuSkillTreeEnabled true"), game.chat().toString());
	}
}
