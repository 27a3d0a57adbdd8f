/*
 * Drives the operator commands that set a player's identity, then checks the base mod's and the
 * addon's variables, persistent data, inventory, backups and chat that they leave. Each test joins
 * its own target name and either types a command as the host or goes through the admin stats
 * screen. setOnTheStatsScreen opens that screen for the player, fills one labelled edit box and
 * presses the Set button that follows it in the screen's widget list. It then ticks once and
 * closes the screen.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.admin.InventoryBackupStore;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An operator sets a player's technique, clan, profession, subrace and race (jjkuCT, jjkuClan, jjkuSetProfession, jjkuSubRace, jjkuChangeRace). */
class IdentityCommandTest {

	/** On the admin player-stats screen of the player: types the value into the labelled box and clicks its Set. */
	private static void setOnTheStatsScreen(StandInGame game, String name, String label, String value) {
		// The widget list is read after this command, so the indices found below belong to the
		// screen opened for this player.
		game.command("/jjkuchangeplayerstats " + name);
		List<? extends GuiEventListener> parts = game.screen().m_6702_();
		// Widgets are scanned in list order and the first EditBox whose label matches wins; its
		// index is the starting point for finding that row's Set button.
		for (int i = 0; i < parts.size(); i++)
			if (parts.get(i) instanceof EditBox e && label.equals(e.m_6035_().getString())) {
				click(game, (AbstractWidget) parts.get(i));
				game.type(value);
				int set = i + 1; // the row's Set button, after its ">" choice button
				// Steps past the ">" choice button, and anything else, until it reaches a widget
				// labelled exactly "Set".
				while (!"Set".equals(((AbstractWidget) parts.get(set)).m_6035_().getString()))
					set++;
				click(game, (AbstractWidget) parts.get(set));
				// One tick lets the game apply the Set before the caller asserts. Escape then
				// closes the screen so no later step starts with it open.
				game.tick(1);
				game.escape();
				return;
			}
		// Reached only when no edit box carries the wanted label, so the failing test names the
		// missing box.
		throw new AssertionError("no " + label + " box");
	}

	/**
	 * Clicks each axis at its start plus half its extent, so the click lands in the widget's
	 * middle.
	 */
	private static void click(StandInGame game, AbstractWidget w) {
		game.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
	}

	@Test
	void theAdminCtChoiceSetsGojoWithTheRerollCleanup() {
		StandInGame game = game();
		ServerPlayer p = target("J19Ct");
		setOnTheStatsScreen(game, "J19Ct", "CT", "Gojo");
		// The text "Gojo" typed into the CT box is stored as technique 2.0 in the base mod's
		// variables.
		assertEquals(2.0, base(p).PlayerCurseTechnique);
		// Choosing a technique also writes an inventory backup whose reason contains CT_REROLL;
		// the failure message prints every entry when none matches.
		assertTrue(InventoryBackupStore.entries(p).stream().anyMatch(e -> ((CompoundTag) e).m_128461_("reason").contains("CT_REROLL")),
				"no reroll backup: " + InventoryBackupStore.entries(p));
	}

	@Test
	void theAdminClanChoiceGivesSungAndItsSwords() {
		StandInGame game = game();
		ServerPlayer p = target("J19Clan");
		setOnTheStatsScreen(game, "J19Clan", "Clan", "Sung");
		assertEquals("Sung", vars(p).Clans);
		// Setting the Sung clan both writes Clans and puts the Sung sword into the player's
		// inventory.
		assertTrue(p.m_150109_().m_36063_(new ItemStack(JujutsucraftaddonModItems.SWORD_JIN_WOO.get())), "no Sung sword");
	}

	@Test
	void jjkuClanOfAPlayerWhoIsNotOnlineEndsWithoutAnError() {
		StandInGame game = game();
		// Chat is cleared so the check below only sees lines from these three commands.
		game.clearChat();
		// Each clan is tried against a name no player joined as. None of them may produce the
		// generic "An unexpected error occurred" text.
		for (String clan : new String[]{"Kugisaki", "Kusakabe", "Sung"})
			game.command("/jjkuClan " + clan + " J19Nobody");
		assertTrue(game.chat().stream().noneMatch(l -> l.contains("An unexpected error occurred")), game.chat().toString());
	}

	@Test
	void jjkuSetProfessionGivesTheProfession() {
		StandInGame game = game();
		ServerPlayer p = target("J19Prof");
		game.command("/jjkuSetProfession Blacksmith J19Prof");
		assertEquals("Blacksmith", vars(p).Profession);
	}

	@Test
	void jjkuSubRaceShowsInTheStats() {
		StandInGame game = game();
		ServerPlayer p = target("J19Sub");
		game.command("/jjkuSubRace PerfectVessel J19Sub");
		// The target runs the stats command himself, so the block lands in his own chat; its last
		// line is the newest stats output.
		game.commandAs(p, "/jjkustats");
		String stats = game.chatOf(p).get(game.chatOf(p).size() - 1);
		// (?s) lets .* span the multi-line block; the argument PerfectVessel is shown as "Perfect
		// Vessel", ending its line.
		assertTrue(stats.matches("(?s).*Subrace +Perfect Vessel\n.*"), stats);
	}

	@Test
	void jjkuChangeRaceMakesACursedSpiritThenACurseUser() {
		StandInGame game = game();
		ServerPlayer p = target("J19Race");
		game.command("/jjkuChangeRace CursedSpirit J19Race");
		// CursedSpirit sets PlayerProfession to -1.0 and the persistent CursedSpirit flag.
		assertEquals(-1.0, base(p).PlayerProfession);
		assertTrue(p.getPersistentData().m_128471_("CursedSpirit"));
		// Changing to CurseUser sets PlayerProfession to 1.0 and CurseUser to 1.0, and clears the
		// CursedSpirit flag, so the earlier race leaves nothing behind.
		game.command("/jjkuChangeRace CurseUser J19Race");
		assertEquals(1.0, base(p).PlayerProfession);
		assertEquals(1.0, p.getPersistentData().m_128459_("CurseUser"));
		assertFalse(p.getPersistentData().m_128471_("CursedSpirit"));
	}
}
