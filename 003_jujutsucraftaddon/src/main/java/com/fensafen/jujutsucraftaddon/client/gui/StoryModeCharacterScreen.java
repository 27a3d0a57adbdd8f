/*
 * Shows one character's story quest on the client, using only the StoryQuestView and the x, y, z
 * coordinates copied from the menu when the screen is built. The constructor picks a background
 * texture, and the background method draws it over the whole panel. The label method writes text
 * at fixed offsets: the name, stage progress, status, up to three stage rows, the reward summary
 * and the wrapped objective. Init adds a single button that sends message 0 with the stored
 * coordinates to the server. The screen never changes the view, so its text stays the same while
 * the screen is open.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.StoryModeCharacterButtonMessage;
import com.fensafen.jujutsucraftaddon.story.CharacterStoryQuestManager;
import com.fensafen.jujutsucraftaddon.world.inventory.StoryModeCharacterMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class StoryModeCharacterScreen extends AbstractContainerScreen<StoryModeCharacterMenu> {
	/**
	 * This map is static and shared with the menu, so every screen instance writes its button
	 * under the same key and the most recent init wins.
	 */
	private final static HashMap<String, Object> guistate = StoryModeCharacterMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	private final CharacterStoryQuestManager.StoryQuestView view;
	private Button buttonStart;

	private ResourceLocation texture;
	public StoryModeCharacterScreen(StoryModeCharacterMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		this.view = container.view;
		this.f_97726_ = 176;
		this.f_97727_ = 166;

		// Fall back to the default story screen texture when the quest has none
		texture = new ResourceLocation(view.texture == null || view.texture.isBlank()
				? "jujutsucraftaddon:textures/screens/story_mode_sukuna_1.png"
				: view.texture);
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// Later draw calls cover earlier ones, so the order of these three calls sets what appears
		// on top.
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// The drawn region and the texture size are both the panel's own size, so the whole image
		// is mapped onto the panel starting at UV 0,0.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_,
				this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// Key 256 runs the close call and consumes the event, and every other key goes to the
		// superclass.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(view.displayName), 12, 8, -1, false);
		// stageIndex counts from zero, so index 1 of 4 shows "Stage 2/4", and Math.max keeps the
		// denominator at 1 when totalStages is 0.
		String stageLine = view.completed ? "Complete" : ("Stage " + (view.stageIndex + 1) + "/" + Math.max(1, view.totalStages));
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(stageLine), 12, 20, -256, false);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(fitLine(view.stageTitle)), 12, 32, -12829636, false);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(fitLine(view.status)), 12, 44,
				view.canStart ? -16711936 : -52429, false);

		int stageRowY = 56;
		// At most three rows are drawn, at y 56, 66 and 76, which leaves y 88 for the reward line.
		int maxRows = Math.min(3, view.stageRows.length);
		for (int i = 0; i < maxRows; i++) {
			String row = view.stageRows[i];
			guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(fitLine(row)), 12, stageRowY, stageRowColor(row), false);
			stageRowY += 10;
		}

		if (!view.rewardSummary.isBlank()) {
			guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(fitLine(view.rewardSummary)), 12, 88, -26368, false);
		}

		int lineY = 100;
		// lineY is checked after it is increased, so lines are drawn at 100, 110 and 120, and the
		// loop stops once lineY reaches 130.
		for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(view.objective), 152)) {
			guiGraphics.m_280649_(this.f_96547_, line, 12, lineY, -1, false);
			lineY += 10;
			if (lineY > 122) {
				break;
			}
		}
	}

	/**
	 * "[ATUAL" has no closing bracket, so any row that starts with that prefix gets the same
	 * color, and null rows get -1.
	 */
	private int stageRowColor(String row) {
		if (row == null)
			return -1;
		if (row.startsWith("[CONCLUIDA]"))
			return -16711936;
		if (row.startsWith("[ATUAL"))
			return -256;
		return -6250336;
	}

	// Trims text to the label area width
	private String fitLine(String text) {
		// Returning an empty string here means the draw calls never get null text.
		if (text == null)
			return "";
		return this.f_96547_.m_92834_(text, 152);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// The click handler sends the coordinates captured in the constructor, and the next line
		// turns the button on only when view.canStart is true.
		buttonStart = Button.m_253074_(Component.m_237113_(view.completed ? "Completed" : "Start Encounter"), e -> {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new StoryModeCharacterButtonMessage(0, x, y, z));
		}).m_252987_(this.f_97735_ + 51, this.f_97736_ + 132, 74, 20).m_253136_();
		buttonStart.f_93623_ = view.canStart;
		guistate.put("button:story_mode_character_start", buttonStart);
		this.m_142416_(buttonStart);
	}

}
