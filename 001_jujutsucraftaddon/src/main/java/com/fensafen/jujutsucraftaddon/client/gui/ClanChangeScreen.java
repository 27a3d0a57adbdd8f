/*
 * Shows a 176 by 166 panel with eight buttons in two columns of four rows over the menu's
 * background texture. The screen keeps the level, a block position and the player taken from the
 * menu for as long as it is open. Each button click sends a ClanChangeButtonMessage with its id
 * and that position to the server. It then calls the same message's handleButtonAction on this
 * side with the screen's player. Every button is also stored in the menu class's static guistate
 * map under its field name.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ClanChangeButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.ClanChangeMenu;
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
 * Clan changer: roll, clan information and the three clan save slots, sent as
 * ClanChangeButtonMessage ids 0 to 7.
 */
public class ClanChangeScreen extends AbstractContainerScreen<ClanChangeMenu> {
	/**
	 * This map is static and comes from ClanChangeMenu, so all instances write to the same map.
	 * Each m_7856_ run replaces the eight button entries with the newest objects.
	 */
	private final static HashMap<String, Object> guistate = ClanChangeMenu.guistate;
	private final Level world;
	/**
	 * The block position is copied from the menu and passed unchanged into every message and every
	 * handleButtonAction call.
	 */
	private final int x, y, z;
	private final Player entity;
	Button button_roll_clan;
	Button button_information;
	Button button_save_slot_1;
	Button button_equip_slot_1;
	Button button_save_slot_2;
	Button button_equip_slot_2;
	Button button_save_slot_3;
	Button button_equip_slot_3;

	public ClanChangeScreen(ClanChangeMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// The width and height are 176 by 166. m_7286_ uses them for both the drawn size and the
		// texture size, and the two-column layout fits this width.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/clan_change.png");

	/**
	 * m_280273_ runs before the superclass pass and m_280072_ after it, so the first call's output
	 * lies beneath the screen content and the second's lies above it.
	 */
	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	/**
	 * The shader colour is reset to opaque white so no earlier tint carries over. The whole
	 * texture is drawn once at one-to-one scale at f_97735_, f_97736_, and blending is turned off
	 * afterwards so later drawing is unaffected.
	 */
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
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			// Returning true means the superclass never receives Escape.
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	/**
	 * This empty override stops the superclass version from running, so nothing is drawn over the
	 * background in this step.
	 */
	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// The left column starts at 8 and the right at 90, each 78 wide: 8+78=86 leaves a 4 pixel
		// gap, and 90+78=168 leaves an 8 pixel margin. Rows start at 8 and step by 24, one 20
		// pixel button plus 4 of spacing.
		button_roll_clan = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_roll_clan"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(0, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 8, 78, 20).m_253136_();
		guistate.put("button:button_roll_clan", button_roll_clan);
		this.m_142416_(button_roll_clan);
		button_information = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_information"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(1, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 8, 78, 20).m_253136_();
		guistate.put("button:button_information", button_information);
		this.m_142416_(button_information);
		// Save slot n uses id 2n and its equip button uses 2n+1, so slot 3 gets ids 6 and 7. Each
		// slot takes one row, with save on the left and equip on the right.
		button_save_slot_1 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_save_slot_1"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(2, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 32, 78, 20).m_253136_();
		guistate.put("button:button_save_slot_1", button_save_slot_1);
		this.m_142416_(button_save_slot_1);
		button_equip_slot_1 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_equip_slot_1"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(3, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 32, 78, 20).m_253136_();
		guistate.put("button:button_equip_slot_1", button_equip_slot_1);
		this.m_142416_(button_equip_slot_1);
		button_save_slot_2 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_save_slot_2"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(4, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 4, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 56, 78, 20).m_253136_();
		guistate.put("button:button_save_slot_2", button_save_slot_2);
		this.m_142416_(button_save_slot_2);
		button_equip_slot_2 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_equip_slot_2"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(5, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 5, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 56, 78, 20).m_253136_();
		guistate.put("button:button_equip_slot_2", button_equip_slot_2);
		this.m_142416_(button_equip_slot_2);
		button_save_slot_3 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_save_slot_3"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(6, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 6, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 80, 78, 20).m_253136_();
		guistate.put("button:button_save_slot_3", button_save_slot_3);
		this.m_142416_(button_save_slot_3);
		button_equip_slot_3 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.clan_change.button_equip_slot_3"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanChangeButtonMessage(7, x, y, z));
			ClanChangeButtonMessage.handleButtonAction(entity, 7, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 80, 78, 20).m_253136_();
		guistate.put("button:button_equip_slot_3", button_equip_slot_3);
		this.m_142416_(button_equip_slot_3);
	}
}
