/*
 * Lays out eleven buttons in two columns on a 176 by 166 panel. Ten of them send a
 * SkillTreeSPButtonMessage to the server on click, with a fixed id and the menu's x, y, z, and
 * also run handleButtonAction on the client with the same values. The Binding Vows button instead
 * replaces the current screen with a new BindingVowMenuScreen and sends nothing. Each button is
 * also stored in the static guistate map shared with SkillTreeSPMenu under "button:" plus its
 * field name.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.SkillTreeSPMenu;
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
 * Skill point upgrades and training. Binding Vows opens the vow menu on the client; every other
 * button goes to the server as a SkillTreeSPButtonMessage.
 */
public class SkillTreeSPScreen extends AbstractContainerScreen<SkillTreeSPMenu> {
	/**
	 * Static and taken from SkillTreeSPMenu, so the map is shared by all instances and the menu;
	 * each run of m_7856_ overwrites the eleven keys.
	 */
	private final static HashMap<String, Object> guistate = SkillTreeSPMenu.guistate;
	private final Level world;
	/**
	 * Copied from the container once and read by the click lambdas, which send them unchanged.
	 */
	private final int x, y, z;
	private final Player entity;
	/**
	 * Assigned only in m_7856_, so they are null before it runs.
	 */
	Button button_health;
	Button button_cursed_energy;
	Button button_speed;
	Button button_armor;
	Button button_damage;
	Button button_fight_your_spirit;
	Button button_rct_mastery_quest;
	Button button_second_page;
	Button button_rebirth;
	Button button_binding_vows;
	Button button_meditation;

	public SkillTreeSPScreen(SkillTreeSPMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		this.f_97726_ = 176;
		// 166 fits six rows: the last starts at 8 + 5 × 24 = 128 and ends at 148.
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/skill_tree_sp.png");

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
		// The panel size is passed as both drawn size and texture size, so the whole image covers
		// the panel once.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			// Returning true stops Escape from reaching the superclass; other keys go on to it.
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		// super must run first so the panel origin is set before the buttons are placed from it.
		super.m_7856_();
		// Left column at offset 8 and right at 90, each 78 wide, so both fit inside 176 with an 8
		// pixel margin; rows step by 24.
		button_health = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_health"), e -> {
			// Sent to the server and also handled locally with the same id, so the action runs on
			// both sides.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(0, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 8, 78, 20).m_253136_();
		guistate.put("button:button_health", button_health);
		this.m_142416_(button_health);
		button_cursed_energy = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_cursed_energy"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(1, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 8, 78, 20).m_253136_();
		guistate.put("button:button_cursed_energy", button_cursed_energy);
		this.m_142416_(button_cursed_energy);
		button_speed = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_speed"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(2, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 32, 78, 20).m_253136_();
		guistate.put("button:button_speed", button_speed);
		this.m_142416_(button_speed);
		// Ids skip around the grid: armor sends 9 and damage sends 10, though they sit between
		// speed (2) and fight your spirit (3).
		button_armor = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_armor"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(9, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 9, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 32, 78, 20).m_253136_();
		guistate.put("button:button_armor", button_armor);
		this.m_142416_(button_armor);
		button_damage = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_damage"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(10, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 10, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 56, 78, 20).m_253136_();
		guistate.put("button:button_damage", button_damage);
		this.m_142416_(button_damage);
		button_fight_your_spirit = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_fight_your_spirit"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(3, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 56, 78, 20).m_253136_();
		guistate.put("button:button_fight_your_spirit", button_fight_your_spirit);
		this.m_142416_(button_fight_your_spirit);
		button_rct_mastery_quest = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_rct_mastery_quest"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(4, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 4, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 80, 78, 20).m_253136_();
		guistate.put("button:button_rct_mastery_quest", button_rct_mastery_quest);
		this.m_142416_(button_rct_mastery_quest);
		button_second_page = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_second_page"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(5, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 5, x, y, z);
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 80, 78, 20).m_253136_();
		guistate.put("button:button_second_page", button_second_page);
		this.m_142416_(button_second_page);
		button_rebirth = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_rebirth"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(6, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 6, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 104, 78, 20).m_253136_();
		guistate.put("button:button_rebirth", button_rebirth);
		this.m_142416_(button_rebirth);
		// No message is sent and handleButtonAction is not called; the new screen simply replaces
		// this one through f_96541_.
		button_binding_vows = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_binding_vows"), e -> {
			this.f_96541_.m_91152_(new BindingVowMenuScreen());
		}).m_252987_(this.f_97735_ + 90, this.f_97736_ + 104, 78, 20).m_253136_();
		guistate.put("button:button_binding_vows", button_binding_vows);
		this.m_142416_(button_binding_vows);
		// Meditation sends 8 and sits alone in the left cell of the sixth row.
		button_meditation = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_meditation"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(8, x, y, z));
			SkillTreeSPButtonMessage.handleButtonAction(entity, 8, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 128, 78, 20).m_253136_();
		guistate.put("button:button_meditation", button_meditation);
		this.m_142416_(button_meditation);
	}
}
