/*
 * Shows a ring menu of skill options around the screen centre, highlights the ring segment under
 * the mouse, and on click sends that segment's index to the server and runs the same press action
 * locally for the client player. m_7856_ sizes the ring from the screen and splits the fixed
 * option list into pages of up to 24. Drawing, label placement and mouse hit-testing all get their
 * angles from getAngleFor, so segment edges, labels and hover areas line up. The page index is
 * static and survives reopening. Moving the mouse outside the ring on the left or right half turns
 * pages after a count of mouse-move events.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageUraume;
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

public class UraumeScreen extends Screen {
	/**
	 * Both radii are only defaults; m_7856_ recomputes them from the screen size before anything
	 * is drawn.
	 */
	private int radiusIn = 50;
	private int radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	private int hover;
	/**
	 * Static, so a reopened menu starts on the last page shown; m_7856_ resets it to 0 when it is
	 * past the last page.
	 */
	private static int page;
	private final List<List<AltarOption>> pages = new ArrayList<>();

	/**
	 * Index into the current page, or -1 when the mouse is over no segment.
	 */
	private int hovered = -1;

	public UraumeScreen() {
		super(Component.m_237113_("Skill List"));
	}

	public boolean m_7043_() {
		return false;
	}

	protected void m_7856_() {
		super.m_7856_();
		// One sixth of the smaller screen side, clamped to 25..50: a 1080-tall screen gives 180 →
		// 50, a 240-tall screen gives 40, so radiusOut becomes 80.
		radiusIn = Mth.m_14045_(Math.min(this.f_96543_, f_96544_) / 6, 25, 50);
		radiusOut = this.radiusIn * 2;
		pages.clear();
		List<AltarOption> options = getOptions();
		// Full pages first, then a partial one: 6 options give count 0 and remainder 6, so one
		// page of 6; 50 options would give two pages of 24 and one of 2.
		int count = options.size() / MAX_ITEMS;
		for (int i = 0; i < count; i++) {
			pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}
		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0) {
			pages.add(options.subList(count * MAX_ITEMS, (count * MAX_ITEMS) + remainder));
		}

		// Must run before anything calls getCurrent, since pages.get(page) throws for an index
		// past the end.
		if (page >= pages.size()) {
			page = 0;
		}
		if (pages.isEmpty()) {
			this.m_7379_();
		}
	}

	/**
	 * List order fixes the index of each option, and that index is what the click sends to the
	 * server.
	 */
	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();
		options.add(new AltarOption("Strong Attack"));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_5").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_6").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_8").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.uraume_9").getString()));
		options.add(new AltarOption("Domain Expansion"));

		return options;
	}

	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		// Pressing the key bound to ALTAR_SELECTOR while the menu is open calls m_7379_; the key
		// is still passed to the superclass.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.m_88315_(guiGraphics, mouseX, mouseY, delta);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		// Pushed here and popped after the tesselator draws, so the segment batch has its own
		// pose.
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		// One quad batch is filled by every segment's drawTexturedCircle call and drawn once by
		// m_85914_.
		buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

		for(int i = 0; i < this.getCurrent().size(); ++i) {
			// Segment i spans half a step on either side of its centre angle getAngleFor(i), so
			// neighbouring segments meet without gaps.
			float startAngle = this.getAngleFor((float)i - 0.5F);
			float endAngle = this.getAngleFor((float)i + 0.5F);
			int white = toRGB24(190, 210, 255, 150);
			int black = toRGB24(138,180,248, 150);
			// The hovered segment gets the first colour; the others get the second. Both have
			// alpha 150.
			int color = this.hovered == i ? white : black;

			this.drawTexturedCircle(guiGraphics.m_280168_(), buffer, (float)centerX, (float)centerY, startAngle, endAngle, color);
		}

		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();
		this.renderText(guiGraphics, centerX, centerY);
	}

	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
		float angle = endAngle - startAngle;
		float precision = 0.0069444445F;
		// About 1/144 radian per slice: with 6 options each segment spans 2π/6 ≈ 1.047 rad, so
		// ceil(150.8) = 151 slices. At least one slice is always drawn.
		int sections = Math.max(1, Mth.m_14167_(angle / precision));
		angle = endAngle - startAngle;
		// Unpacks the ARGB layout built by toRGB24.
		int r = color >> 16 & 255;
		int g = color >> 8 & 255;
		int b = color & 255;
		int a = color >> 24 & 255;
		float slice = angle / (float) sections;

		for(int i = 0; i < sections; ++i) {
			float angle1 = startAngle + (float)i * slice;
			float angle2 = startAngle + (float)(i + 1) * slice;
			// Points 1 and 4 lie on the inner radius and points 2 and 3 on the outer radius, at
			// the slice's start and end angles.
			float x1 = centerX + (float) this.radiusIn * (float) Math.cos((double)angle1);
			float y1 = centerY + (float) this.radiusIn * (float)Math.sin((double)angle1);
			float x2 = centerX + (float) this.radiusOut * (float)Math.cos((double)angle1);
			float y2 = centerY + (float) this.radiusOut * (float)Math.sin((double)angle1);
			float x3 = centerX + (float) this.radiusOut * (float)Math.cos((double)angle2);
			float y3 = centerY + (float) this.radiusOut * (float)Math.sin((double)angle2);
			float x4 = centerX + (float) this.radiusIn * (float)Math.cos((double)angle2);
			float y4 = centerY + (float) this.radiusIn * (float)Math.sin((double)angle2);
			Matrix4f matrix4f = nn(poseStack.m_85850_().m_252922_());
			// The vertex order is outer-start, inner-start, inner-end, outer-end, so the four
			// vertices form one quad of the annulus.
			buffer.m_252986_(matrix4f, x2, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0.0F).m_6122_(r, g, b, a).m_5752_();
		}
	}

	private static int toRGB24(int r, int g, int b, int a) {
		// Alpha is in the top byte: toRGB24(190, 210, 255, 150) is 0x96BED2FF. An alpha of 128 or
		// more makes the int negative, but the `>> 24 & 255` in drawTexturedCircle still recovers
		// it.
		return a << 24 | r << 16 | g << 8 | b;
	}

	private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels sit midway through the ring: radii 50 and 100 give 75.
		float radius = ((float)this.radiusIn + (float)this.radiusOut) / 2.0F;
		for(int i = 0; i < this.getCurrent().size(); ++i) {
			float angle = this.getAngleFor((float)i);
			int x = (int)((double)centerX + (double)radius * Math.cos(angle));
			int y = (int)((double)centerY + (double)radius * Math.sin(angle));
			// The hovered label is drawn in a different colour from the rest.
			int color = this.hovered == i ? 16777215 : 8947848;
			AltarOption item = this.getCurrent().get(i);
			guiGraphics.m_280137_(nn(this.f_96547_), nn(item.name), x, y, color);
		}
	}

	private List<? extends AltarOption> getCurrent() {
		// Throws if pages is empty; m_7856_ keeps page within range.
		return this.pages.get(page);
	}

	private float getAngleFor(float index) {
		// Maps an index to radians starting at the top of the screen, because screen y grows
		// downward. With 6 options, index 0 gives -π/2, index 1 gives -π/6, and -0.5 gives the
		// ring's start at -2π/3.
		return index / (float)this.getCurrent().size() * 6.2831855F - 1.5707964F;
	}

	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (this.hovered >= 0) {
			// hovered is an index within the current page, so on later pages the same number is
			// sent as on the first.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageUraume(hovered));
			AltarMessageUraume.pressAction(Minecraft.m_91087_().f_91074_, hovered);
			this.getCurrent().get(this.hovered).onSelect();
			this.m_7379_();
			return true;
		} else {
			return super.m_6375_(mouseX, mouseY, button);
		}
	}

	public void m_7379_() {
		super.m_7379_();
		// Bounds check needed because a page turn can leave hovered past the end of the new,
		// shorter page.
		if (this.hovered != -1) {
			List<? extends AltarOption> items = this.pages.get(page);
			if (this.hovered >= items.size()) {
				return;
			}

			AltarOption item = items.get(this.hovered);
			item.onSelect();
		}
	}

	public void m_94757_(double pMouseX, double pMouseY) {
		super.m_94757_(pMouseX, pMouseY);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		// atan2 returns values in (-π, π], which the loops below shift into the ring's [start,
		// end) range.
		double mouseAngle = Math.atan2(pMouseY - (double)centerY, pMouseX - (double)centerX);
		double mousePos = Math.sqrt(Math.pow(pMouseX - (double)centerX, 2.0D) + Math.pow(pMouseY - (double)centerY, 2.0D));
		if (!this.getCurrent().isEmpty()) {
			float startAngle = this.getAngleFor(-0.5F);
			float endAngle = this.getAngleFor((float)this.getCurrent().size() - 0.5F);

			// Normalise the mouse angle into the ring's angle range
			for(; mouseAngle < (double)startAngle; mouseAngle += 6.2831854820251465D) {
			}

			// The range is exactly 2π wide. With 6 options it is [-2π/3, 4π/3): a raw angle of
			// -3.0 becomes about 3.28 and stays there.
			for(; mouseAngle >= (double)endAngle; mouseAngle -= 6.2831854820251465D) {
			}

			// Cleared first, so the mouse in the centre hole or past the outer radius leaves
			// nothing hovered.
			this.hovered = -1;

			for(int i = 0; i < this.getCurrent().size(); ++i) {
				float currentStart = this.getAngleFor((float)i - 0.5F);
				float currentEnd = this.getAngleFor((float)i + 0.5F);
				// The distance test limits hovering to the band between radiusIn and radiusOut.
				if (mouseAngle >= (double)currentStart && mouseAngle < (double)currentEnd && mousePos >= (double)this.radiusIn && mousePos < (double)this.radiusOut) {
					this.hovered = i;
					break;
				}
			}

			// Outside the ring: hovering the left/right half turns the page
			if (!(mousePos < (double)this.radiusOut)) {
				// With one page there is nothing to turn to.
				if (this.pages.size() <= 1) {
					return;
				}

				if (this.pages.size() - 1 > page && pMouseX > this.f_96543_ / 2.0D && pMouseX < (double)this.f_96543_ && pMouseY > 0.0D && pMouseY < (double)this.f_96544_) {
					// hover counts mouse-move events, not time. The 20th event turns the page, and
					// the reset at 60 means continued movement turns another page every 60 events
					// while pages remain.
					if (++this.hover == 20) {
						++page;
					}

					if (this.hover == 60) {
						this.hover = 0;
					}
				} else if (page > 0 && pMouseX > 0.0D && pMouseX < this.f_96543_ / 2.0D && pMouseY > 0.0D && pMouseY < (double)this.f_96544_) {
					if (++this.hover == 20) {
						--page;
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

	@Nonnull
	private static <T> T nn(T value) {
		// Throws NullPointerException on null; it lets nullable returns be passed where @Nonnull
		// is expected.
		return Objects.requireNonNull(value);
	}

	/**
	 * Holds only the label; onSelect does nothing, and the effect of a choice comes from
	 * AltarMessageUraume.
	 */
	private static class AltarOption {
		final String name;

		AltarOption(String name) {
			this.name = name;
		}

		void onSelect() {
		}
	}
}
