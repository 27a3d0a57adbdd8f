package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the client job tests do on a screen: find a visible widget by its label and click its middle. */
final class MenuClicks {
	private MenuClicks() {
	}

	/** The open screen's visible, active widget with that label (formatting codes left out); null when none. */
	static AbstractWidget find(StandInGame game, String label) {
		Screen screen = game.screen();
		if (screen == null)
			return null;
		for (GuiEventListener child : screen.m_6702_()) {
			if (child instanceof AbstractWidget w && w.f_93624_ && w.f_93623_ && w.m_6035_() != null
					&& w.m_6035_().getString().replaceAll("§.", "").equals(label))
				return w;
		}
		return null;
	}

	/** Clicks the widget with that label; fails the test when the open screen has none. */
	static void click(StandInGame game, String label) {
		AbstractWidget w = find(game, label);
		assertNotNull(w, "no button \"" + label + "\" on " + (game.screen() == null ? "no screen" : game.screen().getClass().getSimpleName()));
		assertTrue(game.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0), "the click on \"" + label + "\" was not taken");
	}

	/** The n-th (from 0) widget of the open screen that has no label (tabs that paint their own buttons leave them blank). */
	static AbstractWidget unlabeled(StandInGame game, int n) {
		int i = 0;
		for (GuiEventListener child : game.screen().m_6702_()) {
			if (child instanceof AbstractWidget w && (w.m_6035_() == null || w.m_6035_().getString().isEmpty()) && i++ == n)
				return w;
		}
		return null;
	}

	/** Clicks the middle of the widget. */
	static void click(StandInGame game, AbstractWidget w) {
		assertNotNull(w, "no such widget on " + (game.screen() == null ? "no screen" : game.screen().getClass().getSimpleName()));
		assertTrue(game.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0), "the click was not taken");
	}

	/** Lets the open screen's animations run out and draws one frame, as the game does between inputs (screens that move their widgets while drawing). */
	static GuiGraphics frame(StandInGame game) {
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		GuiGraphics graphics = GuiGraphics.standInRecorder();
		game.screen().m_88315_(graphics, -1, -1, 0.0F);
		return graphics;
	}

	/**
	 * Clicks a text the open screen draws (tabs that paint their own buttons and hit-test their
	 * rectangles): the screen is drawn once, after its slide-in animations, and the click lands just
	 * inside the start of the first drawn text that starts with the given one.
	 */
	static void clickText(StandInGame game, String text) {
		assertNotNull(game.screen(), "no screen is open");
		GuiGraphics graphics = frame(game);
		for (String drawn : graphics.standInTexts()) {
			// "x,y text", or "cx,y text" for a text centred on x
			int space = drawn.indexOf(' ');
			String at = drawn.substring(0, space);
			boolean centred = at.startsWith("c");
			String[] xy = (centred ? at.substring(1) : at).split(",");
			if (drawn.substring(space + 1).replaceAll("§.", "").startsWith(text)) {
				double x = Integer.parseInt(xy[0]) + (centred ? 0 : 3);
				game.click(x, Integer.parseInt(xy[1]) + 3);
				return;
			}
		}
		throw new AssertionError("the screen draws no text \"" + text + "\": " + graphics.standInTexts());
	}

	/** Moves the host player, on the server and on the client. */
	static void moveHost(StandInGame game, double x, double y, double z) {
		game.player().m_6034_(x, y, z);
		game.localPlayer().m_6034_(x, y, z);
	}

	/** Presses the menu key (J) with no screen open, as the key opens the menu only then (tests share one game). */
	static void openMainMenu(StandInGame game) {
		closeScreen(game);
		game.key("main_menu");
	}

	/** Closes whatever screen is open (tests share one game). */
	static void closeScreen(StandInGame game) {
		if (game.screen() != null)
			game.minecraft().m_91152_(null);
	}

	static JujutsucraftaddonModVariables.PlayerVariables vars(Entity entity) {
		return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}
}
