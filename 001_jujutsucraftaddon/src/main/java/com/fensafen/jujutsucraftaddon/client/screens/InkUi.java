package com.fensafen.jujutsucraftaddon.client.screens;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.lwjgl.opengl.GL11;

/**
 * Ink-styled GUI drawing helpers: washi paper, tiled textures, sumi ink colors and stroke bars.
 * Every method is stateless — call from any screen's render.
 */
public final class InkUi {
	private InkUi() {
	}

	// === Palette ===
	public static final int SUMI = 0xFF0C0B0A;
	public static final int PANEL = 0xFF191613;
	public static final int LINE = 0xFF2A2622;
	public static final int LINE_STRONG = 0xFF494236;
	public static final int BUTTON = 0xFF27231D;
	public static final int BUTTON_LIGHT = 0xFF5A5244;
	public static final int WASHI = 0xFFE8E0CE;
	public static final int TEXT = 0xFFEFE9DC;
	public static final int TEXT2 = 0xFFA89F8C;
	public static final int INK_SOFT = 0xFF5A5246;
	public static final int SHU = 0xFFD8321F;
	public static final int SHU_DARK = 0xFFB5261A;
	public static final int NOROI = 0xFFE6DC5A;

	// === Textures ===
	public static final ResourceLocation CRUMPLE = tex("crumple");
	public static final ResourceLocation WOOD_WALL = tex("wood_wall");
	public static final ResourceLocation BAMBOO = tex("bamboo");
	public static final ResourceLocation AWNING = tex("awning");
	public static final ResourceLocation LANTERN = tex("lantern");
	public static final ResourceLocation GLOW = tex("glow");
	public static final ResourceLocation WASHI_TEX = tex("washi");
	public static final ResourceLocation COIN = tex("coin");
	public static final ResourceLocation STAMP = tex("stamp");
	public static final ResourceLocation SHELF = tex("shelf");
	public static final ResourceLocation COUNTER = tex("counter");
	public static final ResourceLocation STROKE = tex("upgrade_stroke");

	private static ResourceLocation tex(String name) {
		return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
	}

	// === Tiling & composites ===

	/** Tiles the full texture across a region at native pixel size. */
	public static void tile(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int texW, int texH) {
		// texW and texH must be positive or the loops never advance. An empty or negative region
		// draws nothing.
		if (w <= 0 || h <= 0)
			return;
		g.m_280262_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		for (int oy = 0; oy < h; oy += texH) {
			// The last row and column are clipped to what is left, e.g. h=100 with texH=64 gives
			// rows of 64 and 36. The UV stays at 0,0, so a partial tile shows the texture's
			// top-left part.
			int ph = Math.min(texH, h - oy);
			for (int ox = 0; ox < w; ox += texW) {
				int pw = Math.min(texW, w - ox);
				g.m_280163_(tex, x + ox, y + oy, 0, 0, pw, ph, texW, texH);
			}
		}
	}

	/** Washi paper sheet: nine-sliced paper texture with a shade (0-1, 1 = brightest) and slight warmth. */
	public static void paper(GuiGraphics g, int x, int y, int w, int h, float shade) {
		// Blue is kept at 98% of the other channels for warmth, e.g. shade 1 gives (1, 1, 0.98).
		paperTinted(g, x, y, w, h, shade, shade, shade * 0.98f);
	}

	/**
	 * Washi paper with an independent tint per channel. Regions smaller than 8x8 are skipped.
	 */
	public static void paperTinted(GuiGraphics g, int x, int y, int w, int h, float r, float gr, float b) {
		// The nine-slice border is 4px per side, so anything under 8px would give negative middle
		// spans.
		if (w < 8 || h < 8)
			return;
		g.m_280262_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		g.m_280246_(r, gr, b, 1f);
		// The washi texture is 96x48 with a 4px border.
		nine(g, WASHI_TEX, x, y, w, h, 4, 96, 48);
		// Reset the tint so later draws are not colored by it.
		g.m_280246_(1f, 1f, 1f, 1f);
	}

