/*
 * Client screen for WorldSkillMenu with a column of six full-width toggle buttons over
 * world_skill.png. Each press sends a WorldSkillButtonMessage with the button's id and the menu
 * position to the server, and also runs WorldSkillButtonMessage.handleButtonAction on the client
 * with the same values. The buttons are rebuilt on every init and registered in the menu's shared
 * guistate map under "button:" plus the field name. Escape closes the menu through the player, and
 * no labels are drawn.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.WorldSkillButtonMessage;
import com.fensafen.jujutsucraftaddon.world.inventory.WorldSkillMenu;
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
 * RCT and domain toggles, sent as WorldSkillButtonMessage ids 0 to 5.
 */
public class WorldSkillScreen extends AbstractContainerScreen<WorldSkillMenu> {
	/**
	 * Static map shared with WorldSkillMenu; init writes the buttons here, replacing the previous
	 * entries each time it reruns.
	 */
	private final static HashMap<String, Object> guistate = WorldSkillMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	/**
	 * Assigned in init rather than the constructor, since their positions depend on the panel
	 * origin set there.
	 */
	Button button_rct_burnout;
	Button button_rct_mastery;
	Button button_simple_domain;
	Button button_extension;
	Button button_rct_output;
	Button button_barrierless;

	public WorldSkillScreen(WorldSkillMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// 176 wide fits the buttons exactly: an 8 margin, 160 of button and another 8.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("jujutsucraftaddon:textures/screens/world_skill.png");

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
		// The texture size passed equals the drawn size, so the png is drawn once at the panel
		// origin.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is Escape, which closes the screen.
		if (key == 256) {
			// Closes the open menu through the player; returning true keeps the base handler from
			// also acting on Escape.
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	/**
	 * Empty so no title or inventory label is drawn over the buttons.
	 */
	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		// Must run first: the base init computes the panel origin that every button position below
		// is offset from.
		super.m_7856_();
		// The label is a translation key; the lambda reads x, y, z and entity from the final
		// fields copied from the menu.
		button_rct_burnout = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.world_skill.button_rct_burnout"), e -> {
			// Id 0 here; the server copy and the local call below always get the same id and
			// coordinates.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new WorldSkillButtonMessage(0, x, y, z));
			WorldSkillButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 8, 160, 20).m_253136_();
		// Rerunning init overwrites this key, so the map holds only the current button object.
		guistate.put("button:button_rct_burnout", button_rct_burnout);
		// Registers the button with the screen so it is drawn and receives clicks.
		this.m_142416_(button_rct_burnout);
		button_rct_mastery = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.world_skill.button_rct_mastery"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new WorldSkillButtonMessage(1, x, y, z));
			WorldSkillButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 32, 160, 20).m_253136_();
		guistate.put("button:button_rct_mastery", button_rct_mastery);
		this.m_142416_(button_rct_mastery);
		button_simple_domain = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.world_skill.button_simple_domain"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new WorldSkillButtonMessage(2, x, y, z));
			WorldSkillButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 56, 160, 20).m_253136_();
		guistate.put("button:button_simple_domain", button_simple_domain);
		this.m_142416_(button_simple_domain);
		button_extension = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.world_skill.button_extension"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new WorldSkillButtonMessage(3, x, y, z));
			WorldSkillButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 80, 160, 20).m_253136_();
		guistate.put("button:button_extension", button_extension);
		this.m_142416_(button_extension);
		button_rct_output = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.world_skill.button_rct_output"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new WorldSkillButtonMessage(4, x, y, z));
			WorldSkillButtonMessage.handleButtonAction(entity, 4, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 104, 160, 20).m_253136_();
		guistate.put("button:button_rct_output", button_rct_output);
		this.m_142416_(button_rct_output);
		button_barrierless = Button.m_253074_(Component.m_237115_("gui.jujutsucraftaddon.world_skill.button_barrierless"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new WorldSkillButtonMessage(5, x, y, z));
			WorldSkillButtonMessage.handleButtonAction(entity, 5, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 128, 160, 20).m_253136_();
		guistate.put("button:button_barrierless", button_barrierless);
		this.m_142416_(button_barrierless);
	}
}
