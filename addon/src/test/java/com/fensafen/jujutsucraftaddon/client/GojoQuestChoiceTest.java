/*
 * Checks the question asked when a player right-clicks their trainer Gojo. `callGojo` moves far
 * from spawn, grants the Perfect Ryoiki Tenkai advancement, and waits for Gojo to appear. It
 * stores the first living trainer in the `gojo` field. After that, a test right-clicks him and
 * either accepts the trial, declines it, or lets a second player try. The after-each hook ends the
 * training and removes every trainer Gojo. It also clears the acceptance flag, revokes the
 * advancement so the next grant calls Gojo again, and moves the host back to spawn.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.GojoQuestChoiceScreen;
import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;
import com.fensafen.jujutsucraftaddon.network.GojoQuestChoiceResponseMessage;
import com.fensafen.jujutsucraftaddon.network.OpenGojoQuestChoiceMessage;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Right-clicking the player's trainer Gojo asks whether to take his trial (OpenGojoQuestChoiceMessage, GojoQuestChoiceResponseMessage). */
class GojoQuestChoiceTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();
	/**
	 * Stays null until `callGojo` runs. Every test calls it first.
	 */
	private TrainerGojoEntity gojo;

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		GojoTrainingManager.leave(player, false);
		for (Entity e : game.overworld().standInEntities())
			if (e instanceof TrainerGojoEntity)
				e.m_146870_();
		// One tick lets the removals take effect before the flag and advancement are reset.
		game.tick(1);
		player.getPersistentData().m_128473_("GojoTrialAccepted");
		// Revoking "done" lets the next test's grant call a new Gojo.
		player.m_8960_().m_135998_(perfectRyoikiTenkai(), "done");
		MenuClicks.moveHost(game, 0.5, 64, 0.5);
	}

	private Advancement perfectRyoikiTenkai() {
		return game.server().m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon", "barrierless_domain_perfected"));
	}

	/** Earning Perfect Ryoiki Tenkai calls the trainer Gojo; he arrives a second later. */
	private void callGojo() {
		// training is one-on-one and not on clan land: away from what other tests leave at the spawn
		MenuClicks.moveHost(game, 15000.5, 64, 15000.5);
		// Granting the "done" criterion is what calls Gojo. The 21 ticks that follow cover his
		// one-second arrival, 20 ticks plus one.
		player.m_8960_().m_135988_(perfectRyoikiTenkai(), "done");
		game.tick(21);
		// Skips removed entities. `orElseThrow` fails the test if no trainer arrived.
		gojo = (TrainerGojoEntity) game.overworld().standInEntities().stream().filter(e -> e instanceof TrainerGojoEntity && !e.m_213877_()).findFirst().orElseThrow();
	}

	@Test
	void acceptingTheTrialStartsTheDuelAfterGojosSpeech() {
		callGojo();

		game.useOn(player, gojo);
		assertInstanceOf(GojoQuestChoiceScreen.class, game.screen());
		MenuClicks.click(game, "Yes, let's do it");

		assertNull(game.screen());
		assertTrue(player.getPersistentData().m_128471_("GojoTrialAccepted"));
		// Accepting sets the flag at once, but the duel waits until Gojo's speech ends. It is
		// active after 291 more ticks.
		assertFalse(gojo.isDuelActive());
		game.tick(291);
		assertTrue(gojo.isDuelActive());
	}

	@Test
	void decliningSendsNothing() {
		callGojo();
		game.useOn(player, gojo);
		// Clearing the log first means only messages sent after the click are inspected.
		SimpleChannel.clearLog();

		MenuClicks.click(game, "No, later");

		assertNull(game.screen());
		assertFalse(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == GojoQuestChoiceResponseMessage.class));
		assertFalse(player.getPersistentData().m_128471_("GojoTrialAccepted"));
	}

	@Test
	void anotherPlayersTrainerAsksNothing() {
		callGojo();
		ServerPlayer other = game.joinSecondPlayer("GojoT15Other");
		// Puts the second player one block along x from the host, so the right-click reaches Gojo
		// too.
		other.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
		SimpleChannel.clearLog();

		game.useOn(other, gojo);

		assertFalse(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == OpenGojoQuestChoiceMessage.class));
		// Disconnects the extra player so he does not stay on the shared server.
		StandInGame.disconnect(other, Component.m_237113_("test over"));
	}
}
