/*
 * Draws a scrollable tab of QoL switches and speed presets from the client's cached snapshot
 * CompoundTag, and sends a named action string to the server when a button is clicked. A sync
 * request goes out when widgets are added and again every 60 ticks, so the cached snapshot keeps
 * being refreshed while the tab is in use. drawCustom lays out three cards, and the helpers draw
 * inside them at fixed offsets. mouseClicked and drawTooltips rebuild the same button rectangles
 * in content coordinates, so the click and tooltip areas line up with what is drawn.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

public class UtilitySystemsTab extends JJKTab {

	private static final Component TITLE = Component.m_237113_("Utility Systems");

	/**
	 * Index-aligned with the labels and flags in drawToggles and the tips in drawTooltips, so
	 * reordering one array means reordering all of them.
	 */
	private static final String[] TOGGLE_ACTIONS = {"utility_navigation", "utility_water", "utility_dash", "utility_ost", "utility_frames", "utility_animations", "utility_fog", "utility_bar"};

	/**
	 * Counts tick calls since the last sync request and is reset to 0 each time a request is sent.
	 */
	private int syncTick;

	public UtilitySystemsTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42522_.m_7968_(), TITLE, true);
		this.minX = 0;
		this.minY = 0;
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		this.maxY = 360;
	}

	@Override
	public void addWidgets() {
		// Resets the counter and asks for a snapshot at once, so the first refresh doesn't wait 60
		// ticks.
		this.syncTick = 0;
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
	}

	@Override
	public void tick() {
		super.tick();
		// The pre-increment sends a request on every 60th call and resets the counter, giving a
		// steady resync while the tab keeps ticking.
		if (++this.syncTick >= 60) {
			this.syncTick = 0;
			JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
		}
	}

	@Override
	protected void drawCustom(GuiGraphics graphics, int x, int y) {
		CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
		// Leaves an 8 px margin on each side of the window interior but never goes below 140 px,
		// even in a very narrow window.
		int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);

		// The cards sit at y 8, 138 and 238 with heights 122, 92 and 98, which leaves 8 px gaps
		// and ends at 336, inside maxY of 360.
		this.drawCard(graphics, x + 8, y + 8, width, 122, "Navigation and Presentation", -11080761);
		this.drawToggles(graphics, snap, x + 8, y + 8, width);

		this.drawCard(graphics, x + 8, y + 138, width, 92, "Speed Presets", -3427585);
		this.drawSpeedControls(graphics, snap, x + 8, y + 138, width);

		this.drawCard(graphics, x + 8, y + 238, width, 98, "What Changes", -16733696);
		this.drawPlaybook(graphics, snap, x + 8, y + 238, width);
	}

	@Override
	public void mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return;
		}

		// Only the content top inset and scroll are subtracted here, so click coordinates are
		// treated as already relative to the window interior, unlike the screen coordinates used
		// in drawTooltips.
		int contentX = (int) Math.round(mouseX - this.scrollX);
		int contentY = (int) Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);

		for (int i = 0; i < 8; i++) {
			// These must match drawToggles: card x 8 plus 10 gives 18, and 8 plus 154 gives 162.
			// Card y 8 plus 32 gives 40. For example, i = 5 is the right column, row 2, so the box
			// is (162, 84).
			int bx = i % 2 == 0 ? 18 : 162;
			int by = 40 + (i / 2) * 22;
			if (this.isInside(contentX, contentY, bx, by, 134, 18)) {
				this.sendAction(TOGGLE_ACTIONS[i]);
				return;
			}
		}

		String[] speedActions = {"utility_speed_100", "utility_speed_75", "utility_speed_50", "utility_speed_25", "utility_speed_0"};
		for (int i = 0; i < speedActions.length; i++) {
			// Matches drawSpeedControls: card y 138 plus 38 gives 176, and x is 8 + 10 + i*58. For
			// example, the 25% button (i = 3) spans x 192 to 243.
			int bx = 18 + i * 58;
			if (this.isInside(contentX, contentY, bx, 176, 52, 18)) {
				this.sendAction(speedActions[i]);
				return;
			}
		}
	}

	@Override
	public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
		// Tooltips receive screen coordinates, so the window offset plus the 9/50 and content top
		// insets are removed before applying scroll.
		int insideMouseX = mouseX - (offsetX + JujutsuMenuScreen.WINDOW_INSIDE_X);
		int insideMouseY = mouseY - (offsetY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset());
		int contentX = (int) Math.round(insideMouseX - this.scrollX);
		int contentY = (int) Math.round(insideMouseY - this.scrollY);

		String[] tips = {
				"Navigation toggles the addon navigation helpers on or off.",
				"Water Walking only unlocks after Sorcerer Grade 1 and the server gamerule.",
				"Dash changes whether the addon dash system is active.",
				"OST controls addon music playback preference.",
				"Impact Frames controls extra hit-stop presentation.",
				"Combat Animations toggles running/attack animation handling.",
				"Fog toggles addon fog rendering.",
				"Bar toggles the addon status bar."
		};

		for (int i = 0; i < tips.length; i++) {
			int bx = i % 2 == 0 ? 18 : 162;
			int by = 40 + (i / 2) * 22;
			if (this.isInside(contentX, contentY, bx, by, 134, 18)) {
				this.renderTooltip(graphics, mouseX, mouseY, tips[i]);
				return;
			}
		}

		String[] speedTips = {
				"Restore full stored base speed.",
				"Move at 75% of the saved base speed.",
				"Move at 50% of the saved base speed.",
				"Move at 25% of the saved base speed.",
				"Freeze movement speed to 0% of the saved base."
		};
		for (int i = 0; i < speedTips.length; i++) {
			int bx = 18 + i * 58;
			if (this.isInside(contentX, contentY, bx, 176, 52, 18)) {
				this.renderTooltip(graphics, mouseX, mouseY, speedTips[i]);
				return;
			}
		}
	}

	private void drawToggles(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		String[] labels = {"Navigation", "Water Walk", "Dash", "OST", "Impact Frames", "Combat Anims", "Fog", "Bar"};
		boolean[] active = {
				snap.m_128471_("utilityNavigation"),
				snap.m_128471_("utilityWater"),
				snap.m_128471_("utilityDash"),
				snap.m_128471_("utilityOstEnabled"),
				snap.m_128471_("utilityImpactFrames"),
				snap.m_128471_("utilityAnimations"),
				snap.m_128471_("utilityFog"),
				snap.m_128471_("utilityBar")
		};
		// Only Water Walk can be locked. Each other entry is hard-coded true, so those buttons
		// never get the grey locked accent.
		boolean[] unlocked = {
				true,
				snap.m_128471_("utilityWaterUnlocked"),
				true,
				true,
				true,
				true,
				true,
				true
		};
		// Falls back to the default text when the snapshot has no hint or only whitespace. The y
		// returned by drawWrapped is not used.
		this.drawWrapped(graphics, fallback(snap.m_128461_("utilityHint"), "Use this tab for QoL toggles."), x + 10, y + 18, width - 20, -7497811);
		for (int i = 0; i < labels.length; i++) {
			int bx = x + (i % 2 == 0 ? 10 : 154);
			int by = y + 32 + (i / 2) * 22;
			// A locked button uses the grey accent whatever its active flag. An unlocked one is
			// green when active and blue when not. mouseClicked still sends the action for a
			// locked button.
			this.drawButton(graphics, bx, by, 134, 18, labels[i], active[i], unlocked[i] ? (active[i] ? -16733696 : -11080761) : -6250336);
		}
	}

	private void drawSpeedControls(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		this.drawLine(graphics, x + 10, y + 18, "Current Preset: " + fallback(snap.m_128461_("utilitySpeedLabel"), "100%"), -1512975);
		this.drawLine(graphics, x + 10, y + 30, "Use this when your build is too fast for manual precision, RP pacing or menu-heavy testing.", -7497811);
		String[] labels = {"100%", "75%", "50%", "25%", "0%"};
		// Selection is by exact string match with the snapshot label. A label such as "60%"
		// highlights no button, and a blank one counts as 100%.
		String current = fallback(snap.m_128461_("utilitySpeedLabel"), "100%");
		for (int i = 0; i < labels.length; i++) {
			int bx = x + 10 + i * 58;
			this.drawButton(graphics, bx, y + 38, 52, 18, labels[i], labels[i].equals(current), -3427585);
		}
	}

	private void drawPlaybook(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		this.drawLine(graphics, textX, textY, "Only unavailable systems stay blocked. Everything else can be toggled instantly from here.", -1052689);
		textY += 12;
		// The same unlocked flag picks both the word and the colour, so this line always agrees
		// with the Water Walk button's accent.
		this.drawLine(graphics, textX, textY, "Water Walk status: " + (snap.m_128471_("utilityWaterUnlocked") ? "Unlocked" : "Locked"), snap.m_128471_("utilityWaterUnlocked") ? -16733696 : -6250336);
		textY += 11;
		this.drawLine(graphics, textX, textY, "Good use: keep menu/HUD readable, then return speed to 100% before combat.", -7497811);
	}

	private void drawCard(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
		// Paint order matters: the body goes first, then the outline, a 12 px header strip and a 3
		// px accent bar on the left edge. The title is drawn last so it sits on the header.
		graphics.m_280509_(x, y, x + w, y + h, -15723493);
		graphics.m_280637_(x, y, w, h, 0xFF333333);
		graphics.m_280509_(x, y, x + w, y + 12, -15132391);
		graphics.m_280509_(x, y, x + 3, y + h, accent);
		this.drawLine(graphics, x + 8, y + 3, title, -1512975);
	}

	private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String label, boolean selected, int accent) {
		graphics.m_280509_(x, y, x + w, y + h, selected ? -14738137 : -14935012);
		graphics.m_280637_(x, y, w, h, accent);
		graphics.m_280509_(x, y, x + 3, y + h, accent);
		int textWidth = this.minecraft.f_91062_.m_92895_(label);
		// Centres the label, but keeps it at least 4 px from the left edge when it is wider than
		// the button. For example, w = 134 and a 60 px label gives an offset of 37.
		this.drawLine(graphics, x + Math.max(4, (w - textWidth) / 2), y + 5, label, selected ? -1512975 : -1052689);
	}

	private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
		JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
	}

	private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
		int drawY = y;
		// Wraps the text to the given width and steps 10 px per line. It returns the y just below
		// the last line.
		for (FormattedCharSequence line : this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width)) {
			JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, line, x, drawY, color);
			drawY += 10;
		}
		return drawY;
	}

	private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, String line) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237113_(line));
		graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
	}

	private void sendAction(String action) {
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
	}

	private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
		// Left and top edges are inclusive and right and bottom edges exclusive, so a pixel on a
		// shared border matches only one box.
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}

	private static String fallback(String value, String fallback) {
		// Treats null, empty and whitespace-only values the same way, because a missing tag and a
		// blank tag both show the default.
		return value == null || value.isBlank() ? fallback : value;
	}
}