	/** Smooth plain fill for small elements where paper grain would read as noise. */
	public static void smooth(GuiGraphics g, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, WASHI);
		g.m_280262_();
	}

	/** 9-slice: corners at native size, edges and center stretched. */
	private static void nine(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int b, int tw, int th) {
		// mw/mh are the destination middle sizes and tmw/tmh the source ones. For example w=100
		// stretches a 88px source middle (96-8) over 92px.
		int mw = w - 2 * b, mh = h - 2 * b;
		int tmw = tw - 2 * b, tmh = th - 2 * b;
		g.m_280411_(tex, x, y, b, b, 0, 0, b, b, tw, th);
		g.m_280411_(tex, x + b, y, mw, b, b, 0, tmw, b, tw, th);
		g.m_280411_(tex, x + w - b, y, b, b, tw - b, 0, b, b, tw, th);
		g.m_280411_(tex, x, y + b, b, mh, 0, b, b, tmh, tw, th);
		g.m_280411_(tex, x + b, y + b, mw, mh, b, b, tmw, tmh, tw, th);
		g.m_280411_(tex, x + w - b, y + b, b, mh, tw - b, b, b, tmh, tw, th);
		g.m_280411_(tex, x, y + h - b, b, b, 0, th - b, b, b, tw, th);
		g.m_280411_(tex, x + b, y + h - b, mw, b, b, th - b, tmw, b, tw, th);
		g.m_280411_(tex, x + w - b, y + h - b, b, b, tw - b, th - b, b, b, tw, th);
	}

	// === Textured images ===

	/** Draw a whole texture stretched to the given size with tint and alpha. */
	public static void image(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int texW, int texH,
			float r, float gr, float b, float a) {
		g.m_280262_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		g.m_280246_(r, gr, b, a);
		g.m_280411_(tex, x, y, w, h, 0, 0, texW, texH, texW, texH);
		g.m_280246_(1f, 1f, 1f, 1f);
	}

	/** Light bloom: additive soft sprite. */
	public static void light(GuiGraphics g, int cx, int cy, int radius, float r, float gr, float b, float a) {
		g.m_280262_();
		RenderSystem.enableBlend();
		// Additive blending: color is added scaled by alpha, so overlapping glows brighten instead
		// of covering each other.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		g.m_280246_(r, gr, b, a);
		// The 64x64 glow sprite is stretched to a 2*radius square centred on cx,cy.
		g.m_280411_(GLOW, cx - radius, cy - radius, radius * 2, radius * 2, 0, 0, 64, 64, 64, 64);
		g.m_280246_(1f, 1f, 1f, 1f);
		// Restore normal blending so later draws are not additive.
		RenderSystem.defaultBlendFunc();
	}

	// === 3D ===

	/** Renders an entity model, clearing the depth buffer before and after. */
	public static void model(GuiGraphics g, int cx, int feet, int scale, float lookX, float lookY,
			LivingEntity entity) {
		// Clear depth before the model so earlier GUI depth cannot hide it, and after so its depth
		// cannot cut into GUI drawn later.
		clearDepth(g);
		InventoryScreen.m_274545_(g, cx, feet, scale, lookX, lookY, entity);
		clearDepth(g);
	}

	private static void clearDepth(GuiGraphics g) {
		g.m_280262_();
		// Depth writes must be enabled for the depth clear to take effect.
		RenderSystem.depthMask(true);
		RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
	}

	// === Small helpers ===

	/** Text drawn pixel-scaled via the pose matrix. */
	public static void scaled(GuiGraphics g, Font font, String text, int x, int y, int scale, int color) {
		// The text is drawn at 0,0 after the translate, so scaling enlarges it without moving its
		// anchor. The push here is matched by the pop below.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0);
		g.m_280168_().m_85841_(scale, scale, 1);
		g.m_280056_(font, text, 0, 0, color, false);
		g.m_280168_().m_85849_();
	}

	/** Corner ticks of the given length at each corner of a rectangle. */
	public static void corners(GuiGraphics g, int x, int y, int w, int h, int len, int color) {
		// r and b are exclusive edges. Each corner gets two 1px strips of length len.
		int r = x + w, b = y + h;
		g.m_280509_(x, y, x + len, y + 1, color);
		g.m_280509_(x, y, x + 1, y + len, color);
		g.m_280509_(r - len, y, r, y + 1, color);
		g.m_280509_(r - 1, y, r, y + len, color);
		g.m_280509_(x, b - 1, x + len, b, color);
		g.m_280509_(x, b - len, x + 1, b, color);
		g.m_280509_(r - len, b - 1, r, b, color);
		g.m_280509_(r - 1, b - len, r, b, color);
	}

	/** Dark menu button with a light top-left and black bottom-right bevel and a left-to-right hover fill. */
	public static void button(GuiGraphics g, Font font, String label, int x, int y, int w, int h, float hover) {
		g.m_280509_(x, y, x + w, y + h, BUTTON);
		g.m_280509_(x, y, x + w, y + 1, BUTTON_LIGHT);
		g.m_280509_(x, y + 1, x + 1, y + h, BUTTON_LIGHT);
		g.m_280509_(x + 1, y + h - 1, x + w, y + h, 0xFF000000);
		g.m_280509_(x + w - 1, y + 1, x + w, y + h, 0xFF000000);
		// The hover fill is w*hover wide. Buttons under 16px tall use a plain fill, since paper
		// skips anything under 8px.
		if (h < 16)
			smooth(g, x, y, Math.round(w * hover), h);
		else
			paper(g, x, y, Math.round(w * hover), h, 1f);
		// The label is trimmed to leave 3px on each side and centred vertically on an 8px glyph
		// height.
		String fit = font.m_92834_(label, w - 6);
		g.m_280056_(font, fit, x + (w - font.m_92895_(fit)) / 2, y + (h - 8) / 2,
				hover >= 0.5f ? SUMI : TEXT, false);
	}

	/** Hairline-bordered dark panel. */
	public static void panel(GuiGraphics g, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, alpha(PANEL, 0.9f));
		g.m_280637_(x, y, w, h, LINE_STRONG);
	}

	/** Small section label with a dim rule. */
	public static void section(GuiGraphics g, Font font, String title, int x, int y, int w) {
		g.m_280056_(font, title, x + 3, y, TEXT, false);
		g.m_280509_(x, y + 10, x + w, y + 11, LINE_STRONG);
		// A 10px shu accent on the rule, never wider than w.
		g.m_280509_(x, y + 10, x + Math.min(10, w), y + 11, SHU_DARK);
	}

	// === Buttons ===

	/**
	 * Main action button: washi paper that brightens on hover with a shu accent rail;
	 * the label scales up only when it still fits.
	 */
	public static void primary(GuiGraphics g, Font font, String label, int x, int y, int w, int h, float hover,
			boolean active) {
		if (!active) {
			disabled(g, font, label, x, y, w, h);
			return;
		}
		// Paper shade runs from 0.86 at rest to 1.0 at full hover.
		paper(g, x, y, w, h, 0.86f + hover * 0.14f);
		// The accent rail widens from 2px to 4px with hover.
		g.m_280509_(x + 3, y + 3, x + 5 + Math.round(hover * 2), y + h - 3, SHU_DARK);
		// Double size only if the button is at least 22px tall and the doubled label leaves 8px
		// each side. For example a 40px label on w=100 gives 80 <= 84, so scale 2.
		int scale = h >= 22 && font.m_92895_(label) * 2 <= w - 16 ? 2 : 1;
		scaled(g, font, label, x + (w - font.m_92895_(label) * scale) / 2, y + (h - 8 * scale) / 2, scale,
				SUMI);
	}

	/** Unavailable action: same footprint, wrapped in a hairline with muted text. */
	public static void disabled(GuiGraphics g, Font font, String label, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, SUMI);
		g.m_280637_(x, y, w, h, LINE_STRONG);
		String fit = font.m_92834_(label, w - 6);
		g.m_280056_(font, fit, x + (w - font.m_92895_(fit)) / 2, y + (h - 8) / 2, TEXT2, false);
	}

	// === Diegetic UI primitives ===

	/**
	 * Fill bar drawn with a tinted brush-stroke texture, a shu-vermilion delayed remainder
	 * showing recent loss, and tick marks dividing the bar into the given number of steps.
	 */
	public static void meter(GuiGraphics g, ResourceLocation stroke, int texW, int texH, int x, int y, int w, int h,
			float frac, float fresh, int rgb, int steps) {
		// The inner area is inset 1px for the border.
		int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;
		g.m_280509_(x, y, x + w, y + h, 0xFF050403);
		g.m_280637_(x, y, w, h, LINE_STRONG);
		// frac is clamped to 1, and any positive fraction shows at least 2px, e.g. iw=98 at 0.5
		// gives 49.
		int fw = frac <= 0 ? 0 : Math.max(2, Math.round(iw * Math.min(1f, frac)));
		// fresh marks the earlier, higher level. The gap between it and the fill is painted shu; a
		// fresh at or below frac paints nothing.
		int freshW = Math.round(iw * Math.min(1f, fresh));
		if (freshW > fw)
			g.m_280509_(ix + fw, iy, ix + freshW, iy + ih, SHU); // delayed remainder
		if (fw > 0) {
			int r = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
			// The base is each channel at 3/4, e.g. 0xFF8040 becomes 0xBF6030, so the tinted
			// stroke reads over it.
			g.m_280509_(ix, iy, ix + fw, iy + ih, 0xFF000000 | (r * 3 / 4) << 16 | (gg * 3 / 4) << 8 | (b * 3 / 4));
			// tinted stroke texture over the darker base, cropped to the filled width
			g.m_280262_();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			g.m_280246_(r / 255f, gg / 255f, b / 255f, 1f);
			// The source width scales with the fill so the texture is cropped, not squashed. For
			// example texW 128 with fw 49 of 98 samples 64px; the floor of 1 avoids an empty
			// source.
			g.m_280411_(stroke, ix, iy, fw, ih, 0, 0, Math.max(1, Math.round((float) texW * fw / iw)), texH, texW,
					texH);
			g.m_280246_(1f, 1f, 1f, 1f);
			if (fw < iw)
				g.m_280509_(ix + fw - 1, iy, ix + fw, iy + ih, SHU); // loss edge
		}
		// step ticks: dark inside the fill, dim outside it
		for (int i = 1; i < steps; i++) {
			// Integer positions, e.g. iw=98 with 4 steps gives 24, 49, 73. steps <= 1 draws no
			// ticks.
			int tx = ix + iw * i / steps;
			g.m_280509_(tx, iy, tx + 1, iy + ih, tx < ix + fw ? SUMI : LINE_STRONG);
		}
	}

	/** Paper note card with a shu accent rail, drawn above other GUI layers. */
	public static void note(GuiGraphics g, net.minecraft.client.gui.Font font, java.util.List<String> lines, int x,
			int y) {
		int noteW = 0;
		for (String line : lines)
			noteW = Math.max(noteW, font.m_92895_(line));
		// 8px left inset for the text plus 6px right margin.
		noteW += 14;
		g.m_280262_();
		g.m_280168_().m_85836_();
		// Raise the card by 400 in z so it sits above other GUI layers.
		g.m_280168_().m_252880_(0f, 0f, 400f);
		paper(g, x, y, noteW, noteHeight(lines), 1f);
		g.m_280509_(x + 2, y + 3, x + 4, y + noteHeight(lines) - 3, SHU_DARK);
		int ly = y + 5;
		for (int i = 0; i < lines.size(); i++) {
			g.m_280056_(font, lines.get(i), x + 8, ly, i == 0 ? SUMI : INK_SOFT, false);
			ly += 10;
		}
		g.m_280262_();
		g.m_280168_().m_85849_();
	}

	public static int noteHeight(java.util.List<String> lines) {
		// 10px per line plus 8px of padding (text starts 5px down). An empty list gives an 8px
		// card.
		return lines.size() * 10 + 8;
	}

	/** Replaces the alpha of an ARGB color, clamped to at least 4. */
	public static int alpha(int rgb, float a) {
		// Alpha is rounded and clamped to 4..255, e.g. 0.9 gives 230.
		int v = Math.max(4, Math.min(255, Math.round(a * 255f)));
		return (v << 24) | (rgb & 0x00FFFFFF);
	}
}
