/*
 * Shows the skill entries as a ring of segments around the screen centre, in pages of up to 24,
 * and sends the chosen entry's action id when a hovered segment is clicked. m_7856_ sizes the ring
 * and builds the pages. m_94757_ resolves the cursor to a hovered index and turns pages, and
 * m_88315_ draws the segments and labels. m_6375_ sends the id to the server and runs
 * AltarMessageModuleYuji.pressAction locally. The page index is static and shared across
 * instances, and nn wraps values passed to rendering calls so that a null fails at once.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageModuleYuji;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class ModuleYujiScreen extends Screen {
	private int radiusIn = 50;
	private int radiusOut = 100;

	private static final int MAX_ITEMS = 24;

	/**
	 * Counts moves beyond the ring on a page-turn side; the page changes at 20 and the counter
	 * wraps at 60, so holding there turns again every 60 moves.
	 */
	private int hover;
	/**
	 * Static, so the page survives into a new instance; m_7856_ resets it to 0 if the rebuilt list
	 * has fewer pages.
	 */
	private static int page;

	private final List<List<AltarOption>> pages = new ArrayList<>();

	/**
	 * Page-local index of the segment under the cursor, or -1; written only by m_94757_.
	 */
	private int hovered = -1;

	public ModuleYujiScreen() {
		super(Component.m_237113_("Module Yuji - Skill List"));
	}

	@Override
	public boolean m_7043_() {
		return false; // does not pause the game
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// A sixth of the smaller screen dimension, bounded to 25..50 via Mth.m_14045_; for
		// example, 180 gives 30 and an outer radius of 60.
		radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, 25, 50);
		radiusOut = radiusIn * 2;
		this.pages.clear();
		List<AltarOption> options = getOptions();
		int count = options.size() / MAX_ITEMS;
		for (int i = 0; i < count; i++) {
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}
		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0)
			this.pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
		// Prevents getCurrent from indexing past the end after the list shrinks.
		if (page >= this.pages.size())
			page = 0;
		// An empty list leaves no page for getCurrent, so m_7379_ is called instead.
		if (this.pages.isEmpty())
			m_7379_();
	}

	/**
	 * Each entry carries the id sent on click, so list order sets only its place in the ring. The
	 * ids do not follow list order; for example, Extension: Toggle sends 15. Eleven entries make a
	 * single page.
	 */
	private List<AltarOption> getOptions() {
		List<AltarOption> list = new ArrayList<>();

		list.add(new AltarOption("Divergent Fist", 30));
		list.add(new AltarOption("Flowing Red Scale", 31));
		list.add(new AltarOption("Supernova", 32));
		list.add(new AltarOption("Slicing Exorcism", 33));

		list.add(new AltarOption("Dismantle: Combo I", 20));
		list.add(new AltarOption("Dismantle: Combo II", 21));
		list.add(new AltarOption("Dismantle: Combo III", 22));
		list.add(new AltarOption("Soul Strike", 23));
		list.add(new AltarOption("Black Flash Barrage", 24));

		list.add(new AltarOption("Deep Concentration", 34));
		list.add(new AltarOption("Extension: Toggle", 15));

		return list;
	}

	@Override
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		// The selector key triggers m_7379_ and is still forwarded to the superclass.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			m_7379_();
		}
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	/**
	 * Draws every segment as translucent quads in one batch, white with alpha 150 when hovered and
	 * black otherwise, then draws the labels over them.
	 */
	@Override
	public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.m_88315_(guiGraphics, mouseX, mouseY, delta);

		int centerX = f_96543_ / 2;
		int centerY = f_96544_ / 2;

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

		guiGraphics.m_280168_().m_85836_();

		RenderSystem.setShader(GameRenderer::m_172811_);

		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

		for (int i = 0; i < getCurrent().size(); i++) {
			// Segment edges lie half an index either side of the label angle; with 11 items, each
			// spans about 32.7°.
			float startAngle = getAngleFor(i - 0.5f);
			float endAngle = getAngleFor(i + 0.5f);

			int white = toRGB24(255, 255, 255, 150);
			int black = toRGB24(0, 0, 0, 150);

			int color = hovered == i ? white : black;

			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}

		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();

		renderText(guiGraphics, centerX, centerY);

	}

	/**
	 * Splits the sector into quads of at most 0.0069444445 radians each, with at least one. An
	 * 11-item segment sweeps about 0.571 radians, which gives about 82 quads spanning radiusIn to
	 * radiusOut.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
			float startAngle, float endAngle, int color) {

		float angle = endAngle - startAngle;
		float precision = 0.0069444445f;
		int sections = Math.max(1, Mth.m_14167_(angle / precision));

		angle = (float) (endAngle - startAngle);
		// Unpacks the ARGB value from toRGB24; the 0xFF mask restores alpha 150 from the negative
		// packed int.
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int a = (color >> 24) & 0xFF;

		float slice = angle / sections;

		for (int i = 0; i < sections; i++) {
			float angle1 = startAngle + i * slice;
			float angle2 = startAngle + (i + 1) * slice;

			float x1 = centerX + (float) radiusIn * (float) Math.cos(angle1);
			float y1 = centerY + (float) radiusIn * (float) Math.sin(angle1);
			float x2 = centerX + (float) radiusOut * (float) Math.cos(angle1);
			float y2 = centerY + (float) radiusOut * (float) Math.sin(angle1);
			float x3 = centerX + (float) radiusOut * (float) Math.cos(angle2);
			float y3 = centerY + (float) radiusOut * (float) Math.sin(angle2);
			float x4 = centerX + (float) radiusIn * (float) Math.cos(angle2);
			float y4 = centerY + (float) radiusIn * (float) Math.sin(angle2);

			// Each quad is emitted as outer-start, inner-start, inner-end, outer-end, and every
			// vertex is transformed by the current pose matrix.
			Matrix4f matrix4f = nn(poseStack.m_85850_().m_252922_());
			buffer.m_252986_(matrix4f, x2, y2, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0.0f).m_6122_(r, g, b, a).m_5752_();
		}
	}

	/**
	 * Alpha goes in the top byte, then red, green and blue; for example, (0,0,0,150) gives
	 * 0x96000000.
	 */
	private static int toRGB24(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
		float radius = (radiusIn + radiusOut) / 2f; // Position text in the middle of the ring

		for (int i = 0; i < getCurrent().size(); i++) {
			float angle = getAngleFor(i);

			int x = (int) (centerX + radius * Math.cos(angle));
			int y = (int) (centerY + radius * Math.sin(angle));

			// Hovered text is white and the rest is grey.
			int color = hovered == i ? 0xFFFFFF : 0x888888;

			guiGraphics.m_280137_(nn(f_96547_), nn(getCurrent().get(i).name), x, y, color);
		}
	}

	/**
	 * Callers rely on at least one page existing and on page being in range.
	 */
	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(page);
	}

	/**
	 * index / size * 2π − π/2, so index 0 sits at the top and indices go clockwise on screen; with
	 * 11 items, index 0.5 gives about −1.29 radians.
	 */
	private float getAngleFor(float index) {
		return index / getCurrent().size() * (float) (Math.PI * 2) - (float) (Math.PI / 2);
	}

	/**
	 * Does nothing special unless m_94757_ has left a segment hovered; any other click goes to the
	 * superclass.
	 */
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (hovered >= 0) {
			// Determine technique id: option's actionId if defined, else overall option index
			int actionId = getCurrent().get(hovered).actionId;
			// Every id listed in getOptions is non-negative, so the listed id is the one sent. The
			// fallback would be the overall position; for example, hovered 3 on page 1 gives 27.
			int idx = actionId >= 0 ? actionId : (hovered + page * MAX_ITEMS);
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageModuleYuji(idx));
			// The same id goes to the server and to the local pressAction before onSelect and
			// m_7379_ run.
			AltarMessageModuleYuji.pressAction(Minecraft.m_91087_().f_91074_, idx);
			getCurrent().get(hovered).onSelect();
			m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	/**
	 * After the superclass call, runs onSelect on the hovered entry if it still lies within the
	 * current page.
	 */
	@Override
	public void m_7379_() {
		super.m_7379_();
		if (hovered == -1)
			return;
		List<? extends AltarOption> items = this.pages.get(page);
		if (hovered >= items.size())
			return;
		AltarOption item = items.get(hovered);
		item.onSelect();
	}

	/**
	 * Resolves the cursor to a hovered segment from its angle and distance, then uses positions
	 * beyond the ring to turn pages.
	 */
	@Override
	public void m_94757_(double pMouseX, double pMouseY) {
		super.m_94757_(pMouseX, pMouseY);

		int centerX = f_96543_ / 2;
		int centerY = f_96544_ / 2;

		double mouseAngle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
		double mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));

		if (getCurrent().isEmpty())
			return;

		// The atan2 result is shifted by 2π into the segment range, which starts at
		// getAngleFor(−0.5); with 11 items that start is about −1.86.
		float startAngle = getAngleFor(-.5f);
		float endAngle = getAngleFor(getCurrent().size() - .5f);
		while (mouseAngle < startAngle)
			mouseAngle += (float) (Math.PI * 2);
		while (mouseAngle >= endAngle)
			mouseAngle -= (float) (Math.PI * 2);

		// Cleared first, so a cursor in the hole or outside the ring leaves nothing highlighted.
		hovered = -1;

		for (int i = 0; i < getCurrent().size(); i++) {
			float currentStart = getAngleFor(i - .5f);
			float currentEnd = getAngleFor(i + .5f);
			if (mouseAngle >= currentStart && mouseAngle < currentEnd) {
				if (mousePos >= radiusIn && mousePos < radiusOut) {
					hovered = i;
					break;
				}
			}
		}

		// Page turning applies only beyond radiusOut.
		if (mousePos < radiusOut)
			return;

		// With several pages, the right half goes forward and the left half back; elsewhere beyond
		// the ring resets the counter.
		if (this.pages.size() > 1) {
			if (this.pages.size() - 1 > page && pMouseX > f_96543_ / 2.0 && pMouseX < f_96543_ && pMouseY > 0 && pMouseY < f_96544_) {
				if (++hover == 20)
					page++;
				if (hover == 60)
					hover = 0;
				return;
			}
			if (page > 0 && pMouseX > 0 && pMouseX < f_96543_ / 2.0 && pMouseY > 0 && pMouseY < f_96544_) {
				if (++hover == 20)
					page--;
				if (hover == 60)
					hover = 0;
				return;
			}
			if (hover > 0) {
				hover = 0;
				return;
			}
		}
	}

	/**
	 * Label text plus the id sent when chosen; onSelect is an empty hook run on click and from
	 * m_7379_.
	 */
	private static class AltarOption {
	    final String name;
	    final int actionId;

	    AltarOption(String name, int actionId) {
	        this.name = name;
	        this.actionId = actionId;
	    }

	    void onSelect() {
	    }
	}

	/**
	 * Wraps Objects.requireNonNull, so a null argument throws NullPointerException here rather
	 * than deeper in a rendering call.
	 */
	@Nonnull
	private static <T> T nn(T v) {
		return Objects.requireNonNull(v);
	}
}
