/*
 * Client screen for YutaStorageMenu that draws yuta_storage.png behind the menu's slots, on a 256
 * by 200 panel rather than the 176 by 166 of the other screens here. It adds no widgets and no
 * labels; the constructor copies the menu's world, position and player, and Escape closes the menu
 * through the player.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.world.inventory.YutaStorageMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Screen of Yuta's storage. The slots, including the copy panel at YutaStorageMenu.COPY_PANEL_X,
 * come from YutaStorageMenu; the size covers them all.
 */
public class YutaStorageScreen extends AbstractContainerScreen<YutaStorageMenu> {
	/**
	 * Shared with YutaStorageMenu; this screen puts nothing in it.
	 */
	private final static HashMap<String, Object> guistate = YutaStorageMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;

	public YutaStorageScreen(YutaStorageMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		this.f_97726_ = 256;
		this.f_97727_ = 200;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/yuta_storage.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// Backdrop, then panel and slots, then tooltips, so each layer covers the one before.
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Draws the full 256 by 200 texture at the panel origin, which the base class places from
		// the sizes set in the constructor.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			// Closing through the player ends the menu; true keeps the base handler off this key.
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	/**
	 * Empty so no title or inventory labels cover the texture.
	 */
	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		// Only the base setup, which places the panel; the slots come from the menu itself.
		super.m_7856_();
	}
}
