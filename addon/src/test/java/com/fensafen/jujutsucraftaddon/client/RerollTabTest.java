/*
 * Clicks the Reroll tab of the J menu and checks what NewTabButtonMessage does on the server:
 * spending CT and clan rerolls, refusing a click without rerolls, asking Yes or No before rolling
 * a Legendary CT, and saving and loading CT slots. Buttons are found by their index among the
 * unlabeled widgets, and the technique is set on both the server and the local player so the tab
 * and the server see the same value. SimpleChannel's log shows whether a click sent any message at
 * all.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.RerollConfirm;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Reroll tab rolls the CT and clan and saves/loads loadout slots (NewTabButtonMessage).
 * The tab paints its own buttons, so they carry no label: 0 CT roll, 1 clan roll, then per CT slot
 * save and load, then per clan slot save and equip.
 */
class RerollTabTest {
	/**
	 * Indices into the unlabeled widgets in the order the class comment gives: the two roll
	 * buttons, then CT slot 1's save and load, so CT slot 2's save comes at 4.
	 */
	private static final int CT_ROLL = 0;
	private static final int CLAN_ROLL = 1;
	private static final int CT_SAVE_1 = 2;
	private static final int CT_LOAD_1 = 3;
	private static final int CT_SAVE_2 = 4;

	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		// Resets the technique on both sides and drops any clan a clan roll gave.
		setCt(0);
		ClanSystemManager.clearActiveClan(player);
	}

	private static JujutsucraftModVariables.PlayerVariables jjc(Player p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The base mod keeps the CT on both sides. */
	private void setCt(double ct) {
		jjc(player).PlayerCurseTechnique = ct;
		jjc(game.localPlayer()).PlayerCurseTechnique = ct;
	}

	private void setRerolls(int ct) {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.RerollsCT = ct;
		vars.syncPlayerVariables(player);
	}

	private void openRerollTab() {
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "REROLL");
	}

	@Test
	void rollingTheCtSpendsARerollAndGivesANewCt() {
		setCt(0);
		setRerolls(2);
		openRerollTab();

		// One reroll is spent, 2 to 1, and the new technique's getCTName value is stored as the
		// selected technique name.
		MenuClicks.click(game, MenuClicks.unlabeled(game, CT_ROLL));

		assertEquals(1, MenuClicks.vars(player).RerollsCT);
		assertNotEquals(0, jjc(player).PlayerCurseTechnique);
		assertEquals(NewTabButtonMessage.getCTName(jjc(player).PlayerCurseTechnique), jjc(player).PlayerSelectCurseTechniqueName);
	}

	@Test
	void withoutRerollsTheRollButtonTakesNoClick() {
		double hakari = NewTabButtonMessage.ctKeyToId("HAKARI");
		setCt(hakari);
		setRerolls(0);
		openRerollTab();
		// The log is emptied after the tab opens so it holds only what the click below sends.
		SimpleChannel.clearLog();

		AbstractWidget roll = MenuClicks.unlabeled(game, CT_ROLL);
		// The click lands one pixel inside the button's corner; false means no widget took it, and
		// no NewTabButtonMessage is logged.
		assertFalse(game.click(roll.m_252754_() + 1, roll.m_252907_() + 1));

		assertFalse(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == NewTabButtonMessage.class));
		assertEquals(hakari, jjc(player).PlayerCurseTechnique);
	}

	@Test
	void aLegendaryCtIsRerolledOnlyAfterYes() {
		double gojo = NewTabButtonMessage.ctKeyToId("GOJO");
		setCt(gojo);
		setRerolls(3);
		openRerollTab();
		SimpleChannel.clearLog();

		// For a Legendary CT the first click opens RerollConfirm and sends nothing; No returns to
		// the menu with the technique and all 3 rerolls kept, while Yes rolls and leaves 2.
		MenuClicks.click(game, MenuClicks.unlabeled(game, CT_ROLL));
		assertInstanceOf(RerollConfirm.class, game.screen());
		assertFalse(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == NewTabButtonMessage.class));

		MenuClicks.click(game, "No");
		assertInstanceOf(JujutsuMenuScreen.class, game.screen());
		assertEquals(gojo, jjc(player).PlayerCurseTechnique);
		assertEquals(3, MenuClicks.vars(player).RerollsCT);

		MenuClicks.click(game, MenuClicks.unlabeled(game, CT_ROLL));
		MenuClicks.click(game, "Yes");
		assertInstanceOf(JujutsuMenuScreen.class, game.screen());
		assertEquals(2, MenuClicks.vars(player).RerollsCT);
	}

	@Test
	void theServerRefusesAnUnconfirmedRollOfALegendaryCt() {
		double gojo = NewTabButtonMessage.ctKeyToId("GOJO");
		setCt(gojo);
		setRerolls(3);
		game.clearChat();

		// Sent straight to the server with value 50 and position 0, 64, 0, skipping the tab's
		// confirm dialog; the server answers on the action bar and changes neither the technique
		// nor the 3 rerolls.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(50, 0, 64, 0));

		assertTrue(game.actionBar().contains("This CT is Legendary. Click Roll again and choose Yes to reroll it."), game.actionBar().toString());
		assertEquals(gojo, jjc(player).PlayerCurseTechnique);
		assertEquals(3, MenuClicks.vars(player).RerollsCT);
	}

	@Test
	void rollingTheClanSpendsAClanReroll() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		// An empty clan and one clan reroll: the roll leaves 0 rerolls, a non-empty clan and a
		// "Clan rolled: " chat line.
		vars.Clans = "";
		vars.RerollsClan = 1;
		vars.syncPlayerVariables(player);
		openRerollTab();
		game.clearChat();

		MenuClicks.click(game, MenuClicks.unlabeled(game, CLAN_ROLL));

		assertEquals(0, MenuClicks.vars(player).RerollsClan);
		assertFalse(MenuClicks.vars(player).Clans.isEmpty());
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("Clan rolled: ")), game.chat().toString());
	}

	@Test
	void aSavedCtSlotLoadsBackAndALockedSlotRefuses() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		// Only one CT slot is unlocked, so slot 2's save button stays locked below.
		vars.CTSaveSlots = 1;
		vars.syncPlayerVariables(player);
		double hakari = NewTabButtonMessage.ctKeyToId("HAKARI");
		setCt(hakari);
		openRerollTab();
		game.clearChat();

		MenuClicks.click(game, MenuClicks.unlabeled(game, CT_SAVE_1));
		assertEquals(hakari, MenuClicks.vars(player).CTSlot1);
		assertTrue(game.actionBar().contains("CT saved to Slot 1"), game.actionBar().toString());

		// the second slot is locked: its button takes no click
		AbstractWidget save2 = MenuClicks.unlabeled(game, CT_SAVE_2);
		assertFalse(game.click(save2.m_252754_() + 1, save2.m_252907_() + 1));

		// The technique is changed to NANAMI so loading slot 1 visibly restores HAKARI.
		setCt(NewTabButtonMessage.ctKeyToId("NANAMI"));
		MenuClicks.click(game, MenuClicks.unlabeled(game, CT_LOAD_1));
		assertEquals(hakari, jjc(player).PlayerCurseTechnique);
		assertTrue(game.actionBar().contains("CT loaded from Slot 1"), game.actionBar().toString());
	}
}
