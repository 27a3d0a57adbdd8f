package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the Upgrade tab shows for the player's state: the mastery tooltip and the skill point line (the
 * Return*Procedure texts), and each utility row's ON/OFF as its toggle procedure left it.
 */
class UpgradeTabTextTest {
	private final StandInGame game = ProcedureSteps.game();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		ProcedureSteps.closeScreen(game);
	}

	private void openUpgradeTab() {
		game.key("main_menu");
		ProcedureSteps.click(game, "UPGRADE");
		game.tick(1);
	}

	/** The tab slides in for a moment after it opens; the pointer is read where the content rests. */
	private static void settle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The drawn text that starts with the label, as "x,y text"; fails when there is none. */
	private static String drawn(List<String> texts, String label) {
		for (String t : texts)
			if (t.substring(t.indexOf(' ') + 1).startsWith(label))
				return t;
		throw new AssertionError("no text \"" + label + "\" in " + texts);
	}

	@Test
	void theMasteryTooltipAndTheSecondPageShowThePlayersProgress() {
		JujutsucraftaddonModVariables.PlayerVariables vars = ProcedureSteps.vars(player);
		double simple = vars.SimpleDomainLevel, rct = vars.RCTCount, barrierless = vars.BarrierlessCount;
		try {
			vars.SimpleDomainLevel = 3;
			vars.RCTCount = 1234;
			vars.BarrierlessCount = 56;
			vars.sp = 250;
			vars.syncPlayerVariables(player);
			openUpgradeTab();
			settle();

			String mastery = drawn(ProcedureSteps.texts(game, -1, -1), "Mastery");
			String[] at = mastery.substring(0, mastery.indexOf(' ')).split(",");
			List<String> hovered = ProcedureSteps.texts(game, Integer.parseInt(at[0]) + 2, Integer.parseInt(at[1]) + 3);
			drawn(hovered, "Simple Domain Level: 3");
			drawn(hovered, "RCT EXP: 1234/36000");
			drawn(hovered, "Barrierless EXP: 56/200");

			ProcedureSteps.click(game, "Second Page");
			drawn(ProcedureSteps.texts(game, -1, -1), "Skill Points: 250");
		} finally {
			vars.SimpleDomainLevel = simple;
			vars.RCTCount = rct;
			vars.BarrierlessCount = barrierless;
			vars.sp = 0;
			vars.syncPlayerVariables(player);
		}
	}

	/**
	 * The row's ON/OFF tag: drawn just before the row's label. The client flips its own copy when the row is clicked
	 * and the server's sync arrives after that; the stand-in delivers the sync at once, so it is sent again here to
	 * arrive last, as in the game.
	 */
	private String status(String label) {
		ProcedureSteps.vars(player).syncPlayerVariables(player);
		List<String> texts = ProcedureSteps.texts(game, -1, -1);
		String row = drawn(texts, label);
		String tag = texts.get(texts.indexOf(row) - 1);
		return tag.substring(tag.indexOf(' ') + 1);
	}

	@Test
	void eachUtilityRowShowsTheStateItsToggleSet() {
		Map<String, String> rows = new LinkedHashMap<>();
		rows.put("Music/OST", "OST");
		rows.put("Combat Animations", "Animations");
		rows.put("Fog", "Fog");
		openUpgradeTab();
		ProcedureSteps.click(game, "Second Page");
		for (Map.Entry<String, String> row : rows.entrySet()) {
			String before = status(row.getKey());
			game.clearChat();

			ProcedureSteps.click(game, row.getKey());
			game.tick(1);

			String after = status(row.getKey());
			assertNotEquals(before, after, row.getKey());
			assertTrue(game.chat().contains((after.equals("ON") ? "Enabled " : "Disabled ") + row.getValue()), row.getKey() + ": " + game.chat());
			ProcedureSteps.click(game, row.getKey()); // back as it was
			game.tick(1);
			assertEquals(before, status(row.getKey()), row.getKey());
		}
	}
}
