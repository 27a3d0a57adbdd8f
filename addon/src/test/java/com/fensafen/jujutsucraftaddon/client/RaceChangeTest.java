package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.RaceChangeScreen;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 10: the Race Changer opens RACE_CHANGE; a choice sets the race (RaceChangeButtonMessage). */
class RaceChangeTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
	}

	private JujutsucraftModVariables.PlayerVariables jjc() {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private void useRaceChanger() {
		game.use("jujutsucraftaddon:race_changer");
		assertInstanceOf(RaceChangeScreen.class, game.screen());
	}

	/** A click stamps the strip; the change fires after the stamp or at the next click, which the test gives. */
	private void choose(String label) {
		MenuClicks.click(game, label);
		assertTrue(game.click(1, 1));
	}

	@Test
	void choosingVesselMakesThePlayerAVesselAndSpendsTheChanger() {
		useRaceChanger();

		choose("gui.jujutsucraftaddon.race_change.button_incarnated_sorcerer");

		assertTrue(MenuClicks.vars(player).IsVessel);
		assertFalse(MenuClicks.vars(player).IsJujutsuSorcerer);
		assertEquals(1, jjc().PlayerProfession);
		assertTrue(player.getPersistentData().m_128471_("CurseUser"));
		assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
	}

	@Test
	void aFormerCursedSpiritThatBecomesASorcererLosesItsRegeneration() {
		useRaceChanger();
		choose("gui.jujutsucraftaddon.race_change.button_cursed_spirit");
		assertTrue(MenuClicks.vars(player).IsCursedSpirit);
		assertEquals(-1, jjc().PlayerProfession);
		player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600, 0));
		MenuClicks.closeScreen(game);

		useRaceChanger();
		choose("gui.jujutsucraftaddon.race_change.button_jujutsu_sorcerer");

		assertTrue(MenuClicks.vars(player).IsJujutsuSorcerer);
		assertFalse(MenuClicks.vars(player).IsCursedSpirit);
		assertEquals(0, jjc().PlayerProfession);
		assertTrue(player.getPersistentData().m_128471_("JujutsuSorcerer"));
		assertFalse(player.getPersistentData().m_128471_("CursedSpirit"));
		assertFalse(player.m_21023_(MobEffects.f_19605_));
	}
}
