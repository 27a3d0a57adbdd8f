/*
 * Shows a radial, pie-style menu of five mode options that the client picks from and reports to
 * the server. Initialisation splits the options into pages of up to 24, rendering draws one ring
 * slice per option on the current page, and mouse movement works out which slice is under the
 * cursor. A click, releasing the wheel key, or closing while a slice is hovered sends that
 * option's index and the player's UUID to the server. The page index is static, so it carries over
 * between openings of the screen.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMasteryTwo;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class GreatScreen extends Screen {
	/**
	 * Declared but not read anywhere in this class.
	 */
	private static final ResourceLocation BACKGROUND_TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/gui/background.png");
	/**
	 * Inner and outer radius, in pixels, of the ring that holds the slices; hover detection uses
	 * the same bounds.
	 */
	private static final int RADIUS_IN = 50;
	private static final int RADIUS_OUT = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts mouse-move events spent on one half of the screen outside the ring; it drives the
	 * page-turn delay.
	 */
	private int hover;
	private static int page;

	private final List<List<AltarOption>> pages = new ArrayList<>();
	/**
	 * Index into the current page of the slice under the cursor, or -1 when none is.
	 */
	private int hovered = -1;

	public GreatScreen() {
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

	@Override
	protected void m_7856_() {
		super.m_7856_();
		this.pages.clear();
		List<AltarOption> options = getOptions();
		// Full pages come first and any leftover becomes a shorter last page. For example, 5
		// options give count 0 and remainder 5, so one page of 5.
		int count = options.size() / MAX_ITEMS;
		for (int i = 0; i < count; i++)
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));

		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0)
			this.pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));

		// Clamps the shared static page so a value left over from an earlier, longer list cannot
		// index past the end.
		if (page >= this.pages.size())
			page = 0;

		// getOptions returns an empty list when there is no player, so the screen closes instead
		// of rendering with no page.
		if (this.pages.isEmpty()) {
			this.m_7379_();
		}

	}

	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();

		Player player = Minecraft.m_91087_().f_91074_;

		if (player == null)
			return options;

		// The returned UUID is discarded here; each AltarOption reads it again itself.
		player.m_20148_();

		// The number passed with each label is what onSelect sends to the server, so it must stay
		// 0 to 4 in this order.
		options.add(new AltarOption("Disabled", 0, player));
		options.add(new AltarOption("\u00A74Damage Mode", 1, player));
		options.add(new AltarOption("\u00A75Amplification Mode", 2, player));
		options.add(new AltarOption("\u00A7dFBE Mode", 3, player));
		options.add(new AltarOption("\u00A7bS-Domain Mode", 4, player));

		return options;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null)
			return super.m_7933_(keyCode, scanCode, modifiers);

		KeyMapping input = mc.f_91066_.f_92085_;

		// When the pressed key matches one mapping's key, another mapping is forced down before
		// the screen closes.
		if (keyCode == mc.f_91066_.f_92092_.getKey().m_84873_()) {
			input.m_7249_(true);
			this.m_7379_();
		}

		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {

		// Releasing the wheel key closes the screen, and the close override sends whatever slice
		// is hovered at that moment.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.KEY_WHEEL.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	@Override
	public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.m_88315_(guiGraphics, mouseX, mouseY, delta);

		// Calculate center of the screen
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;

		// Enable blending (for transparency)
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

		// Render the radial slices (pizza slices)
		guiGraphics.m_280168_().m_85836_(); // Save transformation state

		// Sets the shader that matches the position-and-colour vertex format begun below; all
		// slices go into one QUADS batch that is drawn once.
		RenderSystem.setShader(GameRenderer::m_172811_);

		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

		for (int i = 0; i < this.getCurrent().size(); i++) {
			float startAngle = this.getAngleFor(i - 0.5f);
			float endAngle = this.getAngleFor(i + 0.5f);

			AltarOption item = this.getCurrent().get(i);
			int black = toRGB24(0, 0, 0, 150);
			int red = toRGB24(255, 50, 50, 150);

			// Black and red share alpha 150, so only the hovered slice changes hue and both stay
			// see-through over the game.
			int color = this.hovered == i ? red : black;

			this.drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}

	        tesselator.m_85914_();

		RenderSystem.disableBlend();

		guiGraphics.m_280168_().m_85849_(); // Restore transformation state

		// Render the text (name of each slice)
		this.renderText(guiGraphics, centerX, centerY);
	}

	/**
	 * Approximates one ring slice with thin quads. The slice count is the angle divided by a fixed
	 * step, rounded up and at least 1. With 5 options each slice spans about 1.2566 rad, which
	 * gives 181 quads.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
	    float angle = endAngle - startAngle;
	    float precision = 0.0069444445f;
	    int sections = Math.max(1, Mth.m_14167_(angle / precision));
	    
	    // Unpack the ARGB color
	    angle = endAngle - startAngle;
	    // Unpacks the packed value produced by toRGB24, with alpha in the top byte.
	    int r = (color >> 16) & 0xFF;
	    int g = (color >> 8) & 0xFF;
	    int b = color & 0xFF;
	    int a = (color >> 24) & 0xFF;
	    
	    float slice = angle / (float) sections;
	    
	    for (int i = 0; i < sections; ++i) {
	        float angle1 = startAngle + (float) i * slice;
	        float angle2 = startAngle + (float) (i + 1) * slice;
	        
	        // Corners of the ring segment between the inner and outer radius
	        float x1 = centerX + RADIUS_IN * (float) Math.cos(angle1);
	        float y1 = centerY + RADIUS_IN * (float) Math.sin(angle1);
	        
	        float x2 = centerX + RADIUS_OUT * (float) Math.cos(angle1);
	        float y2 = centerY + RADIUS_OUT * (float) Math.sin(angle1);
	        
	        float x3 = centerX + RADIUS_OUT * (float) Math.cos(angle2);
	        float y3 = centerY + RADIUS_OUT * (float) Math.sin(angle2);
	        
	        float x4 = centerX + RADIUS_IN * (float) Math.cos(angle2);
	        float y4 = centerY + RADIUS_IN * (float) Math.sin(angle2);
	        
	        Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
	        // Corners are sent as outer-start, inner-start, inner-end, outer-end, so the four
	        // vertices trace each quad's outline in order.
	        buffer.m_252986_(matrix4f, x2, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
	        buffer.m_252986_(matrix4f, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
	        buffer.m_252986_(matrix4f, x4, y4, 0.0F).m_6122_(r, g, b, a).m_5752_();
	        buffer.m_252986_(matrix4f, x3, y3, 0.0F).m_6122_(r, g, b, a).m_5752_();
	    }
	}

	/**
	 * Packs alpha into the top byte ahead of red, green and blue. For example, (0,0,0,150) gives
	 * 0x96000000.
	 */
	private static int toRGB24(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Midway between RADIUS_IN and RADIUS_OUT, so each label sits at the centre of its slice's
		// band.
		float radius = 75.0f;

		for (int i = 0; i < this.getCurrent().size(); i++) {
			float angle = this.getAngleFor(i);
			int x = (int) (centerX + radius * Math.cos(angle));
			int y = (int) (centerY + radius * Math.sin(angle));

			// White (0xFFFFFF) for the hovered slice, grey (0x888888) otherwise.
			int color = this.hovered == i ? 16777215 : 8947848;
			guiGraphics.m_280137_(this.f_96547_, (this.getCurrent().get(i)).name, x, y, color);
		}
	}

	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(page);
	}

	/**
	 * Converts a slice position into radians. 0 maps to -π/2, which is straight up because screen
	 * y grows downward. Half-integer positions give slice edges: with 5 options, slice 0 runs from
	 * about -2.199 to -0.942.
	 */
	private float getAngleFor(float index) {
		return index / this.getCurrent().size() * 6.2831855f - 1.5707964f;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Clears hovered before closing so the close override does not send the same selection a
		// second time.
		if (this.hovered >= 0) {
			(this.getCurrent().get(this.hovered)).onSelect();
			this.hovered = -1;
			this.m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public void m_7379_() {
		super.m_7379_();

		// Closing with a slice still hovered counts as choosing it, which makes releasing the
		// wheel key select.
		if (this.hovered != -1) {
			List<? extends AltarOption> items = this.pages.get(page);

			if (this.hovered < items.size()) {
				AltarOption item = items.get(this.hovered);
				item.onSelect();
			}
		}
	}

	@Override
	public void m_94757_(double pMouseX, double pMouseY) {
		super.m_94757_(pMouseX, pMouseY);

		// Calculate the center of the screen
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;

		// Calculate the angle relative to the center of the screen
		double mouseAngle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
		double mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));

		if (this.getCurrent().isEmpty())
			return;

		// These bounds are exactly one full turn apart, starting at slice 0's leading edge.
		float startAngle = this.getAngleFor(-0.5f);
		float endAngle = this.getAngleFor(this.getCurrent().size() - 0.5f);

		// Ensure the angle is wrapped correctly to be within the valid range
		while (mouseAngle < startAngle)
			mouseAngle += 2.0f * (float) Math.PI;

		while (mouseAngle >= endAngle)
			mouseAngle -= 2.0f * (float) Math.PI;

		this.hovered = -1;

		for (int i = 0; i < this.getCurrent().size(); i++) {
			// Check if the calculated angle is within the range for this section
			float currentStart = this.getAngleFor(i - 0.5f);
			float currentEnd = this.getAngleFor(i + 0.5f);

			if (mouseAngle >= currentStart && mouseAngle < currentEnd) {
				// The angle alone is not enough; the cursor also has to lie inside the ring's band
				// to count as hovering.
				if (mousePos >= RADIUS_IN && mousePos < RADIUS_OUT) {
					this.hovered = i;
					break;
				}
			}
		}

		// Page turning only happens when the cursor is outside the ring. With the five options
		// built here there is only one page, so the code after this does nothing.
		if (mousePos < RADIUS_OUT)
			return;

		if (this.pages.size() > 1) {
			if (this.pages.size() - 1 > page && pMouseX > this.f_96543_ / 2d && pMouseX < this.f_96543_ && pMouseY > 0 && pMouseY < this.f_96544_) {
				// Pointing at the right half moves one page forward on the 20th move event. The
				// counter then wraps at 60, so holding still there turns again only after the
				// counter restarts.
				if (++hover == 20) {
					++page;
				}

				if (hover == 60) {
					hover = 0;
				}

				return;
			}

			if (page > 0 && pMouseX > 0 && pMouseX < this.f_96543_ / 2d && pMouseY > 0 && pMouseY < this.f_96544_) {
				if (++hover == 20) {
					--page;
				}

				if (hover == 60) {
					hover = 0;
				}

				return;
			}

			// Leaving both halves' conditions resets the delay, so the next turn again needs 20
			// events.
			if (hover > 0) {
				hover = 0;
				return;
			}
		}
	}

	private static class AltarOption {
		final String name;
		private int index;
		/**
		 * Captured when the option is built, so the message names the player who opened the
		 * screen.
		 */
		final UUID playerUUID;

		AltarOption(String name, int index, Player player) {
			this.name = name;
			this.index = index;
			this.playerUUID = player.m_20148_();
		}

		void onSelect() {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMasteryTwo(index, playerUUID));
		}
	}
}
