/*
 * Opens the older reroll screen by sending OpenRerollScreenMessage to the player, then clicks its
 * labelled buttons and checks the reroll count, the base mod's technique and CT slot 1. One test
 * shows the slot buttons act at most once per tick: a load clicked in the same tick as a save is
 * dropped.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.RerollScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.network.OpenRerollScreenMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** The older dual-panel reroll screen, opened by OpenRerollScreenMessage; its buttons send RerollButtonMessage. */
class RerollScreenTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		// Each test changes the technique, so it is put back to 0 afterwards.
		jjc().PlayerCurseTechnique = 0;
	}

	private JujutsucraftModVariables.PlayerVariables jjc() {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private void open() {
		// Sent to this player only, with position 0, 64, 0; the screen is asserted right after the
		// send, so it opens within that call.
		JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new OpenRerollScreenMessage(0, 64, 0));
		assertInstanceOf(RerollScreen.class, game.screen());
	}

	/** The first button with the label: CT slot 1's save and load come before any clan slot's. */
	private AbstractWidget first(String label) {
		for (GuiEventListener child : game.screen().m_6702_())
			if (child instanceof AbstractWidget w && w.m_6035_().getString().equals(label))
				return w;
		return null;
	}

	@Test
	void rollCtSpendsARerollAndChangesTheCt() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		// With two rerolls the roll button reads "Roll CT (2 left)", which is how the click finds
		// it; the click spends one, leaving 1.
		vars.RerollsCT = 2;
		vars.syncPlayerVariables(player);
		open();

		MenuClicks.click(game, "Roll CT (2 left)");

		assertEquals(1, MenuClicks.vars(player).RerollsCT);
		assertNotEquals(0, jjc().PlayerCurseTechnique);
	}

	@Test
	void slotButtonsActOncePerTick() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		// One CT slot is unlocked and emptied to 0, so the save visibly writes the HAKARI id into
		// it.
		vars.CTSaveSlots = 1;
		vars.CTSlot1 = 0;
		vars.syncPlayerVariables(player);
		double hakari = NewTabButtonMessage.ctKeyToId("HAKARI");
		jjc().PlayerCurseTechnique = hakari;
		open();
		game.tick(1);

		MenuClicks.click(game, first("jjku.reroll_screen.button_save"));
		assertEquals(hakari, MenuClicks.vars(player).CTSlot1);

		// The technique is changed by hand so a load that did act would bring HAKARI back.
		jjc().PlayerCurseTechnique = NewTabButtonMessage.ctKeyToId("NANAMI");
		// same tick: the load is dropped
		MenuClicks.click(game, first("jjku.reroll_screen.button_load"));
		assertEquals(NewTabButtonMessage.ctKeyToId("NANAMI"), jjc().PlayerCurseTechnique);

		// After one tick the same load button acts and restores HAKARI from slot 1.
		game.tick(1);
		MenuClicks.click(game, first("jjku.reroll_screen.button_load"));
		assertEquals(hakari, jjc().PlayerCurseTechnique);
	}
}
