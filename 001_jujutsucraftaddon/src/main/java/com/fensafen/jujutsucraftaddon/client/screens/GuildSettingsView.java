package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.network.ClanSettingsPacket;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.Mth;

/**
 * Settings sub-view of {@link GuildTab}: rename, tag + color, friendly-fire
 * and leave/disband, all on the pinned paper sheet. Privileged controls only
 * appear for ranks that hold them.
 */
final class GuildSettingsView {
	private final GuildTab tab;
	/**
	 * While colorTouched is set, hue/sat/val hold a local draft; otherwise serverRgb is the last
	 * color the server sent.
	 */
	private float hue, sat, val; private boolean colorTouched = false; private int serverRgb;
	private Boolean ffDraft = null;
	/**
	 * 0 means no drag, 1 the SV square and 2 the hue bar.
	 */
	private int dragging = 0;
	private boolean canEdit;
	private EditBox tagBox, nameBox;

	GuildSettingsView(GuildTab tab) { this.tab = tab; }

	// Color square sized to the content height, clamped to 48..110.
	private int pickerSize() { return Mth.m_14045_(JujutsuMenuScreen.getContentHeight() - 84, 48, 110); }
	private int[] svRect() { int s = pickerSize(); return new int[]{tab.innerW() - 8 - s, 42, s, s}; }
	private int[] hueRect() { int[] sv = svRect(); return new int[]{sv[0], sv[1] + sv[3] + 4, sv[2], 8}; }

	// Fixed rows for the settings controls; the leave button sits at the
	// bottom of the content area.
	private static int[] nameFieldRect() { return new int[]{52, 32, 96, 16}; }
	private static int[] renameRect() { return new int[]{152, 32, 52, 16}; }
	private static int[] tagFieldRect() { return new int[]{52, 52, 50, 16}; }
	private static int[] ffRect() { return new int[]{84, 72, 44, 16}; }
	// Save sits directly under the values it commits.
	private static int[] saveRect() { return new int[]{8, 96, 70, 16}; }
	private static int[] leaveRect() { return new int[]{8, JujutsuMenuScreen.getContentHeight() - 22, 104, 16}; }

	void build(ClanData cd) {
		UUID me = tab.me();
		canEdit = me != null && cd.hasPermission(me, ClanPermission.EDIT_SETTINGS);
		boolean canRename = me != null && cd.hasPermission(me, ClanPermission.RENAME);
		// Drop the color draft once the server echoes it back; otherwise keep
		// the draft so edits survive resync rebuilds.
		if (colorTouched && currentRgb() == cd.getClanColorRGB()) colorTouched = false;
		if (!colorTouched) { serverRgb = cd.getClanColorRGB(); setFromRgb(serverRgb); }
		// Drop the friendly-fire draft once the server value matches it.
		if (ffDraft != null && ffDraft == cd.isFriendlyFire()) ffDraft = null;
		if (canRename) {
			// Only a non-blank name that differs from the current one is sent.
			String current = cd.getClanName();
			nameBox = tab.field("name", nameFieldRect(), current, 10, "", true);
			tab.button("Rename", renameRect(), 0xFF4A6AB0,
					() -> { String n = nameBox.m_94155_().trim(); if (!n.isEmpty() && !n.equals(current)) tab.send((byte) 19, n, ""); })
				.onSheet();
		} else nameBox = null;
		tagBox = tab.field("tag", tagFieldRect(), cd.getClanTag(), 5, "", canEdit);
		if (canEdit) {
			boolean ff = ffDraft != null ? ffDraft : cd.isFriendlyFire();
			tab.button(ff ? "ON" : "OFF", ffRect(), ff ? 0xFF4A8A5A : 0xFFB04040,
					() -> { ffDraft = !ff; tab.rebuildNow(); }).onSheet();
			tab.button("Save", saveRect(), 0xFF4A8A5A, () -> save(cd)).onSheet();
		}
		boolean owner = me != null && cd.isOwner(me);
		tab.button(owner ? "Disband clan" : "Leave clan", leaveRect(), owner ? 0xFFB04040 : 0xFFB07030,
				() -> tab.openConfirm(owner
						? "Disband the clan for every member? This cannot be undone."
						: "Leave the clan?",
					owner ? "Disband" : "Leave", 0xFFB04040,
					() -> tab.send(owner ? (byte) 6 : (byte) 5, "", "")));
	}

