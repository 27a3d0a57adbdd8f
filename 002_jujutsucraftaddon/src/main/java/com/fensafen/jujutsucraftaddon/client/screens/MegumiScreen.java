/*
 * Shows a ring of selectable entries around the screen centre, split into pages of at most 24, and
 * reports which entry is under the cursor when it is clicked. m_7856_ sizes the ring and builds
 * the pages from getOptions. m_94757_ turns each mouse position into a hovered index and handles
 * page turning. m_88315_ draws the segments and their labels, and m_6375_ sends the hovered index
 * to the server and through AltarMessageMegumi.pressAction. The static page index is shared by all
 * instances, and every drawing and hover method reads getCurrent(), so at least one page must
 * exist before those run.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMegumi;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class MegumiScreen extends Screen {
	/**
	 * Inner and outer ring radii in screen units; m_7856_ replaces these defaults before any
	 * drawing or hit test uses them.
	 */
	private int radiusIn = 50;
	private int radiusOut = 100;

	private static final int MAX_ITEMS = 24;

	/**
	 * Counts mouse moves made beyond the ring on a side that can turn the page. The page turns
	 * when it reaches 20 and the counter wraps to 0 at 60, so staying on that side turns again
	 * every 60 moves.
	 */
	private int hover;
	/**
	 * Static, so the chosen page carries over to the next instance of this screen; m_7856_ resets
	 * it to 0 when it is past the rebuilt page count.
	 */
	private static int page;

	private final List<List<AltarOption>> pages = new ArrayList<>();

	/**
	 * Index within the current page of the segment under the cursor, or -1 when there is none;
	 * only m_94757_ sets it.
	 */
	private int hovered = -1;

	public MegumiScreen() {
		super(Component.m_237113_("Skill List"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// The radius is a sixth of the smaller of f_96543_ and f_96544_, with bounds 25 and 50
		// passed to Mth.m_14045_; for example, 240 gives 40 and an outer radius of 80.
		radiusIn = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 6, 25, 50);
		radiusOut = radiusIn * 2;
		// Clearing first keeps repeated calls from stacking duplicate pages. Pages are subList
		// views of a fresh option list: with 20 options count is 0 and the remainder forms one
		// page, while 30 options would give pages of 24 and 6.
		this.pages.clear();
		List<AltarOption> options = getOptions();
		int count = options.size() / MAX_ITEMS;
		for (int i = 0; i < count; i++) {
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}
		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0)
			this.pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
		// A static page left over from a longer list would otherwise make getCurrent index past
		// the end.
		if (page >= this.pages.size())
			page = 0;
		// With no pages, getCurrent would fail in drawing and hover handling, so m_7379_ is called
		// here.
		if (this.pages.isEmpty())
			m_7379_();
	}

	/**
	 * Builds the entries from the local player's InfusedDomain flag. A missing capability falls
	 * back to a new PlayerVariables, and a null player leaves the flag false. Clicks send the
	 * page-local position, so both branches keep the first 13 entries in the same order, and
	 * reordering them changes the value the server receives.
	 */
	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();
		boolean extensionOn = false;
		LocalPlayer lp = Minecraft.m_91087_().f_91074_;
		if (lp != null) {
			extensionOn = lp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		}
		// The flag appends seven entries after the shared 13, giving 20, which still fits on one
		// page.
		if (extensionOn) {
			options.add(new AltarOption("Divine Dog Totality"));
			options.add(new AltarOption("Nue"));
			options.add(new AltarOption("Serpent"));
			options.add(new AltarOption("Toad"));
			options.add(new AltarOption("Max Elephant"));
			options.add(new AltarOption("Rabbit Escape"));
			options.add(new AltarOption("Round Deer"));
			options.add(new AltarOption("Piercing Ox"));
			options.add(new AltarOption("Tiger Funeral"));
			options.add(new AltarOption("Agito"));
			options.add(new AltarOption("MAHORAGA"));
			options.add(new AltarOption("Chimera Shadow Garden"));
			options.add(new AltarOption("Giant Nue"));
			options.add(new AltarOption("Cancel"));
			options.add(new AltarOption("Attack"));
			options.add(new AltarOption("Knockback"));
			options.add(new AltarOption("Barrage"));
			options.add(new AltarOption("Shadow Stalk"));
			options.add(new AltarOption("Shadow Jutsu"));
			options.add(new AltarOption("Shadow Transport"));
		} else {
			options.add(new AltarOption("Divine Dog Totality"));
			options.add(new AltarOption("Nue"));
			options.add(new AltarOption("Serpent"));
			options.add(new AltarOption("Toad"));
			options.add(new AltarOption("Max Elephant"));
			options.add(new AltarOption("Rabbit Escape"));
			options.add(new AltarOption("Round Deer"));
			options.add(new AltarOption("Piercing Ox"));
			options.add(new AltarOption("Tiger Funeral"));
			options.add(new AltarOption("Agito"));
			options.add(new AltarOption("MAHORAGA"));
			options.add(new AltarOption("Chimera Shadow Garden"));
			options.add(new AltarOption("Giant Nue"));
		}
		return options;
	}

	@Override
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		// The selector key triggers m_7379_ and is still passed on to the superclass handler.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			m_7379_();
		}
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	/**
	 * Draws every segment of the current page in one quad batch, then draws the labels on top. The
	 * hovered segment is translucent white and the others are translucent black, both with alpha
	 * 150.
	 */
	@Override
	public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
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
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

		for (int i = 0; i < getCurrent().size(); i++) {
			// Each segment spans half an index on either side of its label angle, so neighbouring
			// segments meet without gaps. With 4 items, segment 0 covers −135° to −45°.
			float startAngle = getAngleFor(i - 0.5f);
			float endAngle = getAngleFor(i + 0.5f);

			int white = toRGB24(255, 255, 255, 150);
			int black = toRGB24(0, 0, 0, 150);
			int color = hovered == i ? white : black;

			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}

		// The batch is submitted before blending is turned off, so every segment is drawn with
		// blending on.
		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();

		renderText(guiGraphics, centerX, centerY);

	}
	
	/**
	 * Approximates a ring sector with thin quads between radiusIn and radiusOut, one per
	 * 0.0069444445 radians of sweep and at least one. A 13-item segment sweeps about 0.483
	 * radians, which gives about 70 quads.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
			float startAngle, float endAngle, int color) {

		float angle = endAngle - startAngle;
		float precision = 0.0069444445f;
		int sections = Math.max(1, Mth.m_14167_(angle / precision));

		angle = (float) (endAngle - startAngle);
		// Unpacks the ARGB layout from toRGB24. Masking after the shift recovers alpha 150 even
		// though the packed int is negative.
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

			Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
			// Corners go outer-start, inner-start, inner-end, outer-end, so each quad traces its
			// edge in order. Every vertex is transformed by the current pose matrix.
			buffer.m_252986_(matrix4f, x2, y2, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0.0f).m_6122_(r, g, b, a).m_5752_();
		}
	}

	/**
	 * Packs alpha into the top byte, then red, green and blue: (255,255,255,150) gives 0x96FFFFFF.
	 */
	private static int toRGB24(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels sit on the middle radius, 75 with the default radii, at each segment's centre
		// angle. Hovered text is white and the rest is grey.
		float radius = (radiusIn + radiusOut) / 2f;

		for (int i = 0; i < getCurrent().size(); i++) {
			float angle = getAngleFor(i);

			int x = (int) (centerX + radius * Math.cos(angle));
			int y = (int) (centerY + radius * Math.sin(angle));

			int color = hovered == i ? 0xFFFFFF : 0x888888;

			guiGraphics.m_280137_(f_96547_, getCurrent().get(i).name, x, y, color);
		}
	}

	/**
	 * Every caller depends on pages holding at least one page and on page being in range.
	 */
	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(page);
	}

	/**
	 * Maps an index to radians, with item 0 at the top of the screen and indices going clockwise,
	 * since screen y grows downward. The formula is index / size * 2π − π/2; with 4 items, index 1
	 * gives 0, pointing right. Fractional indices give segment edges.
	 */
	private float getAngleFor(float index) {
		return index / getCurrent().size() * (float) (Math.PI * 2) - (float) (Math.PI / 2);
	}

	/**
	 * Acts only when m_94757_ has left a segment hovered. The page-local index is sent to the
	 * server and also applied locally through pressAction, and then onSelect and m_7379_ run. Any
	 * other click goes to the superclass.
	 */
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (hovered >= 0) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMegumi(hovered));
			AltarMessageMegumi.pressAction(Minecraft.m_91087_().f_91074_, hovered);
			getCurrent().get(hovered).onSelect();
			m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	/**
	 * After the superclass call, runs onSelect on the hovered entry, provided the index still lies
	 * within the current page.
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
	 * Updates hovered from the cursor's angle and distance from the centre. Positions beyond the
	 * outer radius are then used to turn pages.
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

		// atan2 returns −π to π, but segments run from getAngleFor(−0.5) to one full turn later,
		// so the angle is shifted by 2π into that range. With 13 items the start is about −1.81,
		// so an angle of −2.0 becomes about 4.28 and lands in segment 12.
		float startAngle = getAngleFor(-.5f);
		float endAngle = getAngleFor(getCurrent().size() - .5f);
		while (mouseAngle < startAngle)
			mouseAngle += (float) (Math.PI * 2);
		while (mouseAngle >= endAngle)
			mouseAngle -= (float) (Math.PI * 2);

		// Resetting before the search means a cursor in the hole or outside the ring clears the
		// highlight.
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

		// Page turning is checked only beyond the outer ring, so moving across the ring never
		// turns pages.
		if (mousePos < radiusOut)
			return;

		// With several pages, the right half of the screen moves forward and the left half moves
		// back. Anywhere else beyond the ring resets the counter.
		if (this.pages.size() > 1) {
			if (this.pages.size() - 1 > page && pMouseX > f_96543_ / 2.0 && pMouseX < f_96543_ && pMouseY > 0
					&& pMouseY < f_96544_) {
				if (++hover == 20) {
					page++;
				}
				if (hover == 60)
					hover = 0;
				return;
			}
			if (page > 0 && pMouseX > 0 && pMouseX < f_96543_ / 2.0 && pMouseY > 0 && pMouseY < f_96544_) {
				if (++hover == 20) {
					page--;
				}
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
	 * Holds the label drawn in the ring. onSelect is an empty hook called after a click and from
	 * m_7379_.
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
