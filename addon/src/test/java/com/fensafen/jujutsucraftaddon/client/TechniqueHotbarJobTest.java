/*
 * Checks the technique hotbar from the key press to the record on the server.
 * lapseBlueInTheFirstSlot gives the host technique 2 with Lapse Blue selected and saves that
 * selection into slot 0 through handleAction("save_slot_0"). It then clears
 * jjkur_last_hotbar_press_slot, the persistent key whose value the tests read to see which slot
 * was used. The tests switch the hotbar on with the modifier key, then press or release the 1 key.
 * turnTheHotbarOff presses the modifier again and resets the selection, so each test calls it in
 * finally.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarSystemManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.InputEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The hotbar modifier key turns the technique hotbar on (drawn over the HUD); a number key then uses its slot
 * (TechniqueHotbarUseMessage → TechniqueHotbarSystemManager.handleUse). The slot is saved on the server as the main
 * menu's Skill Hotbar tab saves it (save_slot_0).
 */
class TechniqueHotbarJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	private static final int KEY_1 = 49;

	private static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static JujutsucraftModVariables.PlayerVariables lapseBlueInTheFirstSlot(ServerPlayer player) {
		JujutsucraftModVariables.PlayerVariables vars = jjc(player);
		vars.PlayerCurseTechnique = 2;
		vars.PlayerSelectCurseTechnique = 5;
		vars.PlayerSelectCurseTechniqueName = "Lapse Blue";
		vars.syncPlayerVariables(player);
		TechniqueHotbarSystemManager.handleAction(player, "save_slot_0");
		// Cleared after the save so that a value left by an earlier test cannot pass the checks
		// below.
		player.getPersistentData().m_128473_("jjkur_last_hotbar_press_slot");
		return vars;
	}

	private static void turnTheHotbarOff(StandInGame game, ServerPlayer player, JujutsucraftModVariables.PlayerVariables vars) {
		// The modifier works as a toggle, so a second press turns the hotbar off.
		game.key("technique_hotbar_modifier");
		game.tick(1); // the key is seen let go
		vars.PlayerCurseTechnique = 0;
		vars.PlayerSelectCurseTechnique = 0;
		vars.PlayerSelectCurseTechniqueName = "";
		vars.syncPlayerVariables(player);
	}

	@Test
	void theFirstNumberKeyUsesTheFirstSkillSlot() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftModVariables.PlayerVariables vars = lapseBlueInTheFirstSlot(player);
		try {
			game.key("technique_hotbar_modifier");
			// The action bar confirms the toggle before any number key is pressed.
			assertTrue(game.actionBar().contains("Hotbar de skills ativada."), game.actionBar().toString());
			// A tick lets the HUD draw the hotbar, whose entry text ends with the skill name.
			game.tick(1);
			assertTrue(game.hud().stream().anyMatch(t -> t.endsWith(" Lapse Blue")), "the skill hotbar is not drawn: " + game.hud());
			game.pressKey(KEY_1);
			assertTrue(player.getPersistentData().m_128441_("jjkur_last_hotbar_press_slot"), "the slot was not used");
			// Slot 0 is the first slot, matching the 1 key.
			assertEquals(0, player.getPersistentData().m_128451_("jjkur_last_hotbar_press_slot"));
		} finally {
			turnTheHotbarOff(game, player, vars);
		}
	}

	@Test
	void aNumberKeyLetGoWhileAScreenIsOpenStillEndsTheSkill() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftModVariables.PlayerVariables vars = lapseBlueInTheFirstSlot(player);
		try {
			game.key("technique_hotbar_modifier");
			game.tick(1);
			// Raw key events are posted so the press and the release can be split around the
			// opening of a screen.
			StandInGame.post(new InputEvent.Key(KEY_1, 0, 1, 0)); // the 1 key goes down
			game.tick(1);
			game.key("key_wheel"); // a screen opens while it is held
			assertNotNull(game.screen());
			StandInGame.post(new InputEvent.Key(KEY_1, 0, 0, 0)); // and is let go
			game.tick(1);
			// The press came before the screen opened and the release after it, and the release
			// must still reach the server.
			assertTrue(player.getPersistentData().m_128441_("jjkur_last_hotbar_press_slot"), "the release was dropped");
		} finally {
			JobSteps.closeScreen();
			turnTheHotbarOff(game, player, vars);
		}
	}
}
