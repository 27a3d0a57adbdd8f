/*
 * Checks the technique wheel on the client and the casts it leads to on the server. Each wheel
 * test sets the host's technique to 2, opens the wheel with the altar_selector key by pressing or
 * holding it, and clicks an entry by its text. The click applies the entry at once, but the
 * KeyStartTechniqueMessage that starts the cast is sent only when the wheel closes, by escape or
 * by letting the key go. SimpleChannel's log is cleared right before the close so its check sees
 * only that message. The last test reaches the domain switch through the Quests tab and checks
 * that one click switches the type once.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.screens.CtRadialScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ALTAR_SELECTOR key opens the technique wheel (ProcedureOpenGui → CtRadialScreen); a click on an
 * entry casts it on the server. The shortcut actions (AltarMessageShortcut → ShortCutAction) are sent from the Quests
 * tab's domain view, the one place the code sends them from.
 */
class TechniqueWheelJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	private static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void theWheelCastsGojosAura() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		jjc(player).PlayerCurseTechnique = 2;
		// The Aura entry shows only with this advancement; the second test opens the wheel without
		// it and finds no Aura entry.
		JobSteps.advancement(player, "jujutsucraft:sorcerer_grade_special", true);
		try {
			game.key("altar_selector");
			assertInstanceOf(CtRadialScreen.class, game.screen());
			JobSteps.clickText(game, "Aura"); // the wheel wraps "CT Aura" over two lines
			// The click alone already applies the Cursed Technique effect and sets the persistent
			// skill value to -99.0, before the wheel closes.
			assertTrue(player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "no Cursed Technique effect");
			assertEquals(-99.0D, player.getPersistentData().m_128459_("skill"));
			// the cast clicked on the wheel starts when the wheel closes
			SimpleChannel.clearLog();
			game.escape();
			assertNull(game.screen());
			// delivered() requires the message to have reached the server, not just to have been
			// sent.
			assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == KeyStartTechniqueMessage.class && d.delivered()));
		} finally {
			jjc(player).PlayerCurseTechnique = 0;
			JobSteps.advancement(player, "jujutsucraft:sorcerer_grade_special", false);
			// Besides the technique and the advancement, this removes the effect and the PRESS_Z
			// and skill keys that the cast left behind.
			player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			player.getPersistentData().m_128473_("PRESS_Z");
			player.getPersistentData().m_128473_("skill");
		}
	}

	@Test
	void theWheelCastsATechniqueOfTheBaseModButTheAuraNeedsTheSpecialGradeAdvancement() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		jjc(player).PlayerCurseTechnique = 2;
		try {
			game.key("altar_selector");
			// Every wheel text is checked, so any label ending in Aura would fail the test.
			assertTrue(JobSteps.texts(game).stream().noneMatch(t -> t.endsWith("Aura")), JobSteps.texts(game).toString());
			JobSteps.clickText(game, "3"); // the wheel wraps "Technique 3" over two lines
			// Clicking "3" sets technique 3 and its name on the server before any cast message is
			// sent.
			assertEquals(3.0D, jjc(player).PlayerSelectCurseTechnique);
			assertEquals("Technique 3", jjc(player).PlayerSelectCurseTechniqueName);
			SimpleChannel.clearLog();
			game.escape();
			assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == KeyStartTechniqueMessage.class && d.delivered()));
		} finally {
			jjc(player).PlayerCurseTechnique = 0;
			jjc(player).PlayerSelectCurseTechnique = 0;
			jjc(player).PlayerSelectCurseTechniqueName = "";
		}
	}

	@Test
	void theWheelHeldOpenByItsKeyClosesAndCastsWhenTheKeyIsLetGo() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		jjc(player).PlayerCurseTechnique = 2;
		try {
			// The key is held, not pressed, so the wheel stays open while the key is down; the
			// tick lets the screen open before the click.
			game.holdKey("altar_selector");
			game.tick(1);
			JobSteps.clickText(game, "3");
			SimpleChannel.clearLog();
			// Letting the key go must both close the wheel and send the cast, as escape does in
			// the other tests.
			game.releaseKey("altar_selector");
			assertNull(game.screen());
			assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == KeyStartTechniqueMessage.class && d.delivered()));
		} finally {
			jjc(player).PlayerCurseTechnique = 0;
			jjc(player).PlayerSelectCurseTechnique = 0;
			jjc(player).PlayerSelectCurseTechniqueName = "";
		}
	}

	@Test
	void eachSwitchDomainClickOnTheQuestDomainViewSwitchesTheDomainTypeOnce() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(game.player());
		vars.DomainType = 0;
		game.key("main_menu");
		JobSteps.click(game, "QUESTS");
		// A tick lets the Quests tab finish laying out its texts before the DOMAIN click.
		game.tick(1);
		JobSteps.clickText(game, "DOMAIN");
		JobSteps.clickText(game, "Switch Domain");
		assertEquals(1.0D, vars.DomainType);
		// The chat line must appear exactly once, so a click handled twice fails the test even if
		// DomainType ends at 1.
		assertEquals(1, game.chat().stream().filter("Domain Type: Compressed"::equals).count(), game.chat().toString());
		vars.DomainType = 0;
	}
}
