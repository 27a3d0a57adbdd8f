/*
 * Shows a 176 by 166 panel with four stacked buttons over the menu's background texture. The
 * screen keeps the level, block position and player that the menu supplies. A click sends an
 * EnchantYorozuButtonMessage with the button's id and that position to the server. It then runs
 * handleButtonAction on this side with the screen's player. Each button is also stored in the
 * static guistate map owned by the menu class.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.EnchantYorozuButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.EnchantYorozuMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Yorozu enchantments for the held item, sent as EnchantYorozuButtonMessage ids 0 to 3.
 */
public class EnchantYorozuScreen extends AbstractContainerScreen<EnchantYorozuMenu> {
	/**
	 * This map is static and comes from EnchantYorozuMenu, so all instances share one map, and
	 * each m_7856_ run replaces the four button entries.
	 */
	private final static HashMap<String, Object> guistate = EnchantYorozuMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	Button button_sharpness;
	Button button_looting;
	Button button_fire_aspect;
	Button button_lure;

	public EnchantYorozuScreen(EnchantYorozuMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// The 176 width leaves room for 160-wide buttons at offset 8, with 8 pixels spare on the
		// right.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/enchant_yorozu.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	/**
	 * The colour is reset to opaque white and blending is enabled before the texture is drawn at
	 * full 176 by 166 size. Blending is turned off again so it does not leak into later drawing.
	 */
	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	/**
	 * Escape is consumed here and never reaches the superclass, while other keys are passed on.
	 */
	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	/**
	 * This empty override means no superclass drawing happens in this step.
	 */
	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// Rows start at 8 and step by 24, a 20 pixel button plus 4 spacing, so the four rows start
		// at 8, 32, 56 and 80, with ids 0 to 3 from top to bottom.
		button_sharpness = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.enchant_yorozu.button_sharpness"), e -> {
			// The server message is sent first, and then the same id goes to handleButtonAction
			// locally.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new EnchantYorozuButtonMessage(0, x, y, z));
			EnchantYorozuButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 8, 160, 20).m_253136_();
		guistate.put("button:button_sharpness", button_sharpness);
		this.m_142416_(button_sharpness);
		button_looting = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.enchant_yorozu.button_looting"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new EnchantYorozuButtonMessage(1, x, y, z));
			EnchantYorozuButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 32, 160, 20).m_253136_();
		guistate.put("button:button_looting", button_looting);
		this.m_142416_(button_looting);
		button_fire_aspect = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.enchant_yorozu.button_fire_aspect"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new EnchantYorozuButtonMessage(2, x, y, z));
			EnchantYorozuButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 56, 160, 20).m_253136_();
		guistate.put("button:button_fire_aspect", button_fire_aspect);
		this.m_142416_(button_fire_aspect);
		button_lure = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.enchant_yorozu.button_lure"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new EnchantYorozuButtonMessage(3, x, y, z));
			EnchantYorozuButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 80, 160, 20).m_253136_();
		guistate.put("button:button_lure", button_lure);
		this.m_142416_(button_lure);
	}
}
