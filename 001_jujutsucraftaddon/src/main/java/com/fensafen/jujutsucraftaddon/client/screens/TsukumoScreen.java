/*
 * Shows a radial menu of eight fixed techniques as ring slices around the screen centre, split
 * into pages of at most 24 entries. m_7856_ sizes the ring and rebuilds the pages, m_88315_ draws
 * the slices and labels, and m_94757_ tracks the hovered slot and turns pages when the pointer
 * stays in a side half beyond the ring. m_6375_ sends the hovered entry's actionId to the server
 * in AltarMessageTsukumo. The current page is static, so every instance shares it and it carries
 * over between openings.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageTsukumo;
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

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class TsukumoScreen extends Screen {

	private int radiusIn = 50;
	private int radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts consecutive m_94757_ calls in a page-turn area. The page turns at 20, and the counter
	 * wraps to 0 at 60.
	 */
	private int hover;
	/**
	 * Static, so the chosen page survives reopening. m_7856_ resets it only when it is past the
	 * page count.
	 */
	private static int page;

	/**
	 * The pages are subList views of the getOptions list, which must stay structurally unchanged
	 * after the split.
	 */
	private final List<List<AltarOption>> pages = new ArrayList<>();

	private int hovered = -1;

	public TsukumoScreen() {
		super(Component.m_237113_("Yuki Tsukumo - Star Rage"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();

		// Sized from the smaller screen side divided by 6, with 25 and 50 also passed to
		// Mth.m_14045_, and the outer radius is twice the inner one.
		radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		radiusOut = radiusIn * 2;

		this.pages.clear();

		List<AltarOption> options = getOptions();

		// With the eight entries here, this yields one page, since fullPages is 0 and the
		// remainder is 8.
		final int fullPages = options.size() / MAX_ITEMS;

		for (int i = 0; i < fullPages; i++) {
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}

		final int remainder = options.size() % MAX_ITEMS;

		if (remainder > 0) {
			this.pages.add(options.subList(fullPages * MAX_ITEMS, fullPages * MAX_ITEMS + remainder));
		}

		// Needed because the static page may come from an earlier instance that had more pages.
		if (page >= this.pages.size()) {
			page = 0;
		}

		if (this.pages.isEmpty()) {
			this.m_7379_();
		}
	}

	/**
	 * Each entry carries its own actionId, separate from its position. Positions 0–5 match their
	 * ids, position 6 holds id 7, position 7 holds id 8, and no entry uses id 6.
	 */
	private List<AltarOption> getOptions() {
		List<AltarOption> list = new ArrayList<>();
		list.add(new AltarOption("Mass Punch", 0));
		list.add(new AltarOption("Ground Breaker", 1));
		list.add(new AltarOption("Massless Dash", 2));
		list.add(new AltarOption("Garuda Strike", 3));
		list.add(new AltarOption("Infinite Mass Slam", 4));
		list.add(new AltarOption("Gravitational Collapse", 5));
		list.add(new AltarOption("Garuda Cannonball", 7));
		list.add(new AltarOption("Extension: Toggle", 8));
		return list;
	}

	@Override
	public boolean m_7920_(int key, int scanCode, int modifiers) {
		// The ALTAR_SELECTOR key triggers m_7379_, which can run onSelect for the hovered entry,
		// and the superclass still sees the key.
		if (key == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(key, scanCode, modifiers);
	}

	@Override
	public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		final int centerX = this.f_96543_ / 2;
		final int centerY = this.f_96544_ / 2;

		// Enables blending so the alpha of 150 packed into the slice colours applies.
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);

		final Tesselator tesselator = Tesselator.m_85913_();
		final BufferBuilder buffer = tesselator.m_85915_();
		// All slices share this one QUADS buffer, which the single tesselator call after the loop
		// submits.
		buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));

		for (int i = 0; i < this.getCurrent().size(); i++) {
			// Each slot spans from half a slot before its angle to half a slot after it, which
			// closes the ring without gaps.
			final float startAngle = this.getAngleFor(i - 0.5F);
			final float endAngle = this.getAngleFor(i + 0.5F);

			final int white = toRGB24(255, 255, 255, 150);
			final int black = toRGB24(0, 0, 0, 150);

			int color;

			color = this.hovered == i ? white : black;

			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}

		tesselator.m_85914_();

		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();

		// Text comes after the ring is submitted, so the labels overlay the slices.
		renderText(guiGraphics, centerX, centerY);
	}

	/**
	 * Builds the ring sector from many thin quads between the two radii, all in one colour.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
			float startAngle, float endAngle, int color) {
		float angle = endAngle - startAngle;
		final float precision = 0.0069444445F;
		// At least one section is used, however small the angle is.
		final int sections = Math.max(1, Mth.m_14167_(angle / precision));

		final int r = (color >> 16) & 255;
		final int g = (color >> 8) & 255;
		final int b = color & 255;
		// Masking restores alpha 150 after >> sign-extends the negative packed value.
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

			// Emits the corners in order outer-start, inner-start, inner-end, outer-end.
			buffer.m_252986_(matrix4f, x2, y2, 0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0f).m_6122_(r, g, b, a).m_5752_();
		}
	}

	/**
	 * For example, (255, 255, 255, 150) gives 150 << 24 | 0xFFFFFF, with alpha in the top byte.
	 */
	private static int toRGB24(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@Nonnull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Places labels at the ring's mid radius, for example 75 pixels when the radii are 50 and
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

	private List<? extends AltarOption> getCurrent() {
		// Reads the shared static page, and throws if pages is empty.
		return this.pages.get(page);
	}

	/**
	 * Full turn divided among the slots, with slot 0 straight up. With 8 slots, index −0.5 gives
	 * −5π/8, the ring's start edge.
	 */
	private float getAngleFor(float index) {
		return ((index / this.getCurrent().size()) * 6.2831855F) - 1.5707964F;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (this.hovered >= 0) {
			// idx is the actionId whenever that is 0 or more, as it is for every entry here, and
			// otherwise the slot plus page × 24. For example, clicking Garuda Cannonball sends 7.
			int actionId = this.getCurrent().get(hovered).actionId;
			int idx = actionId >= 0 ? actionId : this.hovered + (page * MAX_ITEMS);
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageTsukumo(idx));
			// onSelect runs here and again from m_7379_ below, since hovered still names this
			// slot. Its body is empty in this class.
			this.getCurrent().get(hovered).onSelect();
			this.m_7379_();
			return true;
		}

		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public void m_7379_() {
		// After the superclass call, this runs onSelect for the hovered entry, skipping -1 and any
		// slot past the current page's size.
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

		final int centerX = this.f_96543_ / 2;
		final int centerY = this.f_96544_ / 2;
		// The y-down atan2 angle matches the convention of getAngleFor.
		double mouseAngle = Math.atan2(mouseY - centerY, mouseX - centerX);
		final double mousePos = Math.sqrt(Math.pow(mouseX - centerX, 2) + Math.pow(mouseY - centerY, 2));

		if (!this.getCurrent().isEmpty()) {
			final float startAngle = this.getAngleFor(-0.5f);
			final float endAngle = this.getAngleFor(this.getCurrent().size() - 0.5f);

			// Shifts the angle by full turns into [startAngle, endAngle). For example, a pointer
			// straight up gives −π/2, which is slot 0, Mass Punch.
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

				// The pointer must also lie between the two radii, or hovered stays -1.
				if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= this.radiusIn
						&& mousePos < this.radiusOut) {
					this.hovered = i;
					break;
				}
			}

			// No paging happens while the pointer is inside the outer radius, and the counter is
			// kept.
			if (mousePos < this.radiusOut) {
				return;
			}

			// Beyond the ring, the right half advances and the left half goes back. The first turn
			// comes on the 20th call, then one every 60 calls while the pointer stays.
			if (this.pages.size() > 1) {
				if (this.pages.size() - 1 > page && mouseX > (this.f_96543_ / 2D) && mouseX < this.f_96543_
						&& mouseY > 0 && mouseY < this.f_96544_) {
					hover++;

					if (hover == 20) {
						page++;
					}

					if (hover == 60) {
						hover = 0;
					}

				} else if (page > 0 && mouseX > 0 && mouseX < (this.f_96543_ / 2D) && mouseY > 0
						&& mouseY < this.f_96544_) {
					hover++;

					if (hover == 20) {
						page--;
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

	@Nonnull
	private static <T> T nn(T nullableT) {
		return Objects.requireNonNull(nullableT);
	}

	/**
	 * Entry holding a label and the actionId that m_6375_ sends. onSelect is an empty hook called
	 * on click and from m_7379_.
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
}
