package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.client.screens.select.SelectInk;
import com.fensafen.jujutsucraftaddon.network.RaceChangeButtonMessage;
import com.fensafen.jujutsucraftaddon.util.HeavenlyRestrictionRaceGuard;
import com.fensafen.jujutsucraftaddon.util.RaceBuffs;
import com.fensafen.jujutsucraftaddon.world.inventory.RaceChangeMenu;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import org.lwjgl.glfw.GLFW;

public class RaceChangeScreen extends AbstractContainerScreen<RaceChangeMenu> {
	private final static HashMap<String, Object> guistate = RaceChangeMenu.guistate;
	// Mouse pressed plays a stamp on the panel, then fires after this delay so the
	// ink finishes landing before the screen changes. Keyboard skips it.
	private static final long FIRE_MS = 150L;
	private final int x, y, z;
	private final Player entity;

	/*
	 * The panel is three diagonal strips side by side. Hovering a strip opens it:
	 * the seams move apart, and the race's name, its warnings and buffs and -
	 * where there's room - the player model become visible.
	 *
	 * Strips meet along SLANTED seams so clicks are decided by the seam's screen
	 * position (stripAt) from the same function that lays the seams, i.e. what you
	 * can see is by construction what you click.
	 */
	private static final int HOVER_MS = 70;
	private static final int GAP = 2;
	private static final int PAD = 6;
	private static final int ROW = 10;
	private static final int INDENT = 6;

	private static final String[] RACES = {"Jujutsu Sorcerer", "Cursed Spirit", "Incarnated Sorcerer"};
	private static final ResourceLocation MOTIFS[] = {
			motif("race_sorcerer"), motif("race_spirit"), motif("race_incarnated")
	};
	private static final int[] BASE = {0xFF191613, 0xFF15120F, 0xFF1C1714};

