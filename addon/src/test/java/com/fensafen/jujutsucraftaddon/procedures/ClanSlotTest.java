/*
 * Drives the reroll screen's clan slot buttons and checks the player's clan variables after each
 * press. The screen is opened by sending OpenRerollScreenMessage to the player. Buttons are found
 * by label key and position, because several buttons share one label. Each press waits a tick and
 * then clicks, and the test reads the Clans and ClanSlot2 values straight from the server-side
 * variables. The finally block closes the screen, restores the slot count, clears both clan fields
 * and syncs, so later tests start with an empty slot.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.OpenRerollScreenMessage;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The reroll screen's clan slots (ClanChangerRoll2 / ClanChangerEquip2): a clan is moved into its slot and equipped back; a Legendary clan stays out. */
class ClanSlotTest {
	private final StandInGame game = ProcedureSteps.game();
	private final ServerPlayer player = game.player();

	/** The n-th (from 0) button with that label key: the clan slots' saves come after the three CT slots'. */
	private AbstractWidget button(String key, int n) {
		// The counter moves only when the label matches, because i++ is evaluated only after
		// equals succeeds. Other widgets never shift the index, so n=4 on the save key is the
		// fifth save button.
		int i = 0;
		for (GuiEventListener child : game.screen().m_6702_())
			if (child instanceof AbstractWidget w && w.m_6035_().getString().equals(key) && i++ == n)
				return w;
		throw new AssertionError("no button " + key + " #" + n);
	}

	private void press(String key, int n) {
		game.tick(1); // the slot buttons act once a tick
		ProcedureSteps.click(game, button(key, n));
	}

	@Test
	void aClanIsKeptInItsSlotAndEquippedBackButALegendaryClanIsNotStored() {
		JujutsucraftaddonModVariables.PlayerVariables vars = ProcedureSteps.vars(player);
		int slots = vars.ClanSaveSlots;
		try {
			// Two clan slots, an empty second slot and Kamo equipped, synced before the screen
			// opens so the screen shows this state.
			vars.ClanSaveSlots = 2;
			vars.ClanSlot2 = "";
			vars.Clans = "Kamo";
			vars.syncPlayerVariables(player);
			JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new OpenRerollScreenMessage(0, 64, 0));

			press("jjku.reroll_screen.button_save", 4);
			assertEquals("Kamo", vars.ClanSlot2);
			assertEquals("", vars.Clans);

			press("jjku.reroll_screen.button_equip", 1);
			assertEquals("Kamo", vars.Clans);
			assertEquals("Kamo", vars.ClanSlot2);

			// Gojo is set on the server copy without a sync. The save refuses it as Legendary, so
			// the slot keeps Kamo, Gojo stays equipped and the refusal appears in chat.
			vars.Clans = "Gojo";
			press("jjku.reroll_screen.button_save", 4);
			assertEquals("Kamo", vars.ClanSlot2);
			assertEquals("Gojo", vars.Clans);
			assertTrue(game.chat().contains("Esse clan e legendary e nao pode ser armazenado em slot."), game.chat().toString());
		} finally {
			ProcedureSteps.closeScreen(game);
			vars.ClanSaveSlots = slots;
			vars.ClanSlot2 = "";
			vars.Clans = "";
			vars.syncPlayerVariables(player);
		}
	}
}
