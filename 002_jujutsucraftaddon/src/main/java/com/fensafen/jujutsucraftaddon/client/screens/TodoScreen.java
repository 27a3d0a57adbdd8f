/*
 * Shows a radial selection wheel. The option list is cut into pages of up to 24, and each page is
 * drawn as a ring of equal wedges around the screen center, with a label at each wedge's
 * mid-radius. Mouse movement sets the hovered index. The render pass reads it to highlight that
 * wedge and label, and a click reads it to send an AltarMessageTwo with that index to the server
 * and run the same action on the local player. The page number is static, so it survives
 * reopening, and it is pulled back to 0 when the rebuilt page list is shorter.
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

	// config
	private int radiusIn = 50;
	/**
	 * Outer ring radius; setup always resets it to twice radiusIn, so these defaults are replaced
	 * as soon as the screen is laid out.
	 */
	private int radiusOut = 100;
	/**
	 * Page capacity; getAngleFor divides the full turn by the current page's size, so a full page
	 * of 24 gives 15-degree wedges.
	 */
	private final static int MAX_ITEMS = 24;

	/**
	 * Counts mouse-move events spent outside the ring over a half that can still flip; the page
	 * changes when it reaches 20, and it wraps to 0 at 60.
	 */
	private int hover;
	/**
	 * Static, so every instance of this screen shares it and it keeps its value between openings.
	 */
	private static int page;
	private final List<List<AltarOption>> pages = new ArrayList<>();
	
	/**
	 * Index of the wedge under the pointer within the current page, or -1 when the pointer is off
	 * the ring.
	 */
	private int hovered = -1;
	
	public TodoScreen() {
		super(Component.m_237113_("Skill List"));
	}
	
	/**
	 * Returning false keeps the game running while the wheel is open.
	 */
	public boolean m_7043_() {
		return false;
	}
	
	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Inner radius is a sixth of the smaller screen side, clamped to 25..50: a 480x270 window
		// gives 45 inner and 90 outer, while 854x480 gives 80, clamped to 50 and 100.
		this.radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		this.radiusOut = this.radiusIn * 2;
		this.pages.clear();
		List<AltarOption> options = this.getOptions();
		
		// split options into full pages
		final int size = options.size() / MAX_ITEMS;
		// This loop counter shadows the static page field, which stays untouched here; pages are
		// subList views over the fresh options list, and with six options size is 0, so nothing is
		// added.
		for (int page = 0; page < size; ++page) {
			this.pages.add(options.subList(page * MAX_ITEMS, (page + 1) * MAX_ITEMS));
		}

		// Leftover options form a last, shorter page; six options give remain 6 and one page
		// holding indices 0 to 5.
		final int remain = options.size() % MAX_ITEMS;
		// add if theres something left
		if (remain > 0) {
			this.pages.add(options.subList(size * MAX_ITEMS, size * MAX_ITEMS + remain));
		}

		// reset page so we dont have shit in far right
		if (page >= this.pages.size()) {
			// A page index left from an earlier, longer list would make getCurrent fail, so it is
			// reset.
			page = 0;
		}

		// no need for screen if nothing in no page
		if (this.pages.isEmpty()) {
			this.m_7379_();
		}
	}

	/**
	 * Wheel order: the first entry sits at the top and the rest follow clockwise; the list
	 * position is the index sent on click.
	 */
	private List<AltarOption> getOptions() {
		final List<AltarOption> list = new ArrayList<>();
		list.add(new AltarOption("Boogie Woogie")); 
		list.add(new AltarOption("Swap"));
		list.add(new AltarOption("Itadori"));
		list.add(new AltarOption("Vibraslap"));
		list.add(new AltarOption("Swap Team Attack"));
		list.add(new AltarOption("Boogie Woogie Deflect"));
		return list;
	}
	
	@Override
	public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		// Pressing the selector key again closes the wheel, and the key event is still handed to
		// the base screen afterwards.
		if (keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(keyCode, scanCode, modifiers);
	}
	
	@Override
	public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float particleTicks) {
		super.m_88315_(guiGraphics, mouseX, mouseY, particleTicks);
		
		// translated width and height for translating to center
		final int width = this.f_96543_ / 2;
		final int height = this.f_96544_ / 2;

		// setup
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

		// push
		guiGraphics.m_280168_().m_85836_();

		// circle things tessellator and buffer builder
		RenderSystem.setShader(GameRenderer::m_172811_);
				
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		
		// Quads with a position and a color per vertex, matching the four colored vertices
		// drawTexturedCircle emits per slice.
		buffer.m_166779_(VertexFormat.Mode.QUADS, nn(DefaultVertexFormat.f_85815_));
		
		// render
		for (int i = 0; i < getCurrent().size(); i++) {
			// Each wedge spans half a slot on either side of its center angle, so neighboring
			// wedges meet without gaps or overlap.
			float start = this.getAngleFor((float) (i) - 0.5F);
			float end = this.getAngleFor((float) (i) + 0.5F);

			// Both colors carry alpha 150, so with blending on, the hovered wedge is translucent
			// white and the others are translucent black.
			int colorIn = toRGB24(255, 255, 255, 150);
			int colorOut = toRGB24(0, 0, 0, 150);

			// set color for current circle object
			final int color = this.hovered == i ? colorIn : colorOut;
			
			this.drawTexturedCircle(guiGraphics.m_280168_(), buffer, width, height, start, end, color);
		}
		
		// Draws every quad queued in the loop above in one batch.
		tesselator.m_85914_();
		
		RenderSystem.disableBlend();

		// pop
		guiGraphics.m_280168_().m_85849_();

		// Labels are drawn after the wedges so they appear on top of them.
		this.renderText(guiGraphics, width, height);
	}

	private void drawTexturedCircle(PoseStack stack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
		float angle = (endAngle - startAngle);
		float precision = 0.0069444445F;
		// Splits the wedge into slices of at most 0.0069 rad so its curved edges look round; with
		// six options each wedge is 2π/6 ≈ 1.047 rad, giving ceil(150.8) = 151 slices, and a
		// zero-width wedge still gets one slice.
		final int slices = Math.max(1, Mth.m_14167_(angle / precision));

		// calculate angle space between wedges
		angle = (endAngle - startAngle);

		// from here down, be very careful changing shit
		int r = (color >> 16) & 255;
		int g = (color >> 8) & 255;
		int b = color & 255;
		// Alpha sits in the top byte; for alpha 150 the packed int is negative, but the shift plus
		// mask still recovers 150.
		int a = (color >> 24) & 255;

		// Even steps make the last slice end exactly at endAngle.
		float angStep = angle / slices;

		for (int i = 0; i < slices; i++) {
			float ang0 = startAngle + (i * angStep);
			float ang1 = startAngle + ((i + 1) * angStep);

			// Each slice's corners lie on the inner and outer circles at its two edge angles;
			// screen y grows downward, so growing angles run clockwise.
			float ix0 = centerX + radiusIn * (float) java.lang.Math.cos(ang0);
			float iy0 = centerY + radiusIn * (float) java.lang.Math.sin(ang0);
			float ox0 = centerX + radiusOut * (float) java.lang.Math.cos(ang0);
			float oy0 = centerY + radiusOut * (float) java.lang.Math.sin(ang0);
			float ox1 = centerX + radiusOut * (float) java.lang.Math.cos(ang1);
			float oy1 = centerY + radiusOut * (float) java.lang.Math.sin(ang1);
			float ix1 = centerX + radiusIn * (float) java.lang.Math.cos(ang1);
			float iy1 = centerY + radiusIn * (float) java.lang.Math.sin(ang1);

			Matrix4f poseMatrix = nn(stack.m_85850_().m_252922_());
			// The order outer0, inner0, inner1, outer1 walks the quad's perimeter; swapping two of
			// these would twist it into a bow tie.
			buffer.m_252986_(poseMatrix, ox0, oy0, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(poseMatrix, ix0, iy0, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(poseMatrix, ix1, iy1, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(poseMatrix, ox1, oy1, 0.0F).m_6122_(r, g, b, a).m_5752_();
		}
	}
	
	/**
	 * Packs as ARGB: toRGB24(255, 255, 255, 150) gives 0x96FFFFFF.
	 */
	private static int toRGB24(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@Nonnull GuiGraphics guiGraphics, int width, int height) {
		// Labels sit midway across the ring, 75 pixels from the center with radii of 50 and 100.
		float radius = (this.radiusIn + this.radiusOut) / 2.0F;
		for (int i = 0; i < getCurrent().size(); i++) {
			float angle = this.getAngleFor(i);
			int x = (int) (width + radius * Math.cos(angle));
			int y = (int) (height + radius * Math.sin(angle));

			final int color = this.hovered == i ? 0x00FFFFFF : 0x00888888;
			guiGraphics.m_280137_(nn(this.f_96547_), nn(getCurrent().get(i).name), x, y, color);
		}
	}
	
	/**
	 * Throws if pages is empty or page is out of range; setup keeps page within range.
	 */
	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(page);
	}
	
	private float getAngleFor(float i) {
		// Slot 0 points straight up (-π/2), and fractional slots give wedge edges; with six
		// options, slot 1 is 1/6·2π − π/2 = −π/6, which is 60 degrees clockwise from up.
		return i / (float) getCurrent().size() * ((float) Math.PI * 2F) - (float) (Math.PI / 2D);
	}
	
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Sends the index within the current page, not a position across all pages.
		if (this.hovered >= 0) {
			JujutsucraftaddonMod.PACKET_HANDLER
					.sendToServer(new AltarMessageTwo(hovered));
			// Runs the same action right away for the client player, alongside the server message.
			AltarMessageTwo.pressAction(Minecraft.m_91087_().f_91074_, hovered);
			getCurrent().get(hovered).onSelect();
			this.m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}
	
	@Override
	public void m_7379_() {
		// After the base close, the hovered option's onSelect runs, so closing with the key while
		// pointing at a wedge triggers it too.
		super.m_7379_();
		
		if (this.hovered == -1)
			return;
		
		List<? extends AltarOption> list = this.pages.get(page);
		
		// Guards against a hovered index from a longer page left after a page flip.
		if (this.hovered >= list.size())
			return;
		
		final AltarOption option = list.get(this.hovered);
		option.onSelect();
	}
	
	@Override
	public void m_94757_(double mouseX, double mouseY) {
		super.m_94757_(mouseX, mouseY);
		
		final int width = this.f_96543_ / 2;
		final int height = this.f_96544_ / 2;
		
		// Pointer angle and distance from the screen center, in the same frame as getAngleFor.
		double angle = Math.atan2(mouseY - height, mouseX - width);
		double dist = java.lang.Math.sqrt(java.lang.Math.pow(mouseX - width, 2D) + java.lang.Math.pow(mouseY - height, 2D));

		if (getCurrent().isEmpty()) {
			return;
		}
		
		// start calculation
		float start = this.getAngleFor(-0.5F);
		// [start, end) is one full turn starting at the first wedge's leading edge, and atan2's
		// result is shifted into it. With six options, start is −2π/3 and end is 4π/3, so pointing
		// straight left gives π, which already lies in range and falls in wedge 5.
		float end = this.getAngleFor(getCurrent().size() - 0.5F);
		
		while (angle < start)
			angle += (float) Math.PI * 2F;
		while (angle >= end)
			angle -= (float) Math.PI * 2F;
		
		// finish calculation
		this.hovered = -1;
		
		for (int i = 0; i < getCurrent().size(); i++) {
			start = this.getAngleFor((float) (i) - 0.5F);
			end = this.getAngleFor((float) (i) + 0.5F);

			// Only the band between the two radii counts; the center hole and the area outside
			// leave hovered at -1.
			if (angle >= start && angle < end && dist >= this.radiusIn && dist < this.radiusOut) {
				this.hovered = i;
				break;
			}
		}
		
		// Page flipping applies only once the pointer is beyond the outer ring.
		if (dist < this.radiusOut)
			return;

		if (this.pages.size() > 1) {
			// The right half flips forward while a later page exists; hover counts move events,
			// not time, so the 20th event flips, the count wraps at 60, and the next flip comes on
			// the 80th event.
			if (this.pages.size() - 1 > page && mouseX > this.f_96543_ / 2.0 && mouseX < this.f_96543_ && mouseY > 0.0 && mouseY < this.f_96544_) {
				if (++this.hover == 20) {
					++page;
				}

				if (this.hover == 60) {
					this.hover = 0;
				}

				return;
			}

			// The left half mirrors this, stepping back while page is above 0.
			if (page > 0 && mouseX > 0.0 && mouseX < this.f_96543_ / 2.0 && mouseY > 0.0 && mouseY < this.f_96544_) {
				if (++this.hover == 20) {
					--page;
				}

				if (this.hover == 60) {
					this.hover = 0;
				}

				return;
			}

			// reset hover
			if (this.hover > 0) {
				// Outside both halves the counter restarts, so a later flip needs 20 fresh events.
				this.hover = 0;
				return;
			}
		}

	}

	/**
	 * One wheel entry; only its name is drawn, and onSelect has an empty body.
	 */
	private static class AltarOption {
		final String name;
		
		AltarOption(String name) {
			this.name = name;
		}
		
		void onSelect(){
		}
	}

	@Nonnull
	private static <T> T nn(T input){
		// Throws NullPointerException on null, so drawing calls fail at once instead of passing
		// null on.
		return Objects.requireNonNull(input);
	}

}
