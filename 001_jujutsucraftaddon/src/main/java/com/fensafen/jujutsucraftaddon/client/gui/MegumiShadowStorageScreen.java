/*
 * Draws a fixed panel image behind the slots that MegumiShadowStorageMenu supplies and handles key
 * presses. It adds no buttons or labels of its own, so all slot handling comes from the superclass
 * and the menu.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.world.inventory.MegumiShadowStorageMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of Megumi's shadow storage: the 27 storage slots above the player's inventory, laid out
 * by MegumiShadowStorageMenu.
 */
public class MegumiShadowStorageScreen extends AbstractContainerScreen<MegumiShadowStorageMenu> {
	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/megumi_shadow_storage.png");

	public MegumiShadowStorageScreen(MegumiShadowStorageMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		// The hotbar row sits at 143, so 166 leaves the usual margin below it.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// The three calls run in this order so that whatever each one paints lands on top of what
		// the one before painted.
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// The width and height fields are passed both as the drawn size and as the texture size,
		// so the whole image is mapped onto the panel whatever size the file really has.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}
}
