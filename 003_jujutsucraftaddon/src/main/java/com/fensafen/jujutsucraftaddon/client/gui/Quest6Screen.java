/*
 * Shows a quest panel for a Quest6Menu: a textured background, four translated labels and two
 * buttons. Each button click sends a Quest6ButtonMessage to the server with a button id and the
 * menu's x, y, z. The constructor copies world, position and player from the menu. m_7286_ draws
 * the background and m_280003_ draws the labels. m_7856_ builds the buttons and records them in
 * the guistate map shared with Quest6Menu.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.Quest6ButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest6Menu;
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

public class Quest6Screen extends AbstractContainerScreen<Quest6Menu> {
	/**
	 * The map is static and taken from Quest6Menu, so every Quest6Screen writes into the one map
	 * the menu holds.
	 */
	private final static HashMap<String, Object> guistate = Quest6Menu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	Button button_continue;
	Button button_reset;

	public Quest6Screen(Quest6Menu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// The sizes 176 by 166 are also passed to the draw call in m_7286_ as both region and
		// texture size, so the whole image is drawn at one-to-one scale.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/quest_6.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// The backdrop is drawn first, then the superclass draws the panel, labels and widgets,
		// and tooltips come last so they sit on top.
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
		// Key code 256 closes the container through the local player and returns true, so the
		// superclass never handles it; any other key falls through.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Label coordinates are relative to the panel, not the whole screen.
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_6.label_history_mode"), 45, 16, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_6.label_chapter_1_hidden_inventory_arc"), 16, 35, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_6.label_beat_toji_with_geto_and_gojo"), 31, 55, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_6.label_miguel_vs_gojo"), 43, 77, -1052689, true);
	}

	@Override
	public void m_7856_() {
		// The superclass call comes first so f_97735_ and f_97736_ hold the panel origin before
		// the buttons are placed against it; continue, for example, sits 51 right and 100 down
		// from that origin.
		super.m_7856_();
		button_continue = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.quest_6.button_continue"), e -> {
			// Continue sends id 0 and reset sends id 1, and both carry the same x, y, z copied
			// from the menu.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new Quest6ButtonMessage(0, x, y, z));
		}).m_252987_(this.f_97735_ + 51, this.f_97736_ + 100, 67, 20).m_253136_();
		// put replaces any earlier entry under this key each time m_7856_ runs, so the map keeps
		// only the newest button.
		guistate.put("button:button_continue", button_continue);
		this.m_142416_(button_continue);
		button_reset = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.quest_6.button_reset"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new Quest6ButtonMessage(1, x, y, z));
		}).m_252987_(this.f_97735_ + 59, this.f_97736_ + 128, 51, 20).m_253136_();
		guistate.put("button:button_reset", button_reset);
		this.m_142416_(button_reset);
	}
}