	private static ResourceLocation motif(String race) {
		return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + race + ".png");
	}

	private static final String RESTRICTED = "Heavenly Restriction cannot become a Cursed Spirit.";
	private static final String CHOOSE = "CHOOSE";

	Button button_cursed_spirit;
	Button button_jujutsu_sorcerer;
	Button button_incarnated_sorcerer;

	// Strip order, left to right. Buttons double as focusables (click + keyboard);
	// they are moved to the strip centres each frame.
	private final Button[] strips = new Button[3];

	private Tw.V sep1 = new Tw.V(0), sep2 = new Tw.V(0);
	private final Tw.V[] open = {new Tw.V(0), new Tw.V(0), new Tw.V(0)};
	private final Tw.V hover = new Tw.V(0);
	private final long openedAt = Util.m_137550_();

	private final SelectInk.Stamp stamp = new SelectInk.Stamp();
	private final Tw.Shake shake = new Tw.Shake();

	// The model's head turns toward the cursor with a short lag.
	private final Tw.V headX = new Tw.V(0), headY = new Tw.V(0);
	private boolean headInit;
	private boolean noModel;
	private boolean restricted;

	// Layout is a pure function of the strip - computed once at init so wrapping
	// and fitting never run on the frame path.
	record Row(FormattedCharSequence text, boolean lead, boolean warn, int x, int y) {}

	record OpenLayout(String[] nameRows, int[] nameXs, int nameY, int nameScale,
			int[] tag, int tagScale, int modelCx, int modelFeet, int modelScale,
			int zoneTop, int zoneBot, List<Row> rows) {}

	private final OpenLayout[] layouts = new OpenLayout[3];

	// Open strip; lastMx/lastMy detect pointer motion, keyFocus tracks keyboard focus.
	private int focus;
	private int lastMx = Integer.MIN_VALUE, lastMy = Integer.MIN_VALUE;
	private int keyFocus = -1;

	// Click played the stamp; the race change waits here until it lands.
	private int pending = -1;
	private long pendingAt;

	public RaceChangeScreen(RaceChangeMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// Placeholder size; init replaces it from the screen size.
		this.f_97726_ = 170;
		this.f_97727_ = 170;
	}

	// ── geometry ─────────────────────────────────────────────────────────────

	// Window size follows the screen, clamped to a readable range.
	static int windowW(int screenW) {
		// Example: screenW 480 gives 288. screenW 200 gives max(240, 120) = 240, then capped at
		// 192 by screenW - 8.
		return Math.min(screenW - 8, Math.max(240, Math.min(340, Math.round(screenW * 0.6f))));
	}
	static int windowH(int screenH) {
		// Example: screenH 270 gives 176. screenH 150 gives 150, then capped at 142.
		return Math.min(screenH - 8, Math.max(150, Math.min(200, Math.round(screenH * 0.65f))));
	}

	/**
	 * Example: w = 300 gives 48. w = 200 gives 32, raised to 34.
	 */
	static int closedWidth(int w) { return Math.max(34, Math.round(w * 0.16f)); }

	// Where seam idx sits, relative to the window's left, while strip focus is open:
	// the closed strips keep the closed width.
	static int sepTarget(int focus, int idx, int w, int closed) {
		// Example with w = 300, closed = 48: focus 0 puts the seams at 204 and 252, focus 1 at 48
		// and 252, focus 2 at 48 and 96. The open strip always gets w - 2 * closed = 204.
		if (idx == 0) return focus == 0 ? w - 2 * closed : closed;
		return focus == 2 ? 2 * closed : w - closed;
	}

	private float edge(int k, float atY, long now) {
		if (k == 0) return f_97735_;
		if (k == 3) return f_97735_ + f_97726_;
		float base = f_97735_ + (k == 1 ? sep1 : sep2).get(now);
		// Seams slant with a fixed slope of 1/4 and cross their base position at
		// mid height.
		return base + (f_97736_ + f_97727_ / 2f - atY) / 4f;
	}

	// Which strip is under the pointer - by where the seams are.
	private int stripAt(double mx, double my, long now) {
		if (my < f_97736_ || my >= f_97736_ + f_97727_) return -1;
		for (int k = 0; k < 3; ++k)
			if (mx >= edge(k, (float) my, now) && mx < edge(k + 1, (float) my, now)) return k;
		return -1;
	}

	// A strip's midline at mid height, for its image and click button.
	private float stripCenter(int k, long now) {
		float mid = f_97736_ + f_97727_ / 2f;
		return (edge(k, mid, now) + edge(k + 1, mid, now)) / 2f;
	}

	// The open layout: the name, the warnings and buffs, the CHOOSE tag and the
	// model, all fitted to the same slanted strip. The wrap is sized for the
	// BOTTOM of the list; the list is anchored with its last row at the bottom,
	// and rows that don't fit are cut and end in "...".
	static OpenLayout layoutOpen(Font font, int ox, int oy, int w, int h,
			int k, String name, List<String> warnLines, List<String> buffLines, boolean canChoose) {
		int closed = closedWidth(w);
		float mid = oy + h / 2f;
		// Seam positions are taken with strip k fully open. sl is strip k's left seam and sr its
		// right seam. Strip 0 has no left seam and strip 2 no right seam, so lx and rx use the
		// window edges for those.
		float sl = ox + sepTarget(k, k == 2 ? 1 : 0, w, closed);
		float sr = ox + sepTarget(k, k == 0 ? 0 : 1, w, closed);
		// Each row's inner bounds follow the slant: ceil on the left and floor minus GAP on the
		// right keep text inside the strip. Rows higher up start further right.
		IntUnaryOperator lx = yy -> k == 0 ? ox : (int) Math.ceil(sl + (mid - yy) / 4f);
		IntUnaryOperator rx = yy -> k == 2 ? ox + w : (int) Math.floor(sr + (mid - yy) / 4f) - GAP;

		// Example: h = 176 gives maxRows = (176 - 24) / 10 = 15.
		int bottom = oy + h - 5, maxRows = Math.max(1, (h - 24) / ROW);
		int n = 3;
		List<Row> split;
		while (true) {
			// The wrap width is the narrowest the n-row text block gets: the right seam at the
			// bottom row minus the left seam at the block's top row, because seams lean right as
			// they rise. If wrapping yields more rows than n, the block grows and is re-wrapped
			// narrower. n only increases until maxRows, so the loop always ends.
			int wrap = Math.max(40, rx.applyAsInt(bottom) - lx.applyAsInt(bottom - n * ROW) - 2 * PAD - INDENT);
			split = wrapRows(font, warnLines, buffLines, wrap);
			if (split.size() <= n || n >= maxRows) break;
			n = Math.min(maxRows, split.size());
		}
		if (split.size() > maxRows) {
			// Keeps maxRows - 1 rows and appends "...", so the list never exceeds maxRows. With
			// maxRows = 1 only "..." shows.
			split = new ArrayList<>(split.subList(0, maxRows - 1));
			split.add(new Row(Component.m_237113_("...").m_7532_(), false, false, 0, 0));
		}
		int textTop = bottom - split.size() * ROW;
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < split.size(); ++i) {
			Row c = split.get(i);
			int ry = textTop + i * ROW;
			rows.add(new Row(c.text(), c.lead(), c.warn(), lx.applyAsInt(ry) + INDENT, ry));
		}

		// Name, tag and model share the band between the top and the text block.
		final int HEAD = 7;
		int zoneTop = oy + HEAD, zoneBot = textTop - 5;
		int zoneH = zoneBot - zoneTop;
		int free = rx.applyAsInt(zoneBot) - PAD - lx.applyAsInt(zoneTop) - PAD;
		String[] words = name.split(" ");
		int longest = 0;
		for (String s : words) longest = Math.max(longest, font.m_92895_(s));
		int scale = Math.min(Math.round(h * 0.24f), zoneH / 2);
		int col = Math.round(scale * 1.15f);
		// The model column is dropped when the model would be smaller than 16 or the longest word
		// would not fit beside it. Example: h = 176 gives scale up to 42 and col 48.
		if (scale < 16 || free - col - 4 < longest) { scale = 0; col = 0; }
		int textW = free - col - 4;
		// One row per word when there's room, otherwise the name on a single line.
		String[] nameRows = zoneH >= 20 ? words : new String[] {name};
		// Double size needs the longest word at twice its width to fit, and a zone at least 40 px
		// tall.
		int nameScale = longest * 2 <= textW && zoneH >= 2 * 4 * 5 ? 2 : 1;
		int[] nameXs = new int[nameRows.length];
		for (int i = 0; i < nameRows.length; ++i)
			nameXs[i] = lx.applyAsInt(zoneTop + i * ROW * nameScale) + INDENT;
		int nameBottom = zoneTop + nameRows.length * ROW * nameScale;

		int[] tag = null;
		int tagScale = 0;
		// Tries the name's scale first, then 1. A tag too wide or overlapping the name is skipped.
		// When canChoose is false, tag stays null. The tag is {x, y, width, height}.
		for (int s = nameScale; canChoose && tag == null && s >= 1; --s) {
			int tw = font.m_92895_(CHOOSE) * s + (s == 2 ? 16 : 10);
			int th = s == 2 ? 22 : 13;
			int ty = zoneBot - th;
			if (tw > textW || ty < nameBottom + 2) continue;
			tag = new int[] {lx.applyAsInt(ty) + INDENT, ty, tw, th};
			tagScale = s;
		}
		int cx = rx.applyAsInt(zoneBot) - PAD - col / 2;
		return new OpenLayout(nameRows, nameXs, zoneTop, nameScale, tag, tagScale, cx, zoneBot - 1, scale,
				zoneTop, zoneBot, rows);
	}

	private static List<Row> wrapRows(Font font,
			List<String> warnLines, List<String> buffLines, int wrap) {
		List<Row> out = new ArrayList<>();
		for (String w : warnLines)
			for (FormattedCharSequence s : font.m_92923_(Component.m_237113_(w), wrap))
				out.add(new Row(s, false, true, 0, 0));
		for (String b : buffLines) {
			boolean lead = true;
			for (FormattedCharSequence s : font.m_92923_(Component.m_237113_(b), wrap)) {
				out.add(new Row(s, lead, false, 0, 0));
				lead = false;
			}
		}
		return out;
	}

	// ── animation + draw ─────────────────────────────────────────────────────

	private void setFocus(int k, long now) {
		// The early return keeps the seam tweens from restarting, and the sound from replaying, on
		// every frame the same strip is reported.
		if (k == focus) return;
		focus = k;
		int closed = closedWidth(f_97726_);
		sep1.set(sepTarget(k, 0, f_97726_, closed), HOVER_MS, Tw.OUT_CUBIC, now);
		sep2.set(sepTarget(k, 1, f_97726_, closed), HOVER_MS, Tw.OUT_CUBIC, now);
		// Stay silent while the panel is still opening.
		if (now - openedAt > 200) SelectInk.play(SoundEvents.f_12634_, 1.8f, 0.12f);
	}

	@Override
	protected void m_7286_(GuiGraphics g, float partialTicks, int mx, int my) {
		long now = Util.m_137550_();
		// While a click is pending, focus is frozen so the stamp stays on the chosen strip.
		if (pending < 0) {
			// Hover follows the pointer only when IT moved (so key focus survives a
			// still mouse); focus follows the pointer OR a newly-focused strip.
			if (mx != lastMx || my != lastMy) {
				lastMx = mx; lastMy = my;
				int k = stripAt(mx, my, now);
				if (k >= 0) setFocus(k, now);
			}
			for (int k = 0; k < 3; ++k)
				if (strips[k] != null && m_7222_() == strips[k] && keyFocus != k) {
					keyFocus = k;
					setFocus(k, now);
				}
		}
		// Hover is set while the pointer is over the open strip.
		hover.set(stripAt(mx, my, now) == focus ? 1f : 0f, HOVER_MS, Tw.OUT_CUBIC, now);
		for (int k = 0; k < 3; ++k) {
			open[k].set(k == focus ? 1f : 0f, HOVER_MS, Tw.OUT_CUBIC, now);
			Button b = strips[k];
			// Buttons follow their strip's moving centre, so keyboard focus and clicks stay on the
			// visible strip.
			if (b != null)
				b.m_264152_(Math.round(stripCenter(k, now)) - b.m_5711_() / 2,
						f_97736_ + f_97727_ / 2 - b.m_93694_() / 2);
		}

		float sdx = shake.dx(now), sdy = shake.dy(now);
		int isx = Math.round(sdx), isy = Math.round(sdy);
		int wx = f_97735_ + isx, wy = f_97736_ + isy, ww = f_97726_, wh = f_97727_;

		g.m_280509_(0, 0, this.f_96543_, this.f_96544_,
				InkUi.alpha(0x0C0B0A, 0.62f * Tw.OUT_CUBIC.at(Tw.clamp01((now - openedAt) / 180f))));

		// Shadow, border and paper; then the strips, clipped to the window, each
		// sliding in from above with a stagger.
		g.m_280509_(wx + 3, wy + 3, wx + ww + 3, wy + wh + 3, 0x8C000000);
		g.m_280509_(wx - 1, wy - 1, wx + ww + 1, wy + wh + 1, 0xFF2A2622);
		g.m_280509_(wx, wy, wx + ww, wy + wh, 0xFF0C0B0A);
		InkUi.tile(g, InkUi.CRUMPLE, wx, wy, ww, wh, 256, 256);
		g.m_280262_();
		g.m_280588_(wx, wy, wx + ww, wy + wh);
		for (int k = 0; k < 3; ++k) {
			float in = Tw.stagger(now, openedAt, k, 3, 40, 250, 180, Tw.OUT_QUINT);
			g.m_280168_().m_85836_();
			// Each strip starts 1.1 window heights above and drops into place. The shake offset is
			// applied to all of them.
			g.m_280168_().m_252880_(sdx, sdy - (1f - in) * wh * 1.1f, 0);
			drawStrip(g, k, now);
			g.m_280168_().m_85849_();
		}
		g.m_280262_();
		g.m_280618_();

		// The open strip's player model.
		OpenLayout l = layouts[focus];
		// Layouts exist only after init.
		if (l == null) return;
		drawModel(g, l, mx, my, wx, wy, isx, isy, now);
		// The stamp lands on the open strip, kept inside the window.
		int size = wh >= 170 ? 88 : 56;
		float half = size / 2f + 2f;
		float cx = Math.max(f_97735_ + half, Math.min(f_97735_ + ww - half, l.modelCx()));
		float cy = Math.max(f_97736_ + half, l.modelScale() > 0
				? l.modelFeet() - l.modelScale() * 0.9f
				: (l.zoneTop() + l.zoneBot()) / 2f);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(sdx, sdy, 0);
		stamp.draw(g, this.f_96547_, cx, cy, size, "CHOSEN", now, shake);
		g.m_280168_().m_85849_();
	}

	// One strip: base colour, washi paper while opening, the tinted motif, then
	// the closed name or the open layout. Strips are separated by a GAP of
	// window showing through.
	private void drawStrip(GuiGraphics g, int k, long now) {
		float top = f_97736_, bot = f_97736_ + f_97727_, h = f_97727_;
		// The last strip has no gap on its right.
		float gap = k < 2 ? GAP : 0;
		float xt0 = edge(k, top, now), xt1 = edge(k + 1, top, now) - gap;
		float xb0 = edge(k, bot, now), xb1 = edge(k + 1, bot, now) - gap;
		float o = open[k].get(now);

		SelectInk.quad(g, xt0, xt1, xb0, xb1, top, bot, BASE[k]);
		if (o > 0.01f) {
			// Washi is mapped over the strip's bounding box.
			float px0 = Math.min(xt0, xb0), pw = Math.max(xt1, xb1) - px0;
			// The texture coordinates trim a 24 px margin from a 576 by 288 image. Opacity follows
			// the opening.
			SelectInk.quadTex(g, InkUi.WASHI_TEX, xt0, xt1, xb0, xb1, top, bot,
					px0, top, pw, h, 24f / 576, 24f / 288, 552f / 576, 264f / 288, 1, 1, 0.98f, o);
		}

		// The motif is a square as tall as the strip, centred on it; its tint
		// darkens and strengthens as the strip opens.
		float imgX = stripCenter(k, now) - h / 2f;
		// Tint runs from (0.66, 0.62, 0.55, 0.18) closed to (0.05, 0.045, 0.04, 0.28) open.
		float tr = 0.66f +  (0.05f - 0.66f) * o;
		float tg = 0.62f +  (0.045f - 0.62f) * o;
		float tb = 0.55f +  (0.04f - 0.55f) * o;
		float ta = 0.18f +  (0.28f - 0.18f) * o;
		SelectInk.quadTex(g, MOTIFS[k], xt0, xt1, xb0, xb1, top, bot, imgX, top, h, h,
				0, 0, 1, 1, tr, tg, tb, ta);

		if (o < 0.5f) drawClosedName(g, k, now);
		OpenLayout l = layouts[k];
		// Text fades in only over the last 15% of opening. For example, o = 0.925 gives alpha 0.5.
		// Below 0.5 the closed name shows instead.
		if (o > 0.85f && l != null) drawOpen(g, k, l, (o - 0.85f) / 0.15f, now);
	}

	// Closed strips show the race name rotated to read downward, centred in the
	// strip's narrowest slot; a locked strip gets a red line beside it.
	private void drawClosedName(GuiGraphics g, int k, long now) {
		float mid = f_97736_ + f_97727_ / 2f;
		int nameW = f_96547_.m_92895_(RACES[k]);
		float y0 = mid - nameW / 2f, y1 = mid + nameW / 2f;
		// The name must fit between the seams at both its top and bottom ends, so the tighter of
		// each side is used.
		float l = Math.max(edge(k, y0, now), edge(k, y1, now));
		float r = Math.min(edge(k + 1, y0, now), edge(k + 1, y1, now)) - GAP;
		// The +4 recentres the rotated text, whose glyphs extend to the left of the axis. The lock
		// line at axis - 4 therefore runs along the name's midline.
		int axis = Math.round((l + r) / 2f) + 4;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(axis, Math.round(y0), 0);
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
		g.m_280056_(this.f_96547_, RACES[k], 0, 0, 0xFFEFE9DC, false);
		g.m_280168_().m_85849_();
		if (k == 1 && restricted)
			g.m_280509_(axis - 4, Math.round(y0), axis - 3, Math.round(y1), 0xFFD8321F);
	}

	// Open strip: the name (struck through when locked), the warning and buff
	// rows, and the CHOOSE tag.
	private void drawOpen(GuiGraphics g, int k, OpenLayout l, float a, long now) {
		int ink = InkUi.alpha(0x1A1714, a);
		for (int i = 0; i < l.nameRows().length; ++i) {
			int rowY = l.nameY() + i * ROW * l.nameScale();
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(l.nameXs()[i], rowY, 0);
			g.m_280168_().m_85841_(l.nameScale(), l.nameScale(), 1);
			g.m_280056_(this.f_96547_, l.nameRows()[i], 0, 0, InkUi.alpha(0x0C0B0A, a), false);
			g.m_280168_().m_85849_();
			if (k == 1 && restricted) {
				// A strike at 4 px per scale falls through the middle of the glyphs.
				int midY = rowY + 4 * l.nameScale();
				g.m_280509_(l.nameXs()[i], midY, l.nameXs()[i] + f_96547_.m_92895_(l.nameRows()[i]) * l.nameScale(),
						midY + 1, 0xFFB5261A);
			}
		}
		for (Row row : l.rows()) {
			if (row.warn()) g.m_280509_(row.x(), row.y(), row.x() + 2, row.y() + 8, 0xFFB5261A);
			else if (row.lead()) g.m_280509_(row.x(), row.y() + 3, row.x() + 3, row.y() + 4, ink);
			g.m_280649_(this.f_96547_, row.text(), row.x() + INDENT, row.y(), ink, false);
		}
		if (l.tag() != null) drawTag(g, l, a, now);
	}

	// The CHOOSE tag: a large paper tag or a small dark one; it sinks a pixel
	// while the stamp plays.
	private void drawTag(GuiGraphics g, OpenLayout l, float a, long now) {
		int[] r = l.tag();
		float hv = hover.get(now);
		int px = r[0], py = r[1] + (pending >= 0 ? 1 : 0);
		if (l.tagScale() == 2) {
			InkUi.paperTinted(g, px, py, r[2], r[3], 0.76f + 0.16f * hv, 0.2f, 0.14f);
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(px + (r[2] - f_96547_.m_92895_(CHOOSE) * 2) / 2f, py + 3f, 0);
			g.m_280168_().m_85841_(2, 2, 1);
			g.m_280056_(this.f_96547_, CHOOSE, 0, 0, InkUi.alpha(0xE8E0CE, a), false);
			g.m_280168_().m_85849_();
		} else {
			g.m_280509_(px, py, px + r[2], py + r[3], InkUi.alpha(0x0C0B0A, a));
			// Hover widens the red bar from 2 to 4 px.
			g.m_280509_(px, py, px + 2 + Math.round(2f * hv), py + r[3], 0xFFD8321F);
			g.m_280056_(this.f_96547_, CHOOSE, px + 6, py + 3, InkUi.alpha(0xEFE9DC, a), false);
		}
	}

	// The player model in the open strip, looking toward the cursor.
	private void drawModel(GuiGraphics g, OpenLayout l, int mx, int my,
			int wx, int wy, int sdx, int sdy, long now) {
		final int k = focus;
		// noModel stays set once a model draw fails, so later frames skip it.
		if (noModel || l.modelScale() <= 0 || f_96541_ == null || f_96541_.f_91074_ == null) return;
		if (open[k].get(now) < 0.85f) return;
		// Only once the strip has finished sliding in.
		float mIn = Tw.stagger(now, openedAt, k, 3, 40, 250, 180, Tw.OUT_QUINT);
		if (mIn < 1f) return;
		int cx = l.modelCx() + sdx, feet = l.modelFeet() + sdy;
		// The head eases toward the cursor; the first frame snaps to it.
		float wantX = (cx - mx) * 0.3f, wantY = (feet - l.modelScale() * 1.55f - my) * 0.3f;
		if (!headInit) {
			headInit = true;
			// A 1 ms tween started 10 ms ago is already finished, so the head starts on target.
			headX.set(wantX, 1, Tw.OUT_CUBIC, now - 10L);
			headY.set(wantY, 1, Tw.OUT_CUBIC, now - 10L);
		}
		// Re-targeting each frame with a 200 ms ease gives the lag.
		headX.set(wantX, 200, Tw.OUT_CUBIC, now);
		headY.set(wantY, 200, Tw.OUT_CUBIC, now);
		if (!SelectInk.model(g, f_96541_.f_91074_, cx, feet, l.modelScale(),
				headX.get(now), headY.get(now), wx, wy, wx + f_97726_, wy + f_97727_))
			noModel = true;
	}

	// ── input ────────────────────────────────────────────────────────────────

	@Override
	public boolean m_6375_(double mx, double my, int button) {
	    if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
	        long now = Util.m_137550_();
	        // A second left click skips the rest of the stamp delay.
	        if (pending >= 0) { fire(); return true; } // any click fires the pending change at once
	        int k = stripAt(mx, my, now);
	        // Clicks outside the strips are consumed and never reach the buttons' old positions.
	        if (k < 0) return true;
	        if (strips[k] != null) {
	            setFocus(k, now);
	            if (k == 1 && restricted) {
	                // Locked strip: shake and a refusal sound instead of the stamp.
	                shake.hit(1f, 70, now);
	                SelectInk.play(SoundEvents.f_12507_, 1f, 0.4f);
	                return true;
	            }
	            pending = k;
	            pendingAt = now;
				stamp.begin(now);
	            return true;
	        }
	    }
	    return super.m_6375_(mx, my, button);
	}

	// Fires the race change the stamp was playing over.
	private void fire() {
		int k = pending;
		// pending is cleared before the press, so a nested click or tick cannot fire twice.
		pending = -1;
		if (k >= 0 && strips[k] != null) strips[k].m_5691_();
	}

	@Override
	protected void m_181908_() {
		super.m_181908_();
		// The check runs per tick, so the change fires on the first tick at or after FIRE_MS.
		if (pending >= 0 && Util.m_137550_() - pendingAt >= FIRE_MS) fire();
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			if (this.f_96541_ != null && this.f_96541_.f_91074_ != null)
				this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		// Keyboard: focused button + Enter/Space commits.
		if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE)
				&& m_7222_() != null) {
			// The stamp belongs to mouse select: the keyboard commits immediately.
			if (pending < 0 && strips[focus] != null && !(focus == 1 && restricted)) strips[focus].m_5691_();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// The strips carry the names.
	}

	@Override
	public void m_7856_() {
		// Set before the superclass init so the window is centred on the new size.
		this.f_97726_ = windowW(this.f_96543_);
		this.f_97727_ = windowH(this.f_96544_);
		super.m_7856_();
		button_cursed_spirit = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.race_change.button_cursed_spirit"), e -> {
			// Message indices are 0 = Cursed Spirit, 1 = Jujutsu Sorcerer, 2 = Incarnated
			// Sorcerer. They differ from the strip order below.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RaceChangeButtonMessage(0, x, y, z));
			RaceChangeButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 36, this.f_97736_ + 66, 93, 20).m_253136_();
		guistate.put("button:button_cursed_spirit", button_cursed_spirit);
		this.m_7787_(button_cursed_spirit);
		button_jujutsu_sorcerer = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.race_change.button_jujutsu_sorcerer"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RaceChangeButtonMessage(1, x, y, z));
			RaceChangeButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 28, this.f_97736_ + 24, 108, 20).m_253136_();
		guistate.put("button:button_jujutsu_sorcerer", button_jujutsu_sorcerer);
		this.m_7787_(button_jujutsu_sorcerer);
		button_incarnated_sorcerer = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.race_change.button_incarnated_sorcerer"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RaceChangeButtonMessage(2, x, y, z));
			RaceChangeButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 19, this.f_97736_ + 109, 124, 20).m_253136_();
		guistate.put("button:button_incarnated_sorcerer", button_incarnated_sorcerer);
		this.m_7787_(button_incarnated_sorcerer);

		// Strip order matches RACES: left to right.
		strips[0] = button_jujutsu_sorcerer;
		strips[1] = button_cursed_spirit;
		strips[2] = button_incarnated_sorcerer;

		// Heavenly Restriction can't become a Cursed Spirit. Decided once per
		// init - the strip locks and its text states the reason.
		restricted = HeavenlyRestrictionRaceGuard.wouldCreateFatalRace(entity);

		int closed = closedWidth(f_97726_);
		// Seams are rebuilt at their targets without a tween, and focus survives a re-init, so a
		// resize does not animate.
		sep1 = new Tw.V(sepTarget(focus, 0, f_97726_, closed));
		sep2 = new Tw.V(sepTarget(focus, 1, f_97726_, closed));
		for (int k = 0; k < 3; ++k) {
			boolean blocked = k == 1 && restricted;
			// Layouts capture the window position and size at this init.
			layouts[k] = layoutOpen(f_96547_, f_97735_, f_97736_, f_97726_, f_97727_, k, RACES[k],
					blocked ? List.of(RESTRICTED) : List.of(),
					Arrays.asList(RaceBuffs.raceLines(RACES[k])),
					!blocked);
		}
	}
}
