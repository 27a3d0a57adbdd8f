/*
 * Uses the Race Changer item in a test game and checks what each race choice does on the server:
 * the race flags in the addon capability, the base mod's PlayerProfession, the persistent race
 * tags and whether the changer is spent. remember() records those values before each test and
 * restore() writes them back, so a test that changes race leaves nothing behind. The refusal case
 * checks that a player without a cursed technique keeps the item and gets an action-bar message
 * instead.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.RaceChangeScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Race Changer opens RACE_CHANGE; a choice sets the race (RaceChangeButtonMessage). */
class RaceChangeTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	/**
	 * Values captured in remember() and written back in restore(); persistentRace holds the
	 * player's persistent tag as m_6426_ returns it before the test.
	 */
	private boolean wasSorcerer;
	private boolean wasCursedSpirit;
	private boolean wasVessel;
	private double profession;
	private CompoundTag persistentRace;

	@BeforeEach
	void remember() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		wasSorcerer = vars.IsJujutsuSorcerer;
		wasCursedSpirit = vars.IsCursedSpirit;
		wasVessel = vars.IsVessel;
		profession = jjc().PlayerProfession;
		persistentRace = player.getPersistentData().m_6426_();
	}

	@AfterEach
	void restore() {
		MenuClicks.closeScreen(game);
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.IsJujutsuSorcerer = wasSorcerer;
		vars.IsCursedSpirit = wasCursedSpirit;
		vars.IsVessel = wasVessel;
		vars.syncPlayerVariables(player);
		jjc().PlayerProfession = profession;
		// Each race key is put back from the saved tag if it was there, and removed otherwise, so
		// a key the test added, such as CurseUser after choosing Vessel, disappears.
		for (String key : new String[] { "JujutsuSorcerer", "CurseUser", "CursedSpirit" }) {
			if (persistentRace.m_128441_(key))
				player.getPersistentData().m_128365_(key, persistentRace.m_128423_(key));
			else
				player.getPersistentData().m_128473_(key);
		}
	}

	/**
	 * Returns the base mod's player capability; orElse(null) means every caller assumes it is
	 * attached.
	 */
	private JujutsucraftModVariables.PlayerVariables jjc() {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private void useRaceChanger() {
		game.use("jujutsucraftaddon:race_changer");
		assertInstanceOf(RaceChangeScreen.class, game.screen());
	}

	/** A click on a strip stamps it; the change fires on the first tick after the stamp (150 ms). */
	private void choose(String label) throws InterruptedException {
		// The frame is drawn before the click so the strips are laid out; the 200 ms sleep passes
		// the 150 ms stamp delay with 50 ms to spare, and the following tick fires the change.
		MenuClicks.frame(game);
		MenuClicks.click(game, label);
		Thread.sleep(200);
		game.tick(1);
	}

	@Test
	void choosingVesselMakesThePlayerAVesselAndSpendsTheChanger() throws InterruptedException {
		useRaceChanger();

		// The incarnated-sorcerer strip is the Vessel choice: it sets IsVessel, clears
		// IsJujutsuSorcerer, sets PlayerProfession to 1, adds the CurseUser tag and leaves the
		// main hand empty.
		choose("gui.jujutsucraftaddon.race_change.button_incarnated_sorcerer");

		assertTrue(MenuClicks.vars(player).IsVessel);
		assertFalse(MenuClicks.vars(player).IsJujutsuSorcerer);
		assertEquals(1, jjc().PlayerProfession);
		assertTrue(player.getPersistentData().m_128471_("CurseUser"));
		assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
	}

	@Test
	void aHeavenlyRestrictedPlayerIsRefusedTheCursedSpiritRace() throws InterruptedException {
		jjc().PlayerCurseTechnique = -1; // no cursed technique: Heavenly Restriction
		try {
			useRaceChanger();
			game.clearChat();
			choose("gui.jujutsucraftaddon.race_change.button_cursed_spirit");

			assertFalse(MenuClicks.vars(player).IsCursedSpirit);
			assertFalse(player.getPersistentData().m_128471_("CursedSpirit"));
			assertTrue(game.actionBar().contains("Heavenly Restriction cannot become a Cursed Spirit."), game.actionBar().toString());
			// The main hand still holds the changer, so a refused choice does not spend it.
			assertFalse(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
		} finally {
			// Resets the technique and removes the kept changer from the main hand, since
			// restore() covers neither.
			jjc().PlayerCurseTechnique = 0;
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		}
	}

	@Test
	void aFormerCursedSpiritThatBecomesASorcererLosesItsRegeneration() throws InterruptedException {
		useRaceChanger();
		choose("gui.jujutsucraftaddon.race_change.button_cursed_spirit");
		assertTrue(MenuClicks.vars(player).IsCursedSpirit);
		// A Cursed Spirit gets PlayerProfession -1; a Jujutsu Sorcerer gets 0, as checked below.
		assertEquals(-1, jjc().PlayerProfession);
		// The effect f_19605_ is given for 600 ticks at amplifier 0, far longer than the test
		// runs, so its absence at the end comes from the race switch and not from it running out.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600, 0));
		// Closed so that useRaceChanger opens and asserts a new RaceChangeScreen.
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
