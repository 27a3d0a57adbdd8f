/*
 * Shows a radial ring menu of Ratio Technique options split into pages of at most 24 slices,
 * highlights the slice under the mouse and sends the chosen action to the server on click. m_7856_
 * sizes the ring from the window and cuts the option list into pages. The mouse-move handler sets
 * hovered and turns the static page, the render method draws slices and labels from both, and the
 * click handler reads hovered to pick the action id. All angle maths goes through getAngleFor,
 * which depends on the size of the current page.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageNanami;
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
public class NanamiScreen extends Screen {
	/**
	 * Inner and outer ring radii in pixels; slices fill the band between them, and m_7856_
	 * recomputes both from the window size.
	 */
	private int radiusIn = 50;
	private int radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts mouse-move events spent outside the ring on one side of the window; the page turns
	 * when it reaches 20 and it wraps to 0 at 60.
	 */
	private int hover;
	/**
	 * Static, so the page index outlives one screen instance; m_7856_ resets it to 0 only when it
	 * falls out of range.
	 */
	private static int page;
	private final List<List<AltarOption>> pages = new ArrayList<>();
	/**
	 * Index of the slice under the mouse within the current page, or -1 when none.
	 */
	private int hovered = -1;

	public NanamiScreen() {
		super(Component.m_237113_("Nanami Kento - Ratio Technique"));
	}

	@Override public boolean m_7043_() { return false; }

	@Override protected void m_7856_() {
		super.m_7856_();
		// Example: an 854x480 window gives 480/6 = 80, clamped to 50, so the ring spans 50 to 100
		// pixels; a 240-pixel-high window gives 40 to 80.
		radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, 25, 50);
		radiusOut = radiusIn * 2;

		pages.clear();
		List<AltarOption> options = getOptions();
		// Full pages are subList views of one options list; 30 options would give pages of 24 and
		// 6, while the current 6 options give count 0 and a single remainder page.
		int count = options.size() / MAX_ITEMS;
		for (int i = 0; i < count; i++) pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0) pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
		if (page >= pages.size()) page = 0;
		// With no options there is no page for getCurrent to read, so m_7379_ is called at once.
		if (pages.isEmpty()) m_7379_();
	}

	private List<AltarOption> getOptions() {
		List<AltarOption> list = new ArrayList<>();
		// Each option carries an explicit non-negative action id, which the click handler sends
		// instead of the page-based index.
		list.add(new AltarOption("Ratio Break", 0));
		list.add(new AltarOption("Overtime Slash", 1));
		list.add(new AltarOption("Ratio Bind", 2));
		list.add(new AltarOption("Collapse Barrage", 3));
		list.add(new AltarOption("Overtime Ratio", 4));
		list.add(new AltarOption("Extension: Toggle", 5));
		return list;
	}

	@Override public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		// The key bound to ALTAR_SELECTOR calls m_7379_, and the key event is still passed on to
		// the superclass.
		if (keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			m_7379_();
		}
		return super.m_7920_(keyCode, scanCode, modifiers);
	}

	@Override public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
		int centerX = f_96543_ / 2;
		int centerY = f_96544_ / 2;

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		// All slices go into one quad batch with a position and a color per vertex, drawn once by
		// the tesselator after the loop.
		buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

		for (int i = 0; i < getCurrent().size(); i++) {
			float startAngle = getAngleFor(i - 0.5F);
			float endAngle = getAngleFor(i + 0.5F);
			// toRGB24 packs alpha into the top byte, so 150 gives translucent white 0x96FFFFFF or
			// black 0x96000000.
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
	 * Builds one ring slice as a run of thin quads between radiusIn and radiusOut from startAngle
	 * to endAngle; a sixth of a turn, about 1.047 radians, divided by precision 0.0069444445 gives
	 * ceil(150.8) = 151 quads, and at least one quad is always emitted.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
		float angle = endAngle - startAngle;
		float precision = 0.0069444445F;
		int sections = Math.max(1, Mth.m_14167_(angle / precision));
		// Unpacks the ARGB int produced by toRGB24 into its four channels.
		int r = (color >> 16) & 255;
		int g = (color >> 8) & 255;
		int b = color & 255;
		int a = (color >> 24) & 255;
		float slice = angle / sections;
		for (int i = 0; i < sections; i++) {
			float angle1 = startAngle + (i * slice);
			float angle2 = startAngle + ((i + 1) * slice);
			float x1 = centerX + (radiusIn * (float) Math.cos(angle1));
			float y1 = centerY + (radiusIn * (float) Math.sin(angle1));
			float x2 = centerX + (radiusOut * (float) Math.cos(angle1));
			float y2 = centerY + (radiusOut * (float) Math.sin(angle1));
			float x3 = centerX + (radiusOut * (float) Math.cos(angle2));
			float y3 = centerY + (radiusOut * (float) Math.sin(angle2));
			float x4 = centerX + (radiusIn * (float) Math.cos(angle2));
			float y4 = centerY + (radiusIn * (float) Math.sin(angle2));
			Matrix4f matrix4f = nn(poseStack.m_85850_().m_252922_());
			// Each quad is written outer then inner at angle1, then inner then outer at angle2.
			buffer.m_252986_(matrix4f, x2, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0.0F).m_6122_(r, g, b, a).m_5752_();
		}
	}

	private static int toRGB24(int r, int g, int b, int a) {
		return a << 24 | r << 16 | g << 8 | b;
	}

	private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels sit at the band's mid radius, 75 for radii 50 and 100, at each slice's centre
		// angle.
		float radius = (radiusIn + radiusOut) / 2F;
		for (int i = 0; i < getCurrent().size(); i++) {
			float angle = getAngleFor(i);
			int x = (int) (centerX + radius * Math.cos(angle));
			int y = (int) (centerY + radius * Math.sin(angle));
			int color = hovered == i ? 0xFFFFFF : 0x888888;
			guiGraphics.m_280137_(nn(f_96547_), nn(getCurrent().get(i).name), x, y, color);
		}
	}

	private List<? extends AltarOption> getCurrent() {
		return pages.get(page);
	}

	/**
	 * Maps a fractional slot index to radians; index 0 points straight up because of the -π/2
	 * offset with y growing downwards, and i ± 0.5 give a slice's edges, so with 6 options slice 0
	 * spans -π/2-π/6 to -π/2+π/6.
	 */
	private float getAngleFor(float index) {
		return (index / getCurrent().size()) * 6.2831855F - 1.5707964F;
	}

	@Override public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (hovered >= 0) {
			int actionId = getCurrent().get(hovered).actionId;
			// A negative action id would fall back to the slot's position across all pages,
			// hovered + page * 24.
			int idx = actionId >= 0 ? actionId : hovered + page * MAX_ITEMS;
			// The id goes both to the server packet and to AltarMessageNanami.pressAction for the
			// local player.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageNanami(idx));
			AltarMessageNanami.pressAction(Minecraft.m_91087_().f_91074_, idx);
			getCurrent().get(hovered).onSelect();
			m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	/**
	 * After the superclass call, runs onSelect of the hovered item on the current page, skipping
	 * when nothing is hovered or the index is past the page's end.
	 */
	@Override public void m_7379_() {
		super.m_7379_();
		if (hovered == -1) return;
		List<? extends AltarOption> items = pages.get(page);
		if (hovered >= items.size()) return;
		AltarOption item = items.get(hovered);
		item.onSelect();
	}

	@Override public void m_94757_(double mouseX, double mouseY) {
		super.m_94757_(mouseX, mouseY);
		int centerX = f_96543_ / 2;
		int centerY = f_96544_ / 2;
		double mouseAngle = Math.atan2(mouseY - centerY, mouseX - centerX);
		double mousePos = Math.sqrt(Math.pow(mouseX - centerX, 2D) + Math.pow(mouseY - centerY, 2D));

		if (!getCurrent().isEmpty()) {
			float startAngle = getAngleFor(-0.5F);
			// The mouse angle is shifted by whole turns into [startAngle, endAngle), the span all
			// slices cover, so it compares directly with each slice's edges.
			float endAngle = getAngleFor(getCurrent().size() - 0.5F);
			while (mouseAngle < startAngle) mouseAngle += 6.2831854820251465;
			while (mouseAngle >= endAngle) mouseAngle -= 6.2831854820251465;
			hovered = -1;
			for (int i = 0; i < getCurrent().size(); i++) {
				float currentStart = getAngleFor(i - 0.5F);
				float currentEnd = getAngleFor(i + 0.5F);
				// A slice counts as hovered only when the pointer's distance from the centre lies
				// in [radiusIn, radiusOut).
				if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= radiusIn && mousePos < radiusOut) {
					hovered = i;
					break;
				}
			}

			// Paging reacts only when the pointer is outside the ring; anywhere inside, including
			// the inner hole, the method returns here.
			if (mousePos < radiusOut) return;
			if (pages.size() > 1) {
				// The right half moves forward while a later page exists and the left half moves
				// back from page > 0; the page changes when hover hits 20, and since hover wraps
				// at 60 a held position turns again 60 events later.
				if (pages.size() - 1 > page && mouseX > f_96543_ / 2D && mouseX < f_96543_ && mouseY > 0D && mouseY < f_96544_) {
					hover++;
					if (hover == 20) page++;
					if (hover == 60) hover = 0;
				} else if (page > 0 && mouseX > 0D && mouseX < f_96543_ / 2D && mouseY > 0D && mouseY < f_96544_) {
					hover++;
					if (hover == 20) page--;
					if (hover == 60) hover = 0;
				} else if (hover > 0) {
					hover = 0;
				}
			}
		}
	}

	/**
	 * A menu entry: display name, the id sent on click, and an onSelect hook whose body is empty.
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

	@Nonnull
	private static <T> T nn(T value) {
		return Objects.requireNonNull(value);
	}
}
