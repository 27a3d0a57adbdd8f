package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;
import com.fensafen.jujutsucraftaddon.client.gui.BindingVowMenuScreen;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Binding Vows key opens the vow menu; SWEAR sends BindingVowToggleMessage → BindingVowManager.toggle. */
class BindingVowJobTest {
	/** The vow the menu reopens on (BindingVowMenuScreen keeps the last pick in a static field), as before this test. */
	private final Object lastSelected = lastSelectedVow(null, false);

	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
		// the next test (and the next player of the menu) finds the menu as it was
		lastSelectedVow(lastSelected, true);
	}

	private static Object lastSelectedVow(Object value, boolean set) {
		try {
			java.lang.reflect.Field f = BindingVowMenuScreen.class.getDeclaredField("lastSelectedId");
			f.setAccessible(true);
			Object old = f.get(null);
			if (set)
				f.set(null, value);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void release(ServerPlayer player, String id) {
		if (BindingVowManager.has(player, id))
			BindingVowManager.toggle(player, id);
	}

	@Test
	void swearingAVowMakesItActive() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		try {
			game.key("binding_vow_menu");
			assertInstanceOf(BindingVowMenuScreen.class, game.screen());
			JobSteps.click(game, "Vow of Honesty");
			JobSteps.click(game, "SWEAR");
			assertTrue(BindingVowManager.has(player, "honesty"));
			assertTrue(game.chat().contains("[Vow] Sworn: Vow of Honesty"), game.chat().toString());
		} finally {
			release(player, "honesty");
		}
	}

	@Test
	void aSecondVowNeedsAFreeSlot() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		BindingVowManager.toggle(player, "honesty");
		try {
			game.key("binding_vow_menu");
			JobSteps.click(game, "Vow of Solitude");
			JobSteps.click(game, "LOCKED"); // the menu knows the slot is taken; the server still decides
			assertFalse(BindingVowManager.has(player, "solitude"));
			assertTrue(game.chat().contains("No free vow slot. (1/1)"), game.chat().toString());
		} finally {
			release(player, "honesty");
			release(player, "solitude");
		}
	}
}
