/*
 * Shows a radial wheel of nine fixed skill names, split into pages of at most 24, and sends the
 * chosen index to the server. m_7856_ sizes the ring from the window and rebuilds the pages. Each
 * mouse move in m_94757_ finds the wedge under the cursor and stores it in hovered; dwelling
 * outside the ring can also turn pages. Rendering draws one translucent quad wedge per option,
 * lighter when hovered, then labels at the ring's middle radius. A click while a wedge is hovered
 * sends an AltarMessageItadori with that index and closes the screen.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageItadori;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class ItadoriScreen extends Screen {
	// Ring radii — recomputed from the screen size so the wheel keeps its proportions
	// when the GUI scale or window size changes.
	private int radiusIn = 50;
	private int radiusOut = 100;

	private static class AltarOption {
		final String name;

		AltarOption(String name) {
			this.name = name;
		}

		void onSelect() {
		}
	}

	/**
	 * Page capacity; the nine options fit on a single page.
	 */
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts mouse-move events outside the ring. A page turns when it reaches 20 and it resets at
	 * 60, so a further turn needs 60 more events of dwelling.
	 */
	private int hover;
	private int page;
	private final List<List<AltarOption>> pages = new ArrayList<>();
	/**
	 * Index within the current page, or -1 when the cursor is over no wedge.
	 */
	private int hovered = -1;

	public ItadoriScreen() {
		super(Component.m_237113_("Skill List"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// The inner radius is a sixth of the smaller screen side, clamped to 25..50. For example,
		// 854x480 gives 80, clamped to 50 with an outer radius of 100; 200x150 gives 25 and 50.
		radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		radiusOut = radiusIn * 2;
		this.pages.clear();
		List<AltarOption> options = this.getOptions();
		// Full pages come first, then a partial one. For example, 50 options make two pages of 24
		// and one of 2. Each page is a subList view over the freshly built options list.
		int count = options.size() / MAX_ITEMS;
		for (int i = 0; i < count; i++) {
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}
		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0) {
			this.pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
		}
		// Keeps page a valid index if the page count has shrunk since the last setup.
		if (this.page >= this.pages.size()) {
			this.page = 0;
		}
		// Closes at once when there is nothing to show, because getCurrent indexes pages and needs
		// at least one.
		if (this.pages.isEmpty()) {
			this.m_7379_();
		}
	}

	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();

		options.add(new AltarOption("Strong Attack"));
		options.add(new AltarOption("Barrage Attack"));
		options.add(new AltarOption("Run Attack"));
		options.add(new AltarOption("Jump Attack"));
		options.add(new AltarOption("Piercing Blood"));
		options.add(new AltarOption("Soul Dismantle"));
		options.add(new AltarOption("Soul Cleave"));
		options.add(new AltarOption("Soul Cleave - SpiderWeb"));
		options.add(new AltarOption("Itadori Shrine"));

		return options;
	}

	@Override
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		// Pressing the key bound to ALTAR_SELECTOR again closes the wheel; the event is still
		// passed on to super.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	@Override
	public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.m_88315_(guiGraphics, mouseX, mouseY, delta);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		// Every wedge's quads go into this one buffer and are drawn together by the tesselator
		// call after the loop.
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		for (int i = 0; i < this.getCurrent().size(); i++) {
			// A wedge spans half an index either side of its label angle, so the wedges tile the
			// full circle without gaps.
			float startAngle = getAngleFor(i - 0.5F);
			float endAngle = getAngleFor(i + 0.5F);
			// toRGB24 also packs alpha, so both colours are 150/255 opaque.
			int white = toRGB24(255, 255, 255, 150);
			int black = toRGB24(0, 0, 0, 150);
			int color = this.hovered == i ? white : black; // Color of options
			drawTexturedCircle(guiGraphics.m_280168_(), buffer, (float) centerX, (float) centerY, startAngle, endAngle,
					color);
		}
		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();
		this.renderText(guiGraphics, centerX, centerY);
	}

	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
			float startAngle, float endAngle, int color) {
		float angle = endAngle - startAngle;
		// Step size in radians. With nine options a wedge spans about 0.698 rad, so ceil(0.698 /
		// 0.00694) gives 101 thin quads, which keeps the arc smooth.
		float precision = 0.0069444445F;
		int sections = Math.max(1, Mth.m_14167_(angle / precision));
		angle = endAngle - startAngle;
		int r = color >> 16 & 255;
		int g = color >> 8 & 255;
		int b = color & 255;
		int a = color >> 24 & 255;
		float slice = angle / (float) sections;

		for (int i = 0; i < sections; i++) {
			float angle1 = startAngle + (float) i * slice;
			float angle2 = startAngle + (float) (i + 1) * slice;
			float x1 = centerX + (float) this.radiusIn * (float) Math.cos(angle1);
			float y1 = centerY + (float) this.radiusIn * (float) Math.sin(angle1);
			float x2 = centerX + (float) this.radiusOut * (float) Math.cos(angle1);
			float y2 = centerY + (float) this.radiusOut * (float) Math.sin(angle1);
			float x3 = centerX + (float) this.radiusOut * (float) Math.cos(angle2);
			float y3 = centerY + (float) this.radiusOut * (float) Math.sin(angle2);
			float x4 = centerX + (float) this.radiusIn * (float) Math.cos(angle2);
			float y4 = centerY + (float) this.radiusIn * (float) Math.sin(angle2);
			Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
			// The vertex order outer-start, inner-start, inner-end, outer-end closes each ring
			// segment as one quad.
			buffer.m_252986_(matrix4f, x2, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0.0F).m_6122_(r, g, b, a).m_5752_();
		}

	}

	private static int toRGB24(int r, int g, int b, int a) {
		return a << 24 | r << 16 | g << 8 | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels sit midway between the rings, at 75 for radii 50 and 100.
		float radius = (float) (this.radiusIn + this.radiusOut) / 2.0F;

		for (int i = 0; i < this.getCurrent().size(); i++) { // Options
			float angle = getAngleFor(i);
			int x = (int) (centerX + radius * Math.cos(angle));
			int y = (int) (centerY + radius * Math.sin(angle));
			// 0xFFFFFF for the hovered label, 0x888888 grey for the others.
			int color = this.hovered == i ? 16777215 : 8947848; // Text colors
			guiGraphics.m_280137_(this.f_96547_, this.getCurrent().get(i).name, x, y, color);
		}
	}

	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(this.page);
	}

	private float getAngleFor(float index) {
		// Maps an index to radians with index 0 at -π/2, straight up. Because screen y points
		// down, increasing indices run clockwise.
		return index / (float) this.getCurrent().size() * 6.2831855F - 1.5707964F;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Uses the wedge found on the last mouse move rather than the click position, and reacts
		// to any mouse button.
		if (this.hovered >= 0) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageItadori(this.hovered));
			this.getCurrent().get(this.hovered).onSelect();
			this.m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public void m_7379_() {
		super.m_7379_();
	}

	@Override
	public void m_94757_(double pMouseX, double pMouseY) {
		super.m_94757_(pMouseX, pMouseY);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		// atan2 returns values in (-π, π]. The loops below shift the angle into [startAngle,
		// endAngle), a window exactly 2π wide. With nine options that is about [-1.92, 4.36), so a
		// cursor at -2.0 becomes 4.28 and lands in the last wedge.
		double mouseAngle = Math.atan2(pMouseY - (double) centerY, pMouseX - (double) centerX);
		double mousePos = Math.sqrt(Math.pow(pMouseX - (double) centerX, 2.0) + Math.pow(pMouseY - (double) centerY, 2.0));
		if (!this.getCurrent().isEmpty()) {
			float startAngle = this.getAngleFor(-0.5F);
			float endAngle = this.getAngleFor(this.getCurrent().size() - 0.5F);

			while (mouseAngle < startAngle) {
				mouseAngle += 6.2831854820251465; // 2PI
			}

			while (mouseAngle >= endAngle) {
				mouseAngle -= 6.2831854820251465;
			}

			this.hovered = -1;

			for (int i = 0; i < this.getCurrent().size(); i++) { // Options size
				float currentStart = this.getAngleFor((float) i - 0.5F);
				float currentEnd = this.getAngleFor((float) i + 0.5F);
				if (mouseAngle >= (double) currentStart && mouseAngle < (double) currentEnd && mousePos >= (double) this.radiusIn && mousePos < (double) this.radiusOut) {
					this.hovered = i;
					break;
				}
			}

			// Paging reacts only beyond the outer ring: the right half moves forward, the left
			// half moves back, and leaving both zones resets the counter.
			if (mousePos >= (double) this.radiusOut) {
				if (this.pages.size() > 1) {
					if (this.pages.size() - 1 > this.page && pMouseX > (double) this.f_96543_ / 2.0 && pMouseX < (double) this.f_96543_ && pMouseY > 0.0 && pMouseY < (double) this.f_96544_) {
						if (++this.hover == 20) {
							++this.page;
						}

						if (this.hover == 60) {
							this.hover = 0;
						}
					} else if (this.page > 0 && pMouseX > 0.0 && pMouseX < (double) this.f_96543_ / 2.0 && pMouseY > 0.0 && pMouseY < (double) this.f_96544_) {
						if (++this.hover == 20) {
							--this.page;
						}

						if (this.hover == 60) {
							this.hover = 0;
						}
					} else if (this.hover > 0) {
						this.hover = 0;
					}
				}
			}
		}
	}
}
