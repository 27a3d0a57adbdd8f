package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.JobSteps;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;

import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the procedure tests do in the stand-in game: the shared game with no screen open, a widget by its label, the player's variables. */
final class ProcedureSteps {
	private ProcedureSteps() {
	}

	/** The shared game, with no screen open and the lines seen so far forgotten. */
	static StandInGame game() {
		StandInGame game = StandInGame.start();
		closeScreen(game);
		game.clearChat();
		return game;
	}

	static void closeScreen(StandInGame game) {
		if (game.screen() != null)
			game.minecraft().m_91152_(null);
	}

	/** The n-th (from 0) widget without a label (tabs that paint their own buttons leave them blank). */
	static AbstractWidget unlabeled(StandInGame game, int n) {
		int i = 0;
		for (GuiEventListener child : game.screen().m_6702_())
			if (child instanceof AbstractWidget w && (w.m_6035_() == null || w.m_6035_().getString().isEmpty()) && i++ == n)
				return w;
		throw new AssertionError("no unlabeled widget " + n);
	}

	static void click(StandInGame game, String label) {
		click(game, JobSteps.widget(game, label));
	}

	static void click(StandInGame game, AbstractWidget w) {
		assertTrue(game.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0), "the click was not taken");
	}

	/** The texts the open screen draws with the pointer at x,y, as "x,y text". */
	static List<String> texts(StandInGame game, int x, int y) {
		Screen screen = game.screen();
		assertNotNull(screen, "no screen is open");
		GuiGraphics graphics = GuiGraphics.standInRecorder();
		screen.m_88315_(graphics, x, y, 0.0F);
		return graphics.standInTexts();
	}

	/** The host changes server config values on the config screen. */
	static void serverConfig(StandInGame game, Map<String, Object> values) {
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(values));
		game.tick(1);
	}

	static JujutsucraftaddonModVariables.PlayerVariables vars(Entity entity) {
		return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	static JujutsucraftModVariables.PlayerVariables jjc(Entity entity) {
		return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}
}