	private void save(ClanData cd) {
		int rgb = currentRgb();
		boolean ff = ffDraft != null ? ffDraft : cd.isFriendlyFire();
		String tag = tagBox != null ? tagBox.m_94155_().trim() : cd.getClanTag();
		// The color is split into channels, so 0x3A7FC0 is sent as 58, 127, 192. The name is left
		// null here because renaming has its own button.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanSettingsPacket(tag, null, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, cd.getBannerIndex(), ff, false, 0, 0, 0, 0));
		tab.afterAction();
	}

	private boolean dirty(ClanData cd) {
		return currentRgb() != cd.getClanColorRGB() || ffDraft != null
				|| (tagBox != null && !tagBox.m_94155_().trim().equals(cd.getClanTag()));
	}

	// ── SV / hue picker (SettingsTab-style HSV) ──
	void mousePressed(double lx, double ly) {
		// Ranks without EDIT_SETTINGS cannot start a drag, so pick never runs for them.
		if (!canEdit) return;
		if (inside(svRect(), lx, ly)) dragging = 1;
		else if (inside(hueRect(), lx, ly)) dragging = 2;
		else return;
		pick(lx, ly);
	}

	void mouseDragged(double lx, double ly) { if (dragging != 0) pick(lx, ly); }

	void mouseReleased() { dragging = 0; }

	private void pick(double lx, double ly) {
		if (dragging == 1) {
			int[] r = svRect();
			// Dividing by width minus one maps the last pixel to exactly 1. With a 100 px square,
			// a click at r[0]+99 gives sat 1.0. pickerSize never goes below 48, so the divisor is
			// never zero.
			sat = Mth.m_14036_((float) ((lx - r[0]) / (r[2] - 1)), 0f, 1f);
			// Inverted so the top row is full value and the bottom row is zero.
			val = Mth.m_14036_((float) (1.0 - (ly - r[1]) / (r[3] - 1)), 0f, 1f);
		} else {
			int[] r = hueRect();
			// Capped just below 360 so the hue never wraps back to the start.
			hue = Mth.m_14036_((float) ((lx - r[0]) / (r[2] - 1) * 360.0), 0f, 359.9f);
		}
		// Any click in the picker marks the color as a draft, even if the value stays the same.
		colorTouched = true;
	}

	private static boolean inside(int[] r, double x, double y) {
		return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
	}

	/**
	 * The mask keeps only the 24 RGB bits, so comparisons with the server color ignore alpha.
	 */
	private int currentRgb() { return colorTouched ? (SettingsTab.hsvToRgbInt(hue, sat, val) & 0xFFFFFF) : serverRgb; }

	private void setFromRgb(int rgb) {
		float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
		val = max; sat = max == 0 ? 0 : d / max;
		if (d == 0) hue = 0; else if (max == r) hue = 60 * (((g - b) / d) % 6); else if (max == g) hue = 60 * ((b - r) / d + 2); else hue = 60 * ((r - g) / d + 4);
		// Java's % keeps the sign of the dividend, so a red-dominant color with more blue than
		// green gives a negative hue. For example, 255,0,51 gives -12, which this wraps to 348.
		if (hue < 0) hue += 360;
	}

