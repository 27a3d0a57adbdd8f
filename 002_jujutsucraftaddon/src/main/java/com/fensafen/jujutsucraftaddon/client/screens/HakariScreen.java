/*
 * Shows a radial menu of eight technique entries as translucent ring slices around the screen
 * center, and sends the chosen slice index to the server. init sizes the ring from the window and
 * splits the entries into pages of up to 24. mouseMoved turns the cursor position into the slice
 * index held in hovered, which render, renderText, mouseClicked and onClose all read. A click on a
 * slice sends an AltarMessageHakari packet, runs pressAction on the client player for every index
 * except 4, and closes the screen. The page index is static, so it carries over to the next
 * instance.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHakari;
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

public class HakariScreen extends Screen {

	private int radiusIn = 50, radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts mouseMoved events while the cursor sits in a page-turn zone outside the ring.
	 */
	private int hover;
	/**
	 * Static, so every instance of this screen shares one current page; init resets it to 0 when
	 * it points past the last page.
	 */
	private static int page;
	/**
	 * Each page is a subList view of the options list; the eight fixed options fill a single page.
	 */
	private final List<List<HakariScreen.AltarOption>> pages = new ArrayList<>();
	/**
	 * Slice index on the current page under the cursor, or -1 when the cursor is off the ring.
	 */
	private int hovered = -1;

	public HakariScreen() {
		super(Component.literal("Skill List"));
	}
	
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Menu entry whose display name is fixed at construction; onSelect has an empty body here.
	 */
	private static class AltarOption {
		final String name;

		AltarOption(String name) {
			this.name = name;
		}

		void onSelect() {}
	}

	@Override
	protected void init() {
		super.init();

		// On a 480x270 GUI, 270 / 6 = 45 gives radiusIn 45 and radiusOut 90; any window side below
		// 150 clamps up to 25, and 300 or more caps it at 50.
		radiusIn = Mth.clamp(Math.min(width, height) / 6, 25, 50);
		radiusOut = radiusIn * 2;

		pages.clear();
		List<HakariScreen.AltarOption> options = getOptions();
		// split
		int pageCount = options.size() / MAX_ITEMS;
		for (int i = 0; i < pageCount; i++) {
			pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}
		// add remaining
		int remaining = options.size() % MAX_ITEMS;
		// Eight options give 8 / 24 = 0 full pages and a remainder of 8, so this branch builds the
		// only page.
		if (remaining > 0) {
			pages.add(options.subList(pageCount * MAX_ITEMS, pageCount * MAX_ITEMS + remaining));
		}

		// page outlives the screen, so it is checked against the rebuilt list before getCurrent
		// indexes with it.
		if (page >= pages.size()) {
			page = 0;
		}

		// With no pages getCurrent has nothing to index, so the screen closes at once.
		if (pages.isEmpty()) {
			onClose();
		}
	}

	/**
	 * List order is the index sent to the server: the four translated names take 0 to 3 and the
	 * literal names take 4 to 7.
	 */
	private List<HakariScreen.AltarOption> getOptions() {
		List<HakariScreen.AltarOption> list = new ArrayList<>();
		list.add(new HakariScreen.AltarOption(Component.translatable("jujutsu.technique.attack2").getString()));
		list.add(new HakariScreen.AltarOption(Component.translatable("jujutsu.technique.attack3").getString()));
		list.add(new HakariScreen.AltarOption(Component.translatable("jujutsu.technique.attack5").getString()));
		list.add(new HakariScreen.AltarOption(Component.translatable("jujutsu.technique.attack4").getString()));
		list.add(new HakariScreen.AltarOption("Ground Break"));
		list.add(new HakariScreen.AltarOption("Kick Attack"));
		list.add(new HakariScreen.AltarOption("Technique 2904"));
		list.add(new HakariScreen.AltarOption("Domain Expansion"));
		return list;
	}

	@Override
	public boolean keyPressed(int pKeyCode, int pScanCode, int pModifiers) {
		// Pressing the ALTAR_SELECTOR key closes the menu; the event still reaches
		// Screen.keyPressed, so the default keys keep working.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().getValue()) {
			this.onClose();
		}
		return super.keyPressed(pKeyCode, pScanCode, pModifiers);
	}
	
	@Override
	public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.render(guiGraphics, mouseX, mouseY, delta);
        int cx = width / 2;
        int cy = height / 2;
		
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        
		PoseStack ps = guiGraphics.pose();
		ps.pushPose();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
		Tesselator t = Tesselator.getInstance();
		BufferBuilder bb = t.getBuilder();
		// Every slice goes into one QUADS batch with a position and color per vertex, drawn
		// together at t.end().
		bb.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		for (int i = 0; i < getCurrent().size(); i++) {
			float s = getAngleFor(i - 0.5f);
			float e = getAngleFor(i + 0.5f);
			int colorInactive = toRGB24(255, 255, 255, 150);
			int colorActive = toRGB24(0, 100, 0, 150);
			int color;
			// The hovered slice is tinted dark green and the rest white, both at alpha 150 of 255.
			color = hovered == i ? colorActive : colorInactive;
			drawTexturedCircle(guiGraphics.pose(), bb, cx, cy, s, e, color);
		}
		t.end();
		RenderSystem.disableBlend();
		ps.popPose();

		renderText(guiGraphics, cx, cy);
	}
	
	private void drawTexturedCircle(PoseStack pose, BufferBuilder bb, float cx, float cy, float s, float e, int color) {
	    float range = e - s;
	    float step = 1f / 144f;
	    // Splits the arc into quads no wider than 1/144 radian; a 2π/8 ≈ 0.785 rad slice gives
	    // ceil(113.1) = 114 quads, and Math.max keeps at least one.
	    int sides = Math.max(1, Mth.ceil(range / step));

	    range = (float) e - s;
	    int r = (color >> 16) & 255;
	    int g = (color >> 8) & 255;
	    int b = color & 255;
	    int a = (color >> 24) & 255;

	    float div = range / sides;

	    for (int i = 0; i < sides; i++) {
	        float r1 = s + i * div;
	        float r2 = s + (i + 1) * div;

	        
	        float x1 = cx + radiusIn * (float) Math.cos(r1);
	        float y1 = cy + radiusIn * (float) Math.sin(r1);

	        
	        float x2 = cx + radiusOut * (float) Math.cos(r1);
	        float y2 = cy + radiusOut * (float) Math.sin(r1);

	        float x3 = cx + radiusOut * (float) Math.cos(r2);
	        float y3 = cy + radiusOut * (float) Math.sin(r2);

	        float x4 = cx + radiusIn * (float) Math.cos(r2);
	        float y4 = cy + radiusIn * (float) Math.sin(r2);

	        Matrix4f posMatrix = pose.last().pose();

	        // Vertices run outer r1, inner r1, inner r2, outer r2, tracing each quad's outline in
	        // order.
	        bb.vertex(posMatrix, x2, y2, 0).color(r, g, b, a).endVertex();
	        bb.vertex(posMatrix, x1, y1, 0).color(r, g, b, a).endVertex();
	        bb.vertex(posMatrix, x4, y4, 0).color(r, g, b, a).endVertex();
	        bb.vertex(posMatrix, x3, y3, 0).color(r, g, b, a).endVertex();
	    }
	}
	
	/**
	 * Alpha goes in the top byte, then red, green and blue, matching the shifts in
	 * drawTexturedCircle.
	 */
	private static int toRGB24(int r, int g, int b, int alpha) {
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int cx, int cy) {
	    // Labels sit halfway across the ring, e.g. (45 + 90) / 2 = 67.5 pixels out, at each
	    // slice's middle angle.
	    float radius = (radiusIn + radiusOut) / 2.0f;
	    for (int i = 0; i < getCurrent().size(); i++) {
	        float angle = getAngleFor(i);
	        int x = (int) (cx + radius * Math.cos(angle));
	        int y = (int) (cy + radius * Math.sin(angle));
	        int color = hovered == i ? 0xFFFFFF : 0x888888;
	        guiGraphics.drawCenteredString(this.font, getCurrent().get(i).name, x, y, color);
	    }
	}

	private List<? extends HakariScreen.AltarOption> getCurrent() {
		return pages.get(page);
	}

	// a fractional index gives the angle at the end/start of a slice
	private float getAngleFor(float i) {
		// Index 0 maps to -π/2, straight up on screen, and each whole step adds 2π/n; with n = 8,
		// slice 2 is centered at 0, straight right.
		return (i / getCurrent().size()) * ((float) Math.PI * 2) - (float) Math.PI / 2;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (hovered >= 0) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageHakari(hovered));
			// Index 4 is sent only to the server; every other index also runs pressAction locally.
			if (hovered != 4) {
				AltarMessageHakari.pressAction(Minecraft.getInstance().player, hovered);
			}
			getCurrent().get(hovered).onSelect();
			// Close screen
			this.onClose();
			return true;
		} else {
			return super.mouseClicked(mouseX, mouseY, button);
		}
	}

	@Override
	public void onClose() {
		// After the base close, the hovered option's onSelect runs, whether a click, the selector
		// key or an empty init closed the screen.
		super.onClose();
		if (hovered == -1)
			return;
		List<? extends HakariScreen.AltarOption> items = pages.get(page);
		// just in case
		if (hovered >= items.size())
			return;
		HakariScreen.AltarOption item = items.get(hovered);
		item.onSelect();
	}

	@Override
	public void mouseMoved(double pMouseX, double pMouseY) {
		super.mouseMoved(pMouseX, pMouseY);

		int cx = width / 2;
		int cy = height / 2;

		double angle = Math.atan2(pMouseY - cy, pMouseX - cx);
		// distSq holds the plain distance from the center, with the square root taken, so it
		// compares directly with the pixel radii.
		double distSq = Math.sqrt(Math.pow(pMouseX - cx, 2) + Math.pow(pMouseY - cy, 2));
		if (getCurrent().isEmpty())
			return;

		// start angle of first slice
		float start = getAngleFor(-0.5f);
		// start angle of wrap slice
		float wrap = getAngleFor(getCurrent().size() - 0.5f);

		// wrap angle to be >= start
		while (angle < start) {
			// Moves the angle into [start, start + 2π), the range the slices cover; with 8 slices
			// that is about [-1.96, 4.32), so a cursor straight left (atan2 = π) lands in slice 6,
			// centered at π.
			angle += (float) (Math.PI * 2);
		}
		while (angle >= wrap) {
			angle -= (float) (Math.PI * 2);
		}

		hovered = -1;
		for (int i = 0; i < getCurrent().size(); i++) {
			float s = getAngleFor(i - 0.5f);
			float e = getAngleFor(i + 0.5f);

			// hovering!
			if (angle >= s && angle < e && distSq >= radiusIn && distSq < radiusOut) {
				hovered = i;
				break;
			}
		}

		// no page scroll in slice controls
		if (distSq < radiusOut)
			return;
		// Paging needs more than one page and a cursor beyond radiusOut: the right half of the
		// window moves forward unless on the last page, the left half back unless on page 0.
		if (pages.size() > 1) {
			if (pages.size() - 1 > page && pMouseX > width / 2.0 && pMouseX < width && pMouseY > 0.0
					&& pMouseY < height) {
				// The page turns on the 20th qualifying move; the count wraps at 60, so lingering
				// turns another page every 60 moves.
				hover++;
				if (hover == 20) {
					page++;
				}
				if (hover == 60) {
					hover = 0;
				}
				return;
			} else if (page > 0 && pMouseX > 0.0 && pMouseX < width / 2.0 && pMouseY > 0.0 && pMouseY < height) {
				hover++;
				if (hover == 20) {
					page--;
				}
				if (hover == 60) {
					hover = 0;
				}
				return;
			} else {
				// Leaving both zones resets the count, so the next turn needs 20 fresh moves.
				if (hover > 0) {
					hover = 0;
					return;
				}
			}
		}
	}
}
