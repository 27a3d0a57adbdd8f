package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMahito;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class MahitoScreen extends Screen {

	// Inner and outer radius of the ring
	private int radiusIn = 50;
	private int radiusOut = (radiusIn * 2);

	// How many options to allow per page.
	private static final int MAX_ITEMS = 24;
	private int hover;
	private int page;
	private final List<List<AltarOption>> pages = new ArrayList<>();

	// Currently hovered option
	private int hovered = -1;

	public MahitoScreen() {
		super(Component.m_237113_("Skill List"));
	}

	// Keeps the game from pausing while the screen is open.
	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Ring size follows the smaller screen side over 6, clamped to 25..50; a 240-high window
		// gives an inner radius of 40 and an outer one of 80.
		this.radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		this.radiusOut = radiusIn * 2;

		// Adds the options to the pages
		this.pages.clear();
		List<AltarOption> options = this.getOptions();
		// Full pages come first, then one page for any leftover; seven options with 24 per page
		// give no full page and one page of 7. Each page is a view into the options list.
		for (int i = 0, count = options.size() / MAX_ITEMS; i < count; i++)
			this.pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
		int remainder = options.size() % MAX_ITEMS;
		if (remainder > 0)
			this.pages.add(options.subList(options.size() / MAX_ITEMS * MAX_ITEMS, options.size() / MAX_ITEMS * MAX_ITEMS + remainder));
		// Keeps the saved page index valid after the option list shrinks on re-init.
		if (this.page >= this.pages.size())
			this.page = 0;

		// Closes the screen when there are no pages, because getCurrent indexes the page list
		// directly.
		if (this.pages.isEmpty())
			this.m_7379_();
	}

	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack2").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack3").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack5").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack4").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.mahito_body_repel2").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.attack8").getString()));
		options.add(new AltarOption(Component.m_237115_("jujutsu.technique.mahito7").getString()));
		return options;
	}

	@Override
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		// The selector key toggles the screen shut but is still passed on to the default handling.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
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
		RenderSystem.setShaderColor(1, 1, 1, 1);
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);

		// Get the buffer builder instance and prepare it for drawing coloured quads.
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

		for (int i = 0; i < this.getCurrent().size(); i++) {
			float startAngle = this.getAngleFor(i - 0.5f);
			float endAngle = this.getAngleFor(i + 0.5f);
			int white = toRGB24(255, 255, 255, 150);
			int black = toRGB24(75, 0, 130, 150);

			int color = this.hovered == i ? black : white;

			// Draws the ring in sections.
			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}

		// Draws the buffer.
		tesselator.m_85914_();

		// Resets blending and the pose stack for other rendering.
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();

		this.renderText(guiGraphics, centerX, centerY);
	}

	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle, float endAngle, int color) {
		// Splits the arc into small slices so it looks round.
		float angle = endAngle - startAngle;
		final float precision = 0.0069444445F;
		// At least one slice even for a zero-width arc; a segment of a 7-option ring (about 0.898
		// rad) gives roughly 130 slices.
		int sections = Math.max(1, Mth.m_14167_(angle / precision));

		angle = endAngle - startAngle;

		// Channels pulled out of the ARGB color.
		int r = (color >> 16) & 0xFF; // Red.
		int g = (color >> 8) & 0xFF; // Green.
		int b = color & 0xFF; // Blue.
		int a = (color >> 24) & 0xFF; // Alpha.

		float slice = angle / sections; // Divides the arc into equal parts.
		for (int i = 0; i < sections; i++) {
			float angle1 = startAngle + i * slice; // Angle for slice start.
			float angle2 = startAngle + (i + 1) * slice; // Angle for slice end.

			float x1 = centerX + radiusIn * (float)Math.cos(angle1); // Inner start point.
			float y1 = centerY + radiusIn * (float)Math.sin(angle1);
			float x2 = centerX + radiusOut * (float)Math.cos(angle1); // Outer start point.
			float y2 = centerY + radiusOut * (float)Math.sin(angle1);
			float x3 = centerX + radiusOut * (float)Math.cos(angle2); // Outer end point.
			float y3 = centerY + radiusOut * (float)Math.sin(angle2);
			float x4 = centerX + radiusIn * (float)Math.cos(angle2); // Inner end point.
			float y4 = centerY + radiusIn * (float)Math.sin(angle2);
			// Adds the four corners of the slice as one quad.
			Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
			// Outer start, inner start, inner end, outer end: the corners go round the slice in
			// order so the quad does not cross itself.
			buffer.m_252986_(matrix4f, x2, y2, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0).m_6122_(r, g, b, a).m_5752_();
		}
	}

	// Packs the channels as ARGB, alpha first.
	private static int toRGB24(int r, int g, int b, int a) {
		// Alpha 150 shifted by 24 gives 0x96000000, a negative int; drawTexturedCircle masks the
		// channels back out.
		return a << 24 | r << 16 | g << 8 | b;
	}

	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Text sits midway through the ring, 75 for radii 50 and 100.
		float radius = (radiusIn + radiusOut) / 2f;
		for (int i = 0; i < this.getCurrent().size(); i++) {
			float angle = this.getAngleFor(i);
			int x = (int) (centerX + radius * Math.cos(angle));
			int y = (int) (centerY + radius * Math.sin(angle));
			int color = this.hovered == i ? 0xFFFFFF : 0x888888;
			guiGraphics.m_280137_(this.f_96547_, this.getCurrent().get(i).name, x, y, color);
		}
	}

	private List<? extends MahitoScreen.AltarOption> getCurrent() {
		return this.pages.get(this.page);
	}

	private float getAngleFor(float index) {
		// Each option spans index-0.5 to index+0.5, so with 7 options every segment is 2π/7 wide
		// and option 0 is centered at -π/2, which points up because screen y grows downward.
		return index / this.getCurrent().size() * (float) Math.PI * 2F - (float) Math.PI * 0.5F; // Shifted so the first option sits at the top of the ring.
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (this.hovered >= 0) {
			//Send the selected option to the server
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMahito(this.hovered));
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

	// Updates the hovered segment and flips pages when the mouse rests outside the ring.
	@Override
	public void m_94757_(double mouseX, double mouseY) {
		super.m_94757_(mouseX, mouseY);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		double mouseAngle = Math.atan2(mouseY - centerY, mouseX - centerX);
		double mousePos = Math.sqrt(Math.pow(mouseX - centerX, 2) + Math.pow(mouseY - centerY, 2));

		if (!this.getCurrent().isEmpty()) {
			float startAngle = this.getAngleFor(-0.5f); // Starting angle offset, in tandem with the render code.

			float endAngle = this.getAngleFor(this.getCurrent().size() - 0.5f); // Ending angle offset, in tandem with the render code.
			while (mouseAngle < startAngle) mouseAngle += 2 * (float) Math.PI;
			while (mouseAngle >= endAngle) mouseAngle -= 2 * (float) Math.PI;

			// Tracks what ring segment it falls inside.
			this.hovered = -1;
			for (int i = 0; i < this.getCurrent().size(); i++) {
				float currentStart = this.getAngleFor(i - 0.5f);
				float currentEnd = this.getAngleFor(i + 0.5f);
				// Only the band between the inner and outer radius counts as a hit.
				if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= this.radiusIn && mousePos < this.radiusOut) {
					this.hovered = i;
					break;
				}
			}

			if (mousePos >= this.radiusOut) {
				// Right half goes to the next page, left half to the previous one.
				if (this.pages.size() > 1) {
					if (this.pages.size() - 1 > this.page && mouseX > this.f_96543_ / 2.0 && mouseX < this.f_96543_ && mouseY > 0 && mouseY < this.f_96544_) {
						// Counts mouse-move events, not time: the page flips on the 20th move and
						// the count wraps at 60, so a resting pointer flips again only after
						// further movement.
						this.hover++;
						if (this.hover == 20) {
							this.page++;
						}
						if (this.hover == 60) {
							this.hover = 0;
						}
					} else if (this.page > 0 && mouseX > 0 && mouseX < this.f_96543_ / 2.0 && mouseY > 0 && mouseY < this.f_96544_) {
						this.hover++;
						if (this.hover == 20) {
							this.page--;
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
	}

	private static class AltarOption {
		final String name;
		AltarOption(String name) {
			this.name = name;
		}
		void onSelect() { }
	}
}
