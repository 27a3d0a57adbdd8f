/*
 * Shows a radial menu of eight fixed skill options as ring slices around the screen centre, split
 * into pages of at most 24 entries. m_7856_ sizes the ring from the screen and rebuilds the pages,
 * m_88315_ draws the slices and their labels, and m_94757_ sets the hovered slot and turns pages
 * when the pointer stays in a side half beyond the ring. m_6375_ acts on the hovered slot. Entries
 * with a Runnable open another screen on the client, and the rest send their slot index to the
 * server in AltarMessageTwo.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageTwo;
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

import org.joml.Matrix4f;

public class TodoScreen extends Screen {

	/**
	 * Ring radii in pixels. m_7856_ replaces these defaults and always sets radiusOut to twice
	 * radiusIn.
	 */
	private int radiusIn = 50;
	private int radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts consecutive m_94757_ calls with the pointer in a page-turn area. The page changes
	 * when it reaches 20, and it wraps back to 0 at 60.
	 */
	private int hover;
	private int page;

	/**
	 * Each page is a subList view of the list from getOptions, so that list must not be
	 * structurally changed after it is split.
	 */
	private final List<List<AltarOption>> pages = new ArrayList<>();

	/**
	 * Slot on the current page under the pointer, or -1. m_94757_ writes it, and drawing and
	 * clicks read it.
	 */
	private int hovered = -1;

	public TodoScreen() {
		super(Component.m_237113_("Skill List"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();

		// The ring size follows the smaller screen side divided by 6, with 25 and 50 passed
		// alongside to Mth.m_14045_.
		radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		radiusOut = radiusIn * 2;

		// Pages are rebuilt from scratch on each call, so repeated calls never stack duplicate
		// pages.
		this.pages.clear();

		List<AltarOption> options = getOptions();

		// The eight options here give fullPages 0 and remainder 8, so there is one page of eight.
		// Fifty options would give two pages of 24 and a third page of 2.
		final int fullPages = options.size() / MAX_ITEMS;

		for (int i = 0; i < fullPages; i++) {
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}

		final int remainder = options.size() % MAX_ITEMS;

		if (remainder > 0) {
			this.pages.add(options.subList(fullPages * MAX_ITEMS, fullPages * MAX_ITEMS + remainder));
		}

		// Pulls page back into range if the page count has shrunk.
		if (this.page >= this.pages.size()) {
			this.page = 0;
		}

		if (this.pages.isEmpty()) {
			this.m_7379_();
		}
	}

	/**
	 * An entry's position in this list is its slot index, and for entries without a Runnable that
	 * index is what m_6375_ sends.
	 */
	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();

		options.add(new AltarOption("Boogie Woogie"));
		options.add(new AltarOption("Swap"));
		options.add(new AltarOption("Itadori"));
		options.add(new AltarOption("Vibraslap"));
		options.add(new AltarOption("Swap Team Attack"));
		options.add(new AltarOption("Boogie Woogie Deflect"));
		// Selecting this entry only passes a fresh screen to m_91152_, and no message is sent.
		options.add(new AltarOption("Save Point", () -> {
			Minecraft.m_91087_().m_91152_(new TodoPointNameScreen());
		}));
		options.add(new AltarOption("Select Point", () -> {
			Minecraft.m_91087_().m_91152_(new TodoPointSelectScreen());
		}));

		return options;
	}

	@Override
	public boolean m_7920_(int key, int scanCode, int modifiers) {
		// The ALTAR_SELECTOR key triggers m_7379_, and the event still reaches the superclass
		// afterwards.
		if (key == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			m_7379_();
		}
		return super.m_7920_(key, scanCode, modifiers);
	}

	@Override
	public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		final int centerX = this.f_96543_ / 2;
		final int centerY = this.f_96544_ / 2;

		// Blending is enabled so the alpha of 150 packed into each slice colour takes effect.
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

		// Paired with the m_85849_ call after the ring is submitted.
		guiGraphics.m_280168_().m_85836_();
		// This shader replaces the one set just above before any vertex is added.
		RenderSystem.setShader(GameRenderer::m_172811_);

		final Tesselator tesselator = Tesselator.m_85913_();
		final BufferBuilder buffer = tesselator.m_85915_();
		// Every slice goes into this single QUADS buffer, so the whole ring is submitted by the
		// one tesselator call after the loop.
		buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

		for (int i = 0; i < this.getCurrent().size(); i++) {
			// Slot i covers half a slot on either side of its own angle, so neighbouring slices
			// meet without gaps. With eight slots, each slice spans π/4.
			final float startAngle = this.getAngleFor(i - 0.5F);
			final float endAngle = this.getAngleFor(i + 0.5F);

			final int white = toRGB24(255, 255, 255, 150);
			final int black = toRGB24(0, 0, 0, 150);

			int color = this.hovered == i ? white : black;

			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}

		tesselator.m_85914_();

		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();

		// Labels are drawn after blending is disabled and the pose entry is popped, so they sit on
		// top of the slices.
		renderText(guiGraphics, centerX, centerY);
	}

	/**
	 * Approximates the ring sector between radiusIn and radiusOut by cutting the angle into small
	 * sections and emitting one single-colour quad per section.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
			float startAngle, float endAngle, int color) {
		float angle = endAngle - startAngle;
		final float precision = 0.0069444445F;
		// There is at least one section, so even a tiny angle yields a quad.
		final int sections = Math.max(1, Mth.m_14167_(angle / precision));
		angle = endAngle - startAngle;

		final int r = (color >> 16) & 255;
		final int g = (color >> 8) & 255;
		final int b = color & 255;
		// The & 0xFF mask undoes the sign extension of >> when alpha is 128 or more, as it is with
		// 150.
		final int a = (color >> 24) & 0xFF;

		final float slice = angle / sections;

		for (int i = 0; i < sections; i++) {
			final float angle1 = startAngle + i * slice;
			final float angle2 = startAngle + (i + 1) * slice;

			final float x1 = centerX + this.radiusIn * (float) Math.cos(angle1);
			final float y1 = centerY + this.radiusIn * (float) Math.sin(angle1);

			final float x2 = centerX + this.radiusOut * (float) Math.cos(angle1);
			final float y2 = centerY + this.radiusOut * (float) Math.sin(angle1);

			final float x3 = centerX + this.radiusOut * (float) Math.cos(angle2);
			final float y3 = centerY + this.radiusOut * (float) Math.sin(angle2);

			final float x4 = centerX + this.radiusIn * (float) Math.cos(angle2);
			final float y4 = centerY + this.radiusIn * (float) Math.sin(angle2);

			final Matrix4f matrix4f = nn(poseStack.m_85850_().m_252922_());

			// The corners go outer-start, inner-start, inner-end, outer-end, walking around the
			// quad in one direction.
			buffer.m_252986_(matrix4f, x2, y2, 0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0f).m_6122_(r, g, b, a).m_5752_();
		}
	}

	/**
	 * Alpha goes in the top byte, then red, green and blue. For example, (0, 0, 0, 150) packs to
	 * 150 << 24, a negative int, and drawTexturedCircle unpacks that back to alpha 150.
	 */
	private static int toRGB24(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels sit halfway across the ring, for example 75 pixels out when the radii are 50 and
		// 100.
		float radius = (this.radiusIn + this.radiusOut) / 2F;
		for (int i = 0; i < this.getCurrent().size(); i++) {
			float angle = this.getAngleFor(i);
			final int x = (int) (centerX + radius * Math.cos(angle));
			final int y = (int) (centerY + radius * Math.sin(angle));

			final int color = this.hovered == i ? 0xFFFFFF : 0x888888;
			guiGraphics.m_280137_(nn(this.f_96547_), nn(this.getCurrent().get(i).name), x, y, color);
		}
	}

	/**
	 * Requires pages to be non-empty, since get throws otherwise.
	 */
	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(this.page);
	}

	/**
	 * The slots share one full turn, and subtracting π/2 puts slot 0 straight up because screen y
	 * grows downward. With 8 slots, index 2 gives 2/8 × 2π − π/2 = 0, which points right.
	 */
	private float getAngleFor(float index) {
		return ((index / this.getCurrent().size()) * 6.2831855F) - 1.5707964F;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (this.hovered >= 0) {
			AltarOption selected = this.getCurrent().get(this.hovered);

			if (selected.isLocal()) {
				selected.onSelect();
			} else {
				// The value sent is the slot on the current page, with no page offset. With a
				// single page it equals the entry's position in getOptions.
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageTwo(this.hovered));
				this.m_7379_();
			}

			// A click over a hovered slot is consumed whatever the button.
			return true;
		}

		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public void m_7379_() {
		super.m_7379_();
	}

	@Override
	public void m_94757_(double mouseX, double mouseY) {
		super.m_94757_(mouseX, mouseY);

		final int centerX = this.f_96543_ / 2;
		final int centerY = this.f_96544_ / 2;
		// atan2 uses the same y-down convention as getAngleFor, so the two angles can be compared
		// directly.
		double mouseAngle = Math.atan2(mouseY - centerY, mouseX - centerX);
		final double mousePos = Math.sqrt(Math.pow(mouseX - centerX, 2) + Math.pow(mouseY - centerY, 2));

		if (!this.getCurrent().isEmpty()) {
			final float startAngle = this.getAngleFor(-0.5f);
			final float endAngle = this.getAngleFor(this.getCurrent().size() - 0.5f);

			// atan2 returns −π to π, while the slots cover [startAngle, endAngle), one turn that
			// starts half a slot before straight up. For example, with 8 slots a pointer straight
			// left gives π, which lies within −5π/8 to 11π/8, and (π + π/2)/(π/4) = 6 selects slot
			// 6, Save Point.
			while (mouseAngle < startAngle) {
				mouseAngle += 6.2831854820251465;
			}
			while (mouseAngle >= endAngle) {
				mouseAngle -= 6.2831854820251465;
			}

			this.hovered = -1;
			for (int i = 0; i < this.getCurrent().size(); i++) {
				final float currentStart = this.getAngleFor(i - 0.5f);
				final float currentEnd = this.getAngleFor(i + 0.5f);

				// The pointer's distance from the centre must also be in [radiusIn, radiusOut), so
				// the centre hole and the area outside the ring leave hovered at -1.
				if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= this.radiusIn
						&& mousePos < this.radiusOut) {
					this.hovered = i;
					break;
				}
			}

			// Inside the outer radius there is no paging, and the counter is left as it is.
			if (mousePos < this.radiusOut) {
				return;
			}

			// The right half moves forward and the left half moves back. The first turn comes on
			// the 20th call, and because the counter only wraps at 60, later turns follow every 60
			// calls while the pointer stays there.
			if (this.pages.size() > 1) {
				if (this.pages.size() - 1 > this.page && mouseX > (this.f_96543_ / 2D) && mouseX < this.f_96543_
						&& mouseY > 0 && mouseY < this.f_96544_) {
					hover++;

					if (hover == 20) {
						this.page++;
					}

					if (hover == 60) {
						hover = 0;
					}

				} else if (this.page > 0 && mouseX > 0 && mouseX < (this.f_96543_ / 2D) && mouseY > 0
						&& mouseY < this.f_96544_) {
					hover++;

					if (hover == 20) {
						this.page--;
					}

					if (hover == 60) {
						hover = 0;
					}
				} else if (this.hover > 0) {
					this.hover = 0;
				}
			}
		}
	}

	/**
	 * Throws NullPointerException on null and otherwise returns the argument unchanged.
	 */
	@Nonnull
	private static <T> T nn(T nullableT) {
		return Objects.requireNonNull(nullableT);
	}

	/**
	 * Menu entry with a label and an optional client-side Runnable. A null Runnable marks the
	 * entry for the server path in m_6375_.
	 */
	private static class AltarOption {
		final String name;
		final Runnable localAction;

		AltarOption(String name) {
			this(name, null);
		}

		AltarOption(String name, Runnable localAction) {
			this.name = name;
			this.localAction = localAction;
		}

		boolean isLocal() {
			return localAction != null;
		}

		/**
		 * Does nothing for entries without a Runnable.
		 */
		void onSelect() {
			if (localAction != null) {
				localAction.run();
			}
		}
	}
}
