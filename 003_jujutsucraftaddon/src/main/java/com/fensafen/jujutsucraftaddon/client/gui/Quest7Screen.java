/*
 * Shows a quest panel for a Quest7Menu and has the same layout as the sixth quest screen, with its
 * own texture and translation keys. Clicking a button sends a Quest7ButtonMessage to the server
 * holding id 0 or 1 and the menu's x, y, z. The constructor copies state from the menu, m_7286_
 * and m_280003_ draw the background and labels, and m_7856_ creates the buttons and stores them in
 * the guistate map owned by Quest7Menu.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.Quest7ButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest7Menu;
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

public class Quest7Screen extends AbstractContainerScreen<Quest7Menu> {
	/**
	 * This map belongs to Quest7Menu and is static, so all Quest7Screen instances share it.
	 */
	private final static HashMap<String, Object> guistate = Quest7Menu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	Button button_continue;
	Button button_reset;

	public Quest7Screen(Quest7Menu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// The same width and height serve as the draw region and the texture size in m_7286_, so
		// quest_7.png is expected to measure 176 by 166.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/quest_7.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// The backdrop goes first and tooltips last, so the superclass's panel and widgets are
		// drawn between them.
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
		// Only key code 256 is handled here; it closes the container for the local player and
		// consumes the event.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Offsets are panel-relative; the header sits at 44, 15, one pixel left of and above its
		// position on the sixth quest screen.
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_7.label_history_mode"), 44, 15, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_7.label_chapter_1_hidden_inventory_arc"), 16, 35, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_7.label_beat_toji_with_geto_and_gojo"), 31, 55, -1052689, true);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.jujutsucraftaddon.quest_7.label_miguel_vs_gojo"), 41, 76, -1052689, true);
	}

	@Override
	public void m_7856_() {
		// The superclass runs first so the panel origin fields are current before the buttons are
		// offset from them.
		super.m_7856_();
		button_continue = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.quest_7.button_continue"), e -> {
			// Id 0 stands for continue; the block position comes from the menu, not from the
			// player.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new Quest7ButtonMessage(0, x, y, z));
		}).m_252987_(this.f_97735_ + 51, this.f_97736_ + 100, 67, 20).m_253136_();
		guistate.put("button:button_continue", button_continue);
		this.m_142416_(button_continue);
		button_reset = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.quest_7.button_reset"), e -> {
			// Reset is placed at 58 rather than 59, so this 51-wide button sits one pixel further
			// left than on the sixth quest screen.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new Quest7ButtonMessage(1, x, y, z));
		}).m_252987_(this.f_97735_ + 58, this.f_97736_ + 128, 51, 20).m_253136_();
		// Each time m_7856_ runs, this put overwrites the previous reset button under the same
		// key.
		guistate.put("button:button_reset", button_reset);
		this.m_142416_(button_reset);
	}
}
