/*
 * This is a radial selection wheel: options are split into pages of up to 24, and each page is
 * drawn as a ring of equal translucent wedges with labels on the middle radius. Mouse movement
 * finds the wedge under the cursor and stores it in hovered, which rendering uses to highlight
 * that wedge. A click on a hovered wedge sends its index to the server, runs the same action on
 * the local player and closes the screen. Keeping the cursor outside the ring on the left or right
 * half turns the page, and the static page index carries over between openings.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMahito;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class MahitoScreen extends Screen {

	/**
	 * Both radii are only placeholders until init recomputes them from the screen size.
	 */
	private int radiusIn = 50;
	private int radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * This counts mouse-move events spent in a page-turning zone, while hovered holds the wedge
	 * index under the cursor or -1.
	 */
	private int hover;
	/**
	 * Because page is static, a reopened wheel resumes on the last page, and init resets it to 0
	 * if that page no longer exists.
	 */
	private static int page;
	private final List<List<AltarOption>> pages = new ArrayList<>();
	private int hovered = -1;
	public MahitoScreen() {
		super(Component.m_237113_("Skill List"));
	}
	@Override
	public boolean m_7043_() {
		return false;
	}
	@Override
	protected void m_7856_() {
		super.m_7856_();
		// The inner radius is a sixth of the shorter screen side, clamped to 25..50; for example,
		// a 240-pixel-high window gives 40 inside and 80 outside.
		radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		radiusOut = radiusIn * 2;
		pages.clear();
		List<AltarOption> options = this.getOptions();
		// Full pages of 24 are built first, then a partial page; the eleven options here give no
		// full page and one page of 11.
		int count = options.size() / MAX_ITEMS;
		for (int i = 0; i < count; i++) {
			pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}
		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0) {
			pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
		}
		if (page >= pages.size()) {
			page = 0;
		}
		if (pages.isEmpty()) {
			this.m_7379_();
		}
	}
	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack2").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack3").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack5").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack4").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.mahito_body_repel2").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack8").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.mahito7").getString()));
		options.add(new AltarOption("Clone"));
		options.add(new AltarOption("Soul Burst"));
		options.add(new AltarOption("Instant Arms"));
		options.add(new AltarOption("Polymorphic"));
		return options;
	}
	@Override
	public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(keyCode, scanCode, modifiers);
	}
	@Override
	public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.m_88315_(guiGraphics, mouseX, mouseY, delta);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		for (int i = 0; i < this.getCurrent().size(); i++) {
			// Each wedge spans half a slot on either side of its entry's angle, so the label sits
			// in the middle of the wedge.
			float startAngle = getAngleFor(i - 0.5F);
			float endAngle = getAngleFor(i + 0.5F);
			int white = toRGB24(255, 255, 255, 150);
			// The hovered wedge is purple and the rest are white, both at alpha 150; packed, (75,
			// 0, 130, 150) becomes 0x964B0082.
			int black = toRGB24(75, 0, 130, 150);
			final int color = this.hovered == i ? black : white;
			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}
		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();
		this.renderText(guiGraphics, centerX, centerY);
	}
	// Draws one ring segment between radiusIn and radiusOut as a strip of quads
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
		float angle = endAngle - startAngle;
		float precision = 0.0069444445F;
		// Wedges are cut into slices of about 1/144 radian, with at least one slice. With 11
		// entries a wedge is 2π/11 ≈ 0.571 rad, which needs ceil(82.3) = 83 quads.
		int sections = Math.max(1, Mth.m_14167_(angle / precision));
		angle = endAngle - startAngle;
		// The colour is unpacked in the alpha, red, green, blue byte order that toRGB24 builds.
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int a = (color >> 24) & 0xFF;
		float slice = angle / sections;
		for (int i = 0; i < sections; i++) {
			float angle1 = startAngle + i * slice;
			float angle2 = startAngle + (i + 1) * slice;
			float x1 = centerX + this.radiusIn * (float) Math.cos(angle1);
			float y1 = centerY + this.radiusIn * (float) Math.sin(angle1);
			float x2 = centerX + this.radiusOut * (float) Math.cos(angle1);
			float y2 = centerY + this.radiusOut * (float) Math.sin(angle1);
			float x3 = centerX + this.radiusOut * (float) Math.cos(angle2);
			float y3 = centerY + this.radiusOut * (float) Math.sin(angle2);
			float x4 = centerX + this.radiusIn * (float) Math.cos(angle2);
			float y4 = centerY + this.radiusIn * (float) Math.sin(angle2);
			Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
			// Each quad lists its vertices as outer start, inner start, inner end, outer end,
			// keeping the same winding for every slice.
			buffer.m_252986_(matrix4f, x2, y2, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0).m_6122_(r, g, b, a).m_5752_();
		}
	}
	private static int toRGB24(int r, int g, int b, int a) {
		return a << 24 | r << 16 | g << 8 | b;
	}
	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels are centred on the mid radius, for example 60 for radii 40 and 80; the hovered
		// label is white and the others are grey.
		float radius = (this.radiusIn + this.radiusOut) / 2F;
		for (int i = 0; i < this.getCurrent().size(); i++) {
			float angle = getAngleFor(i);
			int x = (int) (centerX + radius * Math.cos(angle));
			int y = (int) (centerY + radius * Math.sin(angle));
			int color = this.hovered == i ? 0xFFFFFF : 0x888888;
			guiGraphics.m_280137_(this.f_96547_, this.getCurrent().get(i).name, x, y, color);
		}
	}
	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(page);
	}
	// Angle of an entry on the wheel, starting at the top
	private float getAngleFor(float index) {
		// Index 0 maps to -π/2, which points up because screen y grows downward; with 4 entries,
		// index 1 maps to 0 (pointing right), so entries run clockwise.
		return ((index / this.getCurrent().size()) * 6.2831855F) - 1.5707964F;
	}
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// hovered is an index within the current page, and that page-relative index is what both
		// the packet and pressAction receive.
		if (this.hovered >= 0) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMahito(this.hovered));
			AltarMessageMahito.pressAction(Minecraft.m_91087_().f_91074_, this.hovered);
			this.getCurrent().get(this.hovered).onSelect();
			this.m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}
	@Override
	public void m_7379_() {
		// Closing also fires onSelect for a still-hovered entry, and the size check guards against
		// an index left over from a longer page.
		super.m_7379_();
		if (this.hovered == -1) {
			return;
		}
		List<? extends AltarOption> items = this.pages.get(page);
		if (this.hovered >= items.size()) {
			return;
		}
		AltarOption item = items.get(this.hovered);
		item.onSelect();
	}
	@Override
	public void m_94757_(double mouseX, double mouseY) {
		super.m_94757_(mouseX, mouseY);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		// atan2 on screen coordinates yields the same clockwise-from-right angles that getAngleFor
		// produces.
		double mouseAngle = Math.atan2(mouseY - centerY, mouseX - centerX);
		double mousePos = Math.sqrt(Math.pow(mouseX - centerX, 2) + Math.pow(mouseY - centerY, 2));
		if (this.getCurrent().isEmpty()) {
			return;
		}
		float startAngle = this.getAngleFor(-0.5F);
		float endAngle = this.getAngleFor(this.getCurrent().size() - 0.5F);
		// This shifts the angle by whole turns into the single turn the wedges cover. With 11
		// entries that turn runs from about -1.856 to 4.427 rad, so -2.5 becomes about 3.78.
		while (mouseAngle < startAngle) {
			mouseAngle += 6.2831855F;
		}
		while (mouseAngle >= endAngle) {
			mouseAngle -= 6.2831855F;
		}
		// The highlight is cleared first, so a cursor in the centre hole or beyond the ring
		// selects nothing.
		this.hovered = -1;
		for (int i = 0; i < this.getCurrent().size(); i++) {
			float currentStart = this.getAngleFor(i - 0.5F);
			float currentEnd = this.getAngleFor(i + 0.5F);
			if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= this.radiusIn && mousePos < this.radiusOut) {
				this.hovered = i;
				break;
			}
		}
		if (mousePos < this.radiusOut) {
			return;
		}
		// Resting the cursor outside the wheel on the left or right half flips the page
		if (this.pages.size() > 1) {
			if (this.pages.size() - 1 > page && (mouseX > this.f_96543_ / 2D && mouseX < this.f_96543_) && (mouseY > 0 && mouseY < this.f_96544_)) {
				// The 20th move event in a zone turns the page, and at 60 the counter wraps to 0,
				// so continued movement there can turn further pages.
				if (++this.hover == 20) {
					page++;
				}
				if (this.hover == 60) {
					this.hover = 0;
				}
				return;
			} else if (page > 0 && (mouseX > 0 && mouseX < this.f_96543_ / 2D) && (mouseY > 0 && mouseY < this.f_96544_)) {
				if (++this.hover == 20) {
					page--;
				}
				if (this.hover == 60) {
					this.hover = 0;
				}
				return;
			} else if (this.hover > 0) {
				this.hover = 0;
				return;
			}
		}
		return;
	}
	private static class AltarOption {
		/**
		 * An option holds only its display label, and onSelect has an empty body here.
		 */
		final String name;
		AltarOption(String name) {
			this.name = name;
		}
		void onSelect() {
		}
	}
}
