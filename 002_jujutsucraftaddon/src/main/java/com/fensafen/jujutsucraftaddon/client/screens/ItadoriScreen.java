/*
 * Shows a radial menu of nine technique entries as translucent ring slices around the screen
 * center, and reports the chosen slice index to the server. init sizes the ring from the window
 * and cuts the entries into pages of up to 24. mouseMoved maps the cursor to the slice index kept
 * in hovered, which render, renderText, mouseClicked and onClose read. A click on any slice sends
 * an AltarMessageItadori packet, runs pressAction for the same index on the client player and
 * closes the screen. The page index is static and outlives each instance.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class ItadoriScreen extends Screen {

	/**
	 * Ring bounds in GUI pixels, recomputed by init with radiusOut always twice radiusIn.
	 */
	private int radiusIn = 50, radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	/**
	 * Counts mouse moves spent in a page-turn zone outside the ring.
	 */
	private int hover;
	/**
	 * Shared by every instance of this class; init falls back to 0 when it exceeds the rebuilt
	 * page list.
	 */
	private static int page;
	/**
	 * Pages are subList views over the options list; nine options fit on one page.
	 */
	private final List<List<ItadoriScreen.AltarOption>> pages = new ArrayList<>();

	public ItadoriScreen() {
		super(Component.literal("Skill List"));
	}
	
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Entry with a fixed display name; onSelect has an empty body.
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

		// On a 320x180 GUI, 180 / 6 = 30 gives radiusIn 30 and radiusOut 60; the clamp keeps
		// radiusIn within 25 to 50 for any window.
		radiusIn = Mth.clamp(Math.min(width, height) / 6, 25, 50);
		radiusOut = radiusIn * 2;

		pages.clear();
		List<ItadoriScreen.AltarOption> options = getOptions();
		// split
		int pageCount = options.size() / MAX_ITEMS;
		for (int i = 0; i < pageCount; i++) {
			pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}
		// add remaining
		int remaining = options.size() % MAX_ITEMS;
		// Nine options leave 0 full pages and a remainder of 9, so this adds the single page.
		if (remaining > 0) {
			pages.add(options.subList(pageCount * MAX_ITEMS, pageCount * MAX_ITEMS + remaining));
		}

		if (page >= pages.size()) {
			page = 0;
		}

		// getCurrent cannot index an empty page list, so the screen closes right away.
		if (pages.isEmpty()) {
			onClose();
		}
	}

	/**
	 * List order is the index sent to the server, from 0 for Strong Attack to 8 for Itadori
	 * Shrine.
	 */
	private List<ItadoriScreen.AltarOption> getOptions() {
		List<ItadoriScreen.AltarOption> list = new ArrayList<>();
		list.add(new ItadoriScreen.AltarOption("Strong Attack"));
		list.add(new ItadoriScreen.AltarOption("Barrage Attack"));
		list.add(new ItadoriScreen.AltarOption("Run Attack"));
		list.add(new ItadoriScreen.AltarOption("Jump Attack"));
		list.add(new ItadoriScreen.AltarOption("Piercing Blood"));
		list.add(new ItadoriScreen.AltarOption("Soul Dismantle"));
		list.add(new ItadoriScreen.AltarOption("Soul Cleave"));
		list.add(new ItadoriScreen.AltarOption("Soul Cleave - SpiderWeb"));
		list.add(new ItadoriScreen.AltarOption("Itadori Shrine"));
		return list;
	}

	@Override
	public boolean keyPressed(int pKeyCode, int pScanCode, int pModifiers) {
		// The ALTAR_SELECTOR key closes the menu; the event still goes on to Screen.keyPressed.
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
		// All slices are batched as colored quads and drawn together by t.end().
		bb.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		for (int i = 0; i < getCurrent().size(); i++) {
			float s = getAngleFor(i - 0.5f);
			float e = getAngleFor(i + 0.5f);
			int colorInactive = toRGB24(255, 255, 255, 150);
			int colorActive = toRGB24(0, 0, 0, 150);
			// The hovered slice takes colorInactive (white) and every other slice colorActive
			// (black), both at alpha 150.
			int color = hovered == i ? colorInactive : colorActive;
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
	    // Each quad covers at most 1/144 radian; a 2π/9 ≈ 0.698 rad slice needs ceil(100.5) = 101
	    // quads, and at least one is always drawn.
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

	        
	        // Inner points lie on radiusIn and outer points on radiusOut, at the segment's end
	        // angles r1 and r2; screen y grows downward, so angles advance clockwise.
	        float x1 = cx + radiusIn * (float) Math.cos(r1);
	        float y1 = cy + radiusIn * (float) Math.sin(r1);

	        
	        float x2 = cx + radiusOut * (float) Math.cos(r1);
	        float y2 = cy + radiusOut * (float) Math.sin(r1);

	        float x3 = cx + radiusOut * (float) Math.cos(r2);
	        float y3 = cy + radiusOut * (float) Math.sin(r2);

	        float x4 = cx + radiusIn * (float) Math.cos(r2);
	        float y4 = cy + radiusIn * (float) Math.sin(r2);

	        Matrix4f posMatrix = pose.last().pose();

	        // The corner order outer r1, inner r1, inner r2, outer r2 walks the quad's outline
	        // without crossing.
	        bb.vertex(posMatrix, x2, y2, 0).color(r, g, b, a).endVertex();
	        bb.vertex(posMatrix, x1, y1, 0).color(r, g, b, a).endVertex();
	        bb.vertex(posMatrix, x4, y4, 0).color(r, g, b, a).endVertex();
	        bb.vertex(posMatrix, x3, y3, 0).color(r, g, b, a).endVertex();
	    }
	}
	
	private static int toRGB24(int r, int g, int b, int alpha) {
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int cx, int cy) {
	    // With radii 30 and 60 the labels sit 45 pixels out, each centered on its slice's middle
	    // angle.
	    float radius = (radiusIn + radiusOut) / 2.0f;
	    for (int i = 0; i < getCurrent().size(); i++) {
	        float angle = getAngleFor(i);
	        int x = (int) (cx + radius * Math.cos(angle));
	        int y = (int) (cy + radius * Math.sin(angle));
	        int color = hovered == i ? 0xFFFFFF : 0x888888;
	        guiGraphics.drawCenteredString(this.font, getCurrent().get(i).name, x, y, color);
	    }
	}

	private List<? extends ItadoriScreen.AltarOption> getCurrent() {
		return pages.get(page);
	}

	// a fractional index gives the angle at the end/start of a slice
	private float getAngleFor(float i) {
		// Whole indices give slice centers, starting straight up at -π/2; with 9 slices each step
		// adds 40 degrees, and half steps give the slice edges.
		return (i / getCurrent().size()) * ((float) Math.PI * 2) - (float) Math.PI / 2;
	}

	/**
	 * -1 means no slice is under the cursor; mouseMoved sets it, and the click, render and close
	 * paths read it.
	 */
	private int hovered = -1;

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (hovered >= 0) {
			// hovered counts within the current page, which matches the getOptions index while
			// only one page exists.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageItadori(hovered));
			AltarMessageItadori.pressAction(Minecraft.getInstance().player, hovered);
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
		// Once the base screen closes, the hovered entry's onSelect runs, whether a click, the
		// selector key or init closed it.
		super.onClose();
		if (hovered == -1)
			return;
		List<? extends ItadoriScreen.AltarOption> items = pages.get(page);
		// just in case
		if (hovered >= items.size())
			return;
		ItadoriScreen.AltarOption item = items.get(hovered);
		item.onSelect();
	}

	@Override
	public void mouseMoved(double pMouseX, double pMouseY) {
		super.mouseMoved(pMouseX, pMouseY);

		int cx = width / 2;
		int cy = height / 2;

		double angle = Math.atan2(pMouseY - cy, pMouseX - cx);
		// distSq is the square-rooted distance, so it compares directly with the pixel radii.
		double distSq = Math.sqrt(Math.pow(pMouseX - cx, 2) + Math.pow(pMouseY - cy, 2));
		if (getCurrent().isEmpty())
			return;

		// start angle of first slice
		float start = getAngleFor(-0.5f);
		// start angle of wrap slice
		float wrap = getAngleFor(getCurrent().size() - 0.5f);

		// wrap angle to be >= start
		while (angle < start) {
			// Normalizes into [start, start + 2π), about [-1.92, 4.36) for nine slices; a cursor
			// straight left gives π ≈ 3.14, inside slice 7's span of about 2.97 to 3.67.
			angle += (float) (Math.PI * 2);
		}
		while (angle >= wrap) {
			angle -= (float) (Math.PI * 2);
		}

		// Reset on every move, so a cursor off the ring band leaves nothing hovered.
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
		// Turning needs more than one page and the cursor beyond radiusOut: the right half of the
		// window steps forward, the left half back.
		if (pages.size() > 1) {
			if (pages.size() - 1 > page && pMouseX > width / 2.0 && pMouseX < width && pMouseY > 0.0
					&& pMouseY < height) {
				// The page changes at the 20th move in the zone and the count wraps at 60, so
				// lingering turns a further page every 60 moves.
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
				// Leaving both zones clears the count before any further turn.
				if (hover > 0) {
					hover = 0;
					return;
				}
			}
		}
	}
}
