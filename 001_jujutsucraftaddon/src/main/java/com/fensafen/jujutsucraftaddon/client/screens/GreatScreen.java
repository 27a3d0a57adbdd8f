/*
 * Shows a ring menu of five mode entries, each carrying its list index and the local player's
 * UUID. A click on the hovered entry sends those two values to the server in an
 * AltarMessageMasteryTwo. m_7856_ sizes the ring and pages the entries, and m_94757_ maps the
 * pointer to hovered and handles page flips outside the ring. The render method draws the sectors
 * and labels from that shared hovered value.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class GreatScreen extends Screen {
	private int radiusIn = 50;
	private int radiusOut = 100;
	private static final int MAX_ITEMS = 24;
	private int hover;
	private int page;
	private final List<List<AltarOption>> pages = new ArrayList<>();
	/**
	 * hovered is the position under the pointer within the current page, or -1 for none.
	 */
	private int hovered = -1;
	public GreatScreen() {
		super(Component.m_237113_("Skill List"));
	}
	public boolean m_7043_() {
		return false;
	}
	public boolean m_6913_() {
		return true;
	}
	protected void m_7856_() {
		super.m_7856_();
		// The smaller screen dimension divided by 6 is passed through Mth.m_14045_ with bounds 25
		// and 50, and the outer radius is twice that.
		this.radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 25, 50);
		this.radiusOut = this.radiusIn * 2;
		this.pages.clear();
		List<AltarOption> options = getOptions();
		// count is the number of full 24-entry pages. The five options here leave count at 0 and
		// form a single page from the remainder.
		int count = options.size() / 24;
		for (int i = 0; i < count; i++)
			this.pages.add(options.subList(i * 24, (i + 1) * 24));
		int remainder = options.size() % 24;
		if (remainder > 0)
			this.pages.add(options.subList(count * 24, count * 24 + remainder));
		if (this.page >= this.pages.size())
			this.page = 0;
		// With no local player, getOptions returns nothing, pages stays empty and m_7379_ is
		// called.
		if (this.pages.isEmpty())
			m_7379_();
	}
	/**
	 * Returns five entries indexed 0 to 4 in list order. Labels starting with § use Minecraft's
	 * section-sign formatting codes. Each entry reads the player's UUID as it is built, which is
	 * why no player means an empty list.
	 */
	private List<AltarOption> getOptions() {
		List<AltarOption> options = new ArrayList<>();

		Player player = Minecraft.m_91087_().f_91074_;
		if (player == null)
			return options;

		options.add(new AltarOption("Disabled", 0, player));
		options.add(new AltarOption("§4Damage Mode", 1, player));
		options.add(new AltarOption("§5Amplification Mode", 2, player));
		options.add(new AltarOption("§dFBE Mode", 3, player));
		options.add(new AltarOption("§bS-Domain Mode", 4, player));
		return options;
	}
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return super.m_7933_(keyCode, scanCode, modifiers);
		}

		// Only when a local player exists is the key of mc.f_91066_.f_92092_ compared, with
		// m_7379_ called on a match. Every path still reaches super.
		if (keyCode == mc.f_91066_.f_92092_.getKey().m_84873_()) {
			m_7379_();
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		// The KEY_WHEEL key code also triggers m_7379_ before the event goes to super.
		if (pKeyCode == JujutsucraftaddonModKeyMappings.KEY_WHEEL.getKey().m_84873_())
			m_7379_();
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}
	public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		super.m_88315_(guiGraphics, mouseX, mouseY, delta);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		guiGraphics.m_280168_().m_85836_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		// Every segment is appended to this one QUADS buffer before the single m_85914_ call after
		// the loop.
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		for (int i = 0; i < getCurrent().size(); i++) {
			// With five entries, each segment spans 72 degrees, and segment 0 runs from -126 to
			// -54 degrees, centered straight up.
			float startAngle = getAngleFor(i - 0.5F);
			float endAngle = getAngleFor(i + 0.5F);
			int black = toRGB24(0, 0, 0, 150);
			int red = toRGB24(255, 50, 50, 150);
			// With no hover, every segment is 0, 0, 0 at alpha 150. Once something is hovered, the
			// hovered segment turns 255, 50, 50 and the rest stay dark.
			int color = (this.hovered == i) ? red : black;
			drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
		}
		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280168_().m_85849_();
		renderText(guiGraphics, centerX, centerY);
	}
	/**
	 * Builds one sector of the ring from slices of 1/144 radian. A five-entry segment spans about
	 * 1.257 radians, giving about 181 quads, and Math.max keeps at least one.
	 */
	private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
			float startAngle, float endAngle, int color) {
		float angle = endAngle - startAngle;
		float precision = 0.0069444445F;
		int sections = Math.max(1, Mth.m_14167_(angle / precision));
		angle = endAngle - startAngle;
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		// Masking after the shift recovers the alpha byte even though an alpha of 150 makes the
		// packed int negative.
		int a = (color >> 24) & 0xFF;
		float slice = angle / sections;
		for (int i = 0; i < sections; i++) {
			float angle1 = startAngle + i * slice;
			float angle2 = startAngle + (i + 1) * slice;
			float x1 = centerX + this.radiusIn * (float)Math.cos(angle1);
			float y1 = centerY + this.radiusIn * (float)Math.sin(angle1);
			float x2 = centerX + this.radiusOut * (float)Math.cos(angle1);
			float y2 = centerY + this.radiusOut * (float)Math.sin(angle1);
			float x3 = centerX + this.radiusOut * (float)Math.cos(angle2);
			float y3 = centerY + this.radiusOut * (float)Math.sin(angle2);
			float x4 = centerX + this.radiusIn * (float)Math.cos(angle2);
			float y4 = centerY + this.radiusIn * (float)Math.sin(angle2);
			Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
			// The vertices run outer-start, inner-start, inner-end, outer-end around each slice.
			buffer.m_252986_(matrix4f, x2, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x4, y4, 0.0F).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix4f, x3, y3, 0.0F).m_6122_(r, g, b, a).m_5752_();
		}
	}
	private static int toRGB24(int r, int g, int b, int a) {
		// The red hover color packs as 150 << 24 | 255 << 16 | 50 << 8 | 50.
		return a << 24 | r << 16 | g << 8 | b;
	}
	private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels are placed on the ring's middle circle, at radius 75 with the default radii.
		float radius = (this.radiusIn + this.radiusOut) / 2.0F;
		for (int i = 0; i < getCurrent().size(); i++) {
			float angle = getAngleFor(i);
			int x = (int)(centerX + radius * Math.cos(angle));
			int y = (int)(centerY + radius * Math.sin(angle));
			// The hovered label uses 0xFFFFFF and the others 0x888888.
			int color = (this.hovered == i) ? 16777215 : 8947848;
			guiGraphics.m_280137_(this.f_96547_, ((AltarOption)this.getCurrent().get(i)).name, x, y, color);
		}
	}
	private List<? extends AltarOption> getCurrent() {
		return this.pages.get(this.page);
	}
	private float getAngleFor(float index) {
		// With five entries, index 1 maps to 72 - 90 = -18 degrees.
		return index / getCurrent().size() * 6.2831855F - 1.5707964F;
	}
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Only a hovered segment consumes the click. Its onSelect sends the message, then m_7379_
		// runs; otherwise the click goes to super.
		if (this.hovered >= 0) {
			getCurrent().get(this.hovered).onSelect();
			m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}
	public void m_7379_() {
		super.m_7379_();
	}
	public void m_94757_(double pMouseX, double pMouseY) {
		super.m_94757_(pMouseX, pMouseY);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		double mouseAngle = Math.atan2(pMouseY - centerY, pMouseX - centerX);
		double mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2.0D) + Math.pow(pMouseY - centerY, 2.0D));
		if (!getCurrent().isEmpty()) {
			float startAngle = getAngleFor(-0.5F);
			float endAngle = getAngleFor(getCurrent().size() - 0.5F);
			// Whole-turn shifts bring the angle into [startAngle, endAngle), which is -126 to 234
			// degrees for five entries. For example, -150 becomes 210, inside segment 4 (162 to
			// 234).
			while (mouseAngle < startAngle) {
				mouseAngle += 6.2831854820251465D;
			}
			while (mouseAngle >= endAngle) {
				mouseAngle -= 6.2831854820251465D;
			}
			// hovered is set only when both angle and distance fall inside a segment's half-open
			// ranges.
			this.hovered = -1;
			for (int i = 0; i < getCurrent().size(); i++) {
				float currentStart = getAngleFor(i - 0.5F);
				float currentEnd = getAngleFor(i + 0.5F);
				if (mouseAngle >= currentStart && mouseAngle < currentEnd && mousePos >= this.radiusIn && mousePos < this.radiusOut) {
					this.hovered = i;
					break;
				}
			}
			// Pages can flip only while the pointer is at or beyond the outer radius.
			if (mousePos < this.radiusOut)
				return;
			if (this.pages.size() > 1) {
				// Right half with a later page: the page advances on the 20th such call, and the
				// counter wraps at 60.
				if (this.pages.size() - 1 > this.page && pMouseX > (this.f_96543_ / 2.0D) && pMouseX < this.f_96543_ && pMouseY > 0.0D && pMouseY < this.f_96544_) {
					this.hover++;
					if (this.hover == 20)
						this.page++;
					if (this.hover == 60)
						this.hover = 0;
				} else {
					// The left half steps back a page the same way. Elsewhere, a nonzero counter
					// is reset.
					if (this.page > 0 && pMouseX > 0.0D && pMouseX < (this.f_96543_ / 2.0D) && pMouseY > 0.0D && pMouseY < this.f_96544_) {
						this.hover++;
						if (this.hover == 20)
							this.page--;
					} else if (this.hover > 0) {
						this.hover = 0;
						return;
					}
					if (this.hover == 60)
						this.hover = 0;
				}
			}
		}
	}
	private static class AltarOption {
		final String name;
		/**
		 * index is the entry's position in getOptions, and it is what the server message carries.
		 */
		private int index;
		final UUID playerUUID;
		AltarOption(String name, int index, Player player) {
			this.name = name;
			this.index = index;
			// The UUID is captured once here, so the message names the player present when the
			// options were built.
			this.playerUUID = player.m_20148_();
		}
		void onSelect() {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMasteryTwo(this.index, this.playerUUID));
		}
	}
}
