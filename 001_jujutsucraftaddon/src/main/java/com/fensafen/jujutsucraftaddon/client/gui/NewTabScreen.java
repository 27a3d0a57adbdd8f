/*
 * Builds the second skill point page as fifteen buttons in a two-column grid. A click sends a
 * NewTabButtonMessage to the server with the button's fixed id and the menu's x, y, z, and also
 * runs NewTabButtonMessage.handleButtonAction on the client with the same values. The screen holds
 * no state beyond what the constructor copies from NewTabMenu, which the click handlers read
 * later. Every button is also recorded by name in the static guistate map shared with NewTabMenu.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.NewTabMenu;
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
 * Second page of the skill point menu: utility toggles and clan slots, sent as
 * NewTabButtonMessage.
 */
public class NewTabScreen extends AbstractContainerScreen<NewTabMenu> {
	/**
	 * Static and taken from NewTabMenu, so one map is shared by every NewTabScreen and the menu;
	 * keys are "button:" plus the field name, and each run of m_7856_ overwrites the same keys.
	 */
	private final static HashMap<String, Object> guistate = NewTabMenu.guistate;
	private final Level world;
	/**
	 * Copied from the container once; the button lambdas read them at click time and pass them
	 * unchanged in every message.
	 */
	private final int x, y, z;
	private final Player entity;
	/**
	 * Assigned only in m_7856_, not in the constructor, so they stay null until that runs.
	 */
	Button button_unlock_extension;
	Button button_progression_menu;
	Button button_impact_frames;
	Button button_fog;
	Button button_kokusen_bar;
	Button button_music;
	Button button_dash;
	Button button_combat_animations;
	Button button_water_walking;
	Button button_map_overlay;
	Button button_cursed_weapon_menu;
	Button button_clan_changer;
	Button button_equip_clan_1;
	Button button_equip_clan_2;
	Button button_equip_clan_3;

	public NewTabScreen(NewTabMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		this.f_97726_ = 176;
		// 208 rather than 166 because the grid has eight rows: rows start at 8 and step by 24, so
		// the last begins at 8 + 7 × 24 = 176 and ends at 196, leaving 12 below.
		this.f_97727_ = 208;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/new_tab.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		// Called in this order so each later call paints over the earlier ones.
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// The same two fields serve as drawn size and texture size, so the full image is stretched
		// over the 176 by 208 panel at the panel's top-left corner.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			// Returning true keeps the superclass from also handling Escape; every other key falls
			// through to it.
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		// super runs first so that f_97735_ and f_97736_ are set before the buttons are placed
		// relative to them.
		super.m_7856_();
		// Columns sit at offsets 8 and 90 with width 78, so the left spans 8 to 86 and the right
		// 90 to 168: a 4 pixel gap and an 8 pixel margin each side of the 176 wide panel. Rows are
		// 20 high on a 24 step.
		button_unlock_extension = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_unlock_extension"), e -> {
			// The message goes to the server and handleButtonAction also runs here on the client
			// with the same id, so its effect happens on both sides.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(0, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 8, 78, 20).m_253136_();
		// Stored before m_142416_ adds it, and the map holds the same object the screen uses.
		guistate.put("button:button_unlock_extension", button_unlock_extension);
		this.m_142416_(button_unlock_extension);
		// Ids follow no layout order: this right-column button sends 5 while the one beside it
		// sends 0, so the handler tells buttons apart only by the literal id.
		button_progression_menu = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_progression_menu"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(5, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 5, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 8, 78, 20).m_253136_();
		guistate.put("button:button_progression_menu", button_progression_menu);
		this.m_142416_(button_progression_menu);
		button_impact_frames = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_impact_frames"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(7, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 7, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 32, 78, 20).m_253136_();
		guistate.put("button:button_impact_frames", button_impact_frames);
		this.m_142416_(button_impact_frames);
		button_fog = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_fog"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(11, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 11, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 32, 78, 20).m_253136_();
		guistate.put("button:button_fog", button_fog);
		this.m_142416_(button_fog);
		button_kokusen_bar = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_kokusen_bar"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(12, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 12, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 56, 78, 20).m_253136_();
		guistate.put("button:button_kokusen_bar", button_kokusen_bar);
		this.m_142416_(button_kokusen_bar);
		button_music = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_music"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(6, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 6, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 56, 78, 20).m_253136_();
		guistate.put("button:button_music", button_music);
		this.m_142416_(button_music);
		button_dash = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_dash"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(8, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 8, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 80, 78, 20).m_253136_();
		guistate.put("button:button_dash", button_dash);
		this.m_142416_(button_dash);
		button_combat_animations = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_combat_animations"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(9, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 9, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 80, 78, 20).m_253136_();
		guistate.put("button:button_combat_animations", button_combat_animations);
		this.m_142416_(button_combat_animations);
		button_water_walking = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_water_walking"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(4, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 4, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 104, 78, 20).m_253136_();
		guistate.put("button:button_water_walking", button_water_walking);
		this.m_142416_(button_water_walking);
		button_map_overlay = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_map_overlay"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(1, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 104, 78, 20).m_253136_();
		guistate.put("button:button_map_overlay", button_map_overlay);
		this.m_142416_(button_map_overlay);
		button_cursed_weapon_menu = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_cursed_weapon_menu"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(3, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 128, 78, 20).m_253136_();
		guistate.put("button:button_cursed_weapon_menu", button_cursed_weapon_menu);
		this.m_142416_(button_cursed_weapon_menu);
		button_clan_changer = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_clan_changer"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(13, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 13, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 128, 78, 20).m_253136_();
		guistate.put("button:button_clan_changer", button_clan_changer);
		this.m_142416_(button_clan_changer);
		// The three clan slot buttons send consecutive ids 14, 15 and 16. Fifteen buttons leave
		// the last row half full, so the third starts a new row on the left at offset 176.
		button_equip_clan_1 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_equip_clan_1"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(14, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 14, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 152, 78, 20).m_253136_();
		guistate.put("button:button_equip_clan_1", button_equip_clan_1);
		this.m_142416_(button_equip_clan_1);
		button_equip_clan_2 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_equip_clan_2"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(15, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 15, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 152, 78, 20).m_253136_();
		guistate.put("button:button_equip_clan_2", button_equip_clan_2);
		this.m_142416_(button_equip_clan_2);
		button_equip_clan_3 = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.new_tab.button_equip_clan_3"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(16, x, y, z));
			NewTabButtonMessage.handleButtonAction(entity, 16, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 176, 78, 20).m_253136_();
		guistate.put("button:button_equip_clan_3", button_equip_clan_3);
		this.m_142416_(button_equip_clan_3);
	}
}
