package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.JJKTabType;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.SpawnViewerEntityMessage;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Steps the client tests take on the stand-in game: a fresh start with no screen open, a click on a labelled widget, the player variables. */
public final class JobSteps {
	private JobSteps() {
	}

	/** Spawns ID from the Entity Viewer, as its Spawn button does, and returns the one entity of that class that came near the player. */
	public static <T extends Entity> T viewerSpawn(StandInGame game, String id, Class<T> type) {
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SpawnViewerEntityMessage(id));
		game.tick(1);
		List<T> spawned = game.overworld().m_45976_(type, game.player().m_20191_().m_82400_(8.0D));
		assertEquals(1, spawned.size(), game.actionBar().toString());
		return spawned.get(0);
	}

	/** The shared game, with no screen open and the lines seen so far forgotten. */
	static StandInGame game() {
		StandInGame game = StandInGame.start();
		if (game.screen() != null)
			game.minecraft().m_91152_(null);
		game.clearChat();
		return game;
	}

	/** Closes the screen a test left open (the game is shared with the other tests). */
	static void closeScreen() {
		StandInGame game = StandInGame.current();
		if (game != null && game.screen() != null)
			game.minecraft().m_91152_(null);
	}

	/** The open screen's visible widget whose label starts with the text. */
	public static AbstractWidget widget(StandInGame game, String label) {
		Screen screen = game.screen();
		assertNotNull(screen, "no screen is open");
		for (GuiEventListener child : screen.m_6702_())
			if (child instanceof AbstractWidget w && w.f_93624_ && w.m_6035_() != null && w.m_6035_().getString().replaceAll("§.", "").startsWith(label))
				return w;
		throw new AssertionError("no widget \"" + label + "\" on " + screen.getClass().getSimpleName());
	}

	/** Clicks the middle of the widget whose label starts with the text. */
	static void click(StandInGame game, String label) {
		AbstractWidget w = widget(game, label);
		assertTrue(game.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0), "the click on \"" + label + "\" was not taken");
	}

	/** The texts the open screen draws now, as "x,y text" ("c" before x for centred texts). */
	static List<String> texts(StandInGame game) {
		Screen screen = game.screen();
		assertNotNull(screen, "no screen is open");
		GuiGraphics graphics = GuiGraphics.standInRecorder();
		screen.m_88315_(graphics, -1, -1, 0.0F);
		return graphics.standInTexts();
	}

	/** Clicks a screen that draws its choices as texts (a wheel, a panel): on the first drawn text that starts with the label. */
	static void clickText(StandInGame game, String label) {
		for (String t : texts(game)) {
			int space = t.indexOf(' ');
			if (!t.substring(space + 1).replaceAll("§.", "").startsWith(label))
				continue;
			boolean centred = t.startsWith("c");
			String[] xy = t.substring(centred ? 1 : 0, space).split(",");
			double x = Integer.parseInt(xy[0]) + (centred ? 0 : 2);
			double y = Integer.parseInt(xy[1]) + 3;
			game.click(x, y); // screens that hit-test their own drawing often report the click as not taken
			return;
		}
		throw new AssertionError("no text \"" + label + "\" on " + game.screen().getClass().getSimpleName() + ": " + texts(game));
	}

	/** The J menu's top-left corner (where its sidebar tabs and gear are placed from), in the menu's own coordinates. */
	static int[] menuCorner() {
		return new int[] {(JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2, (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2};
	}

	/** Clicks the open J menu's sidebar tab at that index (the order JujutsuMenuScreen adds them in). */
	static void clickSideTab(StandInGame game, int index) {
		int[] corner = menuCorner();
		int[] r = JJKTabType.LEFT.rect(corner[0], corner[1], index);
		double scale = JujutsuMenuScreen.RENDER_SCALE;
		assertTrue(game.click((r[0] + r[2] / 2.0) * scale, (r[1] + r[3] / 2.0) * scale), "the click on side tab " + index + " was not taken");
	}

	/** The advancement with that id (as the data packs define it) is given to the player (true) or taken back (false). */
	static void advancement(ServerPlayer player, String id, boolean done) {
		Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
		if (done)
			player.m_8960_().m_135988_(adv, "done");
		else
			player.m_8960_().m_135998_(adv, "done");
	}

	static JujutsucraftaddonModVariables.PlayerVariables vars(Entity entity) {
		return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}
}
