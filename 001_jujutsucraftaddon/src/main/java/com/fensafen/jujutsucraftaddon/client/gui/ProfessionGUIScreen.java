/*
 * Shows four full-width buttons stacked down the panel. A click sends a ProfessionGUIButtonMessage
 * to the server, with ids 0 to 3 from top to bottom plus the menu's x, y, z, and also runs
 * handleButtonAction locally with the same values. Each button is stored in the static guistate
 * map shared with ProfessionGUIMenu under "button:" plus its field name.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ProfessionGUIButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.ProfessionGUIMenu;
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
 * Profession choice, sent as ProfessionGUIButtonMessage ids 0 to 3.
 */
public class ProfessionGUIScreen extends AbstractContainerScreen<ProfessionGUIMenu> {
	/**
	 * Static and taken from ProfessionGUIMenu, so every instance and the menu share one map;
	 * re-running m_7856_ replaces the same four keys.
	 */
	private final static HashMap<String, Object> guistate = ProfessionGUIMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	Button button_healer;
	Button button_blacksmith;
	Button button_warrior;
	Button button_sage;

	public ProfessionGUIScreen(ProfessionGUIMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		this.f_97726_ = 176;
		// 166 leaves room below the last button, which ends at 80 + 20 = 100.
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/profession_gui.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		// The order matters because each later call paints over the earlier ones.
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Draws the whole image over the panel, with the panel size standing in for the texture
		// size too.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			// Returning true keeps Escape away from the superclass; other keys reach it unchanged.
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		// super runs first so the panel origin fields are set before the buttons are placed from
		// them.
		super.m_7856_();
		// A width of 160 from offset 8 ends at 168, leaving 8 pixels each side of the 176 panel;
		// rows are 24 apart, at 8, 32, 56 and 80.
		button_healer = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.profession_gui.button_healer"), e -> {
			// The same id goes to the server and to the local handleButtonAction, so the action
			// runs on both client and server.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ProfessionGUIButtonMessage(0, x, y, z));
			ProfessionGUIButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 8, 160, 20).m_253136_();
		guistate.put("button:button_healer", button_healer);
		this.m_142416_(button_healer);
		button_blacksmith = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.profession_gui.button_blacksmith"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ProfessionGUIButtonMessage(1, x, y, z));
			ProfessionGUIButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 32, 160, 20).m_253136_();
		guistate.put("button:button_blacksmith", button_blacksmith);
		this.m_142416_(button_blacksmith);
		button_warrior = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.profession_gui.button_warrior"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ProfessionGUIButtonMessage(2, x, y, z));
			ProfessionGUIButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 56, 160, 20).m_253136_();
		guistate.put("button:button_warrior", button_warrior);
		this.m_142416_(button_warrior);
		button_sage = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.profession_gui.button_sage"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ProfessionGUIButtonMessage(3, x, y, z));
			ProfessionGUIButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 80, 160, 20).m_253136_();
		guistate.put("button:button_sage", button_sage);
		this.m_142416_(button_sage);
	}
}
