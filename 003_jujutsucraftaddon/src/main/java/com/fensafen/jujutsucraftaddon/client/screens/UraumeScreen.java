/*
 * Shows a radial menu in which each option is a slice of a ring centred on the screen, with its
 * label drawn halfway across the ring. m_7856_ builds pages of up to 24 options from getOptions;
 * the six fixed options fill one page. Rendering batches every slice into one quad buffer.
 * m_94757_ turns the cursor's angle and distance into the hovered index, and can turn pages after
 * repeated calls outside the ring. A click on a slice sends its index to the server, runs
 * AltarMessageUraume.pressAction locally and closes the screen.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class UraumeScreen extends Screen {
	private static final ResourceLocation BACKGROUND_TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/gui/background.png");

	/**
	 * Counts successive m_94757_ calls made with the cursor on a page-turn half. The page turns
	 * when the count reaches 20 and the count wraps to 0 at 60, so holding still turns again on
	 * the 80th call; it counts calls, not time.
	 */
	private int hover;
	/**
	 * Hover needs a cursor distance in [RADIUS_IN, RADIUS_OUT), the same band the slices fill.
	 */
	private static final int RADIUS_IN = 50;
	private static final int RADIUS_OUT = 100;
	private static final int MAX_ITEMS = 24;

	/**
	 * Static, so the last page shown carries over to the next opening; m_7856_ resets it to 0 if
	 * that page no longer exists.
	 */
	private static int page = 0;
	private final List<List<UraumeScreen.AltarOption>> pages = new ArrayList<>();
	/**
	 * Index into the current page under the cursor, or -1 when none.
	 */
	private int hovered = -1;

	public UraumeScreen() {
		super(Component.m_237113_("Skill List"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	protected void m_7856_() {
		super.m_7856_();
		this.pages.clear();

		List<UraumeScreen.AltarOption> options = this.getOptions();
		// Splits the options into full pages of MAX_ITEMS plus one partial page, as subList views
		// of options. Six options give fullCount 0 and leftOver 6, so one page; 50 would give two
		// pages of 24 and one of 2.
		int fullCount = options.size() / MAX_ITEMS;

		for (int i = 0; i < fullCount; ++i) {
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		}

		int leftOver = options.size() % MAX_ITEMS;
		if (leftOver > 0) {
			this.pages.add(options.subList(fullCount * MAX_ITEMS, fullCount * MAX_ITEMS + leftOver));
		}

		if (page >= this.pages.size()) {
			page = 0;
		}

		// With no pages, getCurrent would have nothing to return, so the screen closes.
		if (this.pages.isEmpty()) {
			this.m_7379_();
		}
	}

	private List<UraumeScreen.AltarOption> getOptions() {
		List<UraumeScreen.AltarOption> options = new ArrayList<>();
		options.add(new UraumeScreen.AltarOption("Strong Attack"));
		// Labels are translated once here; an option's position in this list is the index its
		// click sends.
		options.add(new UraumeScreen.AltarOption(Component.m_237115_("jujutsu.technique.uraume_5").getString()));
		options.add(new UraumeScreen.AltarOption(Component.m_237115_("jujutsu.technique.uraume_6").getString()));
		options.add(new UraumeScreen.AltarOption(Component.m_237115_("jujutsu.technique.uraume_8").getString()));
		options.add(new UraumeScreen.AltarOption(Component.m_237115_("jujutsu.technique.uraume_9").getString()));
		options.add(new UraumeScreen.AltarOption("Domain Expansion"));
		return options;
	}

	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.m_88315_(guiGraphics, mouseX, mouseY, delta);
		int centerX = this.f_96543_ / 2, centerY = this.f_96544_ / 2; // Circle's center position (screen center)

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc(); // Allows blending for transparent colors
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F); // Ensure normal colors

		// Start drawing the ring
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		// All slices go into one QUADS buffer whose vertices carry a position and a color, drawn
		// together when the tesselator is ended below.
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

		for (int i = 0; i < this.getCurrent().size(); ++i) {
			// Each slice spans half an option's angle on either side of its centre, so
			// neighbouring slices meet and the ring closes.
			float start = getAngleFor(i - 0.5F);
			float end = getAngleFor(i + 0.5F);

			UraumeScreen.AltarOption item = this.getCurrent().get(i);

			// Draw the ring segment in a solid color
			int bgColorHovered = toRGB24(190, 210, 255, 150);
			int bgColorNormal = toRGB24(138, 180, 248, 150);
			int color = (hovered == i) ? bgColorHovered : bgColorNormal;
			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, start, end, color);
		}

		// End drawing
		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();

		// Render the text on top of the circle
		this.renderText(guiGraphics, centerX, centerY);
	}

	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, final float centerX, final float centerY, float start, float end, int color) {
		float delta = end - start;
		final float precision = 0.0069444445F;
		// Each slice is cut into short steps so the arc looks curved. With six options a slice
		// spans about 1.047 rad, which is about 150 steps of 0.0069 rad.
		int segments = Math.max(1, Mth.m_14167_(delta / precision));

		delta = end - start;

		// Extract color components
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int a = (color >> 24) & 0xFF;

		float stepSize = delta / segments;

		for (int i = 0; i < segments; ++i) {
			float angle1 = start + i * stepSize;
			float angle2 = start + (i + 1) * stepSize;

			// Calculate vertex coordinates for each segment
			float innerX1 = centerX + RADIUS_IN * (float) Math.cos(angle1);
			float innerY1 = centerY + RADIUS_IN * (float) Math.sin(angle1);
			float outerX1 = centerX + RADIUS_OUT * (float) Math.cos(angle1);
			float outerY1 = centerY + RADIUS_OUT * (float) Math.sin(angle1);
			float outerX2 = centerX + RADIUS_OUT * (float) Math.cos(angle2);
			float outerY2 = centerY + RADIUS_OUT * (float) Math.sin(angle2);
			float innerX2 = centerX + RADIUS_IN * (float) Math.cos(angle2);
			float innerY2 = centerY + RADIUS_IN * (float) Math.sin(angle2);

			var last = poseStack.m_85850_();
			Matrix4f pose = last.m_252922_(); // Get the transformation matrix

			// Add colored vertices to fill the donut (outer and inner radius)
			buffer.m_252986_(pose, outerX1, outerY1, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(pose, innerX1, innerY1, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(pose, innerX2, innerY2, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(pose, outerX2, outerY2, 0).m_6122_(r, g, b, a).m_5752_();
		}
	}

	private static int toRGB24(int r, int g, int b, int a) {
		// Packs as ARGB with alpha in the top byte. Alpha 150 sets the sign bit, which the >> 24 &
		// 0xFF unpacking discards.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// 75 px, halfway through the 50 to 100 px ring.
		float textRadius = (RADIUS_IN + RADIUS_OUT) / 2.0f; // Middle of the donut area

		for (int i = 0; i < this.getCurrent().size(); ++i) {
			float angle = this.getAngleFor(i);
			int xPos = (int) (centerX + textRadius * Math.cos(angle));
			int yPos = (int) (centerY + textRadius * Math.sin(angle));

			// Determine the color based on hover state
			int color = (hovered == i) ? 0xFFFFFF : 0x888888; // White if hovered, gray if not

			// Render the text at the specified position
			guiGraphics.m_280137_(this.f_96547_, this.getCurrent().get(i).name, xPos, yPos, color);
		}
	}

	// OPTIONS
	private List<? extends UraumeScreen.AltarOption> getCurrent() {
		return this.pages.get(page);
	}

	// GET ANGLE
	private float getAngleFor(float option) {
		// Maps an option index to radians starting at -π/2, so option 0 points straight up (screen
		// y grows downward) and later options follow clockwise. Half-step inputs give slice edges.
		// With 6 options, option 1 sits at 2π/6 - π/2 = -π/6.
		return option / this.getCurrent().size() * 6.2831855F - 1.5707964F;
	}

	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Only a click while a slice is hovered is handled here; any other click goes to super.
		if (this.hovered >= 0) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageUraume(this.hovered));
			// The same index goes both to the server and to pressAction with the local player.
			AltarMessageUraume.pressAction(Minecraft.m_91087_().f_91074_, this.hovered);

			UraumeScreen.AltarOption chosenOption = this.getCurrent().get(this.hovered);
			chosenOption.onSelect(); // Trigger the option callback (onSelect)
			this.m_7379_();
			return true;
		}

		return super.m_6375_(mouseX, mouseY, button);
	}

	public void m_7379_() {
		super.m_7379_();
		// hovered can come from a longer page, because m_94757_ sets it before a page turn, so it
		// is checked against the current page size before onSelect runs.
		if (this.hovered != -1) {
			// Ensure hovered is within the valid range for the current page
			List<? extends UraumeScreen.AltarOption> currentOptions = this.pages.get(page);
			if (hovered < currentOptions.size()) {
				UraumeScreen.AltarOption chosenOption = currentOptions.get(hovered);
				chosenOption.onSelect();
			}
		}
	}

	public void m_94757_(double pMouseX, double pMouseY) {
		super.m_94757_(pMouseX, pMouseY);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		double angle = Math.atan2((double) (pMouseY - (double) centerY), (double) (pMouseX - (double) centerX));
		double radius = Math.sqrt(Math.pow(pMouseX - (double) centerX, 2.0D) + Math.pow(pMouseY - (double) centerY, 2.0D));
		float first;
		float last;
		if (!this.getCurrent().isEmpty()) {
			first = this.getAngleFor(-0.5F);
			last = this.getAngleFor((float) this.getCurrent().size() - 0.5F);

			// Shifts the angle by whole turns into [first, last), one turn starting at slice 0's
			// leading edge. With 6 options that is [-2π/3, 4π/3). A cursor straight above the
			// centre gives -π/2, which falls in slice 0's range [-2π/3, -π/3).
			while (angle < (double) first) {
				angle += 6.2831854820251465D;
			}

			while (angle >= (double) last) {
				angle -= 6.2831854820251465D;
			}

			// Cleared first, so a cursor in the hole or beyond the ring leaves nothing hovered.
			this.hovered = -1;

			// Detect hover within donut area
			for (int i = 0; i < this.getCurrent().size(); ++i) {
				float start = this.getAngleFor((float) i - 0.5F);
				float end = this.getAngleFor((float) i + 0.5F);

				// Only detect hover between RADIUS_IN and RADIUS_OUT
				if (angle >= (double) start && angle < (double) end && radius >= RADIUS_IN && radius < RADIUS_OUT) {
					this.hovered = i;
					break;
				}
			}

			// Page switching only happens outside the ring
			if (radius < RADIUS_OUT) {
				return;
			}

			// Hovering on the right or left half for a while turns the page
			if (this.pages.size() > 1) {
				// The right half pages forward only if a later page exists; the left half pages
				// back only if page > 0.
				if (this.pages.size() - 1 > page && pMouseX > this.f_96543_ / 2.0D && pMouseX < (double) this.f_96543_ && pMouseY > 0.0D && pMouseY < (double) this.f_96544_) {
					++this.hover;
					if (this.hover == 20) {
						++page;
					}

					if (this.hover == 60) {
						this.hover = 0;
					}
					return;
				} else if (page > 0 && pMouseX > 0.0D && pMouseX < this.f_96543_ / 2.0D && pMouseY > 0.0D && pMouseY < (double) this.f_96544_) {
					++this.hover;
					if (this.hover == 20) {
						--page;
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
		}
	}

	/**
	 * Holds a label; onSelect is an empty hook called on click and on close.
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
