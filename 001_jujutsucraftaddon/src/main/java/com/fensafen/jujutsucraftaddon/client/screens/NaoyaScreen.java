/*
 * Shows a ring menu of four options, drawn as equal slices around the screen centre between an
 * inner and outer radius. Mouse movement works out which slice the pointer is over and stores its
 * index in `hovered`. A click then reads that field, sends it to the server in an
 * `AltarMessageNaoya`, and calls `m_7379_`. The drawing, the hit test and the label placement all
 * use `angleFor`, so slice edges on screen match the areas that react to the pointer.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageNaoya;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class NaoyaScreen extends Screen {
	/**
	 * Defaults until the radii are recomputed from the screen's two size fields. `hovered` is -1
	 * whenever the pointer is off the ring.
	 */
	private int radiusIn = 46;
	private int radiusOut = 92;
	private int hovered = -1;

	public NaoyaScreen() {
		super(Component.m_237113_("Projection Sorcery"));
	}

	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// The inner radius is a sixth of the smaller screen size, passed through `Mth.m_14045_`
		// with 23 and 46. The outer radius is always double, so the ring is as wide as the hole in
		// the middle.
		this.radiusIn = Mth.m_14045_(Math.min(this.f_96543_, this.f_96544_) / 6, 23, 46);
		this.radiusOut = this.radiusIn * 2;
	}

	public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		// The key bound to `ALTAR_SELECTOR` calls `m_7379_`, but the key event still goes on to
		// the superclass.
		if (keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
		}
		return super.m_7920_(keyCode, scanCode, modifiers);
	}

	public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder buffer = tesselator.m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, Objects.requireNonNull(DefaultVertexFormat.f_85815_));
		// Each slice reaches half a slot to either side of its option's angle. With four options,
		// each slice covers a quarter turn.
		for (int i = 0; i < NaoyaScreen.options().size(); ++i) {
			float start = this.angleFor((float) i - 0.5f);
			float end = this.angleFor((float) i + 0.5f);
			// The hovered slice gets the first colour value and every other slice gets the second.
			int color = this.hovered == i ? -523932673 : -1606783323;
			this.drawSlice(guiGraphics.m_280168_(), buffer, centerX, centerY, start, end, color);
		}
		// Quads for all slices were queued into the one buffer begun above, so they are all drawn
		// by this single call.
		tesselator.m_85914_();
		RenderSystem.disableBlend();
		guiGraphics.m_280653_(Objects.requireNonNull(this.f_96547_),
				Objects.requireNonNull(Component.m_237113_("PROJECTION EXTENSION")), centerX, centerY - 72,
				15922943);
		guiGraphics.m_280653_(Objects.requireNonNull(this.f_96547_),
				Objects.requireNonNull(Component.m_237113_("24 frames. speed. collision.")), centerX,
				centerY - 58, 10466255);
		this.renderLabels(guiGraphics, centerX, centerY);
	}

	public void m_94757_(double mouseX, double mouseY) {
		super.m_94757_(mouseX, mouseY);
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		// `atan2` gives an angle in (-π, π]. Slice bounds run from -3π/4 up to 5π/4, so the angle
		// must be shifted before comparing.
		double angle = Math.atan2(mouseY - (double) centerY, mouseX - (double) centerX);
		double distance = Math.sqrt(Math.pow(mouseX - (double) centerX, 2.0) + Math.pow(mouseY - (double) centerY, 2.0));
		this.hovered = -1;
		// Outside the ring, the method returns with `hovered` already reset, so nothing is
		// selected.
		if (distance < (double) this.radiusIn || distance > (double) this.radiusOut) {
			return;
		}
		for (int i = 0; i < NaoyaScreen.options().size(); ++i) {
			float start = this.angleFor((float) i - 0.5f);
			float end = this.angleFor((float) i + 0.5f);
			double a = angle;
			// These loops shift the angle by whole turns into [start, end) when it can fit there.
			// Example: a pointer left and slightly up gives -0.9π. Option 3 spans 0.75π to 1.25π,
			// so adding 2π gives 1.1π, which is a hit.
			while (a < (double) start) {
				a += 6.2831854820251465;
			}
			while (a >= (double) end) {
				a -= 6.2831854820251465;
			}
			// After the second loop the angle can fall back below start, so both bounds are
			// checked again.
			if (!(a >= (double) start) || !(a < (double) end))
				continue;
			this.hovered = i;
			return;
		}
	}

	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Any mouse button over a slice sends that slice's index. Clicks elsewhere get the
		// superclass handling.
		if (this.hovered >= 0) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageNaoya(this.hovered));
			this.m_7379_();
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	private void renderLabels(GuiGraphics guiGraphics, int centerX, int centerY) {
		// Labels sit midway across the ring. With radii 46 and 92, that is 69 pixels from the
		// centre.
		float midR = (float) (this.radiusIn + this.radiusOut) / 2.0f;
		for (int i = 0; i < NaoyaScreen.options().size(); ++i) {
			float angle = this.angleFor(i);
			int x = (int) ((double) centerX + (double) midR * Math.cos(angle));
			int y = (int) ((double) centerY + (double) midR * Math.sin(angle));
			String label = Objects.requireNonNull(NaoyaScreen.options().get(i));
			Component text = Objects.requireNonNull(Component.m_237113_(label));
			guiGraphics.m_280653_(Objects.requireNonNull(this.f_96547_), text, x, y,
					this.hovered == i ? 16777215 : 11122892);
		}
	}

	private void drawSlice(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY, float startAngle,
			float endAngle, int color) {
		// Wider slices are split into more segments, and there is always at least one.
		int steps = Math.max(1, Mth.m_14167_((endAngle - startAngle) / 0.0069444445f));
		// Unpacks the ARGB int into 0–255 channels, taking alpha from the top byte.
		int r = color >> 16 & 255;
		int g = color >> 8 & 255;
		int b = color & 255;
		int a = color >> 24 & 255;
		for (int i = 0; i < steps; ++i) {
			float a2;
			// Each segment is a quad from the inner to the outer radius, between angles a1 and a2.
			// Its vertices are emitted outer-a1, inner-a1, inner-a2, outer-a2.
			float a1 = startAngle + (endAngle - startAngle) * (float) i / (float) steps;
			float x1 = centerX + (float) this.radiusIn * (float) Math.cos(a1);
			float y1 = centerY + (float) this.radiusIn * (float) Math.sin(a1);
			float x2 = centerX + (float) this.radiusOut * (float) Math.cos(a1);
			float y2 = centerY + (float) this.radiusOut * (float) Math.sin(a1);
			float x3 = centerX + (float) this.radiusOut
					* (float) Math.cos(a2 = startAngle + (endAngle - startAngle) * (float) (i + 1) / (float) steps);
			float y3 = centerY + (float) this.radiusOut * (float) Math.sin(a2);
			float x4 = centerX + (float) this.radiusIn * (float) Math.cos(a2);
			float y4 = centerY + (float) this.radiusIn * (float) Math.sin(a2);
			Matrix4f matrix = Objects
					.requireNonNull(poseStack.m_85850_().m_252922_());
			buffer.m_252986_(matrix, x2, y2, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix, x1, y1, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix, x4, y4, 0.0f).m_6122_(r, g, b, a).m_5752_();
			buffer.m_252986_(matrix, x3, y3, 0.0f).m_6122_(r, g, b, a).m_5752_();
		}
	}

	private float angleFor(float index) {
		// Index 0 maps to -π/2, which is straight up because screen y grows downward. Index 1 maps
		// to 0, to the right. Half-integer indices give the slice edges.
		return index / (float) NaoyaScreen.options().size() * 6.2831855f - 1.5707964f;
	}

	private static List<String> options() {
		// The list order fixes the index that is sent to the server for each option.
		return List.of("Frame Impact", "Frame Dash", "24 Frame Barrage", "Limitless Accel");
	}

	@Nonnull
	private static <T> T nn(T value) {
		return Objects.requireNonNull(value);
	}
}
