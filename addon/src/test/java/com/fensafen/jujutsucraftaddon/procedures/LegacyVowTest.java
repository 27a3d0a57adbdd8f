package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.client.gui.BindingVowMenuScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The legacy vows of the vow menu stack one click at a time up to their maximum (Vow4Procedure: +1000 Cursed Levels, 5 times). */
class LegacyVowTest {
	@Test
	void theVowOfSageStacksACursedLevelBonusUpToItsMaximum() {
		StandInGame game = ProcedureSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftaddonModVariables.PlayerVariables vars = ProcedureSteps.vars(player);
		double level = vars.CursedLevel, stacks = vars.Vow4;
		// a fresh menu (no vow picked before) opens on the first active vow: the stacked Vow of Sage
		Object selected = lastSelected(null, true);
		try {
			vars.CursedLevel = 100;
			vars.Vow4 = 4;
			vars.syncPlayerVariables(player);
			game.key("binding_vow_menu");
			ProcedureSteps.click(game, "Vow of Sage");

			ProcedureSteps.click(game, "+1 STACK");

			assertEquals(5, vars.Vow4);
			assertEquals(1100, vars.CursedLevel);
			assertTrue(game.chat().contains("[Vow] Stacked: Vow of Sage - Meditation (Lvl 5/5)"), game.chat().toString());

			ProcedureSteps.click(game, "MAX REACHED");

			assertEquals(5, vars.Vow4);
			assertEquals(1100, vars.CursedLevel);
		} finally {
			ProcedureSteps.closeScreen(game);
			// the menu reopens on the vow picked last; the next player of the menu finds it as it was
			lastSelected(selected, true);
			vars.CursedLevel = level;
			vars.Vow4 = stacks;
			vars.syncPlayerVariables(player);
		}
	}

	private static Object lastSelected(Object value, boolean set) {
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
}