	void draw(GuiGraphics g, Font font, ClanData cd, int w, int H) {
		int y0 = 30;
		// The sheet height runs to the bottom of the Save row plus 4: 96 + 16 + 4 - 26 = 90.
		InkUi.paper(g, 4, y0 - 4, 208, saveRect()[1] + saveRect()[3] + 4 - (y0 - 4), 0.97f);
		g.m_280056_(font, "Name", 8, y0 + 6, 0xFF3A342C, false);
		// Without an editable name field, show the (truncated) name as text.
		if (nameBox == null) g.m_280056_(font, font.m_92834_(cd.getClanName(), 150), 52, y0 + 6, 0xFF0C0B0A, false);
		g.m_280056_(font, "Tag", 8, y0 + 26, 0xFF3A342C, false);
		g.m_280056_(font, "Friendly fire", 8, y0 + 46, 0xFF3A342C, false);
		if (!canEdit) {
			boolean ff = cd.isFriendlyFire();
			g.m_280056_(font, ff ? "ON" : "OFF", 84, y0 + 46, ff ? 0xFF0C0B0A : 0xFFB5261A, false);
			g.m_280056_(font, "Your rank cannot edit settings.", 8, saveRect()[1] + 4, 0xFF3A342C, false);
		} else if (dirty(cd)) {
			g.m_280056_(font, "Unsaved changes", saveRect()[0] + saveRect()[2] + 6, saveRect()[1] + 4, 0xFFB5261A, false);
		}

		// Color picker: same SV-square + hue-bar tool the Settings tab uses.
		int[] sv = svRect();
		int[] hr = hueRect();
		final int py = hr[1] + hr[3] + 5; // swatch row below the hue bar
		int cardY = y0 - 4; // card top aligns with the name row's sheet
		GuildTab.sheet(g, sv[0] - 6, cardY, sv[2] + 12, py + 15 - cardY, 0.97f, 0.6f);
		GuildTab.pin(g, sv[0] + sv[2] / 2, cardY);
		g.m_280056_(font, "Clan color", sv[0], y0 + 2, 0xFF0C0B0A, false);
		SettingsTab.drawSVSquareCustom(g, sv[0], sv[1], sv[2], hue);
		g.m_280637_(sv[0] - 1, sv[1] - 1, sv[2] + 2, sv[3] + 2, 0xFF5A5246);
		SettingsTab.drawHueBar(g, hr[0], hr[1], hr[2], hr[3]);
		g.m_280637_(hr[0] - 1, hr[1] - 1, hr[2] + 2, hr[3] + 2, 0xFF5A5246);
		// Position markers
		int mx = sv[0] + Math.round(sat * (sv[2] - 1));
		int my = sv[1] + Math.round((1f - val) * (sv[3] - 1));
		// A larger black cross is drawn under a smaller white one so the marker stays visible on
		// any color.
		g.m_280509_(mx - 3, my, mx + 4, my + 1, 0xFF000000);
		g.m_280509_(mx, my - 3, mx + 1, my + 4, 0xFF000000);
		g.m_280509_(mx - 2, my, mx + 3, my + 1, 0xFFFFFFFF);
		g.m_280509_(mx, my - 2, mx + 1, my + 3, 0xFFFFFFFF);
		int hx = hr[0] + Math.round(hue / 360f * (hr[2] - 1));
		g.m_280509_(hx - 1, hr[1] - 2, hx + 2, hr[1] + hr[3] + 2, 0xFFFFFFFF);
		// Swatch + hex of the chosen color
		int rgb = currentRgb();
		g.m_280509_(sv[0], py, sv[0] + 16, py + 10, 0xFF000000 | rgb);
		g.m_280637_(sv[0], py, 16, 10, 0xFF0C0B0A);
		g.m_280056_(font, String.format(Locale.ROOT, "#%06X", rgb), sv[0] + 20, py + 1, 0xFF0C0B0A, false);
		// A translucent layer dims the square and hue bar when the rank cannot edit.
		if (!canEdit) g.m_280509_(sv[0], sv[1], sv[0] + sv[2], hr[1] + hr[3], 0x66000000);
	}
}
