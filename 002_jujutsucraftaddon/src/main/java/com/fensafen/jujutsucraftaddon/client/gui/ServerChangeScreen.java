/*
 * Draws a full-screen editor for server config entries grouped into category tabs, and sends
 * edited values to the server. Pending edits live in editedValues, keyed by config key, and every
 * read of a value checks that map first and falls back to ServerConfigClientCache, so unsaved
 * changes show everywhere at once. rebuildInputs refilters the current tab, clamps the scroll and
 * recreates the numeric text boxes for the visible rows; it must run after any change to tab,
 * scroll, filter or bulk edits. Drawing and click handling recompute the same row and button
 * coordinates, so a layout change must be made in both places and in rebuildInputs. Saving sends
 * the pending map, copies it into the client cache and clears it.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ServerConfigClientCache;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class ServerChangeScreen extends Screen {

	private static final int C_BG = 0xEE0E0E18, C_PANEL = 0xFF16162A, C_ACCENT = 0xFFFF8B00;
	private static final int C_ACCENT_DK = 0xFF884400, C_TEXT = 0xFFEEEEEE, C_DIM = 0xFF888899;
	private static final int C_MUTED = 0xFF555566, C_CHANGED = 0xFFFF6644, C_GREEN = 0xFF44DD66;
	private static final int C_RED = 0xFFFF4455, C_ROW_A = 0x14FFFFFF, C_ROW_B = 0x08FFFFFF;

	private static final int C_BAR_BG = 0xFF1E1E30, C_BTN = 0xFF2A2A3E, C_BTN_HOV = 0xFF3E3E58;
	/**
	 * Row height sets how many rows fit: a content area of 200 pixels gives 200 / 28 = 7 visible
	 * rows. The right-edge layout math derives the reset, plus, text box and minus positions from
	 * BTN_S.
	 */
	private static final int HEADER_H = 32, TAB_H = 22, FOOTER_H = 34, MARGIN = 10, ROW_H = 28, BTN_S = 16;

	/**
	 * scrollOffset is the index of the first visible filtered entry, and maxScroll, refreshed in
	 * rebuildInputs, bounds it.
	 */
	private int selectedTab = 0, scrollOffset = 0, maxScroll = 0;
	/**
	 * Edits not yet sent, keyed by config key, with insertion order kept; its size is the unsaved
	 * count in the header. A key stays present once touched, even if set back to its stored value.
	 */
	private final Map<String, Object> editedValues = new LinkedHashMap<>();
	/**
	 * Both hold the text boxes of the visible rows only. rebuildInputs empties and refills them,
	 * so updateBox finds no box for a row scrolled out of view.
	 */
	private final List<EditBox> activeInputs = new ArrayList<>();
	private final Map<String, EditBox> inputBoxMap = new HashMap<>();
	private EditBox searchBox;
	/**
	 * The search responder keeps this lowercase, so filterEntries can compare it against
	 * lowercased fields.
	 */
	private String searchFilter = "";
	/**
	 * Entries of the selected tab that match the filter. Drawing and click handling index into it
	 * with scrollOffset, so it must be rebuilt whenever either changes.
	 */
	private List<ServerConfigRegistry.ConfigEntry> currentFiltered = new ArrayList<>();

	public ServerChangeScreen() {
		super(Component.m_237113_("JJKUR Server Config"));
	}

	/**
	 * Creates the search box and the six footer buttons, then builds the row text boxes.
	 */
	@Override
	protected void m_7856_() {
		super.m_7856_();

		// The search box is right-aligned in the header, 160 wide or a fifth of the screen when
		// narrower: a 600-wide screen gives min(160, 120) = 120.
		int sw = Math.min(160, f_96543_ / 5);
		searchBox = new EditBox(this.f_96547_, f_96543_ - MARGIN - sw - 2, 8, sw, 14, Component.m_237113_(""));
		searchBox.m_94199_(40);
		// Restoring searchFilter keeps the current filter when this runs again.
		searchBox.m_94144_(searchFilter);
		searchBox.m_257771_(Component.m_237113_("§8Search..."));
		// Every keystroke lowercases the filter, jumps back to the first row and rebuilds, because
		// the old offset may point past the end of a shorter list.
		searchBox.m_94151_(text -> {
			searchFilter = text.toLowerCase();
			scrollOffset = 0;
			rebuildInputs();
		});
		m_142416_(searchBox);

		int bw = 76, gap = 4;
		// Centers six 76-wide buttons with 4-pixel gaps, 476 pixels in all; on a 500-wide screen
		// bx is (500 - 476) / 2 = 12.
		int bx = (f_96543_ - (bw * 6 + gap * 5)) / 2;
		int by = f_96544_ - FOOTER_H + 7;
		m_142416_(Button.m_253074_(Component.m_237113_("§a✔ Save"), b -> saveChanges())
				.m_252987_(bx, by, bw, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237113_("§e↶ Discard"), b -> discardChanges())
				.m_252987_(bx + (bw + gap), by, bw, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237113_("§e↺ Reset Tab"), b -> resetTab())
				.m_252987_(bx + (bw + gap) * 2, by, bw, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237113_("§c↺ Reset ALL"), b -> resetAll())
				.m_252987_(bx + (bw + gap) * 3, by, bw, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237113_("§9↻ Reload"), b -> reloadFromDisk())
				.m_252987_(bx + (bw + gap) * 4, by, bw, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237113_("✕ Close"), b -> this.m_7379_())
				.m_252987_(bx + (bw + gap) * 5, by, bw, 20).m_253136_());

		rebuildInputs();
	}

	/**
	 * Removes the previous row boxes from the screen before creating new ones; otherwise stale
	 * boxes would stay registered at their old positions.
	 */
	private void rebuildInputs() {
		for (EditBox input : activeInputs)
			m_169411_(input);
		activeInputs.clear();
		inputBoxMap.clear();

		currentFiltered = filterEntries(ServerConfigRegistry.getEntriesForCategory(ServerConfigRegistry.ALL_CATEGORIES[selectedTab]));
		int contentH = getContentBottom() - getContentTop();
		int vis = contentH / ROW_H;
		// maxScroll is the offset that puts the last entry on the bottom row: 20 entries with 7
		// visible rows give 13, and a list that fits gives 0.
		maxScroll = Math.max(0, currentFiltered.size() - vis);
		// Clamping keeps a list shortened by filtering or a tab switch from starting past its end.
		scrollOffset = Mth.m_14045_(scrollOffset, 0, maxScroll);

		// These offsets must match the ones in the drawing and click code. On a 400-wide screen
		// reset sits at 370, plus at 352, the box at 294 and minus at 276.
		int resetX = f_96543_ - MARGIN - BTN_S - 4;
		int plusX = resetX - BTN_S - 2;
		int boxW = 56;
		int boxX = plusX - boxW - 2;
		int startY = getContentTop();

		for (int vi = 0; vi < vis && (scrollOffset + vi) < currentFiltered.size(); vi++) {
			ServerConfigRegistry.ConfigEntry e = currentFiltered.get(scrollOffset + vi);
			int y = startY + vi * ROW_H;
			// Boolean entries get a toggle drawn during rendering instead of a text box.
			if (e.type != ServerConfigRegistry.ConfigType.BOOL) {
				EditBox box = new EditBox(this.f_96547_, boxX, y + 6, boxW, 14, Component.m_237113_(""));
				box.m_94199_(10);
				box.m_94182_(true);
				// Shows the pending value if there is one, else the cached server value; with
				// neither, the box stays empty.
				Object val = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
				if (val != null)
					box.m_94144_(e.type == ServerConfigRegistry.ConfigType.DOUBLE ? fmtD(((Number) val).doubleValue()) : String.valueOf(((Number) val).intValue()));
				// Copies the key and type into locals captured by the responder below.
				String key = e.key;
				var type = e.type;
				// The responder is attached only after the initial text is set, so loading the
				// value is not recorded as an edit. Each change accepts a comma as the decimal
				// point and clamps the number to the entry's range; 250 typed into a 0 to 100 INT
				// entry is stored as 100.
				box.m_94151_(text -> {
					// Text that does not parse yet, such as an empty box or a lone minus sign,
					// throws and is ignored, leaving the previous pending value as it was.
					try {
						String normalized = text.replace(',', '.');
						if (type == ServerConfigRegistry.ConfigType.DOUBLE)
							editedValues.put(key, (Object) Mth.m_14008_(Double.parseDouble(normalized), e.min, e.max));
						else
							editedValues.put(key, (Object) Mth.m_14045_(Integer.parseInt(normalized), (int) e.min, (int) e.max));
					} catch (NumberFormatException nfe) {
						/* partial input */ }
				});
				m_142416_(box);
				activeInputs.add(box);
				inputBoxMap.put(key, box);
			}
		}
	}

	/**
	 * Draws background, header with unsaved count, tabs, rate summary, rows, tooltip, scrollbar
	 * and footer, then calls super last so the registered widgets are painted over the custom
	 * panels.
	 */
	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
		g.m_280509_(0, 0, f_96543_, f_96544_, C_BG);
		g.m_280509_(0, 0, f_96543_, HEADER_H, C_PANEL);
		g.m_280056_(f_96547_, "§6§lJJKUR Server Config", MARGIN + 2, 10, C_ACCENT, true);

		int changes = editedValues.size();
		if (changes > 0) {
			String cs = "§c" + changes + " unsaved";
			g.m_280056_(f_96547_, cs, f_96543_ / 2 - f_96547_.m_92895_(cs) / 2 + 16, 12, C_CHANGED, true);
		}

		renderTabs(g, mx, my);

		int cTop = getContentTop(), cBot = getContentBottom();
		g.m_280509_(MARGIN, cTop, f_96543_ - MARGIN, cBot, 0xBB101020);

		String cat = ServerConfigRegistry.ALL_CATEGORIES[selectedTab];
		// This rate-tab check must agree with getContentTop, which reserves 34 extra pixels on
		// these two tabs.
		boolean isRate = cat.equals("CT Roll Rates") || cat.equals("Clan Rates");
		// On rate tabs the description moves up to cTop - 45 so it clears the summary at cTop - 29
		// and the buttons at cTop - 18.
		g.m_280056_(f_96547_, "§7" + getCatDesc(cat), MARGIN + 6, cTop - (isRate ? 45 : 11), C_DIM, false);
		if (isRate) {
			// The sum includes pending edits from editedValues.
			double rateSum = ServerConfigRegistry.sumRateCategoryFromMap(cat, editedValues);
			String sumText;
			int sumColor;
			// A sum within half a point of 100 counts as balanced. 120 reads as scaling down, 160
			// as heavily compressed, and anything under 99.5 falls to the last branch.
			if (rateSum >= 99.5 && rateSum <= 100.5) {
				sumText = String.format("TOTAL: %.2f%% ✓ (perfectly balanced)", rateSum);
				sumColor = C_GREEN;
			} else if (rateSum > 150.0) {
				sumText = String.format("TOTAL: %.2f%% ↓ (heavily compressed)", rateSum);
				sumColor = C_RED;
			} else if (rateSum > 100.5) {
				sumText = String.format("TOTAL: %.2f%% ↓ (will scale down to 100)", rateSum);
				sumColor = 0xFFFFCC44;
			} else {
				sumText = String.format("TOTAL: %.2f%% ↑ (low, but chances are literal)", rateSum);
				sumColor = 0xFFFFCC44;
			}
			int summaryY = cTop - 29;
			g.m_280509_(MARGIN, summaryY - 1, f_96543_ - MARGIN, summaryY + 11, 0xAA101020);
			g.m_280056_(f_96547_, sumText, MARGIN + 6, summaryY + 1, sumColor, true);
			int normY = cTop - 18;
			int normBW = 80;
			// These are only drawn; the click handler tests the same rectangles at cTop - 18, 80
			// and 60 pixels wide.
			drawBtn(g, "NORMALIZE", MARGIN + 2, normY, normBW, 14, mx, my);
			drawBtn(g, "EQUAL", MARGIN + normBW + 6, normY, 60, 14, mx, my);
		}

		boolean isMobSpawn = cat.equals("Mob Spawning");
		int vis = (cBot - cTop) / ROW_H;
		int hoverIdx = -1;

		// Same row walk as rebuildInputs, so each drawn row lines up with its text box.
		for (int vi = 0; vi < vis && (scrollOffset + vi) < currentFiltered.size(); vi++) {
			int idx = scrollOffset + vi;
			var e = currentFiltered.get(idx);
			int y = cTop + vi * ROW_H;

			boolean changed = editedValues.containsKey(e.key);
			Object val = changed ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);

			g.m_280509_(MARGIN, y, f_96543_ - MARGIN, y + ROW_H - 1, (vi % 2 == 0) ? C_ROW_A : C_ROW_B);

			if (changed)
				g.m_280509_(MARGIN, y, MARGIN + 3, y + ROW_H - 1, C_CHANGED);

			int nameColor = changed ? C_CHANGED : C_TEXT;
			g.m_280056_(f_96547_, e.displayName, MARGIN + 8, y + 4, nameColor, true);

			String info = buildInfoLine(e, val, isRate);
			g.m_280056_(f_96547_, info, MARGIN + 8, y + 16, C_MUTED, false);

			int resetX = f_96543_ - MARGIN - BTN_S - 4;
			int plusX = resetX - BTN_S - 2;
			int boxW = 56;
			// minusX leaves room for the 56-wide text box between the minus and plus buttons.
			int minusX = plusX - boxW - 2 - BTN_S - 2;

			if (e.type == ServerConfigRegistry.ConfigType.BOOL) {
				// The toggle's right edge is plusX + BTN_S + 2, so it covers the slots of the box
				// and the plus button.
				drawBoolToggle(g, e, val, plusX + BTN_S + 2, y, mx, my);
				drawResetBtn(g, e, resetX, y + 6, mx, my);
			} else {
				drawBtn(g, "−", minusX, y + 6, BTN_S, 14, mx, my);
				drawBtn(g, "+", plusX, y + 6, BTN_S, 14, mx, my);
				drawResetBtn(g, e, resetX, y + 6, mx, my);

				if (isRate) {
					// Negative results are skipped. Values under 1 show red, under 5 amber, others
					// green, and values below 0.01 read <0.01%.
					double pct = ServerConfigRegistry.computeActualPercentFromMap(e.key, editedValues);
					if (pct >= 0) {
						String pt2 = pct < 0.01 ? "<0.01%" : String.format("%.1f%%", pct);
						int pc = pct <= 0 ? C_MUTED : pct < 1 ? C_RED : pct < 5 ? 0xFFFFCC44 : C_GREEN;
						g.m_280056_(f_96547_, pt2, minusX - f_96547_.m_92895_(pt2) - 6, y + 9, pc, true);
					}
				}

				// Only INT mob entries whose keys contain one of these parts get a chance label,
				// and only when their max is 100, so the raw value reads directly as a percent.
				if (isMobSpawn && e.type == ServerConfigRegistry.ConfigType.INT
						&& (e.key.contains(".spawn_") || e.key.contains(".grade_") || e.key.contains(".type_"))) {
					double rawVal = (val instanceof Number) ? ((Number) val).doubleValue() : 0;
					if (e.max == 100) {
						String label;
						int labelColor;
						if (rawVal <= 0) {
							label = "NEVER";
							labelColor = C_RED;
						} else if (rawVal >= 100) {
							label = "100%";
							labelColor = C_GREEN;
						} else {
							label = String.format("%.0f%%", rawVal);
							labelColor = rawVal < 25 ? C_RED : rawVal < 75 ? 0xFFFFCC44 : C_GREEN;
						}
						g.m_280056_(f_96547_, label, minusX - f_96547_.m_92895_(label) - 6, y + 9, labelColor, true);
					}
				}
			}

			// Progress bar: r is the value's position in its range, so 50 in 0 to 200 gives 0.25
			// and a 200-wide bar fills 50 pixels; the thin marker shows where the default falls.
			// The max > min check keeps the division off zero, and bars 20 pixels or narrower are
			// not drawn.
			if (e.type != ServerConfigRegistry.ConfigType.BOOL && e.max > e.min) {
				int barX = MARGIN + 6;
				int barW = minusX - barX - 6;
				int barY = y + ROW_H - 4;
				if (barW > 20) {
					g.m_280509_(barX, barY, barX + barW, barY + 2, C_BAR_BG);
					double v = (val instanceof Number) ? ((Number) val).doubleValue() : 0;
					double r = Mth.m_14008_((v - e.min) / (e.max - e.min), 0, 1);
					int fw = (int) (barW * r);
					if (fw > 0)
						g.m_280509_(barX, barY, barX + fw, barY + 2, changed ? C_CHANGED : C_ACCENT);
					double dr = Mth.m_14008_((((Number) e.defaultValue).doubleValue() - e.min) / (e.max - e.min), 0, 1);
					int dx = barX + (int) (barW * dr);
					g.m_280509_(dx, barY - 1, dx + 1, barY + 3, 0x66FFFFFF);
				}
			}

			// A later row under the cursor replaces an earlier one. The single tooltip is drawn
			// after all rows so it stays on top.
			if (mx >= MARGIN && mx <= f_96543_ - MARGIN && my >= y && my < y + ROW_H - 1)
				hoverIdx = idx;
		}

		if (hoverIdx >= 0 && hoverIdx < currentFiltered.size()) {
			var e = currentFiltered.get(hoverIdx);
			Object val = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
			List<Component> tip = new ArrayList<>();
			tip.add(Component.m_237113_("§e§l" + e.displayName));
			tip.add(Component.m_237113_("§7" + e.tooltip));
			if (e.type != ServerConfigRegistry.ConfigType.BOOL) {
				tip.add(Component.m_237113_("§8Range: " + fmtRange(e) + "  |  Default: " + fmtDefault(e)));
				// Tick values are shown in seconds at 20 ticks per second, so 100 shows 5.0.
				if (isTicks(e)) {
					double v = (val instanceof Number) ? ((Number) val).doubleValue() : 0;
					tip.add(Component.m_237113_("§b= " + String.format("%.1f", v / 20.0) + " seconds"));
				}
			}
			if (isRate) {
				double pct = ServerConfigRegistry.computeActualPercentFromMap(e.key, editedValues);
				if (pct >= 0)
					tip.add(Component.m_237113_("§a§lActual Chance: " + String.format("%.2f%%", pct)));
			}
			g.m_280677_(f_96547_, tip, Optional.empty(), mx, my);
		}

		// Thumb height follows the share of visible rows, with a floor of 12: 7 of 20 rows over
		// 200 pixels gives 70, and at offset 13 of 13 the thumb sits 130 below cTop.
		if (maxScroll > 0) {
			int sbX = f_96543_ - MARGIN + 1, sbH = cBot - cTop;
			float ratio = (float) vis / currentFiltered.size();
			int thumbH = Math.max(12, (int) (sbH * ratio));
			int thumbY = cTop + (int) ((sbH - thumbH) * ((float) scrollOffset / maxScroll));
			g.m_280509_(sbX, cTop, sbX + 4, cBot, 0xFF1A1A2A);
			g.m_280509_(sbX, thumbY, sbX + 4, thumbY + thumbH, C_ACCENT_DK);
		}

		g.m_280509_(0, f_96544_ - FOOTER_H, f_96543_, f_96544_, C_PANEL);
		String footer = currentFiltered.size() + " entries | Tab = switch | Scroll = navigate";
		g.m_280056_(f_96547_, footer, MARGIN + 4, f_96544_ - FOOTER_H + 4, C_MUTED, false);

		super.m_88315_(g, mx, my, partialTick);
	}

	/**
	 * Splits the width between the margins equally among all categories. The click handler uses
	 * the same tw, so tab hit areas match the drawn tabs.
	 */
	private void renderTabs(GuiGraphics g, int mx, int my) {
		int ty = HEADER_H;
		String[] cats = ServerConfigRegistry.ALL_CATEGORIES;
		int tw = (f_96543_ - MARGIN * 2) / cats.length;

		for (int i = 0; i < cats.length; i++) {
			int x = MARGIN + i * tw;
			boolean sel = (i == selectedTab);
			boolean hov = !sel && mx >= x && mx < x + tw && my >= ty && my < ty + TAB_H;
			g.m_280509_(x, ty, x + tw - 1, ty + TAB_H, sel ? 0xFF24203A : hov ? 0xFF1E1E34 : 0xFF14142A);
			if (sel)
				g.m_280509_(x + 1, ty + TAB_H - 2, x + tw - 2, ty + TAB_H, C_ACCENT);
			String name = getTabLabel(cats[i]);
			int tc = sel ? C_ACCENT : hov ? C_TEXT : C_DIM;

			// Checks every entry of the category, not just filtered ones, so the marker also shows
			// edits hidden by the search. A tab with edits draws its label left of a small accent
			// square instead of plain centering.
			boolean tabHasEdits = false;
			for (var ce : ServerConfigRegistry.getEntriesForCategory(cats[i])) {
				if (editedValues.containsKey(ce.key)) {
					tabHasEdits = true;
					break;
				}
			}
			if (tabHasEdits) {
				int labelW = f_96547_.m_92895_(name);
				int labelStartX = x + tw / 2 - labelW / 2;
				g.m_280056_(f_96547_, name, labelStartX, ty + 6, tc, false);
				g.m_280509_(labelStartX + labelW + 2, ty + 9, labelStartX + labelW + 6, ty + 13, C_ACCENT);
			} else {
				g.m_280137_(f_96547_, name, x + tw / 2, ty + 6, tc);
			}
		}
		g.m_280509_(MARGIN, ty + TAB_H - 1, f_96543_ - MARGIN, ty + TAB_H, 0xFF2A2A40);
	}

	/**
	 * Paints a button-like box only; clicks are detected separately in the click handler. The
	 * edges count as hovered.
	 */
	private void drawBtn(GuiGraphics g, String label, int x, int y, int w, int h, int mx, int my) {
		boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + h;
		g.m_280509_(x, y, x + w, y + h, hov ? C_BTN_HOV : C_BTN);
		if (hov)
			g.m_280637_(x, y, w, h, C_ACCENT);
		g.m_280137_(f_96547_, label, x + w / 2, y + 3, hov ? C_ACCENT : C_TEXT);
	}

	/**
	 * A null or non-Boolean value is drawn as OFF. The knob takes the right half when on and the
	 * left half when off, with the label on the opposite side.
	 */
	private void drawBoolToggle(GuiGraphics g, ServerConfigRegistry.ConfigEntry e, Object val, int rightX, int y, int mx, int my) {
		boolean on = val instanceof Boolean ? (Boolean) val : false;
		int tw = 44, th = 14, tx = rightX - tw, ty = y + 6;
		boolean hov = mx >= tx && mx <= tx + tw && my >= ty && my <= ty + th;
		g.m_280509_(tx, ty, tx + tw, ty + th, hov ? 0xFF333348 : 0xFF222238);
		g.m_280509_(tx + 1, ty + 1, tx + tw - 1, ty + th - 1, on ? 0xFF1A3A1A : 0xFF3A1A1A);
		int kw = tw / 2 - 2, kx = on ? tx + tw - kw - 2 : tx + 2;
		g.m_280509_(kx, ty + 2, kx + kw, ty + th - 2, on ? C_GREEN : C_RED);
		String label = on ? "ON" : "OFF";
		int lx = on ? tx + 4 : tx + tw - f_96547_.m_92895_(label) - 4;
		g.m_280056_(f_96547_, label, lx, ty + 3, on ? 0xFF88FF88 : 0xFFFF8888, false);
	}

	/**
	 * The reset button is dimmed when the key has no pending edit, but it still responds to clicks
	 * either way.
	 */
	private void drawResetBtn(GuiGraphics g, ServerConfigRegistry.ConfigEntry e, int x, int y, int mx, int my) {
		boolean changed = editedValues.containsKey(e.key);
		boolean hov = mx >= x && mx <= x + BTN_S && my >= y && my <= y + 14;
		if (changed) {
			g.m_280509_(x, y, x + BTN_S, y + 14, hov ? 0xFF442222 : 0xFF331818);
			g.m_280056_(f_96547_, "↺", x + 3, y + 3, hov ? 0xFFFFAAAA : C_CHANGED, false);
		} else {
			g.m_280509_(x, y, x + BTN_S, y + 14, 0xFF1A1A28);
			g.m_280056_(f_96547_, "↺", x + 3, y + 3, 0xFF333344, false);
		}
	}

	/**
	 * Only button 0 is handled here; other buttons go straight to super. Custom areas are tested
	 * in order: rate buttons, tabs, then row controls. A click on none of them falls through to
	 * super, so the search box, row text boxes and footer buttons receive it.
	 */
	@Override
	public boolean m_6375_(double mx, double my, int btn) {
		if (btn != 0)
			return super.m_6375_(mx, my, btn);

		String cat = ServerConfigRegistry.ALL_CATEGORIES[selectedTab];
		boolean isRate = cat.equals("CT Roll Rates") || cat.equals("Clan Rates");
		if (isRate) {
			int cTop = getContentTop();
			int normY = cTop - 18;
			int normBW = 80;
			// Same rectangles as drawn during rendering. Both helpers write into editedValues and
			// return a count, and rebuildInputs then refreshes the visible boxes.
			if (my >= normY && my <= normY + 14) {
				if (mx >= MARGIN + 2 && mx <= MARGIN + 2 + normBW) {
					int n = ServerConfigRegistry.normalizeRateCategoryIntoMap(cat, editedValues);
					rebuildInputs();
					msg("§a" + n + " entries normalized to sum 100%");
					return true;
				}
				if (mx >= MARGIN + normBW + 6 && mx <= MARGIN + normBW + 6 + 60) {
					int n = ServerConfigRegistry.equalizeRateCategoryIntoMap(cat, editedValues);
					rebuildInputs();
					// Math.max keeps the message from dividing by zero when no entries were
					// counted.
					msg("§a" + n + " entries equalized to " + String.format("%.2f%%", 100.0 / Math.max(n, 1)) + " each");
					return true;
				}
			}
		}

		int ty = HEADER_H, tw = (f_96543_ - MARGIN * 2) / ServerConfigRegistry.ALL_CATEGORIES.length;
		if (my >= ty && my < ty + TAB_H) {
			for (int i = 0; i < ServerConfigRegistry.ALL_CATEGORIES.length; i++) {
				int x = MARGIN + i * tw;
				// A click on the already selected tab is not consumed here.
				if (mx >= x && mx < x + tw && i != selectedTab) {
					selectedTab = i;
					scrollOffset = 0;
					rebuildInputs();
					return true;
				}
			}
		}

		int cTop = getContentTop(), cBot = getContentBottom();
		int vis = (cBot - cTop) / ROW_H;
		int resetX = f_96543_ - MARGIN - BTN_S - 4;
		int plusX = resetX - BTN_S - 2;
		int boxW = 56;
		int minusX = plusX - boxW - 2 - BTN_S - 2;

		for (int vi = 0; vi < vis && (scrollOffset + vi) < currentFiltered.size(); vi++) {
			var e = currentFiltered.get(scrollOffset + vi);
			int y = cTop + vi * ROW_H;
			if (my < y || my >= y + ROW_H)
				continue;

			// Reset stores the default as a pending edit even when it equals the saved value, so
			// the row counts as unsaved until Save or Discard.
			if (mx >= resetX && mx <= resetX + BTN_S && my >= y + 6 && my <= y + 20) {
				editedValues.put(e.key, e.defaultValue);
				updateBox(e);
				return true;
			}
			if (e.type == ServerConfigRegistry.ConfigType.BOOL) {
				int tw2 = 44, tx = plusX + BTN_S + 2 - tw2;
				if (mx >= tx && mx <= tx + tw2 && my >= y + 6 && my <= y + 20) {
					Object cv = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
					// A missing or non-Boolean current value flips to true.
					editedValues.put(e.key, !(cv instanceof Boolean) || !(Boolean) cv);
					return true;
				}
			} else {
				if (mx >= minusX && mx <= minusX + BTN_S && my >= y + 6 && my <= y + 20) {
					adjust(e, -1);
					return true;
				}
				if (mx >= plusX && mx <= plusX + BTN_S && my >= y + 6 && my <= y + 20) {
					adjust(e, 1);
					return true;
				}
			}
		}
		return super.m_6375_(mx, my, btn);
	}

	/**
	 * Scrolls one row per whole unit of delta, only while the cursor is over the content area; a
	 * positive delta moves toward the top. The cast truncates, so a delta of 0.5 does not move.
	 * rebuildInputs then moves the text boxes with the rows.
	 */
	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		if (my >= getContentTop() && my <= getContentBottom()) {
			scrollOffset = Mth.m_14045_(scrollOffset - (int) delta, 0, maxScroll);
			rebuildInputs();
			return true;
		}
		return super.m_6050_(mx, my, delta);
	}

	/**
	 * Key 258 is Tab in GLFW. It cycles to the next tab and wraps from the last to the first,
	 * unless the search box is focused, in which case the key goes to super.
	 */
	@Override
	public boolean m_7933_(int key, int scan, int mod) {
		if (key == 258 && !searchBox.m_93696_()) {
			selectedTab = (selectedTab + 1) % ServerConfigRegistry.ALL_CATEGORIES.length;
			scrollOffset = 0;
			rebuildInputs();
			return true;
		}
		return super.m_7933_(key, scan, mod);
	}

	/**
	 * Content starts 14 pixels under the tabs at 68, or at 102 on the two rate tabs to fit the
	 * description, summary and buttons. With the offsets used when drawing, the description lands
	 * at 57 on every tab.
	 */
	private int getContentTop() {
		String cat = ServerConfigRegistry.ALL_CATEGORIES[selectedTab];
		boolean isRate = cat.equals("CT Roll Rates") || cat.equals("Clan Rates");
		return HEADER_H + TAB_H + 14 + (isRate ? 34 : 0);
	}

	private int getContentBottom() {
		return f_96544_ - FOOTER_H;
	}

	/**
	 * Steps a numeric entry by one increment from its pending or cached value, falling back to the
	 * default when neither is a number, and clamps the result to the range.
	 */
	private void adjust(ServerConfigRegistry.ConfigEntry e, int dir) {
		Object cv = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
		if (e.type == ServerConfigRegistry.ConfigType.DOUBLE) {
			double v = (cv instanceof Number) ? ((Number) cv).doubleValue() : ((Number) e.defaultValue).doubleValue();
			boolean isRate = "CT Roll Rates".equals(e.category) || "Clan Rates".equals(e.category);
			double step;
			// Rate entries move by 0.01, or by 0.1 when m_96638_() is true. Other doubles pick a
			// step from the size of their max.
			if (isRate)
				step = m_96638_() ? 0.1 : 0.01;
			else
				step = (e.max <= 2) ? 0.05 : (e.max <= 5) ? 0.1 : (e.max <= 100) ? 1.0 : 10.0;
			// Rounding to two decimals keeps repeated steps from piling up floating error, so 0.3
			// + 0.05 stays 0.35.
			double next = Math.round((v + dir * step) * 100.0) / 100.0;
			editedValues.put(e.key, Mth.m_14008_(next, e.min, e.max));
		} else {
			int v = (cv instanceof Number) ? ((Number) cv).intValue() : ((Number) e.defaultValue).intValue();
			// An entry with max 1000 steps by 10, so 995 plus one step is clamped to 1000.
			int step = e.max <= 10 ? 1 : e.max <= 100 ? 5 : e.max <= 1000 ? 10 : 100;
			editedValues.put(e.key, Mth.m_14045_(v + dir * step, (int) e.min, (int) e.max));
		}
		// Keeps the visible box in step with the new pending value.
		updateBox(e);
	}

	/**
	 * Does nothing for rows without a box, which covers BOOL entries and rows out of view. A value
	 * missing from both the edits and the cache falls back to the default.
	 */
	private void updateBox(ServerConfigRegistry.ConfigEntry e) {
		EditBox box = inputBoxMap.get(e.key);
		if (box == null)
			return;
		Object v = editedValues.getOrDefault(e.key, ServerConfigClientCache.getValue(e.key));
		if (v == null)
			v = e.defaultValue;
		box.m_94144_(e.type == ServerConfigRegistry.ConfigType.DOUBLE ? fmtD(((Number) v).doubleValue()) : String.valueOf(((Number) v).intValue()));
	}

	/**
	 * With no filter the category list is returned as it is. Otherwise an entry matches when its
	 * lowercased name, key or tooltip contains the filter.
	 */
	private List<ServerConfigRegistry.ConfigEntry> filterEntries(List<ServerConfigRegistry.ConfigEntry> entries) {
		if (searchFilter.isEmpty())
			return entries;
		List<ServerConfigRegistry.ConfigEntry> r = new ArrayList<>();
		for (var e : entries) {
			if (e.displayName.toLowerCase().contains(searchFilter) || e.key.toLowerCase().contains(searchFilter)
					|| e.tooltip.toLowerCase().contains(searchFilter))
				r.add(e);
		}
		return r;
	}

	/**
	 * Tick-like entries also show the current value in seconds, so 30 ticks shows (1.5s).
	 */
	private String buildInfoLine(ServerConfigRegistry.ConfigEntry e, Object val, boolean isRate) {
		if (e.type == ServerConfigRegistry.ConfigType.BOOL)
			return "Default: " + e.defaultValue;
		StringBuilder sb = new StringBuilder();
		sb.append("Default: ").append(fmtDefault(e));
		sb.append("  |  ").append(fmtRange(e));
		if (isTicks(e) && val instanceof Number) {
			double ticks = ((Number) val).doubleValue();
			sb.append("  (").append(String.format("%.1fs", ticks / 20.0)).append(")");
		}
		return sb.toString();
	}

	/**
	 * Decides by words in the display name and tooltip, not by the entry type, so any entry whose
	 * text mentions ticks, duration or cooldown gets the seconds conversion.
	 */
	private static boolean isTicks(ServerConfigRegistry.ConfigEntry e) {
		String low = (e.displayName + " " + e.tooltip).toLowerCase();
		return low.contains("tick") || low.contains("duration") || low.contains("cd (tick") || low.contains("cd)") || low.contains("cooldown");
	}

	/**
	 * Sends all pending edits in one message, then writes them into the client cache so rows show
	 * the saved values right away. Clearing the map afterwards resets the unsaved count.
	 */
	private void saveChanges() {
		if (editedValues.isEmpty()) {
			msg("§7No changes to save.");
			return;
		}
		JujutsucraftaddonModNetworkHandler.sendToServer(new ServerConfigUpdateMessage(editedValues));
		for (var en : editedValues.entrySet())
			ServerConfigClientCache.setValue(en.getKey(), en.getValue());
		editedValues.clear();
		rebuildInputs();
		msg("§aChanges saved!");
	}

	/**
	 * Marks every entry of the selected category as a pending default, including entries hidden by
	 * the search. Nothing is sent until Save.
	 */
	private void resetTab() {
		for (var e : ServerConfigRegistry.getEntriesForCategory(ServerConfigRegistry.ALL_CATEGORIES[selectedTab]))
			editedValues.put(e.key, e.defaultValue);
		rebuildInputs();
		msg("§eTab reset to defaults (save to apply)");
	}

	/**
	 * Unlike resetTab, this sends at once. Pending edits are cleared first so the message holds
	 * only defaults for every registered entry, the cache is updated to match, and the map is
	 * cleared after sending.
	 */
	private void resetAll() {
		editedValues.clear();
		for (var e : ServerConfigRegistry.getAllEntries()) {
			editedValues.put(e.key, e.defaultValue);
			ServerConfigClientCache.setValue(e.key, e.defaultValue);
		}
		JujutsucraftaddonModNetworkHandler.sendToServer(new ServerConfigUpdateMessage(editedValues));
		editedValues.clear();
		rebuildInputs();
		msg("§c§lALL config values reset to defaults and saved!");
	}

	/**
	 * Drops pending edits, so rows fall back to cached values.
	 */
	private void discardChanges() {
		editedValues.clear();
		rebuildInputs();
		msg("§7Changes discarded.");
	}

	/**
	 * Sends a chat command through the player's connection and does nothing without a local
	 * player. The client cache is not touched here.
	 */
	private void reloadFromDisk() {
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		if (p != null) {
			p.f_108617_.m_246623_("jjkuserverchange reload");
			msg("§9Reload command sent — re-open the menu to see fresh values.");
		}
	}

	/**
	 * Prefixes and shows a message to the local player, or does nothing when there is none.
	 */
	private static void msg(String text) {
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		if (p != null)
			p.m_5661_(Component.m_237113_("[JJKUR] " + text), true);
	}

	/**
	 * Unknown categories fall back to their first six characters, or the whole name when shorter.
	 */
	private String getTabLabel(String cat) {
		return switch (cat) {
		case "Damage Multipliers" -> "Damage";
		case "Trait Bonuses" -> "Traits";
		case "Clan Bonuses" -> "Clans";
		case "CT Roll Rates" -> "CT Rate";
		case "Clan Rates" -> "Clan %";
		case "Cursed Points" -> "CC";
		case "Mob Spawning" -> "Mobs";
		case "GameRules" -> "Rules";
		case "Extension Techniques" -> "Ext";
		case "General Settings" -> "General";
		default -> cat.substring(0, Math.min(6, cat.length()));
		};
	}

	/**
	 * The two rate descriptions include the live sum with pending edits; %% writes a literal
	 * percent sign in the format.
	 */
	private String getCatDesc(String cat) {
		return switch (cat) {
		case "Damage Multipliers" -> "Damage multipliers (1.0 = normal, 2.0 = double damage)";
		case "Trait Bonuses" -> "Trait stat multipliers (higher = stronger)";
		case "Clan Bonuses" -> "Clan bonus multipliers";
		case "CT Roll Rates" -> {
			double s = ServerConfigRegistry.sumRateCategoryFromMap(cat, editedValues);
			yield String.format("CT roll %% — Legendary=0.5%% | Rare=1%% | Uncommon=3%% | Common=2.5%% — sum now %.1f. Tip: click NORMALIZE.", s);
		}
		case "Clan Rates" -> {
			double s = ServerConfigRegistry.sumRateCategoryFromMap(cat, editedValues);
			yield String.format("Clan roll %% — each value IS the chance; sum now %.1f. Tip: click NORMALIZE to auto-balance to 100%%.", s);
		}
		case "Cursed Points" -> "Cursed Coins earned per action";
		case "Mob Spawning" -> "Mob spawn rates — 100% = always, 0% = never spawns";
		case "GameRules" -> "Server game rules and toggles";
		case "Extension Techniques" -> "Extension technique cooldowns, damage, durations";
		case "General Settings" -> "General server settings";
		default -> "";
		};
	}

	/**
	 * Whole values print with one zero, so 2 shows as 2.0, and others with two decimals, so 1.5
	 * shows as 1.50. Locale.ROOT keeps a dot as the separator, which the text box parser reads.
	 */
	private static String fmtD(double v) {
		if (v == (int) v)
			return ((int) v) + ".0";
		return String.format(Locale.ROOT, "%.2f", v);
	}

	/**
	 * BOOL entries get an empty range.
	 */
	private String fmtRange(ServerConfigRegistry.ConfigEntry e) {
		return (e.type == ServerConfigRegistry.ConfigType.DOUBLE) ? String.format(Locale.ROOT, "%.2f - %.2f", e.min, e.max)
				: (e.type == ServerConfigRegistry.ConfigType.INT) ? (int) e.min + " - " + (int) e.max : "";
	}

	private String fmtDefault(ServerConfigRegistry.ConfigEntry e) {
		return (e.type == ServerConfigRegistry.ConfigType.DOUBLE) ? fmtD(((Number) e.defaultValue).doubleValue())
				: (e.type == ServerConfigRegistry.ConfigType.INT) ? String.valueOf(((Number) e.defaultValue).intValue()) : String.valueOf(e.defaultValue);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
