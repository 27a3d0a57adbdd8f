/*
 * Radial technique wheel screen. On first init it sends an open request that carries a fresh
 * request number and the sneaking flag, and receive accepts the server's entry list only when that
 * number matches, so replies to older requests are dropped. Entries are shown twelve per page
 * around a ring whose size WheelGeometry derives from the screen, and the same geometry drives
 * segment drawing, label fitting and mouse hit tests. A left click on a castable entry sends a
 * cast and keeps the screen open; other clicks send a select and close it. Closing after any cast
 * sends one technique-start message, and the two checked key codes flip the sneaking flag and
 * re-request the list.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.RadialEntriesMessage;
import com.fensafen.jujutsucraftaddon.network.RadialOpenMessage;
import com.fensafen.jujutsucraftaddon.network.RadialSelectMessage;
import com.fensafen.jujutsucraftaddon.util.CtRadialEntry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class CtRadialScreen extends Screen {

	/**
	 * Entries per page; also the divisor for page counts and the offset used by entry.
	 */
	public static final int PAGE_SIZE = 12;
	private static final int ATTACK_COLOR = -1337175718;
	private static final int CE_COLOR = -1338810232;
	private static final int PHYSICAL_COLOR = -1333043142;
	private static final int DOMAIN_COLOR = -1335079541;
	private static final int EXTRA_COLOR = -1338018472;
	private static final int SELECT_TINT = -12236464;
	private static final int EDGE_COLOR = -585095376;
	private static final int CURRENT_EDGE_COLOR = -1708555;
	private static final int TEXT_COLOR = -1643792;
	private static final int MUTED_COLOR = -5720379;
	private static final float NAME_SCALE = 0.85f;
	private static final float DETAIL_SCALE = 0.75f;
	/**
	 * Shared by every instance, so each request number differs from all earlier ones and receive
	 * can ignore replies meant for an earlier wheel or an earlier request.
	 */
	private static int nextRequest;

	/**
	 * Number of the latest request sent by this screen; receive compares incoming replies against
	 * it.
	 */
	private int request;
	private int page;
	private int selectedSlot;
	/**
	 * Lets the init hook send the request only once; later init calls keep the current entries.
	 */
	private boolean requested;
	/**
	 * True until a matching reply arrives; while set, hit returns -1 and no segments are drawn.
	 */
	private boolean loading = true;
	/**
	 * Set once any cast click is sent; m_7861_ uses it to send the start-technique message when
	 * the screen closes.
	 */
	private boolean pressed;
	/**
	 * Sent with each open request and flipped by the two key handlers.
	 */
	private boolean sneaking;
	private List<CtRadialEntry> entries = List.of();

	public CtRadialScreen() {
		super(Component.m_237113_("Technique Wheel"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		// Needs a client player because the sneaking state is read from it before the first
		// request.
		if (!requested && this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
			sneaking = this.f_96541_.f_91074_.m_6144_();
			requestEntries();
		}
	}

	private void requestEntries() {
		requested = true;
		loading = true;
		// Pre-increment makes the first request 1 and every later one new.
		request = ++nextRequest;
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RadialOpenMessage(request, sneaking));
	}

	public void receive(RadialEntriesMessage message) {
		if (message.request != request)
			return;
		entries = message.entries;
		selectedSlot = message.selectedSlot;
		// Clamps the current page to the last page of the new list: 13 entries give (13-1)/12 = 1,
		// so page 3 becomes 1; an empty list gives page 0.
		page = Math.min(page, Math.max(0, (entries.size() - 1) / PAGE_SIZE));
		loading = false;
	}

	private int count() {
		// Entries on the current page: 30 entries on page 2 give 30-24 = 6. The result is clamped
		// to 0..12, so a page past the end yields 0 rather than a negative count.
		return Math.max(0, Math.min(PAGE_SIZE, entries.size() - page * PAGE_SIZE));
	}

	private CtRadialEntry entry(int index) {
		// Index is relative to the current page; callers keep it below count().
		return entries.get(page * PAGE_SIZE + index);
	}

	private WheelGeometry geometry() {
		// Radii come from the smaller screen side. For size 480: outer = min(clamp(184.6, 60,
		// 200), max(12, 228)) = 184.6 and inner = min(clamp(68.6, 24, 74), 101.5) = 68.6.
		double size = Math.min(this.f_96543_, this.f_96544_);
		double outer = Math.min(Mth.m_14008_(size / 2.6, 60.0, 200.0), Math.max(12.0, size / 2.0 - 12.0));
		double inner = Math.min(Mth.m_14008_(size / 7.0, 24.0, 74.0), outer * 0.55);
		return new WheelGeometry(this.f_96543_ / 2.0, this.f_96544_ / 2.0, inner, outer, count());
	}

	private int hit(double x, double y) {
		// No hover or click target while waiting for a reply.
		return loading ? -1 : geometry().hit(x, y);
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(graphics);
		// Re-reads the selected slot every frame from the player capability, so changes made
		// elsewhere show here; keeps the last known value when the capability is absent.
		if (this.f_96541_ != null && this.f_96541_.f_91074_ != null)
			selectedSlot = this.f_96541_.f_91074_.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
					.map(variables -> (int) variables.PlayerSelectCurseTechnique)
					.orElse(selectedSlot);

		WheelGeometry wheel = geometry();
		int hover = hit(mouseX, mouseY);
		if (count() > 0 && !loading) {
			graphics.m_280262_();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.setShader(GameRenderer::m_172811_);
			BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
			// Quads for all segments go into one buffer, which the call after the loop draws once;
			// labels are drawn afterwards so they sit on top of the fills.
			buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			for (int i = 0; i < count(); i++) {
				CtRadialEntry e = entry(i);
				int color = entryColor(e, i == hover);
				// Only a kind 0 entry whose slot matches the current selection gets the
				// highlighted edge.
				int edge = e.kind() == 0 && e.slot() == selectedSlot
						? CURRENT_EDGE_COLOR
						: EDGE_COLOR;
				// Segment i spans half a step either side of its centre angle.
				drawTexturedCircle(graphics, buffer, wheel, wheel.angle(i - 0.5), wheel.angle(i + 0.5), color, edge);
			}
			Tesselator.m_85913_().m_85914_();
			RenderSystem.disableBlend();
			for (int i = 0; i < count(); i++)
				drawEntry(graphics, wheel, i, i == hover);
		}
		drawCenter(graphics, wheel, hover);
		// The page indicator appears only when there is more than one page; the page count is a
		// ceiling division.
		if (!loading && entries.size() > PAGE_SIZE) {
			drawFitted(graphics,
					"Scroll: page " + (page + 1) + "/" + ((entries.size() + PAGE_SIZE - 1) / PAGE_SIZE),
					this.f_96543_ / 2.0, wheel.cy() + wheel.outer() + 4, this.f_96543_ - 16, 0.65f, MUTED_COLOR);
		}
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	private static int baseColor(CtRadialEntry e) {
		// Colour priority: kind 1 first, then slots 0-2, then slots 20 and 21, then the physical
		// flag.
		if (e.kind() == 1)
			return EXTRA_COLOR;
		if (e.slot() >= 0 && e.slot() <= 2)
			return ATTACK_COLOR;
		if (e.slot() == 20 || e.slot() == 21)
			return DOMAIN_COLOR;
		return e.physical() ? PHYSICAL_COLOR : CE_COLOR;
	}

	private static int mixColor(int from, int to, float amount) {
		// Interpolates each of the four 8-bit channels on its own, alpha in the top byte included.
		// For example, a channel going from 0 to 255 at 0.22 gives round(56.1) = 56.
		int result = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int a = (from >>> shift) & 255;
			int b = (to >>> shift) & 255;
			result |= Math.round(a + (b - a) * amount) << shift;
		}
		return result;
	}

	private static int entryColor(CtRadialEntry e, boolean hover) {
		int color = baseColor(e);
		if (e.selectOnly()) {
			// Select-only entries are blended toward SELECT_TINT, then their alpha is replaced
			// with 0x88.
			color = mixColor(color, SELECT_TINT, 0.38f) & 0xFFFFFF | 0x88000000;
		}
		// Hover blends 22% toward a fixed colour, applied after any select-only tint.
		return hover ? mixColor(color, -385875969, 0.22f) : color;
	}

	private static String cleanName(String name) {
		String clean = ChatFormatting.m_126649_(name);
		// Strips formatting codes and collapses runs of whitespace; a null result becomes an empty
		// string.
		return clean == null ? "" : clean.trim().replaceAll("\\s+", " ");
	}

	private String[] nameLines(String name) {
		String clean = cleanName(name);
		// Tries every interior space as a break and keeps the one whose wider half is narrowest.
		// If no break is narrower than the whole name, the name stays on one line.
		int split = -1;
		int best = this.f_96547_.m_92895_(clean);
		for (int i = 1; i < clean.length() - 1; i++) {
			if (clean.charAt(i) == ' ') {
				int widest = Math.max(this.f_96547_.m_92895_(clean.substring(0, i)), this.f_96547_.m_92895_(clean.substring(i + 1)));
				if (widest < best) {
					best = widest;
					split = i;
				}
			}
		}
		return split < 0 ? new String[] {clean} : new String[] {clean.substring(0, split), clean.substring(split + 1)};
	}

	private static String segmentDetail(CtRadialEntry e) {
		// Cost is rounded to whole CE and left out when it is not positive; select-only entries
		// append "select", with a separator only when a cost is present.
		String cost = e.cost() > 0 ? Math.round(e.cost()) + " CE" : "";
		return e.selectOnly() ? cost + (cost.isEmpty() ? "" : " | ") + "select" : cost;
	}

	// Binary search for the largest label scale that still fits inside the segment
	private float labelScale(WheelGeometry wheel, int index, String[] lines, String detail) {
		double textWidth = 0;
		for (String line : lines)
			textWidth = Math.max(textWidth, this.f_96547_.m_92895_(line) + 2);
		// Widths are unscaled, with the detail line already shrunk by DETAIL_SCALE, so multiplying
		// by a trial scale gives the drawn size.
		textWidth = Math.max(textWidth, (this.f_96547_.m_92895_(detail) + 2) * DETAIL_SCALE);
		double textHeight = labelHeight(lines, detail);
		float low = 0;
		float high = NAME_SCALE;
		// Twenty halvings narrow the interval to below NAME_SCALE/2^20. low starts at 0 and only
		// rises to a scale that fitted, so a label that never fits is drawn at scale 0.
		for (int i = 0; i < 20; i++) {
			float scale = (low + high) / 2f;
			if (wheel.fits(index, textWidth * scale, textHeight * scale))
				low = scale;
			else
				high = scale;
		}
		return low;
	}

	private double labelHeight(String[] lines, String detail) {
		// Name lines at full line height, plus a 2-unit gap and one detail line at DETAIL_SCALE
		// when detail is present; drawEntry uses the same offsets.
		return lines.length * this.f_96547_.f_92712_ + (detail.isEmpty() ? 0 : 2 + this.f_96547_.f_92712_ * DETAIL_SCALE);
	}

	private void drawEntry(GuiGraphics g, WheelGeometry wheel, int index, boolean hover) {
		CtRadialEntry e = entry(index);
		String[] lines = nameLines(e.name());
		String detail = segmentDetail(e);
		float scale = labelScale(wheel, index, lines, detail);
		g.m_280168_().m_85836_();
		// Anchors at the segment centre on the mid radius, moved up by half the scaled label
		// height so the block is vertically centred there.
		g.m_280168_().m_85837_(wheel.cx() + wheel.radius() * Math.cos(wheel.angle(index)),
				wheel.cy() + wheel.radius() * Math.sin(wheel.angle(index)) - labelHeight(lines, detail) * scale / 2.0, 0);
		g.m_280168_().m_85841_(scale, scale, 1f);
		for (int line = 0; line < lines.length; line++)
			g.m_280137_(this.f_96547_, lines[line], 0, line * this.f_96547_.f_92712_, hover ? 0xFFFFFFFF : TEXT_COLOR);
		if (!detail.isEmpty()) {
			// The detail offset is in name-scaled units and is then scaled again, matching
			// labelHeight.
			g.m_280168_().m_252880_(0, lines.length * this.f_96547_.f_92712_ + 2, 0);
			g.m_280168_().m_85841_(DETAIL_SCALE, DETAIL_SCALE, 1f);
			g.m_280137_(this.f_96547_, detail, 0, 0, MUTED_COLOR);
		}
		g.m_280168_().m_85849_();
	}

	private void drawCenter(GuiGraphics g, WheelGeometry wheel, int hover) {
		// Uses the second technique value when SecondTechnique is set, otherwise the first; 0 when
		// there is no player or capability.
		int ct = this.f_96541_ != null && this.f_96541_.f_91074_ != null
				? this.f_96541_.f_91074_.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
						.map(variables -> variables.SecondTechnique
								? (int) variables.PlayerCurseTechnique2
								: (int) variables.PlayerCurseTechnique)
						.orElse(0)
				: 0;
		// Face size is 60% of the inner radius clamped to 14-30, drawn just above the centre.
		int faceSize = (int) Mth.m_14008_(wheel.inner() * 0.6, 14, 30);
		CtFaceIcons.drawFace(g, ct, (int) (wheel.cx() - faceSize / 2.0), (int) (wheel.cy() - faceSize - 4), faceSize);
		// Hub text is limited to 1.65 inner radii in width.
		double available = wheel.inner() * 1.65;
		if (hover >= 0) {
			CtRadialEntry e = entry(hover);
			String[] lines = nameLines(e.name());
			float scale = DETAIL_SCALE;
			for (String line : lines)
				scale = Math.min(scale, (float) (available / Math.max(1, this.f_96547_.m_92895_(line))));
			double y = wheel.cy();
			for (String line : lines) {
				drawFitted(g, line, wheel.cx(), y, available, scale, TEXT_COLOR);
				y += this.f_96547_.f_92712_ * scale;
			}
			drawFitted(g, e.cost() > 0 ? Math.round(e.cost()) + " CE" : "free", wheel.cx(), y + 2,
					available, 0.6f, MUTED_COLOR);
			drawFitted(g, e.selectOnly() ? "Select only" : e.kind() == 1 ? "Extra action" : "Cast", wheel.cx(), y + 9,
					available, 0.6f, MUTED_COLOR);
		} else {
			String hint = loading ? "Loading..."
					: entries.isEmpty() ? "No techniques available" : "Left: cast \u00b7 Right: select";
			drawFitted(g, hint, wheel.cx(), wheel.cy() + 3, available, 0.6f, MUTED_COLOR);
		}
	}

	private void drawFitted(GuiGraphics g, String text, double x, double y, double available, float maxScale,
			int color) {
		// Shrinks below maxScale only when the text is wider than available: text 200 wide in a
		// space of 100 gives 0.5.
		float scale = Math.min(maxScale, (float) (available / Math.max(1, this.f_96547_.m_92895_(text))));
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(x, y, 0);
		g.m_280168_().m_85841_(scale, scale, 1f);
		g.m_280137_(this.f_96547_, text, 0, 0, color);
		g.m_280168_().m_85849_();
	}

	private void drawTexturedCircle(GuiGraphics g, BufferBuilder buffer, WheelGeometry wheel, double start, double end,
			int color, int edge) {
		// The fill sits 1 unit inside each ring edge and, with several segments, 1 unit in from
		// its sides. The 1-unit arcs and radial edges then draw the border, and a single segment
		// closes the ring, so it has no radial edges.
		drawBand(g, buffer, wheel, start, end, wheel.inner() + 1, wheel.outer() - 1, color,
				wheel.count() > 1 ? 1 : 0);
		drawBand(g, buffer, wheel, start, end, wheel.inner(), wheel.inner() + 1, edge, 0);
		drawBand(g, buffer, wheel, start, end, wheel.outer() - 1, wheel.outer(), edge, 0);
		if (wheel.count() > 1) {
			drawRadialEdge(g, buffer, wheel, start, 1, edge);
			drawRadialEdge(g, buffer, wheel, end, -1, edge);
		}
	}

	private void drawBand(GuiGraphics g, BufferBuilder buffer, WheelGeometry wheel, double start, double end,
			double inner, double outer, int color, double inset) {
		// Splits the arc into sections of at most 2.5 degrees, so a 30-degree segment becomes 12
		// quads.
		int sections = Math.max(1, (int) Math.ceil((end - start) / Math.toRadians(2.5)));
		Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
		for (int i = 0; i < sections; i++) {
			for (double[] vertex : new double[][] {{outer, i}, {inner, i}, {inner, i + 1}, {outer, i + 1}}) {
				// asin(inset/r) turns a linear inset into an angle at radius r, keeping the gap
				// between neighbours the same width at the inner and outer edges.
				double margin = Math.asin(inset / vertex[0]);
				double angle = start + margin + (end - start - 2 * margin) * vertex[1] / sections;
				// Colour is unpacked as ARGB; >>> keeps alpha unsigned.
				buffer.m_252986_(matrix, (float) (wheel.cx() + vertex[0] * Math.cos(angle)),
						(float) (wheel.cy() + vertex[0] * Math.sin(angle)), 0)
						.m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24).m_5752_();
			}
		}
	}

	private void drawRadialEdge(GuiGraphics g, BufferBuilder buffer, WheelGeometry wheel, double angle, int side,
			int color) {
		Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
		for (double[] vertex : new double[][] {{wheel.outer() - 1, 0}, {wheel.inner() + 1, 0},
				{wheel.inner() + 1, 1}, {wheel.outer() - 1, 1}}) {
			// A side of +1 steps into the segment from its start and -1 from its end, giving a
			// strip 1 unit wide measured across the edge rather than as an angle.
			double a = angle + side * Math.asin(vertex[1] / vertex[0]);
			buffer.m_252986_(matrix, (float) (wheel.cx() + vertex[0] * Math.cos(a)),
					(float) (wheel.cy() + vertex[0] * Math.sin(a)), 0)
					.m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24).m_5752_();
		}
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		int index = hit(x, y);
		if (index >= 0 && (button == 0 || button == 1)) {
			CtRadialEntry e = entry(index);
			// A left click casts unless the entry is select-only; a right click only ever selects.
			boolean cast = button == 0 && !e.selectOnly();
			// A kind 1 entry that is not being cast sends nothing, but the click is still
			// consumed.
			if (e.kind() == 1 && !cast)
				return true;
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
					new RadialSelectMessage(request, e.kind(), e.slot(), e.extraId(), cast));
			// Updates the local highlight; render replaces it from the capability on the next
			// frame when one is present.
			if (e.kind() == 0)
				selectedSlot = e.slot();
			pressed |= cast;
			// Select clicks close the wheel; casts keep it open.
			if (!cast)
				m_7379_();
			return true;
		}
		return super.m_6375_(x, y, button);
	}

	@Override
	public boolean m_6050_(double x, double y, double delta) {
		if (entries.size() > PAGE_SIZE && delta != 0) {
			int pages = (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE;
			// Scrolling down moves forward a page and scrolling up moves back; floorMod wraps both
			// ends, so page 0 scrolled up with 3 pages becomes page 2.
			page = Math.floorMod(page + (delta < 0 ? 1 : -1), pages);
			return true;
		}
		return false;
	}

	@Override
	public boolean m_7920_(int key, int scan, int modifiers) {
		// The mapped key closes the screen and consumes the event.
		if (JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.m_90832_(key, scan)) {
			m_7379_();
			return true;
		}
		// Either checked key code, while sneaking, clears the flag and re-requests the list; the
		// event still goes to super. The other key handler sets the flag.
		if ((key == 340 || key == 344) && sneaking) {
			sneaking = false;
			requestEntries();
		}
		return super.m_7920_(key, scan, modifiers);
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// Other keys, or these keys while already sneaking, fall through; otherwise sneaking is
		// set, the list is re-requested and the event is consumed.
		if ((key != 340 && key != 344) || sneaking)
			return super.m_7933_(key, scan, modifiers);
		sneaking = true;
		requestEntries();
		return true;
	}

	@Override
	public void m_7861_() {
		JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.m_7249_(false);
		// If any cast was sent, one message with arguments (1, 0) goes to the base mod's channel,
		// but only when a connection object exists; pressed is then cleared.
		if (pressed && this.f_96541_ != null && this.f_96541_.m_91403_() != null) {
			JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyStartTechniqueMessage(1, 0));
			pressed = false;
		}
		super.m_7861_();
	}

	/**
	 * Per-frame ring centre, radii and segment count; drawing, hit testing and label fitting share
	 * its angle convention.
	 */
	private record WheelGeometry(double cx, double cy, double inner, double outer, int count) {
		// Segment 0 is centred at the top of the wheel
		double angle(double index) {
			// Angles grow clockwise on screen because y grows downward: with 4 segments, index 1
			// lies at 0 radians, to the right. Math.max guards a count of 0.
			return index * Math.PI * 2 / Math.max(1, count) - Math.PI / 2;
		}

		double radius() {
			return (inner + outer) / 2;
		}

		int hit(double x, double y) {
			if (count == 0)
				return -1;
			double dx = x - cx;
			double dy = y - cy;
			double distance = Math.hypot(dx, dy);
			if (distance < inner || distance > outer)
				return -1;
			// Rotates atan2 so 0 is the top and shifts by half a segment so each range starts at
			// its left edge; the extra 2π keeps the value non-negative. With 4 segments, a point
			// straight above gives π/4 (index 0) and one to the right gives 3π/4 (index 1).
			double turn = (Math.atan2(dy, dx) + Math.PI / 2 + Math.PI / count + Math.PI * 2) % (Math.PI * 2);
			// min guards rounding at the very top of the range.
			return Math.min(count - 1, (int) (turn / (Math.PI * 2) * count));
		}

		boolean fits(int index, double textWidth, double textHeight) {
			double x = radius() * Math.cos(angle(index));
			double y = radius() * Math.sin(angle(index));
			double hw = textWidth / 2 + 2;
			double hh = textHeight / 2 + 2;
			// Rejects the label box, centred on the mid-radius point with 2 units of padding, when
			// its point nearest the centre lies within the inner ring plus 1.
			if (Math.hypot(Math.max(0, Math.abs(x) - hw), Math.max(0, Math.abs(y) - hh)) < inner + 1) {
				return false;
			}
			// Every corner must also stay inside the outer ring and inside this segment.
			for (int sx = -1; sx <= 1; sx += 2)
				for (int sy = -1; sy <= 1; sy += 2) {
					double px = x + sx * hw;
					double py = y + sy * hh;
					if (Math.hypot(px, py) > outer - 1 || hit(cx + px, cy + py) != index)
						return false;
				}
			return true;
		}
	}
}
