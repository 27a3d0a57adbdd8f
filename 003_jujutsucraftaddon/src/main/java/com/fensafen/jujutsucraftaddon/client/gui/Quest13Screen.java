/*
 * Screen for a Quest13Menu that takes the world, block position and player from the menu and sets
 * its own size fields to 176 by 166. It shows three translated labels over a fixed texture and
 * adds two buttons. Each button sends a Quest13ButtonMessage to the server carrying its index and
 * the menu position. Both buttons are also stored in the static guistate map shared with
 * Quest13Menu.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.Quest13ButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest13Menu;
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

public class Quest13Screen extends AbstractContainerScreen<Quest13Menu> {
	/**
	 * This is the same map object as Quest13Menu.guistate, so entries put here are visible through
	 * the menu class as well.
	 */
	private final static HashMap<String, Object> guistate = Quest13Menu.guistate;
	private final Level world;
	/**
	 * These coordinates are only forwarded in button messages.
	 */
	private final int x, y, z;
	private final Player entity;
	Button button_continue;
	Button button_reset;

	public Quest13Screen(Quest13Menu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// Escape closes the screen
		if (key == 256) {
			// Returning true here means super.m_7933_ is not called for key 256.
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/quest_13.png");

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// All three labels use colour -1052689 and true as the last argument, at the literal
		// offsets given.
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_13.label_history_mode"), 44, 14, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_13.label_chapter_1_hidden_inventory_arc"), 9, 35, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_13.label_miguel_vs_gojo"), 44, 56, -1052689, true);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// The message carries index 0 here and 1 for reset, plus x, y, z, so the receiver can tell
		// the buttons apart.
		button_continue = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.quest_13.button_continue"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new Quest13ButtonMessage(0, x, y, z));
		}).m_252987_(this.f_97735_ + 50, this.f_97736_ + 81, 67, 20).m_253136_();
		// Each m_7856_ call overwrites this key, so the map holds only the latest button.
		guistate.put("button:button_continue", button_continue);
		this.m_142416_(button_continue);
		button_reset = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.quest_13.button_reset"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new Quest13ButtonMessage(1, x, y, z));
		}).m_252987_(this.f_97735_ + 57, this.f_97736_ + 116, 51, 20).m_253136_();
		guistate.put("button:button_reset", button_reset);
		this.m_142416_(button_reset);
	}
}
