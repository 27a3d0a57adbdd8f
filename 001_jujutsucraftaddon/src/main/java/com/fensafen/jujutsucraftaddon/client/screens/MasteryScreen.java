/*
 * Shows a ring-shaped menu of mastery options around the centre of the screen and sends the chosen
 * option's index to the server. m_7856_ builds the option list and splits it into pages of up to
 * 24. m_94757_ turns the mouse position into the hovered segment and can change the page.
 * Rendering reads that hover state to highlight one segment and its label. A click on a hovered
 * segment sends an AltarMessageMastery packet and then calls m_7379_.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMastery;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class MasteryScreen extends Screen {
	/**
	 * Inner and outer radii of the ring; m_7856_ recomputes both from the screen size, so these
	 * starting values only hold before it runs.
	 */
	private int radiusIn = 50;
	private int radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts mouse-move events outside the ring over the half of the screen that leads to another
	 * page; it drives the page turning in m_94757_.
	 */
	private int hover;
	private int page;
	
	/**
	 * Each page is a subList view of the list from getOptions, so pages read from that list rather
	 * than holding separate copies.
	 */
	private final List<List<MasteryScreen.AltarOption>> pages = new ArrayList<>();
	/**
	 * Index within the current page of the segment under the mouse, or -1; only m_94757_ sets it.
	 */
	private int hovered = -1;

	public MasteryScreen() {
		super(Component.m_237113_("Skill List"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public boolean m_6913_() {
		return true;
	}

	protected void m_7856_() {
		super.m_7856_();
		// Clamps one sixth of the smaller of f_96543_ and f_96544_ to 25..50. For example, 240
		// gives 40 and an outer radius of 80, while 600 gives 100, clamped to 50.
		this.radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		this.radiusOut = this.radiusIn * 2;
		this.pages.clear();
		List<MasteryScreen.AltarOption> options = this.getOptions();
		int i;
		// Full pages first, then the remainder. The five current options give count 0 and
		// remainder 5, so there is one page of 5.
		int count = options.size() / 24;
		for (i = 0; i < count; ++i) {
			this.pages.add(options.subList(i * 24, (i + 1) * 24));
		}
		i = options.size() % 24;
		if (i > 0) {
			this.pages.add(options.subList(count * 24, count * 24 + i));
		}
		// Keeps a saved page index in range if the option count has shrunk since the last m_7856_.
		if (this.page >= this.pages.size()) {
			this.page = 0;
		}
		// With no player, getOptions returns nothing, so the screen calls m_7379_ at once; the
		// other methods index pages.get(page) and need at least one page.
		if (this.pages.isEmpty()) {
			this.m_7379_();
		}
	}

	
	private List<MasteryScreen.AltarOption> getOptions() {
		List<MasteryScreen.AltarOption> options = new ArrayList<>();
		Player player = Minecraft.m_91087_().f_91074_;
		if (player == null) return options;

		// The second argument is the id sent to the server on selection; entries appear clockwise
		// from the top in this order.
		options.add(new MasteryScreen.AltarOption("Extension Tech", 0, player));
		options.add(new MasteryScreen.AltarOption("RCT Mode", 1, player));
		options.add(new MasteryScreen.AltarOption("RCT BurnOut", 2, player));
		options.add(new MasteryScreen.AltarOption("RCT Output", 3, player));
		options.add(new MasteryScreen.AltarOption("Domain Mastery", 4, player));
		
		return options;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return super.m_7933_(keyCode, scanCode, modifiers);

		// For each of these four KeyMapping entries whose key matches the pressed key, passes true
		// to m_7249_; m_7920_ passes false on release.
		for (KeyMapping input : new KeyMapping[]{mc.f_91066_.f_92085_, mc.f_91066_.f_92087_, mc.f_91066_.f_92086_, mc.f_91066_.f_92088_}) {
			if (keyCode == input.getKey().m_84873_()) {
				input.m_7249_(true);
			}
		}

		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		Minecraft mc = Minecraft.m_91087_();
		for (KeyMapping input : new KeyMapping[]{mc.f_91066_.f_92085_, mc.f_91066_.f_92087_, mc.f_91066_.f_92086_, mc.f_91066_.f_92088_}) {
			if (pKeyCode == input.getKey().m_84873_()) {
				input.m_7249_(false);
			}
		}
		// Releasing KEY_WHEEL calls m_7379_, so the menu stays open only while that key is held.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.KEY_WHEEL.getKey().m_84873_()) {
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
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		// All segments go into one QUADS batch that the tesselator call below draws together.
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		for (int i = 0; i < this.getCurrent().size(); ++i) {
			// Each segment spans half a step either side of its item's angle, so segment i is
			// centred where renderText puts label i.
			float startAngle = this.getAngleFor((float)i - 0.5f);
			float endAngle = this.getAngleFor((float)i + 0.5f);
			int black = MasteryScreen.toRGB24(0, 0, 0, 150);
			int white = MasteryScreen.toRGB24(255, 50, 50, 150);
			int color;
			// While nothing is hovered, every segment is dark. Once one is hovered, only it turns
			// red and the others stay dark, all at alpha 150.
			if (this.hovered >= 0) {
				color = this.hovered == i ? white : black;
			} else {
				color = black;
			}
			this.drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}
		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();
		this.renderText(guiGraphics, centerX, centerY);
	}

	/**
	 * Fills the ring between radiusIn and radiusOut from startAngle to endAngle with one quad per
	 * small angular slice, so the curve is approximated by straight edges.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
		float angle = (endAngle - startAngle);
		float precision = 0.0069444445f;
		// A segment of the five-item wheel spans 2π/5 ≈ 1.2566 rad, which divided by precision
		// gives about 181 slices; Math.max keeps at least one slice for a zero-width span.
		int sections = Math.max(1, Mth.m_14167_((float)(angle / precision)));
		angle = endAngle - startAngle;
		int r = color >> 16 & 0xFF;
		int g = color >> 8 & 0xFF;
		int b = color & 0xFF;
		int alpha = color >> 24 & 0xFF;
		float slice = (float)angle / (float)sections;
		for (int i = 0; i < sections; ++i) {
			float angle1 = startAngle + (float)i * slice;
			float angle2 = startAngle + (float)(i + 1) * slice;
			float x1 = centerX + (float)this.radiusIn * (float)Math.cos(angle1);
			float y1 = centerY + (float)this.radiusIn * (float)Math.sin(angle1);
			float x2 = centerX + (float)this.radiusOut * (float)Math.cos(angle1);
			float y2 = centerY + (float)this.radiusOut * (float)Math.sin(angle1);
			float x3 = centerX + (float)this.radiusOut * (float)Math.cos(angle2);
			float y3 = centerY + (float)this.radiusOut * (float)Math.sin(angle2);
			float x4 = centerX + (float)this.radiusIn * (float)Math.cos(angle2);
			float y4 = centerY + (float)this.radiusIn * (float)Math.sin(angle2);
			Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
			// Vertex order per slice is outer start, inner start, inner end, outer end, giving one
			// consistent winding for every quad.
			buffer.m_252986_(matrix4f, x2, y2, 0.0f).m_6122_(r, g, b, alpha).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0.0f).m_6122_(r, g, b, alpha).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0.0f).m_6122_(r, g, b, alpha).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0.0f).m_6122_(r, g, b, alpha).m_5752_();
		}
	}

	/**
	 * Packs alpha into the top byte, matching the shifts used to unpack it in drawTexturedCircle.
	 */
	private static int toRGB24(int r, int g, int b, int a) {
		return a << 24 | r << 16 | g << 8 | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels sit midway across the ring, e.g. at 60 when the radii are 40 and 80.
		float radius = (this.radiusIn + this.radiusOut) / 2.0f;
		for (int i = 0; i < this.getCurrent().size(); ++i) {
			float angle = this.getAngleFor(i);
			int x = (int)(centerX + radius * Math.cos(angle));
			int y = (int)(centerY + radius * Math.sin(angle));
			int color = this.hovered == i ? 0xFFFFFF : 0x888888;
			guiGraphics.m_280137_(this.f_96547_, this.getCurrent().get(i).name, x, y, color);
		}
	}

	private List<? extends MasteryScreen.AltarOption> getCurrent() {
		return this.pages.get(this.page);
	}

	/**
	 * Maps an item position to radians, with position 0 at -π/2 (straight up) and angles
	 * increasing clockwise on screen. With 5 items, position -0.5 gives -π/2 - π/5 ≈ -2.199.
	 */
	private float getAngleFor(float index) {
		return index / (float)this.getCurrent().size() * ((float)Math.PI * 2) - 1.5707964f;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Only a click while a segment is hovered selects it. Any other click goes to the default
		// handling and leaves the screen open.
		if (this.hovered >= 0) {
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
		// atan2 in screen coordinates puts angle 0 to the right of the centre and angles growing
		// downward, which matches getAngleFor.
		double mouseAngle = Math.atan2(pMouseY - (double)centerY, pMouseX - (double)centerX);
		double mousePos = Math.sqrt(Math.pow(pMouseX - (double)centerX, 2.0) + Math.pow(pMouseY - (double)centerY, 2.0));
		if (this.getCurrent().isEmpty()) {
			return;
		}
		float startAngle = this.getAngleFor(-0.5f);
		float endAngle = this.getAngleFor((float)this.getCurrent().size() - 0.5f);
		// Wraps the mouse angle into [startAngle, endAngle), a range exactly one full turn wide,
		// so it can be compared with each segment's bounds directly.
		while (mouseAngle < (double)startAngle) {
			mouseAngle += 6.2831854820251465;
		}
		while (mouseAngle >= (double)endAngle) {
			mouseAngle -= 6.2831854820251465;
		}
		this.hovered = -1;
		for (int i = 0; i < this.getCurrent().size(); ++i) {
			float currentStart = this.getAngleFor((float)i - 0.5f);
			float currentEnd = this.getAngleFor((float)i + 0.5f);
			// A segment counts as hovered only if the mouse is inside its angular span and its
			// distance from the centre is at least radiusIn and below radiusOut.
			if (!(mouseAngle >= (double)currentStart) || !(mouseAngle < (double)currentEnd) || !(mousePos >= (double)this.radiusIn) || !(mousePos < (double)this.radiusOut)) continue;
			this.hovered = i;
			break;
		}
		// Page turning only happens outside the outer radius, where no segment can be hovered.
		if (mousePos < (double)this.radiusOut) {
			return;
		}
		// Outside the wheel: dwelling on the right/left half turns the page after a few mouse moves
		if (this.pages.size() > 1) {
			// The right half of the screen moves forward, but only while a later page exists.
			if (this.pages.size() - 1 > this.page && pMouseX > this.f_96543_ / 2.0 && pMouseX < (double)this.f_96543_ && pMouseY > 0.0 && pMouseY < (double)this.f_96544_) {
				++this.hover;
				// The first turn comes after 20 moves. The counter then runs on to 60 and
				// restarts, so a steady dwell turns again every 60 moves after that.
				if (this.hover == 20) {
					++this.page;
				}
				if (this.hover == 60) {
					this.hover = 0;
				}
				return;
			}
			if (this.page > 0 && pMouseX > 0.0 && pMouseX < this.f_96543_ / 2.0 && pMouseY > 0.0 && pMouseY < (double)this.f_96544_) {
				++this.hover;
				if (this.hover == 20) {
					--this.page;
				}
				if (this.hover == 60) {
					this.hover = 0;
				}
				return;
			}
			// Leaving both page-turn regions resets the count, so the next dwell starts again from
			// zero.
			if (this.hover > 0) {
				this.hover = 0;
				return;
			}
		}
		return;
	}

	private static class AltarOption {
		final String name;
		private int index;
		/**
		 * The UUID is taken when the option is built in m_7856_ and is sent with the index in
		 * onSelect.
		 */
		final UUID playerUUID;

		AltarOption(String name, int index, Player player) {
			this.name = name;
			this.index = index;
			this.playerUUID = player.m_20148_();
		}

		void onSelect() {

			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMastery(this.index, playerUUID));
		}
	}
}
